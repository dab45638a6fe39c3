package com.midabex.homebuh;

import android.os.Bundle;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.UUID;

/*
 * Shows a report file written by ReportListFragment. The Intent's data is the file URI; an
 * ".encr" report is decrypted into the cache first with the same key it was encrypted with.
 */
public class ReportView extends BaseActivity {

	@Override
	public void onCreate2(Bundle savedInstanceState) {
		super.onCreate2(savedInstanceState);
		setContentView(R.layout.report_view_screen);
		setTitle(R.string.title_reports);

		File report = new File(getIntent().getData().getPath());
		File html = report;
		if (report.getName().endsWith(".encr")) {
			html = new File(getCacheDir().getAbsolutePath() + "/" + UUID.randomUUID().toString());
			// a report that could not be encrypted was saved under the ".encr" name as plain HTML
			if (!Constants.decrypt(report, html, "REPORT_KEY_PLACEHOLDER" + getCurrentUser()))
				html = report;
		}

		StringBuilder text = new StringBuilder();
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(html));
			String str;
			while ((str = in.readLine()) != null)
				text.append(str).append("\n");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try { in.close(); } catch (IOException e) {}
			}
			if (html != report)
				html.delete();
		}

		WebView web = (WebView) findViewById(R.id.report_web);
		web.getSettings().setJavaScriptEnabled(true);
		web.loadDataWithBaseURL(null, text.toString(), "text/html", "UTF-8", null);
	}
}
