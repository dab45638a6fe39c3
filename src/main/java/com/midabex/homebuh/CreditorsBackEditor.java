/*
 * Edits one repayment entry tied to a creditor or debtor record, in one of three modes: loading an
 * existing entry, copying one as a template, or starting blank. onCreate2 picks the mode from the
 * intent action and fills the form from the content provider, from defaults or from saved state.
 * It also wires the date field so each date change looks up an exchange rate through loadRate. The
 * confirm handler checks the amount and rate, writes the entry and records a positive foreign rate
 * in the Rate table. It then rereads the parent record and may offer to mark it closed before
 * finishing.
 */
package com.midabex.homebuh;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.midabex.homebuh.calculator2.Calculator;

import java.util.Calendar;

/**
 * The NewApi suppression covers the callOnClick call in onBackPressed, which runs only behind an
 * SDK version check.
 */
@SuppressLint("NewApi")
public class CreditorsBackEditor extends BaseActivity {
	
	
	public EditText mNote = null;
	
	/**
	 * Chooses the creditor or debtor table, the parent key extra (CiklCred or CiklDebt) and the
	 * prompt strings; it stays true when the intent has no data URI.
	 */
	Boolean isCreditors = true;
	
	/**
	 * Holds the entry being edited or copied, and is null for a blank insert. For a copy it is
	 * reset to null so confirm inserts rather than updates; after an insert it holds the new row's
	 * URI for the result.
	 */
	private Uri mUri = null;
    /**
     * Set once in onCreate2; onCreateOptionsMenu and the confirm handler branch on it.
     */
    private int mState;
    
    /**
     * Column order is fixed, because the loader reads Note, Money, MyDate, Rate and Account_id by
     * indexes 1, 2, 3, 5 and 6.
     */
    private final static String[] PROJECTION = new String[] {
    	"_id"
    		,"Note"
    		,"Money"
    		,"MyDate"
    		,"NumCurrency"
    		,"Rate"
    		,"Account_id"
    };
	@Override
	public void loadRate(){
		Long CurId = Long.parseLong(getCurrentCurrency());
		if (CurId==Long.MIN_VALUE) return;
		Long MyDate;
		try {MyDate = Constants.str2unix(CreditorsBackEditor.this, mDate.getText().toString()); }
		catch (Exception e) {return;}
		// Sorting by MyDate descending makes the first row the latest rate not after the chosen
		// date; for example, rates on day 1 and day 5 with day 3 chosen yield the day-1 rate.
		Cursor c = getContentResolver().query(HomeBuh.Rate.CONTENT_URI, 
				Constants.PROJECTION_RATE, 
				"MyCurrency="+CurId+" AND MyDate<="+MyDate, 
				null, "MyDate desc, MyCurrency");
		if (c!=null){
			try{
				if (c.moveToFirst()){
					mRate.setText(Constants.MYMONEY(c.getDouble(1)));
					// Red marks a rate taken from an earlier date rather than one recorded for
					// exactly this date; otherwise the field takes the amount field's colors.
					if (c.getLong(2)!=MyDate) mRate.setTextColor(Color.RED);
					else mRate.setTextColor(mMoney.getTextColors());
				}
			} finally { c.close(); }
		}
	}
	@Override
	public void onCreate2(Bundle savedInstanceState) {
        super.onCreate2(savedInstanceState);
        Intent intent = getIntent();
        
        Uri flu = intent.getData();
        
        // Only the first path segment matters: "CreditorsBack" selects creditors, and anything
        // else selects debtors.
        if (flu!=null) isCreditors = flu.getPathSegments().get(0).equals("CreditorsBack");
        
        setContentView(R.layout.creditorsback_editor);
        
        mAccount = (Spinner) findViewById(R.id.account);
        
        ImageButton mNewAccountButton = (ImageButton) findViewById(R.id.addaccount);
        mNewAccountButton.setOnClickListener(new View.OnClickListener() {
        	
            public void onClick(View v) {
            	launchSubActivity(AccountEditor.class, 6,Intent.ACTION_INSERT,
    					HomeBuh.Accounts.CONTENT_URI,null);
            }
        });
        mRate = (EditText) findViewById(R.id.rate);
        // With the default currency no rate applies, so the field is zeroed and its row hidden;
        // confirm then stores a null Rate.
        if (getCurrentCurrency().equals(getDefaultCurrency())){
        	mRate.setText(Constants.MYMONEY(0));
        	View CurrencyLayout = findViewById(R.id.ratelayout);
        	CurrencyLayout.setVisibility(View.GONE);
        } else {loadRate();View CurrencyLayout = findViewById(R.id.ratelayout);
    	CurrencyLayout.setVisibility(View.VISIBLE); }
        mNote = (EditText) findViewById(R.id.note);
        mNote.setSelectAllOnFocus(true);
        
        if (!isCreditors) setTitle(R.string.title_debtorsback);
        else{
        	TextView desc = (TextView) findViewById(R.id.account_descr);
        	desc.setText(R.string.expenses_edit_account);
        }
        mDate = (EditText) findViewById(R.id.edit_date);
        mDate.setSelectAllOnFocus(true);
        // Every text change, including the programmatic setText calls below, triggers a rate
        // lookup, so when a rate is set after a date, the rate set later is the one that survives.
        mDate.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {
				loadRate();
			}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
		});
        
        mMoney = (EditText) findViewById(R.id.mymoney);

        ImageButton mCalc = (ImageButton) findViewById(R.id.calc);
        mCalc.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				launchSubActivity(Calculator.class,3,
						Constants.makeCalcString(mMoney.getText().toString().trim()), null,null);
			}
		});
        
        ImageButton mDateDialog = (ImageButton) findViewById(R.id.date_dialog);
        mDateDialog.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				showDialog(1);
			}
		});
        
        // mState: 0 = editing an existing record, 1 = inserting a new one
        final String action = intent.getAction();
        if (Intent.ACTION_INSERT_OR_EDIT.equals(action)) {
            mState = 1;
            // Copy mode reads the source entry from the dublicateUri extra; mUri is cleared
            // further down so that saving inserts a new row.
            mUri = Uri.parse(intent.getStringExtra("dublicateUri"));
        } else if (Intent.ACTION_EDIT.equals(action)) {

            mState = 0;
            mUri = intent.getData();

        } else if (Intent.ACTION_INSERT.equals(action)) {
            
            mState = 1;

        } else {

            Log.e("HomeBuh", "Unknown action, exiting");
            finish();
            return;
        }
        fillAccount();
        
        if (mUri!=null){

	        Cursor c = getContentResolver().query(mUri, PROJECTION, 
	        		null, null, null);
	
	        if (c == null) {
	            Log.e("HomeBuh", "Record not found, exiting");
	            finish();
	            return;
	        } 
	                try{
	                if (c.moveToFirst()){
	                	
		                if (!c.isNull(1))mNote.setTextKeepState(c.getString(1));
		                // The date is set before the stored rate because setting it fires
		                // loadRate; in the reverse order the looked-up rate would replace the
		                // saved one.
		                if (!c.isNull(3))mDate.setText(Constants.unix2str(this,c.getLong(3)));
		                if (!c.isNull(2))mMoney.setText(Constants.MYMONEY(c.getDouble(2)));
		                if (!c.isNull(5))mRate.setText(Constants.MYMONEY(c.getDouble(5)));
	                    
	                // The record's account id is stored before the spinner is refilled and then
	                // set to that account.
	                mAccountCurentId = c.getString(6);
	            	fillAccount();
	                setSpinnerId(mAccount, c.getLong(6));
	                    
	                    
	                } 
	                } finally {
	                    c.close();
	                }
        	
        } else{
               	  // New entries default to today's date, a zero amount and the parent record's
               	  // account, found through the parent key passed in the intent extra.
               	  String s = DateFormat.getDateFormat(this).format(Calendar.getInstance().getTime());
               	  mDate.setText(s);
               	  
               	  mMoney.setText(Constants.MYMONEY(0));               	              		              		  
               	  
               	  String sdd = intent.getStringExtra((isCreditors)?"CiklCred":"CiklDebt");
               	  
               	  Uri my_uri= Uri.withAppendedPath((isCreditors)?HomeBuh.Creditors.CONTENT_URI
            			   :HomeBuh.Debtors.CONTENT_URI, sdd);
               	  
                  
                  Cursor cursor=getContentResolver().query(my_uri, null, null, null, null);
                  
                  // If the parent row is missing, the spinner keeps whatever selection fillAccount
                  // left.
                  if (cursor!=null){
                  if (cursor.moveToFirst())setSpinnerId(mAccount, 
                		  cursor.getLong(cursor.getColumnIndex("Account_id")));
                  cursor.close();
                  }
        }
        				
        mMoney.requestFocus();
        
        // For a copy, dropping mUri turns the save into an insert, and the date moves to today.
        // That date change reruns the rate lookup, which replaces the copied rate when a matching
        // rate exists.
        if (Intent.ACTION_INSERT_OR_EDIT.equals(action)) {
            
            mUri = null;
            
        	String s = DateFormat.getDateFormat(this).format(Calendar.getInstance().getTime());
        	mDate.setText(s);
            
        }
        
        // Restored values override everything loaded above; the date is restored before the rate
        // so the saved rate is kept.
        if (savedInstanceState!=null){
        	mNote.setTextKeepState(savedInstanceState.getString("note"));
        	mDate.setTextKeepState(savedInstanceState.getString("mydate"));
        	mMoney.setTextKeepState(savedInstanceState.getString("mymoney"));
        	mRate.setTextKeepState(savedInstanceState.getString("rate"));
    		setSpinnerId(mAccount, savedInstanceState.getLong("account"));
        	

        }

        Button mConfirm = (Button) findViewById(R.id.button1);
        mConfirm.setOnClickListener(new View.OnClickListener() {
 
			public void onClick(View v) {
        		double mm,rt;
        		Long LMYDATE;
        		// Checks run in order: the rate first, then the date parse, then the zero amount.
        		// Any parse exception ends in the generic error dialog and nothing is saved.
        		try{
        		mm = Constants.parse(mMoney.getText().toString());
        		rt = Constants.parse(mRate.getText().toString());
        		
        		// A zero rate is rejected only for a foreign currency, because for the default
        		// currency the hidden field holds zero.
        		if(rt==0 && !getDefaultCurrency().equals(getCurrentCurrency())) { mRate.requestFocus(); 
        		new AlertDialog.Builder(CreditorsBackEditor.this)
        		.setMessage(R.string.zero_rate)         
        		.setNeutralButton(R.string.ok, null)
        		.show().setOwnerActivity(CreditorsBackEditor.this);return;    }
        		
        		LMYDATE = Constants.str2unix(CreditorsBackEditor.this,mDate.getText().toString());
        		
        		if (mm==0)        		{  mMoney.requestFocus();new AlertDialog.Builder(CreditorsBackEditor.this)
        		.setMessage(R.string.zero_sum)         
        		.setNeutralButton(R.string.ok, null)
        		.show().setOwnerActivity(CreditorsBackEditor.this);return; }
        		
        		}   catch  (Exception e) { 
        			            		
        		new AlertDialog.Builder(CreditorsBackEditor.this)
        		.setMessage(R.string.misc_error)         
        		.setNeutralButton(R.string.ok, null)
        		.show().setOwnerActivity(CreditorsBackEditor.this);return; }
        		
        		ContentValues values = new ContentValues();
        		
        		// A rate is stored only when it is positive and the currency is foreign; every
        		// other case, a negative rate included, writes null.
        		if (rt>0 && !getDefaultCurrency().equals(getCurrentCurrency())) values.put("Rate",rt);
        		else values.putNull("Rate");
        		
        		values.put("MyDate", LMYDATE);
        		values.put("Money", mm);
        		values.put("Account", mAccount.getSelectedItemId());
        		if (mNote.getText().toString().trim().length()>0)
        			values.put("Note", mNote.getText().toString().trim());
        		else values.putNull("Note");
        		
        		// Editing updates the row in place. Inserting adds the parent key from the intent
        		// extra and posts to the intent's data URI.
        		if (mState==0) getContentResolver().
        		update(mUri, values, null, null);
        		else{
        			
        			values.put((isCreditors)?"CiklCred":
        				"CiklDebt", 
        				intent.getStringExtra((isCreditors)?"CiklCred":"CiklDebt") );
        			
        			mUri = getContentResolver().insert(intent.getData(), values); 
            	}
        		
        		// The result's action carries the entry URI as a string; when insert returns null,
        		// no result is set.
        		if (mUri!=null) setResult(RESULT_OK, (new Intent()).
        		setAction(mUri.toString()));
        		
        		// Storing the foreign rate lets later lookups for this currency and date find it.
        		// Any exception from that insert is ignored, so the entry save still completes.
        		if (rt>0 && !getDefaultCurrency().equals(getCurrentCurrency())){
	        		ContentValues values2 = new ContentValues();
	    			values2.put("MyDate", LMYDATE);
	    			values2.put("Rate", rt);
	    			values2.put("MyCurrency", getCurrentCurrency());
	    			try{
	    			getContentResolver().insert(HomeBuh.Rate.CONTENT_URI, values2);
	    			}catch (Exception e){}
        		}
        		
            	String sdd = intent.getStringExtra((isCreditors)?"CiklCred":"CiklDebt");
          	  Uri my_uri= Uri.withAppendedPath((isCreditors)?HomeBuh.Creditors.CONTENT_URI
       			   :HomeBuh.Debtors.CONTENT_URI, sdd);
          	 
             // After saving, the parent record is reread. If its Total minus its Money is zero or
             // more and DebtStatus is 0, the user is asked whether to close it; for example, Total
             // 500 and Money 500 give 0 and prompt.
             Cursor cursor=getContentResolver().query(my_uri, null, null, null, null);
             if (cursor!=null){      
            	 try{
	             if (cursor.moveToFirst()){
	             // Ask whether to close the open debt record
	             if (cursor.getDouble(cursor.getColumnIndex("Total"))-
	            		 cursor.getDouble(cursor.getColumnIndex("Money"))>=0 && 
	            		 cursor.getInt(cursor.getColumnIndex("DebtStatus"))==0){
	             			
	      	     		new AlertDialog.Builder(CreditorsBackEditor.this)
	      		     	.setMessage(isCreditors?R.string.credit_complete_ask:R.string.debit_complete_ask)
	      		     	    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	      		     	        public void onClick(DialogInterface dialog, int whichButton) {
	      		     	        	ContentValues ls = new ContentValues();
	      		     	        	// DateClose is written in seconds, derived from the current
	      		     	        	// time in milliseconds divided by 1000.
	      		     	        	ls.put("DateClose", System.currentTimeMillis()/1000);
	      		     	        	ls.put("DebtStatus", true);
	      		     	        	getContentResolver().update(Uri.withAppendedPath((isCreditors)?HomeBuh.Creditors.CONTENT_URI
	      		     	        			   :HomeBuh.Debtors.CONTENT_URI, sdd), 
	      		     	        				ls, null, null);
	      		     	        	finish();
	      		     	        	  
									      		     	        }
	      		     	    })				     	    
	      		     	    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
	       	     	        public void onClick(DialogInterface dialog, int whichButton) {
	       	     	             finish();
	       	     	             }
	       	     	         })
	       	     	         .show()
	      		     	.setOwnerActivity(CreditorsBackEditor.this);
	             // Returning here leaves finishing to the dialog buttons; in every other case the
	             // finish below closes the screen at once.
	             return;
	            		 }
	            	 }
            	 }
            	 finally{ cursor.close(); }
	             }
            	finish();
        		}
        });
        
        Button mCancel = (Button) findViewById(R.id.button2);
        mCancel.setOnClickListener(new View.OnClickListener() {
            	
            	public void onClick(View v) {
            		
            		finish();
            		
            		   }
            });

	}
    
	@Override
    public void onBackPressed()
    {if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)findViewById(R.id.button2).callOnClick();
      else findViewById(R.id.button2).performClick();}


    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	// Only the note is saved here, before the superclass call.
    	if (mNote!=null) outState.putString("note", mNote.getText().toString());
    	
    	super.onSaveInstanceState(outState);
    }
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		 // Delete is offered only for an existing entry; 17 is the id that onOptionsItemSelected
		 // matches.
		 if (mState == 0) {
	            menu.add(0, 17, 0, R.string.menu_delete)
	            .setShortcut('1', 'd')
	            .setIcon(Constants.DEL_ACTION_ICON);
		 }
		 return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item, the delete item included, is then also passed to the base class handling.
		if (item.getItemId()==17) deleteRecord(mUri);
		
		return super.onOptionsItemSelected(item);
	}
	

}
