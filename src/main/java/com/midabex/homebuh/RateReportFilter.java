package com.midabex.homebuh;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

/**
 * Filter of the rates report: date range and the number of decimals.
 */
public class RateReportFilter extends ExpIncRepFilter
{
	private CheckBox mDigits;

	@Override
	public void onCreate2(Bundle savedInstanceState)
	{
		// The layout is set only once, before the parent runs, so its own is not set over it.
		if (!skipSetContentView)
		{
			skipSetContentView = true;
			setContentView(R.layout.rate_rep_filter_screen);
		}
		super.onCreate2(savedInstanceState);
		mDigits = (CheckBox) findViewById(R.id.digits);
		// Reopened with the report's last filter, the box shows its choice.
		if (savedInstanceState == null && getIntent().getExtras() != null)
			mDigits.setChecked(getIntent().getExtras().getLong("digits") == 1L);
		setTitle(R.string.rep_rate);

		Button applyButton = (Button) findViewById(R.id.button1);
		applyButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Long df = 0L, dt = 0L;
				try
				{
					if (mUseDateFrom.isChecked())
						df = Constants.str2unix(RateReportFilter.this, mDateFrom.getText().toString());
					if (mUseDateTo.isChecked())
						dt = Constants.str2unix(RateReportFilter.this, mDateTo.getText().toString());
				}
				catch (Exception e)
				{
					new AlertDialog.Builder(RateReportFilter.this)
							.setMessage(R.string.misc_error)
							.setNeutralButton(R.string.ok, null)
							.show()
							.setOwnerActivity(RateReportFilter.this);
					return;
				}

				Bundle bundle = new Bundle();
				if (mUseDateFrom.isChecked() && (df != 0))
					bundle.putString("mydatefrom", mDateFrom.getText().toString());
				if (mUseDateTo.isChecked() && (dt != 0))
					bundle.putString("mydateto", mDateTo.getText().toString());

				bundle.putLong("digits", mDigits.isChecked() ? 1L : 0L);

				setResult(RESULT_OK, new Intent().putExtras(bundle));
				finish();
			}
		});
	}
}
