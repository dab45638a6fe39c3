/*
 * Edits one bank SMS-parsing entry: the bank name, phone numbers, date format and decimal
 * separator in a list header, plus a list of pattern rows, each tagged expense, income or
 * transfer. In each row, TYPE holds a drawable resource id that serves as both the row icon and
 * its category. Adding or changing a row opens SMSTemplateEdit2 for a result, and onActivityResult
 * writes the reply back into the templates list by row index. OK validates the header, fill()
 * merges everything into the template map, and the map is stored in the shared
 * SMSTemplatesList.customItems list. That whole list is then serialized into SharedPreferences
 * under "customTemplates".
 */
package com.midabex.homebuh;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.melnykov.fab.FloatingActionButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class SMSTemplateEdit extends ListActivity {
	public static final String _ID = "_id";
	public static final String TYPE = "type";
	public static final String TEMPLATE = "template";

	public View header = null;
    /**
     * The entry being edited; it starts empty for a new entry, and in edit mode it is the map
     * returned by SMSTemplatesList.getTemplateById. fill() writes into whichever map this holds.
     */
    HashMap<String,Object> template = new HashMap<String,Object>();
	EditText bankname = null;
	EditText phones = null;
	EditText dateformat = null;
	EditText decimalseparator = null;
	
	/**
	 * 1 means a new entry and 0 means edit mode; it decides whether the delete menu item appears
	 * and whether OK replaces an existing item in customItems or adds one with a fresh id.
	 */
	private int mState = 1;

	/**
	 * Rows backing the list: TEMPLATE is the pattern text, TYPE is a drawable id (a_exp, a_inc or
	 * a_rest) and _ID is a Long unique within this list.
	 */
	private ArrayList<HashMap<String, Object>> templates = new ArrayList<HashMap<String, Object>>();

    /**
     * (1<<16)-14 = 65522; both add and edit use this request code, and onActivityResult does not
     * check it.
     */
    final int TEMPLATE_EDIT = (1<<16)-14;

    public int fabColor;
	FloatingActionButton fab;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(HBContextWrapper.wrap(newBase));
    }

	@Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        ((HBApp)getApplication()).stopActivityTransitionTimer();

    }

    @Override
    public void onPause()
    {
        super.onPause();
        ((HBApp)this.getApplication()).startActivityTransitionTimer();
    }

	/**
	 * Orders rows by the numeric TYPE value, then by pattern text, so categories group by resource
	 * id value, not by name. Row indices sent to SMSTemplateEdit2 are positions after this sort.
	 */
	private void sort() {
        Collections.sort(templates,new Comparator<HashMap<String, Object>>() {
            @Override
            public int compare(HashMap<String, Object> lhs, HashMap<String, Object> rhs) {
                // Unboxing means every row must carry an Integer TYPE and a String TEMPLATE, or
                // the comparison throws.
                int a = (Integer)lhs.get(TYPE);
                int b = (Integer)rhs.get(TYPE);
                if (a==b) {
                    return ((String)lhs.get(TEMPLATE)).compareTo((String)rhs.get(TEMPLATE));
                }
                else
                    return (a>b)?1:-1;
            }
        });
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate for the layout to use it.
        setTheme(((HBApp) getApplication()).getCurrentTheme());
		super.onCreate(savedInstanceState);

		((HBApp) getApplication()).updateSyncAgents();

		setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);

        setTitle(R.string.edit_bank_templates_title);

		Intent intent = getIntent();
		String action = intent.getAction();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Falls back to the fab_primary colour when no custom colour is stored.
        fabColor = prefs.getInt("FabColor", getResources().getColor(R.color.fab_primary)); //default theme color


    	setContentView(R.layout.def_list);
		getListView().setOnCreateContextMenuListener(this);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setColorNormal(fabColor);
        fab.setColorPressed(BaseListFragment.darkenColor(fabColor));
        fab.setColorRipple(BaseListFragment.lightenColor(fabColor));

        // A vertical swipe of more than 100 px toggles the button. For example, down at y=500 and
        // up at y=350 gives deltaY=150, so the finger moved up and the button hides; 300 then 450
        // gives -150 and shows it. Consuming only that ACTION_UP, and returning false on
        // ACTION_DOWN, leaves normal scrolling intact.
        getListView().setOnTouchListener(new View.OnTouchListener() {
            static final int MIN_DISTANCE = 100;
            private float downY, upY;

            @Override
            public boolean onTouch(View arg0, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        downY = event.getY();
                        return false;
                    }
                    case MotionEvent.ACTION_UP: {
                        upY = event.getY();
                        float deltaY = downY - upY;

                        // swipe vertical?
                        if (Math.abs(deltaY) > MIN_DISTANCE) {
                            // top or down
                            if (deltaY < 0) {
                                fab.show();
                                return true;
                            }
                            if (deltaY > 0) {
                                fab.hide();
                                return true;
                            }
                        }

                        return false;
                    }
                }
                return false;
            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reuses the menu handler with id 2, the add-pattern case.
                onOptionsItemSelected(new BaseListActivity.MenuItemAbstract(2));
            }
        });


		// The header holds the four bank fields and becomes list position 0, so list positions are
		// row index plus one.
		header = View.inflate(this, R.layout.activity_smstemplate_edit, null);
		
		bankname = (EditText)header.findViewById(R.id.bankname);
		phones = (EditText)header.findViewById(R.id.phones);		
		dateformat = (EditText)header.findViewById(R.id.dateformat);		
		decimalseparator = (EditText)header.findViewById(R.id.decimalseparator);
        
		
		// In edit mode an id with no stored entry leaves the empty map in place but still sets
		// mState to 0.
		if (Intent.ACTION_EDIT.equals(action)) { // edit an existing bank template
			mState = 0;
			Long template_id = intent.getLongExtra(_ID, 0);
			HashMap<String,Object> template0 = SMSTemplatesList.getTemplateById(template_id);
			if (template0!=null) {
				template = template0;
				bankname.setText((String) template.get("bankname"));
				phones.setText((String) template.get("phones"));
				dateformat.setText((String) template.get("dateformat"));
				decimalseparator.setText((String) template.get("decimalseparator"));
                // A stored entry must contain all three lists; a missing one would make its loop
                // throw.
                ArrayList<String> expenses = (ArrayList<String>) template.get("expenses");
                ArrayList<String> income = (ArrayList<String>) template.get("income");
                ArrayList<String> transfer = (ArrayList<String>) template.get("transfer");
                // One counter runs across all three lists, so ids are unique: two expenses and one
                // income get 0, 1 and 2, and getNextId then returns 3.
                long count = 0;
                for (String s : expenses) {
                    HashMap<String, Object> m = new HashMap<String, Object>();
                    m.put(TEMPLATE,s);
                    m.put(_ID,count++);
                    m.put(TYPE,R.drawable.a_exp);
                    templates.add(m);
                }
                for (String s : income) {
                    HashMap<String, Object> m = new HashMap<String, Object>();
                    m.put(TEMPLATE,s);
                    m.put(_ID, count++);
                    m.put(TYPE,R.drawable.a_inc);
                    templates.add(m);
                }                for (String s : transfer) {
                    HashMap<String, Object> m = new HashMap<String, Object>();
                    m.put(TEMPLATE,s);
                    m.put(_ID, count++);
                    m.put(TYPE,R.drawable.a_rest);
                    templates.add(m);
                }
			}
		}
        
		// Saved state overrides the values just loaded from the intent, so edits survive
		// recreation; rows are replaced only when deserialization yields a list.
		if (savedInstanceState != null) {
	        bankname.setTextKeepState(savedInstanceState.getString("bankname"));
	        phones.setTextKeepState(savedInstanceState.getString("phones"));
	        dateformat.setTextKeepState(savedInstanceState.getString("dateformat"));
	        decimalseparator.setTextKeepState(savedInstanceState.getString("decimalseparator"));

            ArrayList<HashMap<String, Object>> savedTemplates;
            try {
                savedTemplates = (ArrayList<HashMap<String, Object>>) ObjectSerializer.deserialize(savedInstanceState.getString(TEMPLATE, null));
            } catch (Exception e) {
                e.printStackTrace();
                savedTemplates = null;
            }
            if (savedTemplates!=null) {
                templates.clear();
                templates.addAll(savedTemplates);
            }
		}

        // Sorted before the adapter is attached so the first display is already grouped.
        sort();
        // SimpleAdapter binds TEMPLATE to the text view and the Integer TYPE to the image view as
        // a resource id.
        setListAdapter(new SimpleAdapter(this, templates,
                R.layout.smstemplatetype_listitem, new String[] { TEMPLATE, TYPE }, new int[] {
                R.id.text1, R.id.type }));
        getListView().setDivider(null);
        getListView().setDividerHeight(0);
	    getListView().addHeaderView(header);
	}


    @Override
	protected void onSaveInstanceState(Bundle outState) {
		// The fields are null only if onCreate has not reached the header setup.
		if (bankname!=null) {
			outState.putString("bankname", bankname.getText().toString());
			outState.putString("phones", phones.getText().toString());
			outState.putString("dateformat", dateformat.getText().toString());
			outState.putString("decimalseparator", decimalseparator.getText().toString());
			
	        try {
				// If serialization fails, the rows are not saved, and a restore keeps the rows
				// loaded from the intent.
				outState.putString(TEMPLATE, ObjectSerializer.serialize(templates));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

        // Item 111 is OK; item 17 (delete the whole entry) exists only in edit mode.
        menu.add(0, 111, 0, R.string.ok).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		if (mState == 0) {
			MenuItem ITEM;

			ITEM = menu.add(0, 17, 0, R.string.menu_delete)
					.setShortcut('1', 'd')
					.setIcon(Constants.DEL_ACTION_ICON);
			ITEM.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}

		return true;
	}

	/**
	 * Copies each header field into the template only when it differs from the stored value, then
	 * rebuilds the three lists from the rows by TYPE. Any TYPE other than a_exp or a_inc counts as
	 * a transfer. Returns whether anything was written; on a new, empty map every stored value is
	 * null, so everything is written.
	 */
	private boolean fill() {
		Boolean have_changes = false;

		if (!bankname.getText().toString().equals(template.get("bankname"))) {
			template.put("bankname", bankname.getText().toString());
            have_changes = true;
		}
		
		if (!phones.getText().toString().equals(template.get("phones"))) {
			template.put("phones", phones.getText().toString());
            have_changes = true;
		}		
		
		if (!dateformat.getText().toString().equals(template.get("dateformat"))) {
			template.put("dateformat", dateformat.getText().toString());
            have_changes = true;
		}

		if (!decimalseparator.getText().toString().equals(template.get("decimalseparator"))) {
			template.put("decimalseparator", decimalseparator.getText().toString());
            have_changes = true;
		}

        ArrayList<String> expenses = new ArrayList<String>();
        ArrayList<String> income = new ArrayList<String>();
        ArrayList<String> transfer = new ArrayList<String>();
        for (HashMap<String, Object> t : templates) {
            String s = (String)t.get(TEMPLATE);
            int type = (Integer)t.get(TYPE);
            if (type==R.drawable.a_exp) {
                expenses.add(s);
            } else if (type==R.drawable.a_inc) {
                income.add(s);
            } else {
                transfer.add(s);
            }
        }

        ArrayList<String> oldExpenses = (ArrayList<String>) template.get("expenses");
        ArrayList<String> oldIncome = (ArrayList<String>) template.get("income");
        ArrayList<String> oldTransfer = (ArrayList<String>) template.get("transfer");
		// Mutual containsAll ignores order and repeat counts: old [a,a,b] against new [a,b] counts
		// as unchanged, and so does reordering alone. A missing old list always counts as a
		// change.
		if (!(oldExpenses!=null && oldExpenses.containsAll(expenses) && expenses.containsAll(oldExpenses))) {
			template.put("expenses", expenses);
            have_changes = true;
		}
		if (!(oldIncome!=null && oldIncome.containsAll(income) && income.containsAll(oldIncome))) {
			template.put("income", income);
            have_changes = true;
		}
		if (!(oldTransfer!=null && oldTransfer.containsAll(transfer) && transfer.containsAll(oldTransfer))) {
			template.put("transfer", transfer);
            have_changes = true;
		}

		return have_changes;
	}
	
	/**
	 * Returns the largest row _ID plus one, or 1 when there are no rows; all rows hold Long ids,
	 * which the cast requires.
	 */
	private Long getNextId() {
		Long max = (long) 0;
		for(HashMap<String, Object> t : templates) {
			Long id = (Long)t.get(_ID);
			if (id>max) {
				max = id;
			}
		}
		return max+1;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	
		switch (item.getItemId()) {
		// No extras are sent, so SMSTemplateEdit2 replies with index -1 and the reply is appended
		// as a new row.
		case 2: { // add template
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_INSERT);
			intent.setClass(this, SMSTemplateEdit2.class);
			startActivityForResult(intent,TEMPLATE_EDIT);
			return true;
		}
		// Finds the entry in the shared list by its Long _ID and removes it in memory. The result
		// is set only if the entry was found; otherwise the activity finishes with the default
		// cancelled result.
		case 17: { // delete bank template
			int index = -1;
			long _id = (Long)template.get(_ID);
			for(int i=0;i<SMSTemplatesList.customItems.size(); i++) {
				HashMap<String, Object> m = SMSTemplatesList.customItems.get(i);
				if (((Long)m.get(_ID)).longValue() == _id)
				{ index = i; break; }
			}
			if (index>=0) {
				SMSTemplatesList.customItems.remove(index);
				Intent intent2 = new Intent();
				intent2.putExtra("have changes", true);
				setResult(RESULT_OK,intent2);
			}
			finish();
			break;
		}
		case 111: { // ok
	        // The four header fields must be non-blank after trimming. The first blank one takes
	        // focus, and the exception jumps to the error dialog without saving.
	        try {
	        	if (bankname.getText().toString().trim().isEmpty()) {
	        		bankname.requestFocus();
	        		throw new IllegalArgumentException("bad data");
	        	}
	        	if (phones.getText().toString().trim().isEmpty()) {
		        	phones.requestFocus();
	        		throw new IllegalArgumentException("bad data");
	        	}
	        	if (dateformat.getText().toString().trim().isEmpty()) {
	        		dateformat.requestFocus();
	        		throw new IllegalArgumentException("bad data");
	        	}
	        	if (decimalseparator.getText().toString().trim().isEmpty()) {
	        		decimalseparator.requestFocus();
	        		throw new IllegalArgumentException("bad data");
	        	}
	        }
	        catch (Exception e) {
	    		AlertDialog alertDialog = new AlertDialog.Builder(this)
	    		.setMessage(R.string.misc_error)
	    		.setNeutralButton(R.string.ok,null)
	    		.show();
	    		alertDialog.setOwnerActivity(this);
	        	return true;
	        }
			// With nothing changed, the activity just finishes with no result data.
			if (fill()) {
				// Edit mode replaces the shared item with a matching _ID, or appends it if none
				// matches. A new entry gets its id from SMSTemplatesList.getNextCustomId before it
				// is appended.
				if (mState==0) {
					int index = -1;
					long _id = (Long)template.get(_ID);
					for(int i=0;i<SMSTemplatesList.customItems.size(); i++) {
						HashMap<String, Object> m = SMSTemplatesList.customItems.get(i);
						if (((Long)m.get(_ID)).longValue() == _id)
						{ index = i; break; }
					}
					if (index>=0) {
						SMSTemplatesList.customItems.set(index, template);
                    }
					else SMSTemplatesList.customItems.add(template);
				}
				else {
					template.put(_ID, SMSTemplatesList.getNextCustomId());
					SMSTemplatesList.customItems.add(template);
				}

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                try {
					// The whole shared list is re-serialized and written asynchronously via
					// apply(); a serialization failure leaves the stored copy unchanged while the
					// in-memory list is already updated.
					prefs.edit().putString("customTemplates",ObjectSerializer.serialize(SMSTemplatesList.customItems)).apply();
				} catch (IOException e) {
					e.printStackTrace();
				}

				Intent intent2 = new Intent();
				intent2.putExtra("have changes", true);
				setResult(RESULT_OK,intent2);
			}
			finish();
			break;
		}
		}

		// The handled cases 17 and 111 break rather than return, so they also reach the superclass
		// handler.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
        // Position 0 is the header, and position N maps to row N-1.
        if (position<=0) return; //header
        int idx = position - 1;
        HashMap<String,Object> t = templates.get(idx);
    	Intent intent = new Intent();
    	intent.setAction(Intent.ACTION_EDIT);
        intent.setClass(this, SMSTemplateEdit2.class);
        intent.putExtra(TYPE,((Integer)t.get(TYPE)).intValue());
        intent.putExtra(TEMPLATE,(String)t.get(TEMPLATE));
        // Passes the row's index in the sorted list, not its _ID; SMSTemplateEdit2 echoes it back
        // and onActivityResult uses it as an index into templates.
        intent.putExtra(_ID,idx);
        startActivityForResult(intent,TEMPLATE_EDIT);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
        // A null intent, such as when the child closes without setting a result, is ignored.
        if (intent!=null) {
            SimpleAdapter adapter = (SimpleAdapter) getListAdapter();
            // An in-range index updates that row in place; -1 from the add path or any
            // out-of-range index appends a new row with getNextId. Either way the list is
            // re-sorted.
            if (intent.getBooleanExtra("have changes", false)) {
                int _id = intent.getIntExtra(_ID, -1);
                int type = intent.getIntExtra(TYPE, -1);
		        String template = intent.getStringExtra(TEMPLATE);
	            if (type != -1 && template != null) {
	                if (_id >= 0 && _id < templates.size()) {
	                    HashMap<String, Object> t = templates.get(_id);
	                    t.put(TYPE, type);
	                    t.put(TEMPLATE, template);
	                } else {
	                    HashMap<String, Object> m = new HashMap<String, Object>();
	                    m.put(TYPE, type);
	                    m.put(TEMPLATE, template);
	                    m.put(_ID, getNextId());
	                    templates.add(m);
	                }
	                sort();
	                adapter.notifyDataSetChanged();
	            }
	        } else if (intent.getBooleanExtra("remove template", false)) {
	            int _id = intent.getIntExtra(_ID, -1);
	            if (_id >= 0 && _id < templates.size()) {
	                templates.remove(_id);
	                adapter.notifyDataSetChanged();
	            }
	        }
        }
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	AdapterView.AdapterContextMenuInfo info;

        try {
             info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            Log.e("HomeBuh", "bad menuInfo", e);
            return;
        }

        // The header gets no context menu; for rows the item is looked up at position minus one.
        if (info.position <= 0) return; //header
        @SuppressWarnings("unchecked")
		HashMap<String, Object> o = (HashMap<String, Object>) getListAdapter().getItem(info.position-1);
        if (o == null) {
            return;
        }

        menu.add(0, 5, 0, R.string.menu_change);

        menu.add(0, 1, 0, R.string.menu_delete);

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
    	AdapterView.AdapterContextMenuInfo info;

        try {
             info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            Log.e("HomeBuh", "bad menuInfo", e);
            return false;
        }

        @SuppressWarnings("unchecked")
		HashMap<String, Object> mo = (HashMap<String, Object>) getListAdapter().getItem(info.position-1);
        if (mo == null) {  // For some reason the requested item isn't available, do nothing
            return false;
        }

	    long _id = (Long) mo.get(_ID);

		switch (item.getItemId()) {
		case 1: // delete
			// Deletes the row at once without confirmation; the change reaches the stored entry
			// only when OK runs fill().
			templates.remove(info.position-1);
            ((SimpleAdapter) getListAdapter()).notifyDataSetChanged();
			return true;
		case 5: // change
            // Passes the full list position because onListItemClick subtracts the header itself.
            onListItemClick(null,null,info.position,_id);
            return true;
		}
		return false;
	}
}
