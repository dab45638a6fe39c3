/*
 * Asks for a rating in the store. "Rate" and "Never" both set the gplayVote preference, which
 * stops further prompts; "Later" only closes the screen.
 */
package com.midabex.homebuh;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

public class ReviewActivity extends Activity 
{
	@Override 
	protected void attachBaseContext(Context newBase) {
		// Every context this screen uses goes through HBContextWrapper.wrap, as in Calculator.
		super.attachBaseContext(HBContextWrapper.wrap(newBase));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.review_screen);

		findViewById(R.id.review_rate).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setVoted();
				// The store page is addressed by this app's package name, and the vote is saved
				// first, so the prompt stays off even if the store cannot be opened.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id="+getPackageName())));
				finish();
			}
		});
		findViewById(R.id.review_never).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setVoted();
				finish();
			}
		});
		findViewById(R.id.review_later).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void setVoted() {
		// commit() writes synchronously, so gplayVote is stored before finish() closes the screen.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("gplayVote", true).commit();
	}
    
}
