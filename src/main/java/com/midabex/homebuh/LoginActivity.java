/*
 * Shows a login screen where the user picks an account from a spinner backed by the Users
 * provider, types a password if that account has one, and confirms to finish with RESULT_OK and
 * the account's _id. Selecting a row sets up the password field, the auto-login checkbox and the
 * remind button from that row's columns, and the account flagged as last used is preselected.
 * Confirming stores the current user in HBApp and updates the TruePass and LastUser columns. A
 * remind dialog checks the answer to the stored question and reveals the password. With PIN lock
 * on, the password controls are hidden and no password is checked.
 */
package com.midabex.homebuh;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.omadahealth.lollipin.lib.PinActivity;

@SuppressLint({"InflateParams", "NewApi"})
public class LoginActivity extends PinActivity {
	Boolean haspaused = false;
	// Column order matters: the code reads by index (1 _id, 2 PassExists, 3 RemindAnswer, 4
	// RemindQuestion, 5 Password, 6 TruePass, 7 LastUser), and the selection listener ignores
	// cursors with a different column count.
	String[] PROJECTION = new String[] { "Name", "_id", "PassExists", "RemindAnswer",
				"RemindQuestion", "Password", "TruePass", "LastUser", };
		
    @Override
    protected void attachBaseContext(Context newBase) {
    	// Applies the app's chosen locale and font scale before onCreate inflates any resources.
    	super.attachBaseContext(HBContextWrapper.wrap(newBase));
    }
	
    @Override
    protected void onPause() {
    	super.onPause();
    	// Marks the spinner data as possibly stale, so onResume requeries it on return, for
    	// instance after the users list opened from this screen.
    	haspaused = true;
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	if (haspaused) {
    		// changeCursor closes the old cursor; the listener is then called by hand with dummy
    		// arguments, because it only reads the spinner's current selection, so the controls
    		// follow the reloaded row.
    		Cursor mCursor = getContentResolver().query(HomeBuh.Users.CONTENT_URI, PROJECTION, null, null, null);
            ((SimpleCursorAdapter) select_user.getAdapter()).changeCursor(mCursor);
            select_user.getOnItemSelectedListener().onItemSelected(null, null, 0, 0);
            haspaused = false;
        }
    }

    @Override
    protected void onDestroy() {
    	// select_user stays null when onCreate finishes early, so the check is needed;
    	// changeCursor(null) closes the cursor the adapter holds.
    	if (select_user != null) {
    		SimpleCursorAdapter adapter = (SimpleCursorAdapter)select_user.getAdapter();
    		if (adapter != null)
    			adapter.changeCursor(null);
    	}
    	super.onDestroy();
    }
    private String selectedUser = null; 
	private Spinner select_user = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Read once and captured by the listeners below, so a change to PIN lock only takes effect
		// in a new instance.
		Boolean usePin = Constants.isPinLockEnabled();
		setTheme(((HBApp) getApplication()).getCurrentTheme(Boolean.valueOf(BaseActivity.mIsLargeLayout)));
		overridePendingTransition(0,0);
		super.onCreate(savedInstanceState);
		if (BaseActivity.mIsLargeLayout) {
			BaseActivity.setDialogWhenLarge(this);
		}
		// If the application is shutting down, the screen closes at once without building its
		// views.
		if (((HBApp)getApplication()).isFinishing){
    		finish();
    		return;
    	}
    	// The login page is shown when the intent action is exactly "login" or when HBApp.Login()
    	// returns false; otherwise the user counts as logged in, so the currency is loaded and the
    	// activity finishes.
    	if (!(getIntent().getAction() == null	|| !getIntent().getAction().equals("login")) || !((HBApp)getApplication()).Login()){
    		setContentView(R.layout.login);
    		setTitle(R.string.login_title);
			final	EditText pass = (EditText)this.findViewById(R.id.editText1);
			pass.setSelectAllOnFocus(true);
			final TextView pass_descr = (TextView) this.findViewById(R.id.textView2); 
			final CheckBox	auto = (CheckBox)this.findViewById(R.id.checkBox1);
			android.widget.Button remind = (android.widget.Button)LoginActivity.this.findViewById(R.id.button1);
			// The password field and remind button start disabled; the selection listener enables
			// them once a row is known.
			pass.clearFocus();
			pass.setEnabled(false);
			remind.setEnabled(false);
			// In PIN mode the password field, its label, the remind button and the auto-login
			// checkbox are hidden entirely.
			pass.setVisibility(usePin ? View.GONE : View.VISIBLE);
			pass_descr.setVisibility(usePin ? View.GONE : View.VISIBLE);
			remind.setVisibility(usePin ? View.GONE : View.VISIBLE);
			auto.setVisibility(usePin ? View.GONE : View.VISIBLE);
			select_user = (Spinner)this.findViewById(R.id.spinner1);
			Cursor mCursor = getContentResolver().query(HomeBuh.Users.CONTENT_URI, PROJECTION, null, null, null);
			
			// The adapter owns mCursor from here on; it is closed through changeCursor in onResume
			// and onDestroy.
			SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, mCursor,
					new	String[]{"Name"}, new int[]{android.R.id.text1});
			
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						
			select_user.setAdapter(adapter);
			AdapterView.OnItemSelectedListener	onItemSelectedListener;
			((Spinner)this.findViewById(R.id.spinner1)).setOnItemSelectedListener(onItemSelectedListener = new	AdapterView.OnItemSelectedListener(){
				
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
					try {
						// getSelectedItem returns the adapter's cursor moved to the selected row,
						// so columns are read by PROJECTION index.
						Cursor cursor = (Cursor) select_user.getSelectedItem();
						if (cursor	== null)
							return;
						if (cursor.getColumnCount()	!=	PROJECTION.length)
							return;
	
						// The row's _id is kept as a string; it becomes the path segment of the
						// update on login.
						selectedUser = cursor.getString(1);
						pass.setText("");
						// PassExists == 1 enables password entry; the field is cleared first so
						// text typed for another account is not carried over.
						pass.setEnabled(cursor.getInt(2)==1);
						pass_descr.setEnabled(pass.isEnabled());
						pass.setFocusable(pass.isEnabled());
						pass.setFocusableInTouchMode(pass.isEnabled());
						
						// Auto-login mirrors TruePass only for accounts without a password; with a
						// password it is forced off, disabled and hidden.
						auto.setChecked(cursor.getInt(6)==1);
						if (pass.isEnabled())
							auto.setChecked(false);
						auto.setEnabled(!pass.isEnabled());
						if (pass.isEnabled()) {
							pass.requestFocus();
						} else {
							pass.clearFocus();
							// Hides the keyboard when there is nothing to type.
							InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(pass.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						}
						remind.setEnabled(pass.isEnabled());
						auto.setVisibility(usePin || pass.isEnabled() ? View.GONE : View.VISIBLE);
					} catch (Exception e) {
					}
				}
				public void	onNothingSelected(AdapterView<?> parent){
					// With no row selected, the password field, its label and the remind button
					// are disabled.
					selectedUser = null;
					pass.setEnabled(false);
					pass_descr.setEnabled(false);
					pass.setFocusable(false);
					remind.setEnabled(false);
				}
			});
			
			// Preselects the row flagged LastUser=1 by matching its _id (column 0 of this query)
			// with column 1 of each spinner row; with no match the spinner keeps its default row.
			Cursor lastUserCursor = getContentResolver().query(HomeBuh.Users.CONTENT_URI, new String[]{"_id", "TruePass"}, "LastUser=1", null,	null);
			if (lastUserCursor != null) {
				try {
					if (lastUserCursor.moveToFirst()) {
						for (int i = 0; i <	select_user.getCount(); ++i){
							if (((Cursor)select_user.getItemAtPosition(i)).getLong(1) == lastUserCursor.getLong(0)) {
								select_user.setSelection(i);
								break;
							}
						}
					}
				} finally {
					lastUserCursor.close();
				}
			}
		
			// The handler does nothing; the checkbox state is only read when the login button is
			// pressed.
			auto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}				
			});

			remind.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the managed remind dialog (id 8, built in onCreateDialog) only when
					// the row has a non-empty question; otherwise a message says no reminder is
					// set.
					boolean showNotSet = true;
					Cursor cursor = (Cursor) select_user.getSelectedItem();
					if (cursor != null && !cursor.isNull(4)) {
						String selectedUserQuestion = cursor.getString(4);
						if (selectedUserQuestion.length() > 0) { 
							showDialog(8);
							showNotSet = false;
						}
					}
					if (showNotSet) {
						AlertDialog alertDialog = new AlertDialog.Builder(LoginActivity.this).setMessage(R.string.login_remind_not_set).setNeutralButton(R.string.ok, null).show();
						alertDialog.setOwnerActivity(LoginActivity.this);
					}
				}				
			});
        		
    		((Button)this.findViewById(R.id.button2)).setOnClickListener(new View.OnClickListener(){

    			@Override
    			public	void onClick(View v){
    				LoginActivity.this.startActivity(new Intent(LoginActivity.this,	UsersList.class));
    			}
        	});
    		
    		Button	mNewBtn =	(Button)LoginActivity.this.findViewById(R.id.button3);
        	mNewBtn.setOnClickListener(new Button.OnClickListener(){
  
        		@Override
        		public	void onClick(View v){
        			try {
                    
        			// The selected row decides the account; with no selection and no rows at all,
        			// the user is offered account creation instead.
        			Cursor cursor =	(Cursor)	select_user.getSelectedItem();
    	    			if (cursor !=	null){ //Account can be set up
    	    				if (!usePin) {
	    	    				// A null or empty stored Password skips the check; otherwise the
	    	    				// typed text must match exactly, and a mismatch shows an error and
	    	    				// keeps the screen open.
	    	    				if(!cursor.isNull(5)
	    	    						&&	cursor.getString(5).length()	>	0){	//Check password
	    	    					if (!cursor.getString(5).equals(pass.getText().toString())){ //Problem with password
	    	    						AlertDialog alertDialog = new AlertDialog.Builder(LoginActivity.this).setMessage(R.string.login_bad_password).setNeutralButton(R.string.ok, null).show(); 
	    	    						alertDialog.setOwnerActivity(LoginActivity.this);
	    	    						return;
	    	    					}
	    	    				}
    	    				}
    	    				((HBApp)	getApplication()).setCurrentUser(selectedUser);        				
    	    				((HBApp)	getApplication()).getCurrentCurrency();
    	    				// TruePass becomes 1 when auto-login is checked, or when the cursor
    	    				// holds exactly one account and it has no password; for example a
    	    				// single row with PassExists 0 and the box unchecked still gives 1. In
    	    				// PIN mode TruePass is not written.
    	    				ContentValues values = new ContentValues();
    	    				if (!usePin)
    	    					values.put("TruePass", auto.isChecked() ||	(cursor.getCount() ==	1 && cursor.getInt(2) ==	0) ?	1	:	0);
                
    	    				values.put("LastUser",	1);
    	    				// The write is skipped when the row is already LastUser and its
    	    				// TruePass already equals the computed value, so an unchanged row is
    	    				// not updated.
    	    				if(cursor.getInt(7)	!= 1
    	    						||	cursor.getInt(6)	!= (auto.isChecked() ||	(cursor.getCount() ==	1 && cursor.getInt(2) ==	0)	? 1	: 0)) {
    	    					getContentResolver().update(Uri.withAppendedPath(HomeBuh.Users.CONTENT_URI,	 selectedUser), values, null, null);
                    	}
    	    				Bundle extras = new Bundle();
    	    				extras.putString("_ID", cursor.getString(1));
    	    				// The caller gets back the same action it sent, plus the account _id
    	    				// under "_ID".
    	    				setResult(Activity.RESULT_OK, new Intent().setAction(getIntent().getAction()).putExtras(extras));
                
    	    				finish();
    	    			} //Account can be set up
    					else if(select_user.getCount() < 1) //No user set, but an attempt to login
    	    			{ //No users exists
    						// Shown when no accounts exist; OK opens UserEditor with ACTION_INSERT
    						// to create one, passing on this intent's data URI.
    						AlertDialog alertDialog = new AlertDialog.Builder(LoginActivity.this)
    	    							.setMessage(R.string.login_no_users)
    	    							.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener(){
                		
    							public	void onClick(DialogInterface dialog,	int which){
    								Intent newUser = new Intent(Intent.ACTION_INSERT, getIntent().getData());
    	    							    	newUser.setClass(LoginActivity.this, UserEditor.class);
    	    							    	startActivity(newUser);
    						}}).show(); 
    	    					alertDialog.setOwnerActivity(LoginActivity.this);
    					} //No users exists
        			} catch (Exception e) {
        			}
        		}
              });
        	
        	// With no accounts, the first visit in this application instance opens the Wizzard1
        	// setup; later visits press the login button in code, which takes the no-users branch
        	// and offers to create an account.
        	if	(mCursor.getCount() ==	0){ // First run
        		if	(!((HBApp)getApplication()).wizzard_showed) {
        			Intent i  = new Intent();
					i.setClass(this, Wizzard1.class);
					startActivity(i);
	        		((HBApp)getApplication()).wizzard_showed = true;	
        		} else {
        			// callOnClick exists from API 15; older versions fall back to performClick.
        			if	(Build.VERSION.SDK_INT >= 15)
    	    				mNewBtn.callOnClick();
    	    			else
    	    				mNewBtn.performClick();
        		}
        	}
    	} else {//Do	not show login page	if user login is	done!
    		((HBApp)getApplication()).getCurrentCurrency();
    		finish();
    	}	
	}       
	
	// retryRemind and passwordIs carry the remind dialog's outcome from its button handlers to its
	// dismiss listener.
	private Boolean retryRemind = false;

	// Builds the managed dialog for id 8: the user sees the selected account's question, types an
	// answer and, on dismissal, gets the password, an error or nothing.
	protected	Dialog onCreateDialog(int id){
		switch (id){
			case 8:
				final View view = (View)LayoutInflater.from(this).inflate(R.layout.login_remind_password, null);
				final TextView question = (TextView)view.findViewById(R.id.question);
				final EditText answer = (EditText)view.findViewById(R.id.answer_edit);
				
				Cursor cursor = (Cursor) select_user.getSelectedItem(); 
				if (cursor != null) {
					question.setText(cursor.getString(4));
				}
				// Both results are reset on each build so an earlier outcome cannot reach this
				// one.
				retryRemind = false;
				passwordIs = null;
			
				AlertDialog alertDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.user_edit_remind)
					.setView(view)
					.setPositiveButton(R.string.ok, new	DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog,	int whichButton) {
							Cursor cursor = (Cursor) select_user.getSelectedItem();
							// On a wrong answer passwordIs stays null, which the dismiss listener
							// reports as a bad answer; a correct answer copies the stored
							// Password.
							if (cursor != null && answer.getText().toString().equals(cursor.getString(3))) {
								passwordIs = cursor.getString(5);
							} 
						}
					} )
					
					.setNegativeButton(R.string.cancel, new	DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog,	int whichButton) {
							retryRemind = false;									                                			
							// An empty string marks cancellation, so dismissal shows nothing.
							passwordIs = "";
						}
					} )
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							passwordIs = "";
						}
					})
					.create();
				
				alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						try {
							// Managed dialogs are cached by id; removing it makes the next
							// showDialog(8) rebuild with the question of the account selected at
							// that time.
							removeDialog(8);
							if (retryRemind) {
								showDialog(8);
							} else {
								// null means a wrong answer, non-empty means the password to show,
								// and empty means cancelled.
								if (passwordIs == null) {
									AlertDialog alertDialog = new AlertDialog.Builder(LoginActivity.this)
										.setMessage(getText(R.string.login_bad_answer).toString())
										.setNeutralButton(R.string.ok, null)
										.show(); 
									alertDialog.setOwnerActivity(LoginActivity.this);							
								} else if (passwordIs.length() > 0) {
									AlertDialog alertDialog = new AlertDialog.Builder(LoginActivity.this)
										.setMessage(getText(R.string.login_remind_password_is).toString() + " " + passwordIs)
										.setNeutralButton(R.string.ok, null)
										.show(); 
									alertDialog.setOwnerActivity(LoginActivity.this);							
								}							
							}
						} catch (Exception e) {
								e.printStackTrace();
						}						
					}
				});
				
				return	alertDialog;
		}
		// Other ids fall through to the default handling.
		return	super.onCreateDialog(id);
	}
	
	private String passwordIs = null;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return	false;
	}
}
