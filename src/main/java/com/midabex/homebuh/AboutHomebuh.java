/*
 * Loads about_screen, shows the package manager's version name for this package in about_version,
 * and lets button1 close the activity.
 */
package com.midabex.homebuh;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/*
 * Shows the application name and its version.
 */
public class AboutHomebuh extends BaseActivity {

	@Override
	public void onCreate2(Bundle savedInstanceState) {
		super.onCreate2(savedInstanceState);
		setContentView(R.layout.about_screen);

		// Stays empty when the package lookup fails, so the label is then blank.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.about_version)).setText(version);

		findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
