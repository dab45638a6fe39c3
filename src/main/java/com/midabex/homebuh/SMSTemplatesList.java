/*
 * Shows bank SMS templates as a checklist and turns incoming SMS text into structured fields.
 * Built-in banks come from an XML raw resource, and user-made custom templates are stored
 * serialized in shared preferences. loadTemplates must run before tableFromXml, because it fills
 * the static enabledIds and customItems that tableFromXml reads to set each row's enabled flag and
 * to overlay custom rows. The resulting static list is shared by the screen and by the static
 * parseSMS. parseSMS matches a message word by word against each enabled bank's expense, income
 * and transfer templates, and converts captured dates to epoch seconds and captured amounts to
 * doubles.
 */
package com.midabex.homebuh;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Xml;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.melnykov.fab.FloatingActionButton;

import java.io.IOException;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SMSTemplatesList extends ListActivity {
	/**
	 * Keys of each template row map; ENABLED_IDS and CUSTOM_TEMPLATES are instead
	 * shared-preference keys holding serialized lists.
	 */
	public static final String _ID = "_id";
	public static final String BANK_NAME = "bankname";
	public static final String ENABLED = "enabled";
	public static final String CUSTOM = "custom";
	public static final String PHONES = "phones";
	public static final String EXPENSES = "expenses";
	public static final String INCOME = "income";
	public static final String TRANSFER = "transfer";
	public static final String DATEFORMAT = "dateformat";
	public static final String DECIMALSEPARATOR = "decimalseparator";
	public static final String ENABLED_IDS = "enabledIds";
	public static final String CUSTOM_TEMPLATES = "customTemplates";

	// We don't use namespaces
	private static final String ns = null;
    /**
     * Only elements with this name become template rows; any other top-level element is skipped
     * with its whole subtree.
     */
    private static final String BANK_TAG = "bank";

	/**
	 * Request code for the editor; onActivityResult does not check it and reloads based on the
	 * "have changes" extra alone.
	 */
	final int TEMPLATE_EDIT = 4095;
	/**
	 * Rows shared by the list screen and parseSMS; stays null until the first load and is
	 * replaced, not edited in place, by reload.
	 */
	static ArrayList<HashMap<String, Object>> list;
	/**
	 * IDs of rows that parseSMS will try; persisted under ENABLED_IDS on every checkbox change.
	 */
	static ArrayList<Long> enabledIds = new ArrayList<Long>();
	/**
	 * Custom rows deserialized from CUSTOM_TEMPLATES; tableFromXml puts these same map objects
	 * into list and writes CUSTOM and enabled into them.
	 */
	static ArrayList<HashMap<String, Object>> customItems = null;
	private int mState;
	
	FloatingActionButton fab;
    public int fabColor;

	/**
	 * Linear search over list by "_id"; returns null when no row matches, and needs list to be
	 * loaded already.
	 */
	static HashMap<String, Object> getTemplateById(Long id) {
		for (Iterator<HashMap<String, Object>> iterator = list.iterator(); iterator
				.hasNext();) {
			HashMap<String, Object> item = (HashMap<String, Object>) iterator
					.next();
			if (((Long) item.get("_id")).longValue() == id) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Placeholders whose SMS word is captured; the date and money subsets below are converted
	 * after a match, the rest stay strings.
	 */
	private static List<String> knowWords = Arrays.asList("%ACCOUNT%", "%DATE%", "%DESCRIPTION%", "%SUM%", "%BALANCE%", "%COMMISSION%");
	private static List<String> dateWords = Arrays.asList("%DATE%");
	private static List<String> moneyWords = Arrays.asList("%SUM%", "%BALANCE%", "%COMMISSION%");

	/**
	 * Template and SMS are both split on single spaces and compared position by position. Example:
	 * template "Buy %SUM% at *" against SMS "Buy 12.50 at SHOP today" gives 5 SMS words and 4
	 * template words: "Buy" and "at" match exactly, %SUM% captures "12.50", "*" accepts "SHOP",
	 * and the extra trailing word is ignored. Each "*" matches exactly one word, and runs of
	 * spaces yield empty words that must also line up.
	 */
	private static Bundle _parseSMS(String sms, String template) {
		Bundle result = new Bundle();
		String[] smsw = sms.split(" ");
		String[] tplw = template.split(" ");
		int smslen = smsw.length;
		int tpllen = tplw.length;
		
		// An SMS with fewer words than the template can never match, so it is rejected before the
		// loop.
		if (smslen == 0 || tpllen == 0 || (smslen < tpllen)){
			return null;
		}

		int i, j = 0;
		for (i = 0; i < tpllen; i++, j++) {
			if ((j < smslen) == false) {
				break;
			}
			String tw = tplw[i];
			String sw = smsw[j];
			
			if (tw.equals("*")){ // skip next word
				continue;
			}
			
			// The SMS word is stored verbatim, punctuation included; a placeholder used twice
			// keeps the later word.
			if (knowWords.contains(tw)){ // this word should be remembered
				result.putString(tw, sw);
			} else { // compare exactly
				if (!sw.equals(tw)){ // not matched. return null
					return null;
				}
			}
		}
		return result;
	}
	
	/**
	 * Loads list on first use, so it works outside the activity too. Rows are tried in list order
	 * and only enabled ones count. The first template that matches within the first bank that has
	 * any match decides the result; null means no enabled template matched.
	 */
	public static Bundle parseSMS(Context context, String sms) {
		if (sms == null || sms.isEmpty()){
			return null;
		}
		if (list == null){
			list = tableFromXml(loadTemplates(context, false));
		}
		for (Iterator<HashMap<String, Object>> iterator = list.iterator(); iterator.hasNext();) {
			HashMap<String, Object> item = (HashMap<String, Object>) iterator.next();
			// Every row gets a Boolean "enabled" from readEntry or from the custom overlay in
			// tableFromXml, so the unboxing here relies on that.
			Boolean en = (Boolean) item.get("enabled");
			if (! en){
				continue;
			}
			Bundle result = null;
			Long bankId = 0l;
			ArrayList<HashMap<String, Object>> templatesList = new ArrayList<HashMap<String,Object>>();
			ArrayList<String> expTpl = (ArrayList<String>) item.get("expenses");
			ArrayList<String> incTpl = (ArrayList<String>) item.get("income");
			ArrayList<String> rstTpl = (ArrayList<String>) item.get("transfer");
			String dateFormat = (String) item.get("dateformat");
			SimpleDateFormat dtFormat = new SimpleDateFormat(dateFormat);
			// Parsing in UTC keeps the stored timestamp independent of the device time zone.
			dtFormat.setTimeZone(Constants.UTC);
			String decimalSeparator = (String)item.get("decimalseparator");
			DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
			// Only the first character of the configured separator is used; with "," the word
			// "12,50" parses to 12.5.
			otherSymbols.setDecimalSeparator(decimalSeparator.charAt(0));
			otherSymbols.setGroupingSeparator(' ');
			DecimalFormat df = new DecimalFormat("#,##0.00", otherSymbols);
			// Words come from splitting on spaces, so an amount never contains the space grouping
			// character; DecimalFormat.parse also stops at the first unparseable character, so
			// "12.50RUB" yields 12.5.
			df.setGroupingUsed(false);
			
			
	
			// Expenses are queued first, then income, then transfers; this order decides the type
			// when one SMS matches templates of several kinds.
			for (Iterator<String> iterator2 = expTpl.iterator(); iterator2.hasNext();) {
				String template = (String) iterator2.next();
		        HashMap<String, Object> tplInc = new HashMap<String, Object>();
		        tplInc.put("template", template);
		        tplInc.put("type", R.drawable.a_exp);
		        templatesList.add(tplInc);
			}
			for (Iterator<String> iterator2 = incTpl.iterator(); iterator2.hasNext();) {
				String template = (String) iterator2.next();
		        HashMap<String, Object> tplInc = new HashMap<String, Object>();
		        tplInc.put("template", template);
		        tplInc.put("type", R.drawable.a_inc);
		        templatesList.add(tplInc);
			}
			for (Iterator<String> iterator2 = rstTpl.iterator(); iterator2.hasNext();) {
				String template = (String) iterator2.next();
		        HashMap<String, Object> tplInc = new HashMap<String, Object>();
		        tplInc.put("template", template);
		        tplInc.put("type", R.drawable.a_rest);
		        templatesList.add(tplInc);
			}
			for (Iterator<HashMap<String, Object>> iterator2 = templatesList.iterator(); iterator2.hasNext();) {
				HashMap<String, Object> inc = (HashMap<String, Object>) iterator2.next();
				String tplInc = (String) inc.get("template");
				
				Bundle tmp = _parseSMS(sms, tplInc);
				if (tmp != null){
					// The type is the drawable resource of the matched kind (expense, income or
					// transfer), which the caller reads back under "type".
					int type = (Integer) inc.get("type");
					result = tmp;
					result.putInt("type", type);
					Log.d("HomeBuh", "found! " + result.toString());
					break;
				}
			}
			if (result != null){
				for (Iterator<String> iterator2 = dateWords.iterator(); iterator2.hasNext();) {
					String dateWord = (String) iterator2.next();
					Object dateObj = result.get(dateWord);
					if (dateObj != null && dateObj instanceof String){
						try {
							// Milliseconds divided by 1000 gives epoch seconds. If parsing fails
							// the raw string stays under the same key, so callers may find either
							// a String or a long there.
							Long timestamp = dtFormat.parse((String)dateObj).getTime()/1000;
							result.putLong(dateWord, timestamp);
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
				}
				for (Iterator<String> iterator2 = moneyWords.iterator(); iterator2.hasNext();) {
					String moneyWord = (String) iterator2.next();
					Object moneyObj = result.get(moneyWord);
					if (moneyObj != null && moneyObj instanceof String){
						try {
							// As with dates, an unparseable amount leaves the captured string in
							// place instead of a double.
							double money = df.parse((String)moneyObj).doubleValue();
							result.putDouble(moneyWord, money);
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
				}
				return result;
			}
		}
		return null;
	}

	/**
	 * Besides returning the XML text of the bundled bank list, this refreshes the static
	 * enabledIds and customItems from preferences; a missing preference falls back to a serialized
	 * empty list.
	 */
	static String loadTemplates(Context context, Boolean force) {
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(context);
		try {
			String ids = sharedPref.getString(ENABLED_IDS, ObjectSerializer.serialize(new ArrayList<Long>()));
			// If deserialization throws, the assignment is skipped and enabledIds keeps its
			// previous contents.
			enabledIds = (ArrayList<Long>) ObjectSerializer.deserialize(ids);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// Covers deserialize returning null, so later contains() calls always have a list.
		if (enabledIds == null){
			enabledIds = new ArrayList<Long>();
		}
		try {
			String custom = sharedPref.getString(CUSTOM_TEMPLATES, ObjectSerializer.serialize(new ArrayList<Long>()));
			customItems = (ArrayList<HashMap<String, Object>>) ObjectSerializer.deserialize(custom);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if (customItems == null){
			customItems = new ArrayList<HashMap<String,Object>>();
		}
		
		String result = HomeBuhProvider.getRaw(R.raw.bank_sms, context);
		if (force){
		}
		return result;
	}
	
	/**
	 * Must start on a START_TAG; it consumes that element's whole subtree and stops on its
	 * matching END_TAG. depth counts open elements, e.g. <a><b/></a> goes 1, 2, 1, 0.
	 */
	private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
	    if (parser.getEventType() != XmlPullParser.START_TAG) {
	        throw new IllegalStateException();
	    }
	    int depth = 1;
	    while (depth != 0) {
	        switch (parser.next()) {
	        case XmlPullParser.END_TAG:
	            depth--;
	            break;
	        case XmlPullParser.START_TAG:
	            depth++;
	            break;
	        }
	    }
	}
	
	// Reads the text content of the current tag.
	  private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
	      // An empty element returns "" and leaves the parser on its END_TAG; after text, nextTag
	      // advances to the END_TAG so the caller's require check passes.
	      String result = "";
	      if (parser.next() == XmlPullParser.TEXT) {
	          result = parser.getText();
	          parser.nextTag();
	      }
	      return result;
	  }
	  
	  // Reads the text value of the tag with the given name.
	  private static String readTextForTag(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
	      parser.require(XmlPullParser.START_TAG, ns, tag);
	      String result = readText(parser);
	      parser.require(XmlPullParser.END_TAG, ns, tag);
	      return result;
	  }

	  @SuppressWarnings({"unchecked", "rawtypes"})
	  private static HashMap<String, Object> readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
	    parser.require(XmlPullParser.START_TAG, ns, BANK_TAG);
	    HashMap<String, Object> hash = new HashMap<String, Object>();
	    ArrayList<String> expensesTemplates = new ArrayList<String>();
	    ArrayList<String> incomeTemplates = new ArrayList<String>();
	    ArrayList<String> transferTemplates = new ArrayList<String>();
	    
	    while (parser.next() != XmlPullParser.END_TAG) {
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }
	        String name = parser.getName();
	        if (name.equals("id")){
	        	Long id = Long.parseLong(readTextForTag(parser, "id"));
	        	hash.put("_id", id);
	        } else if (name.equals(BANK_NAME)){
	        	String bankName = readTextForTag(parser, BANK_NAME);
	        	hash.put(BANK_NAME, bankName);
	        } else if (name.equals(PHONES)){
	        	String bankPhones = readTextForTag(parser, PHONES);
	        	hash.put(PHONES, bankPhones);
	        } else if (name.equals(DATEFORMAT)){
	        	String dateFormat = readTextForTag(parser, DATEFORMAT);
	        	hash.put(DATEFORMAT, dateFormat);
	        } else if (name.equals(DECIMALSEPARATOR)){
	        	String separator = readTextForTag(parser, DECIMALSEPARATOR);
	        	hash.put(DECIMALSEPARATOR, separator);
	        } else if (name.equals(EXPENSES)) {
	        	String tpl = readTextForTag(parser, EXPENSES);
	        	expensesTemplates.add(tpl);
	        } else if (name.equals(INCOME)) {
	        	String tpl = readTextForTag(parser, INCOME);
	        	incomeTemplates.add(tpl);
	        } else if (name.equals(TRANSFER)) {
	        	String tpl = readTextForTag(parser, TRANSFER);
	        	transferTemplates.add(tpl);
	        } else {
	        	skip(parser);
	        }
	    }
	    // Set after the loop because the id element may appear anywhere; a row without an id looks
	    // up null and comes out disabled.
	    hash.put("enabled", enabledIds.contains(hash.get("_id")));
	    hash.put("expenses", expensesTemplates);
	    hash.put("income", incomeTemplates);
	    hash.put("transfer", transferTemplates);
	    return hash;
	}
	  
	  /**
	   * Custom IDs count downward from -1: returns one less than the smallest id in list, capped
	   * at -1. Example: IDs 3, 7 and -2 give -3; if no id is negative the result is -1.
	   */
	  public static Long getNextCustomId(){
		  long id = 0;
		  for (Iterator<HashMap<String, Object>> iterator = list.iterator(); iterator
					.hasNext();) {
				HashMap<String, Object> item = (HashMap<String, Object>) iterator
						.next();
				long curId = ((Long)item.get("_id")).longValue();
				if (curId < id){
					id = curId;
				}
		  }
		  return --id;
	  }

	  /**
	   * Parse errors are logged and the rows read before the error are kept. Custom items are then
	   * overlaid: one whose id equals a bank row's id replaces that row in place, otherwise it is
	   * appended at the end.
	   */
	  static ArrayList<HashMap<String, Object>> tableFromXml(String data) {
		    ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
		    XmlPullParser parser = Xml.newPullParser();
			try {
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		        parser.setInput(new StringReader(data));
		        while (parser.next() != XmlPullParser.END_DOCUMENT) {
			        if (parser.getEventType() != XmlPullParser.START_TAG) {
			            continue;
			        }
			        String name = parser.getName();
			        if (name.equals(BANK_TAG)) {
			        	HashMap<String, Object> row = readEntry(parser);
			            result.add(row);
			        } else {
						skip(parser);
			        }
		        }
			} catch (XmlPullParserException e1) {
				e1.printStackTrace();
			}
	        catch (IOException e) {
				e.printStackTrace();
			}
			for (Iterator<HashMap<String, Object>> iterator = customItems.iterator(); iterator
					.hasNext();) {
				HashMap<String, Object> item = (HashMap<String, Object>) iterator
						.next();
				long id = ((Long)item.get("_id")).longValue();
				// CUSTOM lets the context menu offer Delete; enabled is recomputed from the
				// current enabledIds rather than trusting the stored value.
				item.put(CUSTOM, true);
				item.put("enabled", enabledIds.contains(id));
				int index = -1;
				for (int i=0; i< result.size(); i++){
					HashMap<String, Object> tmp = result.get(i);
					long curId = ((Long)tmp.get("_id")).longValue();
					if (curId == id){
						index = i;
						break;
					}
				}
				if (index >=0){
					result.set(index, item);
				}else{
					result.add(item);
				}
			}
		    return result;
		}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(HBContextWrapper.wrap(newBase));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private SimpleAdapter buildAdapter() {
		// SimpleAdapter shows bankname in text1 and sets the checkbox from the Boolean "enabled"
		// value.
		return new SimpleAdapter(this, list,
				R.layout.smstemplate_listitem, new String[] {
						"bankname", "enabled" }, new int[] { R.id.text1, R.id.check }) {

			int cur_pos;
			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent) {
				cur_pos = position;
				// A recycled row still carries the previous row's listener; clearing it first
				// stops the binding's setChecked from toggling the wrong row.
				if (convertView != null) {
					((CheckBox) convertView.findViewById(R.id.check)).setOnCheckedChangeListener(null);
				}
				View result = super.getView(position, convertView, parent);
				CheckBox ch = (CheckBox) result.findViewById(R.id.check);
				
			    // The position travels in the tag so the listener finds its row in list when the
			    // box is toggled.
			    ch.setTag(cur_pos);
				ch.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			        @Override
			        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			        	Object obj = buttonView.getTag();
			        	if (obj instanceof Integer){
			        		int tag = (Integer)obj;
			        		// Guards against a stale position after reload swapped in a shorter
			        		// list.
			        		if (tag < 0 || tag >= list.size()){
			        			return;
			        		}
			    			HashMap<String, Object> item = list.get(tag);
			    			if (isChecked) {
			    				item.put("enabled", true);
			    				if (! enabledIds.contains(item.get("_id"))){
			    					enabledIds.add((Long)item.get("_id"));
			    				}
			    			} else {
			    				item.put("enabled", false);
			    				if (enabledIds.contains(item.get("_id"))){
				    				// item.get returns Object, so remove(Object) runs and removes
				    				// the matching Long value, not an index.
				    				enabledIds.remove(item.get("_id"));
			    				}
			    			}
			    			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(SMSTemplatesList.this);
			    			try {
			    				// The whole list is written on every toggle; the row's "enabled"
			    				// was already updated in memory, so parseSMS sees the change
			    				// without a reload.
			    				sharedPref.edit().putString(ENABLED_IDS, ObjectSerializer.serialize(enabledIds)).apply();
			    			} catch (IOException e) {
			    				e.printStackTrace();
			    			}
			        	}
			        }
			    });
				return result;
			}
		};
	}

	@Override
    public void onResume() {
        super.onResume();
        ((HBApp) getApplication()).stopActivityTransitionTimer();
        
    }

	private void reload(){
		// Re-reads preferences and the XML, then rebuilds the adapter over the new list object.
		list = tableFromXml(loadTemplates(this, false));
		setListAdapter(buildAdapter());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The editor signals edits through this boolean extra; without it the list is left as is.
		if (data != null && data.getBooleanExtra("have changes", false)){
			reload();
		}
	}
	
	@Override
    public void onPause() {
        super.onPause();
        ((HBApp) getApplication()).startActivityTransitionTimer();
    }

	/**
	 * This is the entry point of the activity
	 */
	public void onCreate(Bundle bundle) {
		// The theme must be set before super.onCreate so the inflated views use it.
		setTheme(((HBApp) getApplication()).getCurrentTheme());
		super.onCreate(bundle);
		((HBApp) getApplication()).updateSyncAgents();
		setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);

		// get the intent that has used to show you this activity
		final Intent intent = getIntent();

        setTitle(R.string.parse_sms_templates_title);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The button color comes from preferences, with pressed and ripple shades derived from it
        // below.
        this.fabColor = sharedPref.getInt("FabColor", getResources().getColor(R.color.fab_primary));

        setContentView(R.layout.def_list);
        getListView().setOnCreateContextMenuListener(this);
        fab = (FloatingActionButton)findViewById(R.id.fab);
        fab.setColorNormal(this.fabColor);
        fab.setColorPressed(BaseListFragment.darkenColor(this.fabColor));
        fab.setColorRipple(BaseListFragment.lightenColor(this.fabColor));
        // A vertical move over 100 pixels between finger down and up toggles the button: finger
        // moving down (down 300, up 450, delta -150) shows it, moving up hides it. Those gestures
        // are consumed; shorter ones pass on so the list still handles taps and scrolls.
        getListView().setOnTouchListener(new View.OnTouchListener() {
            static final int MIN_DISTANCE = 100;
            private float downY, upY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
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

                        return false; // We don't consume the event
                    }

                }
                return false;
            }
        });
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes through onOptionsItemSelected with item id 2, the same insert path as the
                // menu.
                onOptionsItemSelected(new BaseListActivity.MenuItemAbstract(2));
            }
        });

		// read data from xml

		list = tableFromXml(loadTemplates(this, true));
		// Dividers are removed below after the adapter is attached.
		setListAdapter(buildAdapter());
		getListView().setDivider(null);
		getListView().setDividerHeight(0);

	}

	/**
	 * This method is called once the user has selected the item he wants to
	 * edit/view.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// The adapter is built over this same list, so position indexes it directly; the editor
		// receives the row id through the _ID extra.
		HashMap<String, Object> item = list.get(position);
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_EDIT);
			intent.putExtra(_ID, ((Long)item.get(_ID)).longValue());
			intent.setClass(this, SMSTemplateEdit.class);
			startActivityForResult(intent, TEMPLATE_EDIT);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
			// Insert starts the editor without an id; id 101 closes the screen.
			case 2:
				Intent iii = new Intent();
				iii.setAction(Intent.ACTION_INSERT);
				iii.setClass(this, SMSTemplateEdit.class);
				startActivityForResult(iii, TEMPLATE_EDIT);
				return true;
            case 101:
                finish();
                return true;
            default:
                break;
        }
		return super.onOptionsItemSelected(item);
	}

    /**
     * Change is always offered; Delete only for rows flagged CUSTOM by tableFromXml. The ids 5 and
     * 1 are handled in onContextItemSelected.
     */
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo contextMenuInfo;
        try {
            contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            Log.e("HomeBuh", "bad menuInfo", e);
            return;
        }
        HashMap<String, Object> selectedItem = (HashMap<String, Object>) getListAdapter().getItem(contextMenuInfo.position);
        if (selectedItem == null) {
            return;
        }

        Boolean custom = (Boolean) selectedItem.get(CUSTOM);

        String title = (String)selectedItem.get(BANK_NAME);

        menu.setHeaderTitle(title);
        menu.add(0, 5, 0, R.string.menu_change);
        if (custom != null && custom){
            menu.add(0, 1, 0, R.string.menu_delete);
        }
    };

	@SuppressWarnings({"unchecked", "rawtypes"})
	public boolean onContextItemSelected(MenuItem item) {

		AdapterView.AdapterContextMenuInfo contextMenuInfo;
		try {
            contextMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            Log.e("HomeBuh", "bad menuInfo", e);
            return false;
        }
        HashMap<String, Object> selectedItem = (HashMap<String, Object>) getListAdapter().getItem(contextMenuInfo.position);
        if (selectedItem == null) {
            return false;
        }
        long id = (Long) selectedItem.get(_ID);

        switch (item.getItemId()) {

			case 5: // Change
				// onListItemClick only uses the position, so passing null views is enough here.
				this.onListItemClick(null, null, contextMenuInfo.position, id);
				return true;

			case 1: // Delete it
				// Deletes by id from customItems, persists, then reloads. If the custom row had
				// replaced a bank row with the same id, that bank row shows again after reload;
				// the id is not removed from enabledIds.
				int index = -1;
				for (int i = 0; i < customItems.size(); i++) {
                    HashMap<String, Object> map = customItems.get(i);
					if (((Long)map.get(_ID)).longValue() == id) {
						index = i;
						break;
					}
				}
				if (index >= 0){
					customItems.remove(index);
					SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
					try {
						sharedPref.edit().putString(CUSTOM_TEMPLATES, ObjectSerializer.serialize(customItems)).apply();
					} catch (IOException e) {
						e.printStackTrace();
					}
		            reload();
				}
				return true;

		}
		return false;
	}

}
