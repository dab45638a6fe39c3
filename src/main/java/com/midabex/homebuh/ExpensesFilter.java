/*
 * Builds a filter screen for expense or income records by adding optional category and subcategory
 * criteria to the inherited account and date filter. onCreate2 sets this layout once and lets the
 * parent wire its controls. It then picks expenses or incomes from the intent URI and wires two
 * autocomplete fields whose enabled state follows their checkboxes. Starting values come from the
 * saved state, or failing that from the intent extras. The OK button packs every checked criterion
 * into a result bundle and finishes. onSaveInstanceState strips category keys whose checkbox is
 * off, so a restore does not switch them back on.
 */
package com.midabex.homebuh;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;

public class ExpensesFilter extends AccountFilter {
	
    public CheckBox mUseCategory;
    public CheckBox mUseSubcategory;

    @Override
	public void onCreate2(Bundle savedInstanceState) {
    	// The flag is set before super.onCreate2 runs, so it is already true when the parent's
    	// setup executes and the expenses layout is set only once.
    	if (!skipSetContentView) {
    		skipSetContentView=true;
	        setContentView(R.layout.expenses_filter);
    	}
        super.onCreate2(savedInstanceState);
        
        final Intent intent = getIntent();
        final Uri data = intent.getData();
        
        if (data != null) 
        {
            // Only these four first path segments mean expenses; with no data URI, isExpenses
            // keeps the value it already had.
            isExpenses=(data.getPathSegments().get(0).equals("Expenses")||data.getPathSegments().get(0).equals("BudgetExp")||data.getPathSegments().get(0).equals("PlanExpenses")||data.getPathSegments().get(0).equals("PlanExpensesEvent"));
        } 
        
        
        mCategoryAuto = (BaseActivity.AutoCompleteTextViewCustom)findViewById(R.id.category_auto);
        mCategoryAuto.setSelectAllOnFocus(true);
        // The category suggestions come from the expense or the income category table, depending
        // on isExpenses.
        mCategoryAuto.filterUri=(isExpenses)?HomeBuh.Category.CATEGORYEXPENSES_URI:HomeBuh.Category.CATEGORYINCOMES_URI;
        mCategoryAuto.filterProjection=Constants.PROJECTION_CATEGORY;
        mCategoryAuto.filterFieldIndex=1;
        mCategoryAuto.filterFieldName="Category";
        mCategoryAuto.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
    		  public void onItemClick(AdapterView<?> l,View v, int position, long id)
    		  {
    			  // A picked suggestion stores its row id; with the subcategory filter on, the
    			  // subcategory list is refilled for the new parent and the previous subcategory
    			  // id is reapplied if it still fits.
    			  mCategoryAuto.selectedId=id;
    			  mCategoryAuto.updateButton.run();
    			  if (mUseSubcategory.isChecked())
  				  {
    				  Long oldId=mSubCategoryAuto.selectedId;
    				  fillSubCategory();
    				  setAutoTextId(mSubCategoryAuto,oldId);  
  				  }
    			  }
    			});
        mCategoryAuto.dropDownButton=(ImageButton)findViewById(R.id.addcategory);
        mCategoryAuto.dropDownButton.setTag(Long.valueOf(1));
        mCategoryAuto.updateButton.run();
        mCategoryAuto.dropDownButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	mCategoryAuto.showDropDownAll();
	           	 }
	           });

        
         // Refills subcategories only when their enabled state disagrees with whether a category
         // is chosen (Long.MIN_VALUE means none). For example, if the category is cleared to
         // MIN_VALUE while the subcategory field is still enabled, the list is rebuilt.
         mCategoryAuto.updateSubList= new Runnable()
	     {
            public void run() 
            {
            	    
		        	if (mUseSubcategory.isChecked())
		          	{
		          		
		          		if ((mCategoryAuto.selectedId==Long.MIN_VALUE && mSubCategoryAuto.isEnabled())||
	          		   		(mCategoryAuto.selectedId!=Long.MIN_VALUE && !mSubCategoryAuto.isEnabled()))
		          		{
		          			Long oldId=mSubCategoryAuto.selectedId;
		          			fillSubCategory();
		          			setAutoTextId(mSubCategoryAuto,oldId);
		          		}	
		          	}
           
            }
	     };
	     
	     
	     
	     
        mSubCategoryAuto = (BaseActivity.AutoCompleteTextViewCustom)findViewById(R.id.subcategory_auto);
        mSubCategoryAuto.setSelectAllOnFocus(true);
        mSubCategoryAuto.dropDownButton=(ImageButton)findViewById(R.id.addsubcategory);
        mSubCategoryAuto.dropDownButton.setTag(Long.valueOf(1));
        mSubCategoryAuto.updateButton.run();
        mSubCategoryAuto.dropDownButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
	            	// Subcategory suggestions only make sense under a chosen category, so the
	            	// drop-down does nothing until one is picked.
	            	if (mCategoryAuto.selectedId==Long.MIN_VALUE) return;
            		mSubCategoryAuto.showDropDownAll();
	           	 }
	           });
        mSubCategoryAuto.filterProjection=Constants.PROJECTION_CATEGORY;
        mSubCategoryAuto.filterFieldIndex=1;
        mSubCategoryAuto.filterFieldName="Category";
        mSubCategoryAuto.setOnItemClickListener(new AdapterView.OnItemClickListener(){
  		  public void onItemClick(AdapterView<?> l,View v, int position, long id){
  			  mSubCategoryAuto.selectedId=id;
  			  mSubCategoryAuto.updateButton.run();
  			 
  			  }
  			});
        
        
        
	         
         // Both fields and the subcategory checkbox start disabled; checking the category box
         // enables the subcategory box. Unchecking it also unchecks the subcategory box, whose own
         // listener then disables that field.
         mCategoryAuto.setEnabled(false);
	     mUseCategory = (CheckBox) findViewById(R.id.use_category);
	        mUseCategory.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	                mCategoryAuto.setEnabled(isChecked);
	                if (isChecked && mUseSubcategory.isChecked())
	                {
	                	Long oldId=mSubCategoryAuto.selectedId;
	                	fillSubCategory();
	                	setAutoTextId(mSubCategoryAuto,oldId);
	                }
	                mUseSubcategory.setEnabled(isChecked);
	                if (!isChecked) mUseSubcategory.setChecked(false);
	            }
	        });
	        
	    mSubCategoryAuto.setEnabled(false);
	    mUseSubcategory = (CheckBox) findViewById(R.id.use_subcategory);
	    mUseSubcategory.setEnabled(false);
	    mUseSubcategory.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	                mSubCategoryAuto.setEnabled(isChecked);
	                if (isChecked) 
		                {
	                		Long oldId=mSubCategoryAuto.selectedId;
		                	fillSubCategory();
		                	setAutoTextId(mSubCategoryAuto,oldId);
		                }
	            }
	        });
	    
	    
        // Categories are filled before any stored id is applied. Subcategories are filled further
        // down, only after the category is restored, so they belong to the right parent.
        fillCategory();
        Bundle extras = savedInstanceState;
        // Saved state takes priority; the intent extras are only used on a fresh start.
        if (extras==null) extras= intent.getExtras();
        
		if (extras != null) {
            if (extras.containsKey("category") || extras.containsKey("category_text"))
            {
               mUseCategory.setChecked(true);
               // An unmatched, typed category is carried as Long.MIN_VALUE plus category_text.
               // When the id does not resolve, the typed text is put back.
               setAutoTextId(mCategoryAuto,extras.getLong("category"));
               if (mCategoryAuto.selectedId==Long.MIN_VALUE)
               {
            	   String text=extras.getString("category_text");
            	   if (text!=null) mCategoryAuto.setTextKeepState(text);
               }
            }
            else mUseCategory.setChecked(false);
            
            if (extras.containsKey("subcategory") || extras.containsKey("subcategory_text"))
            {
               mUseSubcategory.setChecked(true);
               fillSubCategory();
               // Same handling as the category: the stored id is tried first, then
               // subcategory_text when no id matches.
               setAutoTextId(mSubCategoryAuto,extras.getLong("subcategory"));
                if (mSubCategoryAuto.selectedId==Long.MIN_VALUE)
                {
             	   String text=extras.getString("subcategory_text");
             	   if (text!=null) mSubCategoryAuto.setTextKeepState(text);
                }
            }
            else mUseSubcategory.setChecked(false);
        }
        
        ((Button)findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {
   		 public void onClick(View v) {
   			 // Zero means no date bound; a date string is only returned below when its parsed
   			 // value is nonzero.
   			 Long datefrom = (long) 0;
   		      Long dateto = (long) 0;

   		      try {
   		      if (mUseDateFrom.isChecked()) {
   		        datefrom = Constants.str2unix(ExpensesFilter.this, mDateFrom.getText().toString());
   		      }
   		      if (mUseDateTo.isChecked()) {
   		        dateto = Constants.str2unix(ExpensesFilter.this,mDateTo.getText().toString());
   		      }

   		      } catch (Exception e) {
   		        // Any failure while parsing the date aborts with an error dialog and keeps the
   		        // screen open with its input.
   		        new AlertDialog.Builder(ExpensesFilter.this).setMessage(R.string.misc_error).setNeutralButton(R.string.ok, null).show().setOwnerActivity(ExpensesFilter.this);
   		        return;
   		      }

   		      Bundle bundle = new Bundle();
   		      if (mUseAccount.isChecked()) {
   		        bundle.putLong("account", mAccount.getSelectedItemId());
   		      }

   		      if (mUseDateFrom.isChecked() && datefrom != 0) {
   		        bundle.putString("mydatefrom", mDateFrom.getText().toString());
   		      }

   		      if (mUseDateTo.isChecked() && dateto != 0) {
   		        bundle.putString("mydateto", mDateTo.getText().toString());
   		      }

   		      if (mUseCategory.isChecked())
   		      {
   		    	
   		        // When checked, the category is always sent. A Long.MIN_VALUE id comes with the
   		        // typed text, so the receiver can filter by name.
   		        bundle.putLong("category", mCategoryAuto.selectedId);
   		        if (mCategoryAuto.selectedId==Long.MIN_VALUE) bundle.putString("category_text", mCategoryAuto.getText().toString());
   		      }
   		      
   		  if (mUseSubcategory.isChecked())
   		  {
   		    // An unresolved subcategory is sent only if text was typed. An empty one adds no key
   		    // at all, so the receiver sees no subcategory filter.
   		    if (mSubCategoryAuto.selectedId==Long.MIN_VALUE)
   		    {
   		    	if (mSubCategoryAuto.getText().toString()!=null&&mSubCategoryAuto.getText().toString().length()>0)
   		    	{
	   		    	bundle.putString("subcategory_text", mSubCategoryAuto.getText().toString());
	   		        bundle.putLong("subcategory", mSubCategoryAuto.selectedId);
   		    	}
   		    }
   		    else bundle.putLong("subcategory", mSubCategoryAuto.selectedId);
   		    
   		  }

   		      // The expense or income flag goes back with the result, so the caller knows which
   		      // table the criteria apply to.
   		      bundle.putBoolean("isExpenses", isExpenses);
   		      ExpensesFilter.this.setResult(RESULT_OK, new Intent().putExtras(bundle));
   		      ExpensesFilter.this.finish();
   		 }
   		});
     
        
	}
    
    @Override
	protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// The null check covers a save that happens before onCreate2 has looked up the checkboxes.
    	if (mUseCategory!=null)
        {
        	
        	if (!mUseCategory.isChecked())
        	{
        		outState.remove("category");
        		outState.remove("category_text");
        	}
        	
        	if (!mUseSubcategory.isChecked())
        	{
        		outState.remove("subcategory");
        		outState.remove("subcategory_text");
        	}
        }	  
    }

    
}
