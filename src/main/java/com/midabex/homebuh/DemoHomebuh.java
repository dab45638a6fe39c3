/*
 * Runs the trial screen: demoLeft works out how many trial days remain and stores them in the
 * static daysleft, which onCreate then reads to choose the message and buttons. The trial start
 * time is kept both in default shared preferences and in a hidden file on external storage, and
 * the earlier of the two wins. The screen can continue into the app, open a purchase link, start
 * the activation screen, or exit to FinActivity with demo mode switched off. A one-shot preference
 * lets the next launch skip this screen entirely.
 */
package com.midabex.homebuh;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class DemoHomebuh extends Activity {
	/**
	 * Static and shared, so it only holds a fresh value after demoLeft has run in this process.
	 */
	static int daysleft = 0;
    private TextView mDemo1;
    private TextView mDemo2;
	private TextView mDemoTitle;
	// запрос на локаль
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(HBContextWrapper.wrap(newBase));
	}

	public static void demoLeft(Context that) {

		long ndt = (new Date()).getTime();
		// ln is the last time this check ran; if it lies ahead of the clock, that later time is
		// used as the default start.
		long ln = PreferenceManager.getDefaultSharedPreferences(that).getLong("ln", ndt);
		if (ln > ndt) {
			ndt = ln;
		}
		long dt = PreferenceManager.getDefaultSharedPreferences(that).getLong("ldir", ndt);
																																				
		// If this marker file exists, the trial start is reset to now and the marker is removed so
		// the reset happens once.
		final File file1 = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+".lDir1");
		if (file1.exists()) {
		    dt = (new Date()).getTime();
		    file1.delete();
		}
		final File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+".lDir");
		String ldn = "";
		if (file.exists()) {
		try {
		    // Reads at most 16 bytes; NUL padding becomes spaces and is trimmed off, leaving the
		    // stored millisecond timestamp text.
		    byte[] b = new byte[16];
		    InputStream is = null;
		    is = new FileInputStream(file);
		    try {
		        is.read(b);
		        String x = new String(b);
		        if (x.length() > 0) {
		        	ldn = x.replace((char)0,' ').trim();
		        }
		    } catch (IOException e) {
                e.printStackTrace();
            }
		    is.close();
            } catch (FileNotFoundException e) {
            		e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
		} else {
		// пишем дату в файл
		try {
			// When the file is missing, the current start time is written so the next run can read
			// it back.
			file.createNewFile();
			 OutputStream os = new FileOutputStream(file);
			 os.write(String.valueOf(dt).getBytes());
			 os.close();
			 } catch (IOException e) {
			         e.printStackTrace();
			 }
		}
			 
		// The file value wins only when it is earlier than the start time from preferences.
		if (!ldn.equals(""))
			if (Long.parseLong(ldn)<dt)
					dt=Long.parseLong(ldn);
		ndt = (new Date()).getTime();
		long qwe = ndt - dt;
		// The divisor multiplies out to 86,400,000, the milliseconds in a day, so qdays counts
		// whole elapsed days.
		long qdays = qwe / (96 * 900 * 1000);
		// The limit is 90 days when Constants.mode returns 5 and 30 otherwise; for example 12
		// elapsed days of 30 give 18 days left, while a negative count or one at the limit gives
		// 0.
		if ((qdays < 0) || (qdays >= (Constants.mode(that) == 5 ? 90 : 30))) {
			daysleft=0;
		} else {
			daysleft=(Constants.mode(that) == 5 ? 90 : 30) - (int)qdays;
		}
		// пишем дату в настройки
		PreferenceManager.getDefaultSharedPreferences(that).edit().putLong("ldir", dt).putLong("ln", ndt).commit();
	}

    /**
     * Turns demo mode off, brings FinActivity to the top with the activities above it cleared, and
     * marks the app as finishing before closing this screen.
     */
    private void exit() {
        ((HBApp)getApplication()).setDemo(false);
		Intent in = new Intent(this, FinActivity.class);
		in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(in);

        ((HBApp)getApplication()).isFinishing = true;
		finish();
    }

    @Override
    public void onBackPressed() {
    	exit();
    }

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // After returning from the activation screen, the trial screen closes once registration
        // succeeds.
        if (Constants.isReg(false,this)) finish();
	}
	
    @Override
    public void onCreate(final Bundle savedInstanceState) {
    	// The theme has to be set before super.onCreate so the views inflate with it.
    	setTheme(((HBApp)getApplication()).getCurrentTheme());

        super.onCreate(savedInstanceState);

        // пропускаем пробный экран один раз
        if (Boolean.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("skipNextTrial", false))) {
			// The flag is cleared before finishing, so only one launch skips the trial screen.
			PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("skipNextTrial", false).commit();
        	finish(); return;
        }
        
        setContentView(R.layout.demo);
        mDemo1 = (TextView) findViewById(R.id.demo1);
        mDemo2 = (TextView) findViewById(R.id.demo2);
        mDemoTitle = (TextView) findViewById(R.id.demoTitle);
        // daysleft is read straight after this call, so it must run before the checks below.
        demoLeft(this);

        final Button mLeft = (Button) findViewById(R.id.button1);
        
        if (daysleft != 0) {
			mDemoTitle.setText(R.string.a_demo_attention2);
            mDemo1.setText(R.string.a_demo_warn);
            mDemo2.setText(getString(R.string.a_demo_left1)+"\n"+String.format(getString(R.string.a_demo_left2),daysleft));
        } else {
			mDemoTitle.setText(R.string.a_demo_attention);
            mDemo1.setText(R.string.a_demo_expired);
            mDemo2.setText(R.string.a_demo_expired_pay);
            // With no days left, the continue button is hidden and only buy, activate or exit
            // remain.
            mLeft.setVisibility(View.GONE);
        }
        
        Button button;

        button = (Button) findViewById(R.id.exit);
        button.setOnClickListener(new View.OnClickListener() {
            	@Override
                public void onClick(View v) {
                    exit();
                }
            });

        button = (Button) findViewById(R.id.buy);
        button.setOnClickListener(new View.OnClickListener() {
            	@Override
                public void onClick(View v) {
                    Intent buy = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.a_demo_buy)));
                	try {
                    	// Any failure to open the purchase link, such as no app handling it, is
                    	// ignored.
                    	startActivity(buy);
                	} catch (Exception e) {}
                }
            });

        button = mLeft;
        button.setOnClickListener(new View.OnClickListener() {
            	@Override
                public void onClick(View v) {
                    finish();
                }
            });
        
        button = ((Button) findViewById(R.id.activate));
        
        //регистрация - поиск ключей
        button.setOnClickListener(new View.OnClickListener() {

        	@Override
        	public void onClick(View v) {
        		// Result code 555 comes back in onActivityResult, which checks registration.
        		startActivityForResult(new Intent(DemoHomebuh.this, ActivateHomebuh.class), 555);
        		
        	}
        });
        
        ((Button) findViewById(R.id.google_fix)).setOnClickListener(new View.OnClickListener() {

    		public void onClick(View v) {
    			// Explains the store option and opens this app's store page from the dialog's
    			// positive button.
    			new AlertDialog.Builder(DemoHomebuh.this)
    					.setMessage(R.string.trial_google_fix_message)
    					.setPositiveButton(R.string.buy2_button, new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int whichButton) {
    						Intent buyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id="+DemoHomebuh.this.getPackageName()));
    						DemoHomebuh.this.startActivity(buyIntent);
    					}
    				})
    				.show().setOwnerActivity(DemoHomebuh.this);
    		}
    	});
    }
}
