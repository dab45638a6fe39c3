/*
 * Shows an optional filter form with an account and a start and end date, and returns the chosen
 * values to the caller as result extras "account", "mydatefrom" and "mydateto". Each criterion has
 * a checkbox that enables its widgets, and its key is written only when that box is checked.
 * onCreate2 builds the form and fills the account spinner from the accounts content provider. It
 * then prefills the form from saved state, or from the launching intent's extras, using the same
 * keys that onSaveInstanceState writes. Dialog ids 2 and 3 open date pickers whose chosen date is
 * written back into the matching text field.
 */
package com.midabex.homebuh;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.view.ContextThemeWrapper;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;

@SuppressLint("NewApi")
public class AccountFilter extends BaseActivity {
	
	public CheckBox mUseAccount;
	public CheckBox mUseDateFrom;
	public CheckBox mUseDateTo;

	public EditText mDateTo = null;
	public EditText mDateFrom = null;
	
	/**
	 * When true, onCreate2 does not inflate acc_filter, so a layout already set with the same view
	 * IDs is wired up instead.
	 */
	public Boolean skipSetContentView = false;

	/**
	 * changeCursor(null) closes the spinner's current cursor, so the account query is released
	 * with the activity.
	 */
	protected void onDestroy() {
		if (mAccount != null) {
			SimpleCursorAdapter my_Adapter = (SimpleCursorAdapter) mAccount.getAdapter();
			if (my_Adapter!=null) my_Adapter.changeCursor(null);
		}
		super.onDestroy();
	}

	/**
	 * Closes any earlier cursor before querying again, so repeated calls don't leave old account
	 * cursors open; the "Account" column fills text1, and bindView adds an icon.
	 */
	@Override
	public void fillAccount() {
		if (mAccount != null) {
			SimpleCursorAdapter my_Adapter = (SimpleCursorAdapter) mAccount.getAdapter();
			if (my_Adapter!=null) my_Adapter.changeCursor(null);			
		}
		Cursor c = getContentResolver().query(HomeBuh.Accounts.CONTENT_URI, Constants.PROJECTION_ACCOUNT, null, null, null);
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, c,
		 		new String[] { "Account"}, new int[] {android.R.id.text1}) {
			 @Override
			 public void bindView(View view, Context context, final Cursor cursor) {
				 TextView my_text = (TextView)view;
				  my_text.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				  // Column 2 of the account projection holds an image index; with no index there
				  // is no icon and no padding, otherwise 3 dp converted to pixels and rounded,
				  // e.g. scale 2.0 gives 6.5 and then 6 px.
				  my_text.setCompoundDrawablePadding(cursor.isNull(2) ? 0 : (int)(3 * scale + 0.5f));  
				  // An index that ACCOUNT_IMAGES_GET maps to null also leaves the row without an
				  // icon.
				  my_text.setCompoundDrawablesWithIntrinsicBounds((cursor.isNull(2) ? null : ( (Constants.ACCOUNT_IMAGES_GET(cursor.getInt(2)) == null) ? null : getResources().getDrawable(Constants.ACCOUNT_IMAGES_GET(cursor.getInt(2)) )) ), null, null, null);   
				  super.bindView(view, context, cursor);
			  }
			 };
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mAccount.setAdapter(adapter);
	}
	
	@Override
	public void onCreate2(Bundle savedInstanceState) {
		super.onCreate2(savedInstanceState);

		setTitle(R.string.misc_filter);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		final Intent intent = getIntent();

		if (!skipSetContentView) setContentView(R.layout.acc_filter);
		
		//ЗДЕСЬ ДОЛЖНЫ БЫТЬ НАСТРОЙКИ 1 счет
		mAccount = (Spinner) findViewById(R.id.account);
		if (mAccount != null) {
			// The spinner starts disabled and only follows its checkbox from here on, so an
			// unchecked account is never editable.
			mAccount.setEnabled(false);
			mUseAccount = (CheckBox) findViewById(R.id.use_account);
			mUseAccount.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					mAccount.setEnabled(isChecked);
				}
			});
			
			fillAccount();
		}

		//Здесь ДАТА1
		mDateFrom = (EditText) findViewById(R.id.edit_date_from);
		mDateFrom.setSelectAllOnFocus(true);
		if (mDateFrom != null) {
			// The date field and its picker button stay disabled until the checkbox turns them on
			// together.
			mDateFrom.setEnabled(false);
			findViewById(R.id.date_dialog_from).setEnabled(false);
			mUseDateFrom = (CheckBox) findViewById(R.id.use_date_from);
			mUseDateFrom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					mDateFrom.setEnabled(isChecked);
					findViewById(R.id.date_dialog_from).setEnabled(isChecked);
				}
			});
			
			findViewById(R.id.date_dialog_from).setOnClickListener(new View.OnClickListener() {
		       public void onClick(View v) {
		    	   // showDialog(2) builds the picker in onCreateDialog the first time, and
		    	   // onPrepareDialog resyncs it on every later showing.
		    	   showDialog(2);
		       }
		   });
		}

		//Здесь ДАТА2
		mDateTo = (EditText) findViewById(R.id.edit_date_to);
		mDateTo.setSelectAllOnFocus(true);
		if (mDateTo != null) {
			mDateTo.setEnabled(false);
			findViewById(R.id.date_dialog_to).setEnabled(false);
			mUseDateTo = (CheckBox) findViewById(R.id.use_date_to);
			mUseDateTo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					mDateTo.setEnabled(isChecked);
					findViewById(R.id.date_dialog_to).setEnabled(isChecked);
				}
			});
			
			findViewById(R.id.date_dialog_to).setOnClickListener(new View.OnClickListener() {
		       public void onClick(View v) {
		    	   showDialog(3);
		       }
		   });
		}

		// Saved state is preferred over the intent, so after recreation the user's edits win over
		// the values the activity was started with.
		Bundle extras = savedInstanceState != null ? savedInstanceState : intent.getExtras();
		
		// Both fields default to today in the device's short date format, and are overwritten
		// below only when a key is present.
		String currentDateString = DateFormat.getDateFormat(this).format(Calendar.getInstance().getTime());
		
		if (mDateFrom != null) mDateFrom.setText(currentDateString);
		if (mDateTo != null) mDateTo.setText(currentDateString);
		
				
		// Each checkbox ends up checked exactly when its key exists; setChecked fires the
		// listeners above, which enable the matching widgets.
		if (extras != null) {
			//Здесь ДАТА - настраиваем
			if (mUseAccount != null) {
				if (extras.containsKey("account")) {
					mUseAccount.setChecked(true);
					setSpinnerId(mAccount, extras.getLong("account"));
				} else 
					mUseAccount.setChecked(false);
			}
			
			if (mDateFrom != null) {
				if (extras.containsKey("mydatefrom")) {
					mUseDateFrom.setChecked(true);
					// setTextKeepState replaces the text while keeping the field's selection
					// state.
					mDateFrom.setTextKeepState(extras.getString("mydatefrom"));
				} else 
					mUseDateFrom.setChecked(false);
			}
			
			if (mDateTo != null) {
				if (extras.containsKey("mydateto")) {
					mUseDateTo.setChecked(true);
					mDateTo.setTextKeepState(extras.getString("mydateto"));
				} else 
					mUseDateTo.setChecked(false);
			}
		}
	
		
		//Обработка кнопки ЗАПИСАТЬ
		findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 0 stands for "no date"; it stays 0 when the box is unchecked.
				Long ldat = 0L;
				Long ldat2 = 0L;
				// str2unix is used only as a check here; any exception shows the error dialog and
				// returns, leaving the form open with nothing returned.
				try {
					if (mUseDateFrom.isChecked()) {
						ldat = Constants.str2unix(AccountFilter.this, mDateFrom.getText().toString());
					}
					
					if (mUseDateTo.isChecked()) {
						ldat2 = Constants.str2unix(AccountFilter.this, mDateTo.getText().toString());
					}
				} catch (Exception e) {
					new AlertDialog.Builder(AccountFilter.this)
					.setMessage(R.string.misc_error)
					.setNeutralButton(R.string.ok, null)
					.show()
					.setOwnerActivity(AccountFilter.this);

					return;
				}

					Bundle bundle = new Bundle();

				  //Запписываем настройки
					if (mUseAccount.isChecked())
						bundle.putLong("account", mAccount.getSelectedItemId());
					
					// The date is returned as the text the user sees, not as the converted number;
					// a conversion result of 0 drops the key just like an unchecked box.
					if (mUseDateFrom.isChecked() && ldat != 0)
						bundle.putString("mydatefrom", mDateFrom.getText().toString());
					
					if (mUseDateTo.isChecked() && ldat2 != 0)
						bundle.putString("mydateto", mDateTo.getText().toString());
	
					// With nothing checked, the result carries an empty bundle.
					setResult(RESULT_OK, new Intent().putExtras(bundle));
					finish();
				
			}
		});
		
		// Cancel finishes without calling setResult, so the caller gets the default
		// RESULT_CANCELED.
		findViewById(R.id.button2).setOnClickListener((android.view.View.OnClickListener) v -> finish());
	}

    @Override 
     public void onBackPressed() {
       // Back is routed through the cancel button so both paths behave the same; callOnClick needs
       // API 15, and performClick covers older versions.
       if (Build.VERSION.SDK_INT >= 15) findViewById(R.id.button2).callOnClick();
       else this.findViewById(R.id.button2).performClick();
     }
    
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate2 checks the boxes by key presence, so "account" is removed when unchecked and
		// the date keys are written only when checked.
		if ((mUseAccount != null) && (!mUseAccount.isChecked())) outState.remove("account");
		if ((mUseDateFrom != null) && (mUseDateFrom.isChecked())) outState.putString("mydatefrom", mDateFrom.getText().toString());
		if ((mUseDateTo != null) && (mUseDateTo.isChecked())) outState.putString("mydateto", mDateTo.getText().toString());			
	}
	
	/**
	 * Cases 2 and 3 mirror each other for the start and end field; each parses the field's text
	 * for the picker's initial date, and if parsing fails the stack trace is printed and the
	 * picker opens on today.
	 */
	protected Dialog onCreateDialog(int id) {
			    
		  switch (id) {
		        case 2:
		          Calendar c = Calendar.getInstance();
		          try {
		                c.setTime(DateFormat.getDateFormat(AccountFilter.this).parse(mDateFrom.getText().toString()) );
		        } catch (Exception e) {
		                 e.printStackTrace();
		        }
	
		        // On devices flagged by isBrokenSamsungDevice, the picker gets an explicit Holo
		        // Light dialog theme.
		        Context my_context = isBrokenSamsungDevice() ? new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog) : this;
		          return new DatePickerDialog(my_context, new DatePickerDialog.OnDateSetListener() {
		                @Override
		                public void onDateSet(DatePicker arg0, int year, int month, int day) {
		                        Calendar c = Calendar.getInstance();
		                        // DatePicker months are 0-based like Calendar's, so the values
		                        // pass straight through.
		                        c.set(year, month, day);
		                        mDateFrom.setText( DateFormat.getDateFormat(AccountFilter.this).format(c.getTime()) ); 
		                }
		          }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		          
		        case 3:
		            // Reuses the c and my_context declared in case 2, since the whole switch body
		            // is one scope.
		            c = Calendar.getInstance();
		            try {
		                  c.setTime(DateFormat.getDateFormat(AccountFilter.this).parse(mDateTo.getText().toString()) );
		          } catch (Exception e) {
		                   e.printStackTrace();
		          }
	
		          my_context = isBrokenSamsungDevice() ? new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog) : this;
		            return new DatePickerDialog(my_context, new DatePickerDialog.OnDateSetListener() {
		                  @Override
		                  public void onDateSet(DatePicker arg0, int year, int month, int day) {
		                          Calendar c = Calendar.getInstance();
		                          c.set(year, month, day);
		                          mDateTo.setText( DateFormat.getDateFormat(AccountFilter.this).format(c.getTime()) ); 
		                  }
		            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		        	    		          
		        default:
		          return super.onCreateDialog(id);
		  }
	}

	  
	  /**
	   * showDialog reuses the dialog after its first creation, so this re-reads the field each
	   * time; otherwise the picker would keep the date from its first opening.
	   */
	  @Override
	  protected void onPrepareDialog(int id, Dialog dialog) {
	    Calendar c = Calendar.getInstance();
	   
	    switch (id) {
	       case 2:       
	    	        try {
	                  c.setTime(DateFormat.getDateFormat(AccountFilter.this).parse(mDateFrom.getText().toString()) );
	            } catch (Exception e) {
	                     e.printStackTrace();
	            }
	
	            ((DatePickerDialog)dialog).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
	                                                  c.get(Calendar.DAY_OF_MONTH));
	            break;
	 
	       case 3:
	            try {
	                  c.setTime(DateFormat.getDateFormat(AccountFilter.this).parse(mDateTo.getText().toString()) );
	            } catch (Exception e) {
	                     e.printStackTrace();
	            }
	          
	            ((DatePickerDialog)dialog).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
	                                                  c.get(Calendar.DAY_OF_MONTH));
	            break;
	    }
	  }
	
}
