/*
 * Creates or edits one named record of a unit, expense or income category or subcategory, creditor
 * or debtor through the content resolver, and can apply the same change to other users' lists.
 * onCreate2 picks insert or edit mode from the intent action and the kind of record from the first
 * path segment of the data Uri, loads the existing name in edit mode, builds one checkbox per
 * user, and wires the save, cancel and subcategory buttons. Checking another user's
 * password-protected box stores that user in mCurrent and opens the password dialog built by
 * onCreateDialog. Saving validates the name, rejects duplicates, then updates or inserts for each
 * chosen user and returns the record Uri through setResult.
 */
package com.midabex.homebuh;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lint's new-API warnings are suppressed; the one newer call, callOnClick, is reached only behind
 * SDK_INT >= 15 checks, with performClick used below that level.
 */
@SuppressLint("NewApi")
public class CategoryEditor extends BaseActivity {

	/**
	 * Ids passed to showDialog and handled in onCreateDialog: the password prompt is opened from a
	 * user checkbox listener, the reminder prompt from the prompt's forgot button.
	 */
	private static final int DIALOG_ENTERPASSWORD = 7;
	private static final int DIALOG_FORGOT_PASSWORD = 8;

	/**
	 * Mode chosen from the intent action in onCreate2; edit mode enables the delete menu item and
	 * the update branch of the save handler.
	 */
	private static final int STATE_EDIT = 0;
	private static final int STATE_INSERT = 1;

	private static final int MENU_ITEM_DELETE = 17;
	
	/**
	 * Intent extra key whose string prefills the name field, read only in insert mode.
	 */
	public static final String newCategoryValue = "newCategoryValue";
	
    /**
     * Name field; onSaveInstanceState uses its being non-null as the sign that the layout has been
     * set.
     */
    public EditText mCategory = null;
    /**
     * Holds the currentuser and selectuser buttons; selectuser shows the user checkboxes and makes
     * saving act once per checked user.
     */
    public RadioGroup mSelection = null;    
    
    /**
     * True for creditors and debtors; picks the texts of the delete dialog.
     */
    Boolean isFIO = false;
    /**
     * True for both subcategory kinds; saving then looks up the parent category name and inserts
     * or updates under each user's own matching parent.
     */
    Boolean isSubCategory = false;
    /**
     * True for units; the delete menu item then deletes at once without the hide-or-delete dialog.
     */
    Boolean isUnit = false;
    /**
     * Set by the subcategory button so that a successful save also opens the subcategory list of
     * the saved record.
     */
    Boolean subcategory = false;
    /**
     * Result of the password prompt: null for cancel or no answer, otherwise whether the typed
     * text equals the stored password; read by the prompt's dismiss listener.
     */
    Boolean passOk = null;
    
    /**
     * Only column 1 is read, as the record's name.
     */
    private static final String[] PROJECTION = 
        new String[] {
			"_id",  // 0
			"Category", // 1
			"Parent", // 2
    };

    /**
     * Columns read by index when building user checkboxes: 0 becomes the checkbox tag, 1 its
     * label, 2, 4 and 5 the password, answer and question.
     */
    private static final String[] PROJECTION_USER =
            new String[] {
        			"_id",  // 0
        			"Name", // 1
        			"Password", // 2
        			"PassExists", // 3
        			"RemindAnswer", // 4
        			"RemindQuestion", // 5
        };

	private int mState;
    /**
     * In edit mode the record being edited; in insert mode the Uri returned by insert. Set to null
     * when no result should be returned, and used as the target of delete or hide.
     */
    private Uri mUri = null;
    /**
     * Name loaded in edit mode; an unchanged name skips the duplicate check, and the old name is
     * the WHERE value that finds other users' rows with the same name. Stays null if the query
     * returns no row.
     */
    private String mOldCategory = null;
    private LinearLayout mUsersLayout = null;
    /**
     * One entry per Users row, filled only when there is more than one user.
     */
    List<userItem> mUsersList; 
    /**
     * User whose checkbox opened the password prompt; both dialogs read their password, question
     * and answer from it.
     */
    private userItem mCurrent = null; 
    /**
     * Outcome of the reminder prompt: null after a wrong answer, empty after cancel or back,
     * otherwise the password to show.
     */
    private String passwordIs = null;
	
	@Override
	public void onCreate2(Bundle icicle) {
		super.onCreate2(icicle);
        
        // Get the intent that was used to launch this UI.
        final Intent intent = getIntent();
        
        setContentView(R.layout.category_editor);
        mCategory = (EditText) findViewById(R.id.category);

        mCategory.setSelectAllOnFocus(true);
        // Key events for Enter are reported as handled so the hardware Enter key does not act on
        // the field; a null event, as from a soft-keyboard action, returns false and keeps the
        // default handling.
        mCategory.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        	    if (event != null) {
        	    	if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
        	    		return true;
        	    }
        	    return false;
        	}
        });        
        mCategory.addTextChangedListener(new TextWatcher() {
           public void beforeTextChanged(CharSequence s, int start, int count,
                   int after) {
           }
           
           public void onTextChanged(CharSequence s, int start, int before,
                   int count) {
           }
           
            @Override
            public void afterTextChanged(Editable s) {
            	// The subcategory button is enabled only while the field has text, since it
            	// triggers a save that needs a name.
            	Button button = (Button)findViewById(R.id.subcategory);
            	button.setEnabled(!TextUtils.isEmpty(s.toString()));
            }
        });

        mUsersLayout = (LinearLayout)findViewById(R.id.users_layout);
        // Hidden at start; the radio listener shows the list only while a button other than
        // currentuser is checked.
        mUsersLayout.setVisibility(View.GONE);
        
        mSelection = (RadioGroup) findViewById(R.id.selection);
        mSelection.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.currentuser)
					mUsersLayout.setVisibility(View.GONE);
				else
					mUsersLayout.setVisibility(View.VISIBLE);
			}
        });
        
        final String action = intent.getAction();
        // In edit mode the two radio buttons get labels of their own; an unknown action finishes
        // the activity and the return skips all further setup.
        if (Intent.ACTION_EDIT.equals(action)) {
            mState = STATE_EDIT;
            RadioButton rb1 = (RadioButton)mSelection.findViewById(R.id.currentuser);
            rb1.setText(R.string.category_edit_currentuser2);
            RadioButton rb2 = (RadioButton)mSelection.findViewById(R.id.selectuser);
            rb2.setText(R.string.category_edit_selectuser2); 
        } else if (Intent.ACTION_INSERT.equals(action)) {
            mState = STATE_INSERT;
        } else {
            Log.e("HomeBuh", "Unknown action, exiting");
            finish();
            return;
        }
        
        // The intent must carry a data Uri with at least one path segment; for
        // .../CategoryExpenses/5 this yields CategoryExpenses, which drives every type-specific
        // choice below.
        final String categoryType = intent.getData().getPathSegments().get(0);
        
        isSubCategory = categoryType.equals("SubCategoryExpenses") ||
        				categoryType.equals("SubCategoryIncomes");

        if (categoryType.equals("Units")) {
        	isUnit = true;
        	// Unit names are limited to 10 characters.
        	mCategory.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(10) });
        	((TextView)findViewById(R.id.title2)).setText(R.string.category_edit_enterunit);
        }  
        else if (categoryType.equals("CategoryExpenses")) {
        	((TextView)findViewById(R.id.title2)).setText(R.string.category_edit_entercategoryex);
        }
        else if (categoryType.equals("CategoryIncomes")) {
        	((TextView)findViewById(R.id.title2)).setText(R.string.category_edit_entercategoryin);
        }
        else if (categoryType.equals("SubCategoryExpenses")) {
        	((TextView)findViewById(R.id.title2)).setText(R.string.category_edit_entersubcategoryex);
        }
        else if (categoryType.equals("SubCategoryIncomes")) {
        	((TextView)findViewById(R.id.title2)).setText(R.string.category_edit_entersubcategoryin);
        }
        else if (categoryType.equals("CategoryCreditors")) {
        	isFIO = true;
        	((TextView)findViewById(R.id.title2)).setText(R.string.category_edit_entercreditor);
        }
        else if (categoryType.equals("CategoryDebtors")) {
        	isFIO = true;
        	((TextView)findViewById(R.id.title2)).setText(R.string.category_edit_enterdebtor);
        }

        if (mState == STATE_EDIT) {
            // In edit mode the data Uri addresses the record itself, so it is both the query
            // target here and the update or delete target later.
            mUri = intent.getData();
            
            if (categoryType.equals("Units")) 
            	setTitle(R.string.category_edit_titleunit);
            else if (categoryType.equals("CategoryExpenses")) 
            	setTitle(R.string.category_edit_titlecatex);
            else if (categoryType.equals("CategoryIncomes")) 
            	setTitle(R.string.category_edit_titlecatin);
            else if (categoryType.equals("SubCategoryExpenses")) 
            	setTitle(R.string.category_edit_titlesubcatex);
            else if (categoryType.equals("SubCategoryIncomes")) 
            	setTitle(R.string.category_edit_titlesubcatin);
            else if (categoryType.equals("CategoryCreditors")) 
            	setTitle(R.string.category_edit_titlecred);
            else if (categoryType.equals("CategoryDebtors")) 
            	setTitle(R.string.category_edit_titledebt);

            // Units are read with Constants.PROJECTION_UNIT, the others with PROJECTION; either
            // way column 1 holds the name.
            Cursor cursor = getContentResolver().query(mUri, categoryType.equals("Units") ? Constants.PROJECTION_UNIT : PROJECTION, 
            						null, null, null);
            
            // A null cursor ends the activity; an empty one leaves the field empty and
            // mOldCategory null.
            if (cursor == null) {
                Log.e("HomeBuh", "Record not found, exiting");
                finish();
                return;
            } else {
                try {
                    if (cursor.moveToFirst()) {
                        // Сохраняем категорию, если открываем на редактирование
                    	mCategory.setTextKeepState(cursor.getString(1));
                        mOldCategory = cursor.getString(1);
                    }
                } finally {
                    cursor.close();
                }
            }
        } else {
            // Новая запись: подставляем переданное значение категории
            mCategory.setText("");
            // The field is cleared first so that without the extra a new record starts with an
            // empty name.
            if (intent.hasExtra(newCategoryValue)) {
            	mCategory.setText(intent.getStringExtra(newCategoryValue));
            }
            if (categoryType.equals("Units")) 
            	setTitle(R.string.category_add_titleunit);
            else if (categoryType.equals("CategoryExpenses")) 
            	setTitle(R.string.category_add_titlecatex);
            else if (categoryType.equals("CategoryIncomes")) 
            	setTitle(R.string.category_add_titlecatin);
            else if (categoryType.equals("SubCategoryExpenses")) 
            	setTitle(R.string.category_add_titlesubcatex);
            else if (categoryType.equals("SubCategoryIncomes")) 
            	setTitle(R.string.category_add_titlesubcatin);
            else if (categoryType.equals("CategoryCreditors")) 
            	setTitle(R.string.category_add_titlecred);
            else if (categoryType.equals("CategoryDebtors")) 
            	setTitle(R.string.category_add_titledebt);
        }
    	mCategory.requestFocus();
        
        mUsersList = new ArrayList<userItem>();

        // With exactly one user the selection controls are hidden and no checkboxes are built; a
        // null cursor ends the activity through the else branch at the end of this method.
        Cursor cursor = getContentResolver().query(HomeBuh.Users.CONTENT_URI, PROJECTION_USER, null, null, null);
        if (cursor != null ) {
            try {
            	if (cursor.getCount() == 1) {
	                mUsersLayout.setVisibility(View.GONE);
	                mSelection.setVisibility(View.GONE);
	            } else {  
	                while (cursor.moveToNext()) {
	                	userItem u = new userItem();
	                	mUsersList.add(u);
	                	// Each checkbox is tagged with the user's _id as a string; the save
	                	// handler writes that tag as the Name value and compares it with
	                	// getCurrentUser().
	                	u.mUser = (CheckBox)View.inflate(this,  R.layout.usersel_item, null);
	                	u.mUser.setText(cursor.getString(1));
	                	mUsersLayout.addView(u.mUser);
	                	u.mUser.setTag(cursor.getString(0));
	                	u.pass = cursor.getString(2);
	                	u.question = cursor.getString(5);
	                	u.answer = cursor.getString(4);
	                	
	                	// The current user's box is pre-checked before its listener is attached,
	                	// so this initial check does not open a password prompt.
	                	if (cursor.getLong(0) == Long.parseLong(getCurrentUser()))
	                		// Отмечаем текущего пользователя
	                		u.mUser.setChecked(true);

	                	// Only checking another user's box acts: when the pin lock is off and that
	                	// user has a non-empty password, the user is kept in mCurrent and the
	                	// password prompt opens; unchecking and the current user's box do nothing.
	                	u.mUser.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        						if (getCurrentUser().equals(buttonView.getTag()))
        							return;
        						if (!isChecked)
        							return;
        						
        						for (userItem user : mUsersList) {
        							if (buttonView == user.mUser) {
        								if (!Constants.isPinLockEnabled())
        									if (user.pass != null && user.pass.length() > 0) {
        										mCurrent = user;
        										showDialog(DIALOG_ENTERPASSWORD);
        									}
        								
        								break;
        							}
        						}
        					}		
	                	});
	                }
            	} 
            } finally {
                cursor.close();
            }
            
            // Restores name, radio choice and each user's checked state saved under "user" plus
            // the user id, matching the keys written in onSaveInstanceState.
            if (icicle != null) {
            	mCategory.setTextKeepState(icicle.getString("category"));
            	mSelection.check(icicle.getInt("selection"));
            	
            	for (userItem user : mUsersList) {
            		user.mUser.setChecked(icicle.getBoolean("user"+user.mUser.getTag()));
            	}
            }

            Button btn = (Button) findViewById(R.id.button1);
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // In insert mode every kind but units is passed through capitalize; in edit
                    // mode the typed casing is kept.
                    String text = mCategory.getText().toString().trim();
                    if (!categoryType.equals("Units") && mState != STATE_EDIT)
                    	text = capitalize(text);
                    
                    // An empty name shows an error, refocuses the field and keeps the editor open.
                    if (TextUtils.isEmpty(text)) {   
                    	mCategory.requestFocus();
                    	
                    	new AlertDialog.Builder(CategoryEditor.this)
                    	.setMessage(R.string.misc_error)
                    	.setNeutralButton(R.string.ok, null)
                    	.show()
                    	.setOwnerActivity(CategoryEditor.this);
                        return;
                    }

                    // In edit mode the record id is cut off to get the list Uri:
                    // .../SubCategoryExpenses/3/12 becomes .../SubCategoryExpenses/3 and
                    // .../Units/7 becomes .../Units. If the segment is not found the Uri is
                    // reparsed unchanged.
                    Uri mUri2 = intent.getData();
                    // При обновлении нужно убрать последний сегмент из Uri
                    if (mState == STATE_EDIT) {
                    	String uri = mUri2.toString();
                    	int pos = uri.lastIndexOf("/"+mUri2.getLastPathSegment());
                    	if (pos >= 0)
                    		uri = uri.substring(0, pos);
                    	mUri2 = Uri.parse(uri);
                    }
                    
                    String parent = null;
                    // For a subcategory the last segment of the list Uri is the parent category
                    // id; its name is fetched so that other users' parent categories can be
                    // matched by name, as ids differ between users.
                    if (isSubCategory) {
                    	Cursor cSubCategory2 = 
                    		getContentResolver().query(Uri.withAppendedPath(HomeBuh.Category.CONTENT_URI, mUri2.getLastPathSegment()), 
                   				new String[]{"Category"}, null, null, null);
                    	if (cSubCategory2 != null) {
        	    			try {
        	    				if (cSubCategory2.moveToFirst()) 
        	    					parent = cSubCategory2.getString(0);
        	    			} finally {
                    			cSubCategory2.close();
                    		}
        	    		}
                    }

                    // The duplicate check runs for every insert and for an edit that changes the
                    // name; any matching row shows a message chosen by kind and aborts the save.
                    if ((mState != STATE_EDIT) || (!text.equals(mOldCategory))) {
                    	// Сверяемся по правильной таблице
                    	Cursor c = getContentResolver().query(mUri2, new String[]{"_id"}, 
                    											categoryType.equals("Units") ? 
                    										"Unit=?" : "Category=?",  
                    											new String[]{text}, null);
                    	
                    	if (c != null) {
                    		try {
                    			if (c.moveToFirst()) {
                                	mCategory.requestFocus();
                                	
                                	new AlertDialog.Builder(CategoryEditor.this)
                                	.setMessage(categoryType.equals("Units") ? R.string.category_edit_unit_exists : 
                        			categoryType.equals("SubCategoryExpenses") || categoryType.equals("SubCategoryIncomes") ? 
                                				R.string.category_edit_subcategory_exists : 
                                    				categoryType.equals("CategoryCreditors") || categoryType.equals("CategoryDebtors") ?
                                    					R.string.category_edit_cred_exists : R.string.category_edit_category_exists)
                                	.setNeutralButton(R.string.ok, null)
                                	.show()
                                	.setOwnerActivity(CategoryEditor.this);
                                    return;
                                }
                                
                    		} finally {
    	            			c.close();
    	            		}
                    	}
                    } 
                    
                    ContentValues values = new ContentValues();
                    values.put(categoryType.equals("Units") ? "Unit" : "Category", 
                    		text);

                    // With selectuser each checked user is handled: the current user's record is
                    // updated through mUri, other users' rows are matched by Name and the old
                    // name, and an unchecked current user clears mUri so no result is returned.
                    if (mState == STATE_EDIT) {
                    	if (mSelection.getCheckedRadioButtonId() == R.id.selectuser) {
                    		for (userItem user : mUsersList) {
                    			if (user.mUser.isChecked()) {
                    				if (getCurrentUser().equals(user.mUser.getTag()))
                        				getContentResolver().update(mUri, values, null, null);
                    				else {
                    					// Other users' rows are found by the old name, so an
                    					// unchanged name leaves them untouched.
                    					if (!mOldCategory.equals(text)) {
                    						if (isSubCategory) { 
                    							Uri uri = categoryType.equals("SubCategoryExpenses") ? 
                        						HomeBuh.Category.CATEGORYEXPENSES_URI : HomeBuh.Category.CATEGORYINCOMES_URI;

                    							// The other user's parent category with the same
                    							// name as this one's parent is looked up; without it
                    							// their subcategory is left as it is.
                    							String catalogID = null;
                                            	Cursor c = getContentResolver().query(uri, new String[]{"_id"}, 
            		                    										"Name="+user.mUser.getTag()+" AND Category=?",  
            		                    										new String[]{parent}, null);                    	
            		                    	if (c != null) {
            		                    		try {
    				                                if (c.moveToFirst()) {
    				                                	catalogID = c.getString(0);
    				                                }
    				
            		                            } finally {
            		                            	c.close();
            		                            }
            		                    	}
            		                    	if (catalogID != null) {
                                    			uri = categoryType.equals("SubCategoryExpenses") ? 
                                    					HomeBuh.Category.SUBCATEGORYEXPENSES_URI : HomeBuh.Category.SUBCATEGORYINCOMES_URI;
                                    			// Updates that user's subcategory rows under their
                                    			// own parent whose name is the old name.
                                    			getContentResolver().update(Uri.withAppendedPath(uri, catalogID), 
                                    								values, "Name="+user.mUser.getTag()+" AND "+
                                    								"Category=?", 
                                    								new String[]{mOldCategory});
            		                    	}
                    						} else 
                    							getContentResolver().update(mUri2, values, "Name="+
                    										user.mUser.getTag()+" AND "+(categoryType.equals("Units") ? 
                    												"Unit" : "Category")+"=?",
                    										new String[]{mOldCategory});
                    					}
                    				}
                    			} else {
                    				// Если текущий пользователь не выбран, результат не возвращаем
                    				if (getCurrentUser().equals(user.mUser.getTag()))
                    					mUri = null;
                    			}
                    		}
                    	} else {
                    		// Обновляем определенную запись
                    		getContentResolver().update(mUri, values, null, null);
                    	}
                    	
                    	// Возвращаем Uri изменённой записи
                		if (mUri != null)
                			setResult(RESULT_OK, (new Intent()).setAction(mUri.toString()));
                    } else {
                    	// mUri starts null so that a result is set only if the current user's
                    	// record is actually inserted.
                    	mUri = null;
                    	if (mSelection.getCheckedRadioButtonId() == R.id.selectuser) {
                    		for (userItem user : mUsersList) {
                    			if (user.mUser.isChecked()) {
                    				// The same ContentValues is reused for each checked user; Name
                    				// is overwritten each pass so every insert carries its own
                    				// owner id.
                    				values.put("Name", (String)user.mUser.getTag());
                    				if (getCurrentUser().equals(user.mUser.getTag()))
                    					mUri = getContentResolver().insert(intent.getData(), values);
                    				else {
                    					// A subcategory for another user must go under that user's
                    					// parent category with the same name, so its id is looked
                    					// up first.
                    					if (isSubCategory) {
                    						Uri uri = categoryType.equals("SubCategoryExpenses") ? 
                    						HomeBuh.Category.CATEGORYEXPENSES_URI : HomeBuh.Category.CATEGORYINCOMES_URI;

                        					String catalogID = null;
                                        	Cursor c = getContentResolver().query(uri, new String[]{"_id"}, 
		                    										"Name="+user.mUser.getTag()+" AND Category=?",  
		                    										new String[]{parent}, null);                    	
		                    	    				if (c != null) {
			    	                                	try {
			    	                                		if (c.moveToFirst()) 
		    	                                				catalogID = c.getString(0);
			    	                                	} finally {
	    	                                				c.close();
	    	                                			}
		                    	    				}
	                    	                        // If that user has no such parent category it is
	                    	                        // created from Name and the parent name, and its id
	                    	                        // is taken from the last segment of the returned
	                    	                        // Uri.
	                    	                        if (catalogID == null) { 
	                    	                        	ContentValues val = new ContentValues();
	                   	                        		val.put("Name", (String)user.mUser.getTag());
	                   	                        		val.put("Category", parent);
	                   	                        		Uri uuri = getContentResolver().insert((categoryType.equals("SubCategoryExpenses") ? 
	                   	                        							HomeBuh.Category.CATEGORYEXPENSES_URI : HomeBuh.Category.CATEGORYINCOMES_URI),
	                   	                        							val);
	                   	                        		if (uuri != null)
	                   	                        			catalogID = uuri.getLastPathSegment();
	                    	                        }
	                    	                        if (catalogID != null) {
	                    	                        	uri = categoryType.equals("SubCategoryExpenses") ? 
	                    	    						HomeBuh.Category.SUBCATEGORYEXPENSES_URI : HomeBuh.Category.SUBCATEGORYINCOMES_URI;
	                    	                        	getContentResolver().insert(Uri.withAppendedPath(uri, catalogID), values);
	                    	                        }
                    					} else
                    						getContentResolver().insert(intent.getData(), values);
                    				}
                            		// Set after each checked user once the current user's insert
                            		// succeeded; for a subcategory the parent extra carries the
                            		// data Uri of the parent list, otherwise null.
                            		if (mUri != null)
                            			setResult(RESULT_OK, (new Intent()).setAction(mUri.toString())
                            					.putExtra("parent", isSubCategory ? intent.getData().toString() : null));
                    			}
                    		}
                    	} else {
    						// Without selectuser one record is inserted; the parent extra is the
    						// data Uri for a subcategory, otherwise parent, which is still null
    						// for other kinds.
    						mUri = getContentResolver().insert(intent.getData(), values);
                    		if (mUri != null)
                    			setResult(RESULT_OK, (new Intent()).setAction(mUri.toString())
                    					.putExtra("parent", isSubCategory ? intent.getData().toString() : parent));
                    	}
                    }

                    // Reached after the subcategory button: the saved record's id becomes the
                    // parent segment of the subcategory list Uri, which is the expense list for
                    // CategoryExpenses and the income list for any other kind.
                    if (subcategory && mUri != null) 
                    	startActivity((new Intent(CategoryEditor.this, BaseListActivity.class))
                    			.setData(Uri.withAppendedPath(categoryType.equals("CategoryExpenses") ? 
                    				HomeBuh.Category.SUBCATEGORYEXPENSES_URI : HomeBuh.Category.SUBCATEGORYINCOMES_URI, 
                    				mUri.getLastPathSegment())));
                    
                    // Every save that passed validation ends the editor, whether or not a result
                    // was set.
                    finish();
                }
            });

            btn = (Button) findViewById(R.id.button2);
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });
            
            btn = (Button) findViewById(R.id.subcategory);
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
            		// The flag stays set even when the triggered save is rejected, so a later
            		// successful save still opens the subcategory list.
            		subcategory = true;
					if (Build.VERSION.SDK_INT >= 15)
						findViewById(R.id.button1).callOnClick();
					else
						((Button)findViewById(R.id.button1)).performClick();
                }
            });
        } else {
            // Reached when the Users query returns null.
            Log.e("HomeBuh", "Currency not defined, exiting");
            finish();
        }        
    }

	@Override
	public void onBackPressed() {
		// Back runs through the cancel button, so it behaves the same as cancel and only finishes.
		if (Build.VERSION.SDK_INT >= 15)
			findViewById(R.id.button2).callOnClick();
		else
			findViewById(R.id.button2).performClick();
	}

    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
        // Nothing is saved before the layout is set; the keys match the restore block in
        // onCreate2.
        if (mCategory != null) {
        	outState.putString("category", mCategory.getText().toString());
        	outState.putInt("selection", mSelection.getCheckedRadioButtonId());
        	
        	for (userItem user : mUsersList) {
        		outState.putBoolean("user"+user.mUser.getTag(), user.mUser.isChecked());
        	}
        }
	}
    

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	
        // The delete item is offered only in edit mode, where mUri addresses a record.
        if (mState == STATE_EDIT)  
        	menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_delete).setShortcut('1', 'd').setIcon(Constants.DEL_ACTION_ICON);
            
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
	        case MENU_ITEM_DELETE: {
	        	// Units are deleted through deleteRecord without asking; other kinds get a dialog
	        	// whose checkbox chooses between hiding the record and deleting it.
	        	if (isUnit) 
	        		deleteRecord(mUri);
	        	else {
					View layout = getLayoutInflater().inflate(R.layout.account_delete_dialog, (ViewGroup)findViewById(R.id.root_layout));
					TextView message = (TextView)layout.findViewById(R.id.message);
					message.setText(isFIO ? R.string.dbtname_list_delete : !isSubCategory ? 
									R.string.category_list_delete : R.string.subcategory_list_delete);
					final CheckBox accOnly = (CheckBox)layout.findViewById(R.id.acc_only);
					accOnly.setText(isFIO ? R.string.dbtname_list_only_acc : !isSubCategory ? 
									R.string.category_list_only_acc : R.string.subcategory_list_only_acc);

		        	new AlertDialog.Builder(this)
		        	.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		        		public void onClick(DialogInterface dialog, int which) { 
		        			// Checked: the record is kept and only marked Hidden = 1; unchecked:
		        			// it is deleted through the content resolver.
		        			if (accOnly.isChecked()) {
		        				ContentValues values = new ContentValues();
		        				values.put("Hidden", 1);
		        				getContentResolver().update(mUri, values, null, null);
		        			} else
		        				getContentResolver().delete(mUri, null, null);
		        		}
		        	})
		        	.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		        		public void onClick(DialogInterface dialog, int which)  { }
		        	})
		        	.setView(layout)
		        	.show()
		        	.setOwnerActivity(this);
	        	} 
	            break;
	        } 
    	}
	        
	    // The delete case also falls through to the base class handling.
	    return super.onOptionsItemSelected(item);
    }
    
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_ENTERPASSWORD: {
				// Without a stored user nothing can be asked, so no dialog is created.
				if (mCurrent == null) 
					return null;
				
		        LayoutInflater factory = LayoutInflater.from(this);
		        final View entryView = factory.inflate(R.layout.user_password, null);
		        final TextView text = (TextView)entryView.findViewById(R.id.pass_for_user);
		        final EditText edit = (EditText)entryView.findViewById(R.id.password_edit);
		        final Button button = (Button)entryView.findViewById(R.id.forgot_pass);
		        
				// Кнопка напоминания доступна, только если заданы вопрос и ответ
		        if (mCurrent.question == null || mCurrent.question.length() < 1 || 
		        	mCurrent.answer == null || mCurrent.answer.length() < 1)
	        		button.setVisibility(View.GONE);
		        
	        	// Reset on each creation; since the dialog is removed on dismiss, it is rebuilt
	        	// with fresh state every time it is shown.
	        	passOk = null;
	        	
        		text.setText(String.format((getText(R.string.login_user_password)).toString(), mCurrent.mUser.getText().toString()));
	        	final AlertDialog dlg = new AlertDialog.Builder(this)
	        						.setTitle(R.string.user_list_pass_protected)
	        						.setView(entryView)
	        						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	        							public void onClick(DialogInterface dialog, int whichButton) {
	        								// Plain string comparison of the typed text with the
	        								// stored password.
	        								passOk = edit.getText().toString().equals(mCurrent.pass);
	        							}
    		        				})
		        					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		        						public void onClick(DialogInterface dialog, int whichButton) {
		        							passOk = null;
		        						}
		        					})
		        					.create();
	        	
	        	dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
		        	@Override
					public void onDismiss(DialogInterface dialog) {
						// A correct password keeps the box checked; a wrong one unchecks it and
						// shows an error; cancel or back leaves passOk null and also unchecks it.
						if (passOk != null) {
							if (!passOk) {
								 if (!passOk) {
									mCurrent.mUser.setChecked(false);
									new AlertDialog.Builder(CategoryEditor.this)
									.setMessage(R.string.login_bad_password)
									.setNeutralButton(R.string.ok, null)
									.show()
									.setOwnerActivity(CategoryEditor.this);
		        				}
							}
						} else 
							mCurrent.mUser.setChecked(false);

				        // Removing the dialog makes the next showDialog build it again for the
				        // then current mCurrent.
				        removeDialog(DIALOG_ENTERPASSWORD);
					}
				});
	        	
	        	// Кнопка «забыли пароль» закрывает диалог как отмену и открывает напоминание
	        	button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Pressing the negative button leaves passOk null, so the user's box ends
						// unchecked and must be checked again once the password is known.
						if (Build.VERSION.SDK_INT >= 15)
							dlg.getButton(Dialog.BUTTON_NEGATIVE).callOnClick();
						else
								dlg.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        				
        				showDialog(DIALOG_FORGOT_PASSWORD);
					}
				});

				return dlg;
			}
			case DIALOG_FORGOT_PASSWORD: {
				if (mCurrent == null) 
					return null;
				
		        LayoutInflater factory = LayoutInflater.from(this);
		        final View remindView = factory.inflate(R.layout.login_remind_password, null);
		        final TextView text = (TextView)remindView.findViewById(R.id.question);
		        final EditText edit = (EditText)remindView.findViewById(R.id.answer_edit);
		        
		        // The question comes from the same mCurrent as the password prompt, so it must
		        // still be set when this opens.
		        text.setText(mCurrent.question);
				passwordIs = null;

		        AlertDialog dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.user_edit_remind)
						.setView(remindView)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
				        		// A correct answer exposes the stored password; a wrong one leaves
				        		// passwordIs null, which the dismiss listener reports as a bad
				        		// answer.
				        		if (edit.getText().toString().equals(mCurrent.answer))
				        			passwordIs = mCurrent.pass;
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Пустая строка: отмена без сообщения
								passwordIs = "";
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								passwordIs = "";
							}
						})
						.create();
		        
		        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
		        	@Override
					public void onDismiss(DialogInterface dialog) {
		        		// Removed first so the next request rebuilds the dialog with a cleared
		        		// passwordIs.
		        		removeDialog(DIALOG_FORGOT_PASSWORD);
		        		
						// Non-empty shows the password, empty from cancel or back shows nothing,
						// and null reports a bad answer.
						if (passwordIs != null) {
							if (passwordIs.length() > 0) 
								new AlertDialog.Builder(CategoryEditor.this)
								.setMessage(getText(R.string.login_remind_password_is).toString()+
											" "+passwordIs)
								.setNeutralButton(R.string.ok, null)
								.show()
								.setOwnerActivity(CategoryEditor.this);
						} else  
								new AlertDialog.Builder(CategoryEditor.this)
								.setMessage(getText(R.string.login_bad_answer).toString())
								.setNeutralButton(R.string.ok, null)
								.show()
								.setOwnerActivity(CategoryEditor.this);
					}
		        });
		        
		        return dialog;
			}
		}
		
		return super.onCreateDialog(id);
	}
	
	/**
	 * Empty because both dialogs set up all their state in onCreateDialog, which runs again after
	 * each removeDialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
	}

	/**
	 * One user row: the checkbox, whose tag holds the user id string, plus that user's password,
	 * reminder question and answer.
	 */
	private class userItem {
		public CheckBox	mUser = null;
		String pass = null;
		String question = null;
		String answer = null;
	}
	
}
