/*
 * Edits one row of the Currency table through the content provider, or inserts a new one.
 * onCreate2 builds three spinners: the CurrencyList rows not yet used by a non-deleted currency,
 * the user numbers, and two rate-direction options whose labels updateMrate rebuilds from the
 * default currency's short name and the short name being typed. In edit mode the fields are loaded
 * from the record URI, and saved instance state is applied last so that it overrides database or
 * default values. The save button validates the names and then updates or inserts the row. When
 * the row is the default currency, it also rewrites mRate on other currencies chosen by their
 * CurrencyList id, and a new row with list id 181 may copy rates from the row with list id 19.
 */
package com.midabex.homebuh;

import android.app.AlertDialog;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class CurrencyEditor extends BaseActivity {            // Деятельность редактора одной валюты
	/**
	 * Column order matters: the edit-mode load reads index 4 as CurDefault, 5 as CurrencyList, 6
	 * as mRate and 7 as NumCurrencyUser by position.
	 */
	private static final String[] PROJECTION = new String[] {		// Базовые колонки редактируемой записи
			"_id",
			"NameCurrency",
			"NameFull",
			"NameShort",
			"CurDefault",
			"CurrencyList",
			"mRate",
			"NumCurrencyUser"
			};
	/**
	 * Rows offered in the currency list spinner; the spinner shows NameCurrency, and the selection
	 * listener reads the rest of the row by index.
	 */
	private static final String[] PROJECTION_CURRENCYLIST = new String[] {		
			"_id",
			"NameCurrency",
			"NameFull",				
			"NameShort",				
			"NameTicker",
			"ValId"
	};
	private TextView mCurCode;
	private EditText mCurName;				
	private CheckBox mCurDef;
	private EditText mCurFull;
	private EditText mCurShort;
	private Spinner mUserNum;
	private Spinner mRate;
	private TextView mRateDescr;
	private Spinner mCurList;
	/**
	 * 0 means editing an existing record and 1 means inserting; it is set only after the listeners
	 * are installed, and the options menu uses it to decide whether to offer delete.
	 */
	private int mState;
	/**
	 * In edit mode this is the record URI. After an insert it holds the URI the provider returned,
	 * and if that is null the save handler does nothing further.
	 */
	private Uri mUri=null;
	/**
	 * Holds exactly two maps keyed "Rate". Position 0 is saved as mRate 1 and position 1 as mRate
	 * 0, and edit-mode loading applies the inverse mapping.
	 */
	SimpleAdapter mrateadapter;
	/**
	 * Non-null only while an existing record is loading, so that the first list selection keeps
	 * the names read from the database instead of overwriting them from the list row; the
	 * selection listener clears it after that one use.
	 */
	Long oldCurList=null;
	
	/**
	 * Reads NameShort (column 3) of the first Currency row with CurDefault=1, returning an empty
	 * string when there is no such row or the query gives no cursor.
	 */
	private String getcurdefshort() {
    	String retStr="";
    	String[] PROJECTION2 = new String[] {"_id",
			   		   "NameCurrency",
			   		   "NameFull",
			   		   "NameShort"};
    	final Cursor cursor = getContentResolver().query(
				   		   HomeBuh.Currency.CONTENT_URI,
				   		   PROJECTION2,
				   		   "CurDefault=1",
				   		   null,
				   		   null);
    	   if (cursor != null) {
    		   try {
    			   if (cursor.moveToFirst()) {
    				   retStr=cursor.getString(3);
    			   }
    		   }
		finally { cursor.close(); }
    	}
    	return retStr;
	}
	
	/**
	 * Rewrites both rate labels in place; it assumes mRate already has the two-entry adapter. For
	 * example, a default short name "R" and a typed short name "D" give the options "1 R" and "1
	 * D". A default currency has no rate choice, so the spinner is disabled and both labels are
	 * blanked.
	 */
	private void updateMrate(){
		if (!mCurDef.isChecked()) {
        	String curdefshort=getcurdefshort();
 
        	((HashMap)mRate.getItemAtPosition(0)).put("Rate","1 "+curdefshort);
        	((HashMap)mRate.getItemAtPosition(1)).put("Rate","1 "+mCurShort.getText().toString());
        	mRate.setEnabled(true);
        } else    {        					        	
        	mRate.setEnabled(false);
        	((HashMap)mRate.getItemAtPosition(0)).put("Rate","");
        	((HashMap)mRate.getItemAtPosition(1)).put("Rate","");
		}
		// The maps were changed in place, so the adapter must be notified or the spinner keeps
		// showing the old text.
		mrateadapter.notifyDataSetChanged();
		mRate.invalidate();
	}
	
	/**
	 * The currency list cursor belongs to the spinner's adapter; changeCursor(null) closes it when
	 * the activity goes away.
	 */
	@Override
	protected void onDestroy() {
	    
		if (mCurList!=null) {
	    	final Adapter adapt = mCurList.getAdapter(); 
	    	if (adapt != null) {
	    		SimpleCursorAdapter scadapt = (SimpleCursorAdapter) adapt;
	    		scadapt.changeCursor(null);
	    	}
		}
		super.onDestroy();
	}
    
	@Override
	public void onCreate2(Bundle savedInstanceState) {			// Вызывается при создании деятельности
		super.onCreate2(savedInstanceState);

		setTitle(R.string.title_currency);
		final Intent intent = getIntent();
		// The layout must be set before any findViewById call below, or those calls find no views.
		setContentView(R.layout.currency_editor);
	    
		mCurList = (Spinner) findViewById(R.id.curlist);		// Получим указатель на редактируемое поле Список валют
		mUserNum = (Spinner) findViewById(R.id.curnum);
		mRate =(Spinner) findViewById(R.id.currate);
		
		// Two placeholder entries with empty labels; updateMrate fills them once the checkbox or
		// short name changes.
		ArrayList<HashMap<String, String>> maplist = new ArrayList<HashMap<String, String>>();		    
        HashMap<String,String> map;
           
		map = new HashMap<String,String>();
		map.put("Rate","");
		maplist.add(map);
		map = new HashMap<String,String>();
		map.put("Rate","");
		maplist.add(map);
		   
		mrateadapter = new SimpleAdapter(this,maplist,android.R.layout.simple_spinner_item,
                                     new String[] {"Rate"},
                                     new int[]{android.R.id.text1});
        mrateadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mRate.setAdapter(mrateadapter);
        // Puts the map value's text straight into the TextView and returns true so that
        // SimpleAdapter skips its default binding.
        SimpleAdapter.ViewBinder vb = new SimpleAdapter.ViewBinder() {
        	public boolean setViewValue(View view, Object data,
        			String textRepresentation) {

        		TextView text = (TextView) view;
        		text.setText(textRepresentation);
        		return true;
        	}
        };
        mrateadapter.setViewBinder(vb);
		
		mCurName = (EditText) findViewById(R.id.curname);		// Получим указатель на редактируемое поле Имя		
		mCurName.setSelectAllOnFocus(true);
    	mCurFull = (EditText) findViewById(R.id.curfull);		// Получим указатель на редактируемое поле Полное имя
    	mCurFull.setSelectAllOnFocus(true);
    	mCurShort = (EditText) findViewById(R.id.curshort);		// Получим указатель на редактируемое поле Короткое имя
    	mCurShort.setSelectAllOnFocus(true);
    	mCurCode = (TextView) findViewById(R.id.curcode);		// Код валюты    		
    	
    	mCurDef = (CheckBox) findViewById(R.id.curdef);			// Последнее поле - признак - валюта по умолчанию
    	mCurDef.setChecked(false);

    	mRateDescr = (TextView) findViewById(R.id.curratedescr);		// Текстовая метка курса обмена-описание из поля mRate
        
        // Toggling default status and editing the short name both change the rate labels, so both
        // trigger updateMrate.
        mCurDef.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			 
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		           updateMrate();
		    }
		    });
        // Получим курсор по возможным проявлениям валюты в таблице валют.
        // Сначала узнаем - вставка или изменение в таблицу Currency:
        
        mCurShort.addTextChangedListener( new TextWatcher() {		    	
		    public void afterTextChanged(Editable s) {
		        updateMrate();
		    }
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    }
		});
              
        // Builds a filter that keeps only CurrencyList rows not referenced by any non-deleted
        // Currency row. In edit mode the record's own id is excluded from that check so that its
        // current list entry stays selectable; for example, editing currency 7 appends "and
        // currency._id<>7".
        final StringBuilder strWhere1 = new StringBuilder();
        strWhere1.append("not exists (select ");
        strWhere1.append("_id");
        strWhere1.append(" from ");
        strWhere1.append("currency");
        strWhere1.append(" where ");
        strWhere1.append("Deleted=0");
        strWhere1.append(" and ");
        strWhere1.append("currency.");
    	strWhere1.append("currencylist=currencylist.");    	        	
    	strWhere1.append("_id ");
    	if (Intent.ACTION_EDIT.equals(intent.getAction())) {    		
    		strWhere1.append(" and ");
        	strWhere1.append("currency.");
        	strWhere1.append("_id");
        	strWhere1.append("<>"+intent.getData().getLastPathSegment());
        }
        strWhere1.append(")");
                
    	// This cursor is handed to the adapter and stays open until onDestroy swaps it out.
    	final Cursor cursor = getContentResolver().query(
	    		   HomeBuh.CurrencyList.CONTENT_URI,
	    		   PROJECTION_CURRENCYLIST,
	    		   strWhere1.toString(),
	    		   null,
	    		   null);
        
    	final SimpleCursorAdapter adapter = new SimpleCursorAdapter(
    			this, 
    			android.R.layout.simple_spinner_item, 
    			cursor,
    			new String[] {"NameCurrency"},
    			new int[] {android.R.id.text1});

    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    	// Captured as a final local so that the selection listener can test for insert mode.
    	final String action = intent.getAction();
      	mCurList.setAdapter(adapter);    		
    	

		mCurList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			// Also fires for programmatic selections made through setSpinnerId, which is why
			// oldCurList is needed.
			public void onItemSelected(AdapterView<?> arg0,View arg1, int arg2, long arg3)  {
    			// The selected item is the list cursor moved to that row. Column 5 is ValId and
    			// columns 1 to 3 are the names, in PROJECTION_CURRENCYLIST order.
    			final Cursor cursorlist = (Cursor) mCurList.getSelectedItem();

    			mCurCode.setTextKeepState(getText(R.string.currency_edit_code)+": "+cursorlist.getString(5));
    			
				// Если oldCurList null, то установим эти поля из списка валют
				if (oldCurList==null) {

					mCurName.setTextKeepState(cursorlist.getString(1));
					mCurFull.setTextKeepState(cursorlist.getString(2));
					mCurShort.setTextKeepState(cursorlist.getString(3));
				} else {
					// A selection while the flag is set leaves the loaded names alone and clears
					// the flag, so later user choices copy names from the list.
					oldCurList = null;
				}
				// установка курса
				if (Intent.ACTION_INSERT.equals(action)) {
					// Insert mode only: preselects the rate direction from the CurrencyList id of
					// the existing default currency and the id of the chosen list row. Pairs not
					// listed leave the selection as it was. For example, a default with list id 2
					// and a chosen row 51 select position 1; with no default, curdefcur stays
					// empty and nothing matches.
					String curdefcur="";
			    	final Cursor cursor = getContentResolver().query(
			    		   HomeBuh.Currency.CONTENT_URI,
			    		   new String[] {"CurrencyList"},
			    		   "CurDefault=1",
			    		   null,
			    		   null);
			    	if (cursor != null) {
			    		   try {
			    		      if (cursor.moveToFirst()) {
			    		    	  curdefcur=cursor.getString(0);
			    		      } 
			    	      }
			    	      finally { cursor.close(); }
			    	}
			    	if (curdefcur.equals("1")) {
			    		if (cursorlist.getLong(0)==153 || cursorlist.getLong(0)==51 || cursorlist.getLong(0)==2) {
			    			mRate.setSelection(1);
			    		}

			    	}
			    	if (curdefcur.equals("2"))		{
			    		if (cursorlist.getLong(0)==153 || cursorlist.getLong(0)==1) {
			    			mRate.setSelection(0);
			    		}
			    		if (cursorlist.getLong(0)==51) {
			    			mRate.setSelection(1);
			    		}
					}
			    	if (curdefcur.equals("51"))		{
			    		
			    		if (cursorlist.getLong(0)==153 || cursorlist.getLong(0)==1 || cursorlist.getLong(0)==2) {
			    			mRate.setSelection(0);
			    		}
					}
			    	if (curdefcur.equals("153"))		{
			    		if (cursorlist.getLong(0)==1) {
			    			mRate.setSelection(0);
			    		}
			    		if (cursorlist.getLong(0)==51 || cursorlist.getLong(0)==2) {
			    			mRate.setSelection(1);
			    		}
					}					
					// Refreshes the labels after any preselection so that they match the chosen
					// row's short name.
					updateMrate();
				}									
    		};
    		public void onNothingSelected(AdapterView<?> arg0) {
    		};
    	});
    		
    	// Shows a sample exchange line whose direction follows the selected position, or clears
    	// the text when the currency is the default.
    	mRate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){    			
    		    public void onItemSelected(AdapterView<?> arg0,View arg1, int arg2, long arg3){
    		    	if (mCurDef.isChecked()) 
    		    	{
    		    		mRateDescr.setText("");
    		    	} else	{							     			
     					String curdef=getcurdefshort();
     					mRateDescr.setText(getText(R.string.currency_edit_mrate).toString()+
     							(mRate.getSelectedItemPosition()==0 ? 
     							("1 "+curdef+"=30 "+mCurShort.getText().toString()) :
     								("1 "+mCurShort.getText().toString()+"=30 "+curdef)));
     						
    		    	}
				}
    			;public void onNothingSelected(AdapterView<?> arg0)
    			{}
        });
    		
             
    	//get Num From DB
		final ArrayList<HashMap<String,String>> maplist2=new ArrayList<HashMap<String,String>>();
    	// Scans every NumCurrencyUser value to find the largest. An empty table, or no cursor at
    	// all, means this is the first currency, so it is forced to be the default and the
    	// checkbox is locked.
    	int maxuserNum=0;
    	final Cursor cursor2 = getContentResolver().query(
	   		   HomeBuh.Currency.CONTENT_URI,
	   		   new String[] {"NumCurrencyUser"},
	   		   null,
	   		   null,
	   		   null);
    	if (cursor2!=null){
    		try {
    			if (cursor2.getCount()==0) {
    				mCurDef.setChecked(true);
    				mCurDef.setEnabled(false);
    			}
    			// The loop is bounded by getCount, so an empty cursor runs no iterations whatever
    			// moveToFirst returns.
    			cursor2.moveToFirst();
    			for (int i=0;i<cursor2.getCount();i++) {
    				int tmpval=cursor2.getInt(0);
    				maxuserNum = (tmpval > maxuserNum) ? tmpval : maxuserNum;
    			    cursor2.moveToNext();
    	     	}

    		} finally { cursor2.close(); }
    	} else {
    		mCurDef.setChecked(true);
			mCurDef.setEnabled(false);
    	}
    	
   	
		// Offers user numbers "1" to the maximum; for a maximum of 3 the entries are "1","2","3",
		// and insert mode later appends "4".
		for (int i = 0; i < maxuserNum; i++) {
			final HashMap<String,String> map2 = new HashMap<String,String>();
			map2.put("Num",Integer.toString(i + 1));
			maplist2.add(map2);
			}
		
		final SimpleAdapter usernumadapter = new SimpleAdapter(this,maplist2,android.R.layout.simple_spinner_item,
	                new String[] {"Num"},
	                new int[]{android.R.id.text1});
		usernumadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mUserNum.setAdapter(usernumadapter);
		// Same direct text binding as the rate spinner.
		SimpleAdapter.ViewBinder usernumvb = new SimpleAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(View view, Object data,
					String textRepresentation) {

				TextView text = (TextView) view;
				text.setText(textRepresentation);
				return true;
			}
      
		};
		usernumadapter.setViewBinder(usernumvb);
        
        // Определим, откуда пришли в форму, действие или узел
        if (Intent.ACTION_EDIT.equals(action)) {
        	// в любом случае получем URI
        	// Изменяем запись
        	
        	mState = 0;
        	// Only edit mode sets mUri, which chooses between the database load and the insert
        	// defaults below.
        	mUri = intent.getData();
        	                         
        } else if (Intent.ACTION_INSERT.equals(action)) {
            // Вставляем запись
        	
        	mState = 1;
        }                                     
        else {
            // Any other action cannot be handled; the return keeps finish() from being followed by
            // the rest of setup.
            Log.e("HomeBuh", "Unknown action, exiting");
            finish();
            return;
        }
        
        if (mUri!=null) {
              // Reads the single record named by the URI, using the column order of PROJECTION.
              final Cursor workCursor = getContentResolver().query(mUri, PROJECTION, null, null, null);
    
            if (workCursor == null) {
                Log.e("HomeBuh", "Record not found, exiting");
                finish();
                return;
            }
            try {
            
            	if ((workCursor.moveToFirst())) {
            					       
            		// A record that is already the default cannot be unchecked here, so the
            		// checkbox is disabled.
            		mCurDef.setChecked(workCursor.getInt(4)==1);		// Валюта по умолчанию  
            		if (mCurDef.isChecked()) {
            			mCurDef.setEnabled(false);
            		}
            		// The flag must be set before setSpinnerId, because the resulting selection
            		// callback checks it to keep the names loaded next.
            		oldCurList=workCursor.getLong(5);	// Сначала получим id CurrencyList, установим по нему спинер
            		setSpinnerId(mCurList,workCursor.getLong(5));
            		mCurName.setTextKeepState(workCursor.getString(1));	// Наименование валюты
            		mCurFull.setTextKeepState(workCursor.getString(2));	// Полное наименование валюты
            		mCurShort.setTextKeepState(workCursor.getString(3));	// Сокращённое
            		// NumCurrencyUser is stored 1-based, while spinner positions are 0-based.
            		mUserNum.setSelection(workCursor.getInt(7)-1);			// Номер пользователя
                	// Stored mRate 0 maps to position 1 and any other value to position 0, the
                	// inverse of the save mapping.
                	mRate.setSelection(workCursor.getInt(6)==0 ? 1 : 0);
            	}
            } finally {
    
            	workCursor.close();
        	}
        } else {
    		// A new record gets the next free user number (maximum + 1), which is appended and
    		// preselected.
    		final HashMap<String,String> map2 = new HashMap<String,String>();
    		map2.put("Num", Integer.toString(maplist2.size() + 1));
    		maplist2.add(map2);
    		usernumadapter.notifyDataSetChanged();
    		mUserNum.setSelection(maplist2.size() - 1);    				
	        // The def_cur string resource is parsed as a decimal CurrencyList id and preselected
	        // in the list spinner.
	        final long defcur=Long.parseLong(getString(R.string.def_cur), 10);
	        setSpinnerId(mCurList,defcur);
        }  
                		
        // Applied after the database or default values so that a recreated activity keeps what the
        // user had entered.
        if (savedInstanceState != null) {					// Восстановим сохранённое состояние
        	mCurDef.setChecked(savedInstanceState.getBoolean("curdef"));
        	setSpinnerId(mCurList,savedInstanceState.getLong("curlist"));
        	mCurName.setTextKeepState(savedInstanceState.getString("curname"));
			mCurFull.setTextKeepState(savedInstanceState.getString("curfull"));
			mCurShort.setTextKeepState(savedInstanceState.getString("curshort"));
			mUserNum.setSelection(savedInstanceState.getInt("curnumuser"));			// Номер пользователя
			// The position was saved as a long and is cast back to an int here.
			mRate.setSelection((int) (savedInstanceState.getLong("curmrate")));
        }
        
        final Button button1 = (Button) findViewById(R.id.button1);		// Кнопка сохранения имеет код View.ID=R.id.button1
        button1.setOnClickListener(new View.OnClickListener() {	// обработчик нажатий приводится здесь
                
        	public void onClick(View v) {				                // Проверка полей и сохранение валюты
                
        		// Each of the three names must be non-empty after trimming. Focus moves to the
        		// first empty one, an error dialog is shown, and nothing is saved.
        		if (mCurName.getText().toString().trim().length()<1 ||
                		mCurFull.getText().toString().trim().length()<1 ||
                		mCurShort.getText().toString().trim().length()<1) 
                {
                	if (mCurName.getText().toString().trim().length()<1)
            			mCurName.requestFocus();
                	else if (mCurFull.getText().toString().trim().length()<1)
            			mCurFull.requestFocus();
                	else if (mCurShort.getText().toString().trim().length()<1)
            			mCurShort.requestFocus();
                	AlertDialog alertDialog=new AlertDialog.Builder(CurrencyEditor.this)
                       .setMessage(R.string.misc_error)
                       .setNeutralButton(R.string.ok, null)
                       .show();
                	alertDialog.setOwnerActivity(CurrencyEditor.this);
            	}
                else {                	 
                      final ContentValues values = new ContentValues();
                      
                      values.put("NameCurrency",mCurName.getText().toString().trim());	// Имя валюты
                      values.put("NameFull",mCurFull.getText().toString().trim());	// Полное имя валюты
                      values.put("NameShort",mCurShort.getText().toString().trim());	// Сокращённое имя валюты
                      // getSelectedItemId returns the _id column of the selected list row, because
                      // the spinner's adapter is a cursor adapter.
                      values.put("CurrencyList",mCurList.getSelectedItemId());	// Валюта из списка
                      values.put("CurDefault", mCurDef.isChecked() ? 1 : 0);		// Валюта по умолчанию
                      values.put("NumCurrencyUser", mUserNum.getSelectedItemPosition()+1);	// Номер пользователя                                         	
                      // mRate is written only for a non-default currency; for a default currency
                      // the stored value is left unchanged.
                      if (!mCurDef.isChecked()) {
                    	  values.put("mRate", mRate.getSelectedItemPosition()==0 ? 1 : 0);
                      };
                      if (mState == 0) {						// Обновляем запись
                    	  // If the edited record is the application's current currency, its cached
                    	  // short name is refreshed as well.
                    	  if (mUri.getLastPathSegment().equals(
                    			  ((HBApp)getApplication()).getCurrentCurrency()))
	                    	{
	                    		((HBApp)getApplication()).setCurrentCurrencyShort(mCurShort.getText().toString().trim());	                    		
	                    	}
                    	  
                    	  getContentResolver().update(mUri, values, null, null);
                      } 
                      else {														// Вставляем запись                      	  
                    	  
                    	  // Inserts into the intent's data URI; the returned URI of the new row
                    	  // replaces mUri, or null on failure.
                    	  mUri=getContentResolver().insert(intent.getData(), values);
                      }

                      if (mUri != null) {                                  			// Если сохранение было успешным
                    	  
            	                    	// The saved row's URI is returned to the caller as the
            	                    	// action string of the result intent.
            	                    	setResult(RESULT_OK, (new Intent()).setAction(mUri.toString()));
            	                    	// A new default is registered with the application, and
            	                    	// then mRate is rewritten on other currencies through a
            	                    	// fixed table keyed by this row's CurrencyList id. Ids
            	                    	// outside the table change nothing else; for example, list
            	                    	// id 51 sets mRate 1 on rows with list ids 153, 1 and 2.
            	                    	if (mCurDef.isChecked())
            	                    	{
            	                    		((HBApp)getApplication()).setDefaultCurrency(mUri.getLastPathSegment());
            	                    		final String tmpCurList=Long.toString(mCurList.getSelectedItemId());
            	                    		final ContentValues mRate1=new ContentValues();
            	                    		final ContentValues mRate0=new ContentValues();
            	                    		mRate1.put("mRate", 1);
            	                    		mRate0.put("mRate", 0);
            	                    		if (tmpCurList.equals("1"))
            	                    		{
            	                    			getContentResolver().update(HomeBuh.Currency.CONTENT_URI, mRate0, "CurrencyList=153", null);
            	                    			getContentResolver().update(HomeBuh.Currency.CONTENT_URI, mRate0, "CurrencyList=51", null);
            	                    			getContentResolver().update(HomeBuh.Currency.CONTENT_URI, mRate0, "CurrencyList=2", null);
            	                    		}            	                    		            	                    		
            	                    		if (tmpCurList.equals("2"))
            	                    		{
            	                    			getContentResolver().update(HomeBuh.Currency.CONTENT_URI, mRate1, "CurrencyList=153", null);
            	                    			getContentResolver().update(HomeBuh.Currency.CONTENT_URI, mRate1, "CurrencyList=1", null);
            	                    			getContentResolver().update(HomeBuh.Currency.CONTENT_URI, mRate0, "CurrencyList=51", null);            	                    			
            	                    		}
            	                    		if (tmpCurList.equals("51"))
            	                    		{
            	                    			getContentResolver().update(HomeBuh.Currency.CONTENT_URI, mRate1, "CurrencyList=153", null);
            	                    			getContentResolver().update(HomeBuh.Currency.CONTENT_URI, mRate1, "CurrencyList=1", null);
            	                    			getContentResolver().update(HomeBuh.Currency.CONTENT_URI, mRate1, "CurrencyList=2", null);
            	                    		}
            	                    		if (tmpCurList.equals("153"))
            	                    		{
            	                    			getContentResolver().update(HomeBuh.Currency.CONTENT_URI, mRate1, "CurrencyList=1", null);
            	                    			getContentResolver().update(HomeBuh.Currency.CONTENT_URI, mRate0, "CurrencyList=51", null);
            	                    			getContentResolver().update(HomeBuh.Currency.CONTENT_URI, mRate0, "CurrencyList=2", null);
            	                    		}
            	                    		
            	                    	}
            	                    	// Edits, and inserts of any list row other than 181, close
            	                    	// at once; inserting 181 first looks for a record using
            	                    	// list id 19.
            	                    	if (mState==0 || mCurList.getSelectedItemId()!=181)
            	                    		finish();
            	                    	else {
            	                    		// Новая валюта 181: предложим скопировать курсы старой валюты 19
            	                    		final String curNew=mUri.getLastPathSegment();                    		
            	                    		final Cursor tmpcur=getContentResolver().query(
            	                    				HomeBuh.Currency.CONTENT_URI,
            	                    				null,
            	                    				"CurrencyList=19",
            	                    				null,
            	                    				null);
            	                    		if (tmpcur!=null)
            	                    		{

            	                    			if (tmpcur.moveToFirst())
            	                    			{
            	                    				// Only the old record's id is needed, so the cursor
            	                    				// is closed before the dialog opens.
            	                    				final Long curOld=tmpcur.getLong(tmpcur.getColumnIndex("_id"));
            	                    				tmpcur.close();
            	                    				AlertDialog alertDialog = new AlertDialog.Builder(CurrencyEditor.this)
            	                    				.setCancelable(false)
            	                    				.setMessage(getText(R.string.copy_old_bel_cur))
            	                    				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
														
														public void onClick(DialogInterface dialog, int which) {															
																// getLocalContentProvider returns the provider
																// object only when it runs in this process;
																// copyCurrency is called with the old and the new
																// currency ids, and the client is released before
																// closing.
																final ContentProviderClient provider = getContentResolver().acquireContentProviderClient(HomeBuh.Rate.CONTENT_URI);
																((HomeBuhProvider)
																		provider.getLocalContentProvider()).copyCurrency(curOld, Long.parseLong(curNew));
																provider.release();
																finish();
														}
													})
													.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
														
														public void onClick(DialogInterface dialog,
																int which) {															
															finish();
														}
													}) .show();
            	                    				alertDialog.setOwnerActivity(CurrencyEditor.this);
            	                    				// Returning here keeps the activity open while the
            	                    				// dialog is shown; each dialog button calls finish
            	                    				// itself.
            	                    				return;
            	                    			}
            	                    			else tmpcur.close();
            	                    		}            	                    		            	                    		
            	                    		// Reached when the query gives no cursor or no record
            	                    		// uses list id 19, so there is nothing to offer.
            	                    		finish();
            	                    	}
                      }            	                    			                                 	
                }
        		
        	}
        });

        final Button button2 = (Button) findViewById(R.id.button2);		// выходим
        button2.setOnClickListener(new View.OnClickListener() {	// обработчик нажатий приводится здесь
        	
        	// Leaves without calling setResult, so the caller receives the default cancelled
        	// result unless a save already set one.
        	public void onClick(View v) {				finish();
        	}
        });
    	
	}
	
	/**
	 * Back is routed through the cancel button so that both exits share one handler; callOnClick
	 * exists only from API 15, and older versions use performClick.
	 */
	@Override
	public void onBackPressed() {
		if (Build.VERSION.SDK_INT>=15) findViewById(R.id.button2).callOnClick();
		else findViewById(R.id.button2).performClick();
	}

    /**
     * The mCurDef check skips saving when setup ended before the views were found; the keys match
     * those read back in onCreate2.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
    	super.onSaveInstanceState(outState);
    	
    	if (mCurDef != null) {
    		outState.putBoolean("curdef", mCurDef.isChecked());
    		outState.putString("curname", mCurName.getText().toString());
	    	outState.putString("curfull", mCurFull.getText().toString());
	       	outState.putString("curshort", mCurShort.getText().toString());
	    	outState.putLong("curlist", mCurList.getSelectedItemId());
	    	outState.putInt("curnumuser", mUserNum.getSelectedItemPosition());
	    	outState.putLong("curmrate", mRate.getSelectedItemPosition());
    	}
    }

    /**
     * Delete is offered only when editing an existing record; item id 17 links this menu to
     * onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu f) { 
    	
    	super.onCreateOptionsMenu(f);

    	if (mState==0) {
    		f.add(Menu.NONE,17,0,R.string.menu_delete)	// короткое имя команды
    	   	.setShortcut('1', 'd')
    	   	.setIcon(Constants.DEL_ACTION_ICON);
    	}
        return true;    
    }
     
    @Override
    public boolean onOptionsItemSelected(MenuItem m) {
    	
    	// Passes the edited record's URI to deleteRecord, then lets the base class handle the item
    	// too.
    	if (m.getItemId()==17) deleteRecord(mUri);
    	return super.onOptionsItemSelected(m);
    }    
}
