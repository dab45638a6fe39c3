/*
 * Lists saved report files for the current user and builds four kinds of HTML report from local
 * database queries: currency rates, account balances, expenses and incomes by period, and expenses
 * and incomes by group. The options menu stores the chosen item id in current_rep and opens a
 * filter activity with request code 20. Its result reaches resultOk, which calls buildReport; that
 * shows a wait dialog and starts a thread running _buildReport. _buildReport names the file, calls
 * one chart method, optionally encrypts the output, then on the UI thread rebuilds the list and
 * opens the report. Each chart method reads an asset template, builds SQL from the currency rows
 * and the filter bundle, walks the cursor while a progress dialog runs on the UI thread, and fills
 * the template's %s slots with String.format. buildTable turns file names of the form name,
 * optional ~user, then _yyMMddHHmmss and .html or .encr into list rows, whose stored absolute
 * paths the context menu and list clicks use.
 */
package com.midabex.homebuh;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

/**
 * Silences the lint check raised for SimpleDateFormat built without an explicit locale, as in the
 * timestamp format used by _buildReport.
 */
@SuppressLint("SimpleDateFormat")
public class ReportListFragment extends BaseListFragment
{	
	/**
	 * Log tag for a context menu that arrives without adapter position info.
	 */
	private static final String TAG = "ReportList"; 
	/**
	 * Every chart method reads these columns from the currency provider, and several reads use the
	 * index rather than the name. Index 0 is the id, 1 the default flag, 3 the full name, 4 the
	 * short name and 6 the flag that picks multiply or divide during conversion, so reordering
	 * this array changes what those reads return.
	 */
	private static final String[] CUR_PROJECTION =
        {
        	"_id",
        	"CurDefault",
        	"NameCurrency",
        	"NameFull",
        	"NameShort",
        	"NumCurrencyUser",
        	"mRate",
        	"CurrencyList"
		};
        
	/**
	 * Binds the filename, date and size keys of each list map to the row views; buildTable changes
	 * list in place and then calls notifyDataSetChanged on this adapter.
	 */
	public SimpleAdapter m_adapter = null;
    /**
     * Holds one map per visible report file, with keys date, _id (the absolute path), filename and
     * size. It is created in onCreateView before the first buildTable, which clears and refills
     * it.
     */
    ArrayList<HashMap<String, Object>> list;
	/**
	 * Assigned on each buildTable call; _buildReport and the delete-all action both read it, so
	 * they rely on buildTable having run first.
	 */
	File reportFolder = null;
	
	/**
	 * Item id of the last options-menu choice. Values 20 to 23 select the report _buildReport
	 * writes, and the value also prefixes the filter preference name.
	 */
	int current_rep = 0;
	/**
	 * Cached lazily by getStringSmart. The chart methods read it directly to open asset templates,
	 * which works because each of them calls getStringSmart for its title first.
	 */
	Context appContext = null;
	/**
	 * Read from the encryptFiles preference in onCreateView. It picks the .encr or .html extension
	 * and decides whether a temporary plain file is written first.
	 */
	private Boolean encrypt = true;
	
	/**
	 * The title, footer and body cell openings below are shared by all four reports, so changing a
	 * class name here affects every report.
	 */
	private static final String table_header = "<table cellpadding=\"0\" cellspacing=\"0\" width=\"100%\" class=\"t\">\n";
	private static final String title_column = "<td class=\"tt\">";
	private static final String footer_center_column = "<td class=\"tfc\">";
	private static final String txt_left_column = "<td class=\"tl\">";
	private static final String txt_right_column = "<td class=\"tr\">";
	private static final String footer_right_column = "<td class=\"tfr\">";
    
	/**
	 * Rebuilds the list from the report folder, newest file first. It keeps only files whose names
	 * carry the 18-character suffix and, when a user tag is present, belong to the current user.
	 */
	public void buildTable()
	{
		// The folder is the backupPath preference, or a fixed directory on external storage when
		// that preference is unset, with /Reports appended.
		String repFolder = PreferenceManager.getDefaultSharedPreferences(baseActivity).getString("backupPath", Environment.getExternalStorageDirectory().getAbsolutePath() + "/Keepsoft/homebuh5") + "/Reports";
		reportFolder = new File(repFolder);
		// When the folder is missing and cannot be created, the method returns before clearing the
		// list, so rows from an earlier call stay on screen.
		if(!reportFolder.exists() && !reportFolder.mkdirs())
		{
			Log.i("HomeBuh", "Can't make directory " + repFolder);
			return;
		}
		list.clear();
		// listFiles returns null on an I/O error or when the path is not a directory. The list is
		// already cleared at that point, so the adapter shows it empty.
		File[] reports = reportFolder.listFiles();
		if(reports == null)
		{
			m_adapter.notifyDataSetChanged();
			return;
		}
		// Rows are appended in array order, so sorting by modification time first gives the
		// newest-first display.
		Arrays.sort(reports, new Comparator<File>()
		{
			@Override
			public int compare(File object1, File object2)
			{
				// Multiplying by -1 reverses the comparison, so a file modified later compares as
				// smaller and sorts earlier.
				return Long.valueOf(object1.lastModified()).compareTo(Long.valueOf(object2.lastModified())) * -1;
			}
		});
		// The tag is built the same way _buildReport builds the user part of a report name: a
		// tilde followed by the current user.
		final String currentUser = "~" + ((HBApp) baseActivity.getApplication()).getCurrentUser();
		for(File file : reports)
		{
			final String fileName = file.getName();
			// Both extensions are five characters long, so an underscore, 12 timestamp digits and
			// the extension make exactly 18 characters. Shorter names cannot hold that suffix and
			// are skipped.
			if((fileName.endsWith(".html") || fileName.endsWith(".encr")) && fileName.length() >= 18)
			{
				// the last 18 characters are "_yyMMddHHmmss.html" or ".encr"
				String buhName = fileName.substring(0, fileName.length() - 18);
				// For a name made of "Rest~7_", 12 digits and ".html", buhName is "Rest~7" and the
				// tilde is at index 4. "~7" is then compared with the current user tag, and the
				// row shows "Rest".
				int user_from = buhName.indexOf("~");
				// A tilde at index 0, or no tilde at all, skips the user check, so such files are
				// listed for every user.
				if(user_from > 0 && user_from < buhName.length())
				{
					// Files tagged for another user are only hidden here, not deleted.
					if(!currentUser.equals(buhName.substring(user_from)))
						continue;
					buhName = buhName.substring(0, user_from);
				}
				HashMap<String, Object> item = new HashMap<String, Object>();
				// The shown date is the file's modification time, not the timestamp in its name.
				item.put("date", new Date(file.lastModified()).toLocaleString());
				item.put("_id", file.getAbsolutePath());
				item.put("filename", buhName);
				// The size text comes from Constants.getTitleForSize applied to the file length in
				// bytes.
				item.put("size", Constants.getTitleForSize(file.length()));
				list.add(item);
			}
		}
		// A single notify after the loop refreshes the view with all new rows at once.
		m_adapter.notifyDataSetChanged();
	}
    
    /**
     * Sets up the list screen: it reads the encryption preference, then creates list and adapter
     * before the first buildTable so that its clear and notify have targets. Finally it attaches
     * the adapter and sets the empty-list message.
     */
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		showAddBtn = false;
	    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(baseActivity);
	    encrypt = prefs.getBoolean("encryptFiles",true);
        
        // intentData falls back to the rate content URI. It is the data of the alternative-action
        // intents in both options-menu callbacks and of the intents that carry the filter bundle.
        if(intentData==null)
        	intentData = HomeBuh.Rate.CONTENT_URI;
        
        list = new ArrayList<HashMap<String, Object>>();
        // The key and view-id arrays pair by position: filename goes to R.id.filename, date to
        // R.id.date and size to R.id.size.
        m_adapter=new SimpleAdapter(baseActivity,list,R.layout.backuplist_item,new String[]{"filename","date","size"},new int[]{R.id.filename,R.id.date,R.id.size});
        buildTable();
    	
        // reloadData here only resets the base date field and calls the empty updateFooter; the
        // rows already came from buildTable.
        reloadData();
        setTitle(R.string.title_reports);
        // The adapter is attached after buildTable has filled list, so the first layout already
        // shows the report rows.
        setListAdapter(m_adapter);
        addEmptyMessage(R.string.rep_how);
        
        return baseView;
	}

    /**
     * Nothing is queried, because the list comes from files. The base date field is reset to 0 and
     * the empty footer hook is called.
     */
    @Override
    public void reloadData() 
    {
    	mydate = 0l;
        updateFooter(); 
    }

	/**
	 * Prefixing the current report id keeps each report type's saved filter under its own name;
	 * for example, 21 joined with the base name for the expenses and incomes report.
	 */
	@Override
	public String getFilterPrefsName() {
		return current_rep+super.getFilterPrefsName();
	}

	/**
	 * Adds a Reports submenu whose item ids 20 to 23 match the cases in onOptionsItemSelected and
	 * _buildReport, plus item 16, which deletes all reports.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);		
		// Selecting the submenu entry itself still passes through onOptionsItemSelected, which
		// records 18 in current_rep and falls through to the base handler.
		SubMenu subMenuFile = menu.addSubMenu(0, 18, 0, R.string.title_reports);
		subMenuFile.getItem().setIcon(Constants.REPORT_ACTION_ICON).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		subMenuFile.add(0, 21, 0, R.string.rep_inc_exp).setIcon(Constants.REPORT_ACTION_ICON);
		subMenuFile.add(0, 23, 0, R.string.rep_bydate).setIcon(Constants.REPORT_ACTION_ICON);
		subMenuFile.add(0, 22, 0, R.string.rep_rest).setIcon(Constants.REPORT_ACTION_ICON);
		subMenuFile.add(0, 20, 0, R.string.rep_rate).setIcon(Constants.REPORT_ACTION_ICON);	
		
		// Id 16 opens the delete-all confirmation in onOptionsItemSelected.
		menu.add(0, 16, 0, R.string.rep_delall).setIcon(Constants.DEL_ACTION_ICON);
        
        // Adds any alternative actions that other applications offer for the list.
        Intent intent = new Intent(null, intentData);
        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
        // Activities that declare CATEGORY_ALTERNATIVE for intentData add their actions to this
        // menu. The component named for this class is left out of the matches.
        menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0,
                new ComponentName(baseActivity, ReportListFragment.class), null, intent, 0, null);
	}

    /**
     * Called with the result of the filter screen; request code 20 builds the report.
     */
	@Override
    public void resultOk(Intent data, Integer code)
	{
		// All four filter activities are launched with request code 20, so only that result starts
		// a report; any other code goes to the base handler.
		if(code.intValue() != 20)
		{
			super.resultOk(data, code);
		}
		else
		{
			// The extras carry the filter values the chart methods read, such as digits,
			// groupbydate, user, rep_cur and the mydatefrom and mydateto keys.
			buildReport(data.getExtras());
		}
    }
	
	
	/**
	 * Offers the edit and alternative actions for the selected item when the adapter has rows, and
	 * removes the alternative group when it has none.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		
        // A missing adapter counts as an empty list.
        final boolean haveItems = getListAdapter() != null?getListAdapter().getCount() > 0:false;

        // With items in the list, offer the actions for the selected one.
        if (haveItems)
        {
            // The selected item id is appended to intentData, not to a report path, so these
            // actions address rows of that content URI.
            Uri uri = ContentUris.withAppendedId(intentData, getSelectedItemId());

            // Build menu...  always starts with the EDIT action...
            Intent[] specifics = new Intent[1];
            specifics[0] = new Intent(Intent.ACTION_EDIT, uri);
            MenuItem[] items = new MenuItem[1];

            // ... is followed by whatever other actions are available...
            Intent intent = new Intent(null, uri);
            intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
            // items receives the menu item created for specifics[0], or null when nothing handles
            // the edit intent; the null check below covers that case.
            menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, null, specifics, intent, 0, items);

            // Give a shortcut to the edit action.
            if (items[0] != null) 
            {
                // The shortcut is '1' on numeric keypads and 'e' on alphabetic keyboards.
                items[0].setShortcut('1', 'e');
                items[0].setIcon(Constants.EDIT_ACTION_ICON);
            }
            
        }
        else
        {
            // An empty list has no alternative actions.
            menu.removeGroup(Menu.CATEGORY_ALTERNATIVE);
            
        }
	}
	
	/**
	 * Escapes text for HTML content and attribute values. The ampersand is replaced first so the
	 * ampersands of the later entities are not escaped again: "A<B" becomes "A&lt;B", not
	 * "A&amp;lt;B".
	 */
	String fixString(String name)
	{
	  return name.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;");
	}
	
	/**
	 * Formats a stored UTC date as a month-and-year label or a year label.
	 */
	private String periodLabel(Date date, boolean withMonth)
	{
		// Month and year are read in UTC, so a period start stored as 00:00 UTC on the first of a
		// month is not shifted into the previous month by the device time zone.
		Calendar c = Calendar.getInstance(Constants.UTC);
		c.setTime(date);
		String year = String.valueOf(c.get(Calendar.YEAR));
		// Calendar.MONTH counts from 0, so a March date gives Constants.months[2] followed by a
		// space and the year. With withMonth false, only the year is returned.
		return withMonth ? Constants.months[c.get(Calendar.MONTH)] + " " + year : year;
	}
	
	/**
	 * Encodes the whole text through withinStyle into a fresh builder; an empty input yields an
	 * empty string.
	 */
	public String escapeHtml(CharSequence text) {
        StringBuilder out = new StringBuilder();
        withinStyle(out, text, 0, text.length());
        return out.toString();
    }

    /**
     * Walks the characters from start to end. It writes entities for <, > and &, decimal character
     * references for non-ASCII and control characters, and &nbsp; runs for repeated spaces; other
     * printable ASCII passes through unchanged.
     */
    private void withinStyle(StringBuilder out, CharSequence text,
                             int start, int end) {
        for (int i = start; i < end; i++) {
            char c = text.charAt(i);

            if (c == '<') {
                out.append("&lt;");
            } else if (c == '>') {
                out.append("&gt;");
            } else if (c == '&') {
                out.append("&amp;");
            } else if (c >= 0xD800 && c <= 0xDFFF) {
            	// Surrogates are only written as a pair. A high surrogate with no low surrogate
            	// after it, or a lone low surrogate, produces no output.
            	if (c < 0xDC00 && i + 1 < end) {
            		char d = text.charAt(i + 1);
                    if (d >= 0xDC00 && d <= 0xDFFF) {
                        // Steps past the low surrogate, which the code point below already
                        // includes.
                        i++;
                        // Subtraction binds before the shift. For example, c=0xD83D and d=0xDE00
                        // give 0x10000 | (0x3D<<10) | 0x200 = 0x1F600, written as "&#128512;".
                        int codepoint = 0x010000 | (int) c - 0xD800 << 10 | (int) d - 0xDC00;
                        out.append("&#").append(codepoint).append(";");
                    }
                }
            } else if (c > 0x7E || c < ' ') {
                // Anything above '~' (0x7E) or below a space becomes its decimal code, so a tab is
                // written as "&#9;" and 'é' as "&#233;".
                out.append("&#").append((int) c).append(";");
            } else if (c == ' ') {
                // A run of n spaces yields n-1 "&nbsp;" and then one normal space, so three spaces
                // give "&nbsp;&nbsp; ".
                while (i + 1 < end && text.charAt(i + 1) == ' ') {
                    out.append("&nbsp;");
                    i++;
                }
                out.append(' ');
            } else {
                out.append(c);
            }
        }
    }
	
	/**
	 * Escapes text for a JavaScript string literal in either quote style. Backslashes are doubled
	 * first so the ones added before quotes are not doubled again; for example, it's becomes
	 * it\'s.
	 */
	String fix(String str)
	{
		return str.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'");
	}
	
	/**
	 * Resolves strings through the application context, cached on first use, so the report thread
	 * needs no activity-bound lookup.
	 */
	String getStringSmart(int resId)
	{
		if(appContext == null) appContext = baseActivity.getApplicationContext();
		return appContext.getString(resId);
	}
	/**
	 * Runs on the UI thread when the filter result arrives. It stores and applies the bundle,
	 * shows the wait dialog and hands the work to a new thread.
	 */
	void buildReport(final Bundle bData)
	{
		// The chart methods read mFilterBundle and mFilter from the worker thread, so the filter
		// state is set here before that thread starts.
		mFilterBundle = bData;
        applyFilter(mFilterBundle);
		((BaseListActivity)baseActivity).progressDialog = ProgressDialog.show(baseActivity, "", getStringSmart(R.string.rep_wait1));
		
		// The thread is not tied to the fragment lifecycle; the completion step it posts back
		// checks isAdded before touching the UI.
		new Thread()
		{
			@Override
			public void run()
			{
				// All file and database work runs on this thread; only dialog and list updates are
				// posted back to the UI thread.
				_buildReport();
			}
		}.start();		
	}
	
	/**
	 * Builds one report on the worker thread: it picks the name from current_rep, writes one chart
	 * into a new file and optionally encrypts it. It then returns to the UI thread to refresh the
	 * list and open the file.
	 */
	void _buildReport()
	{
		String repName="";
		// An id outside 20 to 23 leaves repName empty, which skips writing; the UI step then finds
		// no file and opens nothing.
		switch(current_rep)
		{
			case 20: repName=getStringSmart(R.string.rep_rate); break;
			case 21: repName=getStringSmart(R.string.rep_inc_exp); break;
			case 22: repName=getStringSmart(R.string.rep_rest); break;
			case 23: repName=getStringSmart(R.string.rep_bydate); break;			
		}
		// The twelve digits of this pattern fill the fixed-length suffix that buildTable strips
		// from each name.
		SimpleDateFormat dmF = new SimpleDateFormat("yyMMddHHmmss");
		// The name is the report title, a tilde, the user, an underscore, the timestamp, a dot and
		// the extension. This is the layout buildTable and the delete-all action parse back.
		String rep_file_name = reportFolder.getAbsolutePath()+"/"+String.format("%s~%s_%s.%s",repName, ((HBApp)baseActivity.getApplication()).getCurrentUser(), dmF.format(new Date()),encrypt?"encr":"html");

		File rezFile = new File(rep_file_name);
		// bkFile names the final file in the report folder. rezFile is where the chart is written,
		// and it differs from bkFile only when encrypting.
		File bkFile = rezFile;
		if(encrypt)
		{
			// the plain report is written to a temporary file and encrypted into the report folder
			rezFile = new File(baseActivity.getCacheDir().getAbsolutePath() + "/" + UUID.randomUUID().toString());
		}
		// Removes any leftover file at the write path so createNewFile below can create it fresh.
		if(rezFile.exists()) rezFile.delete();
		
		if(!repName.isEmpty())
		{
			try
			{
				// When createNewFile returns false, nothing is written and the UI step has no file
				// to open.
				if(rezFile.createNewFile())
				{
					// Append mode makes no difference on a file that was just created empty; the
					// buffer holds 32768 characters.
					Writer output = new BufferedWriter(new FileWriter(rezFile, true), 32768);
					try
					{
					// Each chart method closes the writer itself; the finally block still closes
					// it when a chart method throws.
					switch(current_rep)
					{
						case 20: rateChart(output); break;
						case 21: exp_incChart(output); break;
						case 22: restChart(output); break;
						case 23: byDateChart(output); break;			
					}
					
					}
					finally
					{
						// Closing a BufferedWriter that is already closed has no effect, so this
						// second close is harmless.
						output.close();
					}
					if(encrypt)
					{
						// Any existing target is removed before Constants.encrypt writes the
						// encrypted output into it.
						if(bkFile.exists()) bkFile.delete();
						// The key passed to Constants.encrypt ends with the current user, so
						// reports of different users are encrypted with different keys.
						if (!Constants.encrypt(rezFile, bkFile, "REPORT_KEY_PLACEHOLDER"+baseActivity.getCurrentUser()))
						{
							// encryption failed, keep the report unencrypted
							try
							{
								Constants.copy(rezFile, bkFile);
							}
							catch(IOException ex) { ex.printStackTrace(); }
							finally
							{
								// The temporary plain file in the cache directory is deleted
								// whether or not the copy succeeded.
								rezFile.delete();
							}
						}
						else
							rezFile.delete();
					}
				}
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
				// Removing the target after a write failure keeps a partial report out of the
				// list.
				bkFile.delete();
			}
		}
		
		// Final copies let the anonymous Runnable capture the path and the result file.
		final String rep_file_name1 = rep_file_name;
		final File rezFile1 = bkFile;
		// Dialog and list updates are posted to the activity's main thread.
		baseActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The fragment may have been detached while the thread ran; in that case nothing
				// is shown.
				if (!isAdded()) return;
				// The dialog belongs to the activity and may already be gone; a failed dismiss
				// only clears the reference.
				try { if(((BaseListActivity)baseActivity).progressDialog!=null) ((BaseListActivity)baseActivity).progressDialog.dismiss(); } catch (Exception e) {((BaseListActivity)baseActivity).progressDialog=null;}
				// The target exists only if the chart was written and, when encrypting, the
				// encryption or the fallback copy produced it.
				if(rezFile1.exists())
				{
					// buildTable lists the new file before ReportView opens it.
					buildTable();
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("file://"+rep_file_name1));
					intent.setClass(baseActivity, ReportView.class);
					startActivity(intent);
				}
			}
		});
				
	}
	
	/**
	 * Writes the rate report into the rate_dinamic.htm template. It shows one column pair per
	 * non-default currency, with the rate on each date and its change from the previous date, plus
	 * chart series.
	 */
	void rateChart(Writer output) throws IOException
	{
		String html = "";
		String title = getStringSmart(R.string.rep_rate);
		BufferedReader in = null;
		try
		{
			in = new BufferedReader(new InputStreamReader(appContext.getAssets().open("rate_dinamic.htm")));
			String str;
			while ((str = in.readLine()) != null) 
				html += str+"\n";
		}
		catch(IOException e)
		{
			// an unreadable template leaves what was read so far
		}
		finally
		{
			if(in != null)
			{
				try { in.close(); } catch (IOException e) {}
			}
		}
		
		// joins, keys and toSql grow by one entry per non-default currency; currency, rates,
		// yAxis_hash and currency_index are keyed by the currency id string.
		String joins = "";
		String keys = "";
		Hashtable<String, String> currency = new Hashtable<String, String>();
		Hashtable<String, Double> rates = new Hashtable<String, Double>();
		Hashtable<String, Integer> currency_index = new Hashtable<String, Integer>();
		String RateWas1 = "";
		Hashtable<String, String> yAxis_hash = new Hashtable<String, String>();
		String jsDates = "";
		List<String> currency_list = new ArrayList<String>();
		String toSql = "";
		// Currency rows come in provider order, which fixes the column order of the table and the
		// order of every JavaScript array.
		Cursor cursorCur = baseActivity.getContentResolver().query(HomeBuh.Currency.CONTENT_URI, CUR_PROJECTION, null , null, null);
		if(cursorCur != null)
		{
			try
			{
				while(cursorCur.moveToNext())
				{
					// A non-zero CurDefault marks the default currency. It gets no column, and its
					// short name becomes the unit text written after each rate.
					if(cursorCur.getInt(1)!=0)
					{
						// the default currency only gives the unit written after the rates
						if(cursorCur.isNull(4)) RateWas1 = ""; else RateWas1 = cursorCur.getString(4);
						continue;
					}
					currency.put(cursorCur.getString(0), cursorCur.getString(3));
					yAxis_hash.put(cursorCur.getString(0), "");
					currency_list.add(cursorCur.getString(0));
					rates.put(cursorCur.getString(0), 0.0);
					// For currency id 5, this adds "r5.rate as rate5" and a left join of rate as
					// r5 on the same mydate, mycurrency 5 and deleted 0. It also adds ",r5.rate "
					// to the grouping keys.
					toSql += (toSql.equals("") ? "" : ",") + "r"+cursorCur.getString(0) +".rate as rate"+cursorCur.getString(0);
					joins += " left join rate as r"+cursorCur.getString(0)
						+ " on r" + cursorCur.getString(0)+".mydate=rate.mydate"
						+ " and r" + cursorCur.getString(0)+".mycurrency="+cursorCur.getString(0)
						+ " and r" + cursorCur.getString(0)+".deleted=0";
					keys += ",r"+cursorCur.getString(0) +".rate ";
				}
			}
			finally
			{
				cursorCur.close();
			}
		}
		
		// Produces one row per rate date, newest first, with one column per currency. The filter's
		// mydate is renamed to rate.mydate so it refers to the base table rather than the joined
		// copies.
		String sql = "select rate.MyDate," + toSql + " from rate "+joins
			+ " where rate.deleted=0 and " + ((mFilter!=null)?mFilter.replace("mydate", "rate.mydate"):"1=1")
			+ " group by rate.mydate "
			+ keys + " order by rate.mydate desc";
		
		// The header spans two rows: the date cell covers both, and each currency heads a
		// two-column group with rate and change below it.
		String tbl = "<tr>\n";
		tbl += "<td class=\"tt\" rowspan=2>"+getStringSmart(R.string.misc_date);
		tbl += "</td>";
		String tr = "<tr>\n";
		String jsNames = "";
		for (String cur : currency_list)
		{
			tbl += "<td class=\"tt\" colspan=2>"+currency.get(cur)+"</td>\n";
			tr += title_column + getStringSmart(R.string.misc_rate)+"</td>\n";
			tr += title_column + getStringSmart(R.string.rep_rate_dyn)+"</td>\n";
			// jsNames lists the full currency names, quoted for JavaScript, in currency order.
			if(jsNames.isEmpty())
				jsNames += "'"+fix(currency.get(cur))+"'";
			else
				jsNames += ", '"+fix(currency.get(cur))+"'";
		}
		tbl += "</tr>\n";
		tbl += tr + "</tr>\n";
		// The raw query runs on the in-process provider object obtained through this client, which
		// is released at the end of the method.
		ContentProviderClient cpc = baseActivity.getContentResolver().acquireContentProviderClient(HomeBuh.Rate.CONTENT_URI);
		Cursor cursor = ((HomeBuhProvider)cpc.getLocalContentProvider()).runRawQuery(sql);
		// A digits value of 1 in the filter switches rates and changes to the four-decimal
		// formatter.
		Boolean digits = mFilterBundle.getLong("digits")==1L;
		if(cursor!=null)
		{
			try
			{
				final int cnt = cursor.getCount();

				// When there is at least one row, the UI thread replaces the spinner with a
				// horizontal bar sized to the row count.
				if(cnt>0)
				{
					final Runnable runInit = new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								if(((BaseListActivity)baseActivity).progressDialog!=null) ((BaseListActivity)baseActivity).progressDialog.dismiss();
								((BaseListActivity)baseActivity).progressDialog = new ProgressDialog(baseActivity);
								((BaseListActivity)baseActivity).progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
								((BaseListActivity)baseActivity).progressDialog.setMessage(getStringSmart(R.string.rep_wait1));
								((BaseListActivity)baseActivity).progressDialog.setMax(cnt);
								((BaseListActivity)baseActivity).progressDialog.show();
							}
							catch(Exception ex) {((BaseListActivity)baseActivity).progressDialog=null;}
							// Wakes the worker waiting on this same Runnable once the dialog is
							// set up.
							synchronized(this)
							{
								this.notify();
							}
						}
					};
					// The worker holds the Runnable's monitor while posting it and releases it
					// only inside wait, so the UI thread's synchronized block cannot notify before
					// the worker waits. The handshake needs the caller to be off the UI thread, as
					// the thread started in buildReport is.
					synchronized(runInit)
					{
						baseActivity.runOnUiThread(runInit);
						try
						{
							runInit.wait();
						} catch (InterruptedException e) { e.printStackTrace(); }
					}
				}
				String row0 = "";
				while(cursor.moveToNext())
				{
                    if(((BaseListActivity)baseActivity).progressDialog != null) ((BaseListActivity)baseActivity).progressDialog.setProgress(cursor.getPosition());
					// each row shows the previous (later) date against the change to the current one
					if(!cursor.isFirst())
					{
						// With rates 10.5 on the newest date and 10.0 on the next, the second
						// iteration writes the newest date, 10.5, and a change of (10.0 − 10.5) ×
						// −1 = 0.5.
						tbl += "<tr>";
						tbl += txt_left_column + row0 + "</td>";
					}
					// A date format is created for each row, using the device's short date style.
					DateFormat format = android.text.format.DateFormat.getDateFormat(baseActivity);
                    format.setTimeZone(Constants.UTC);
					// Dates are stored as Unix seconds and are shown in UTC.
					row0 = format.format(new Date(cursor.getLong(0)*1000L));

					// rows come newest first, the chart wants them oldest first
					if(jsDates.isEmpty())
						jsDates = "'"+fix(row0)+"'";
					else
						jsDates = "'"+fix(row0)+"', "+jsDates;
					
					// Each currency's series is built by prepending, so rates of 10.5 and then
					// 10.0 give the series "10.0, 10.5". A rate of 0 is written as null, which
					// leaves a gap in the chart.
					for (String key : currency_list)
					{
						double rta = cursor.getDouble(cursor.getColumnIndex("rate"+key));
						String tmp = yAxis_hash.get(key);
						if(!tmp.isEmpty())
							tmp = (rta!=0.0?String.valueOf(rta):"null") + ", " + tmp;
						else
							tmp = (rta!=0.0?String.valueOf(rta):"null");
						yAxis_hash.put(key, tmp);
						if(!cursor.isFirst())
						{
							double RateWas = rates.get(key);
							if(RateWas!=0.0)
								tbl += txt_right_column +(digits?Constants.MYMONEYFORMATTER4.format(RateWas):Constants.MYMONEYFORMATTER.format(RateWas))+RateWas1+"</td>";
							else
								tbl += txt_right_column+"</td>";
							// Column indexes are cached from the first row. The rate read here
							// then becomes the previous rate for the next iteration.
							double rateNow = cursor.getDouble(currency_index.get(key));
							if(rateNow!=0.0 && RateWas!=0.0)
								tbl += txt_right_column + (digits?Constants.MYMONEYFORMATTER4.format((rateNow - RateWas)*-1.0):Constants.MYMONEY((rateNow - RateWas)*-1.0)) + "</td>";
							else
								tbl += txt_right_column+"</td>";
							rates.put(key, rateNow);
						}
						else
						{
							// The first row only records indexes and rates. Its table row is
							// written by the next iteration, or by the last-row block below when
							// it is the only row.
							currency_index.put(key, cursor.getColumnIndex("rate"+key));
							rates.put(key, rta);
					    }
					}
					tbl += "</tr>\n";
					// The oldest date has nothing older to compare with, so its row shows the rate
					// and an empty change cell.
					if (cursor.isLast())
					{
						tbl += "<tr>";
						format = android.text.format.DateFormat.getDateFormat(baseActivity);
                        format.setTimeZone(Constants.UTC);

                        tbl += txt_left_column + format.format(new Date(cursor.getLong(0)*1000L))+"</td>";
						for (String key : currency_list)
						{
							double rateNow = cursor.getDouble(currency_index.get(key));
							if(rateNow!=0.0)
								tbl += txt_right_column +(digits?Constants.MYMONEYFORMATTER4.format(rateNow):Constants.MYMONEY(rateNow))+RateWas1+"</td>";
							else
								tbl += txt_right_column+"</td>";
							tbl += txt_right_column+"</td>";
						}
						tbl += "</tr>\n";
					}
				}
			}
			finally
			{
				cursor.close();
			}
		}
		String jsValues = "";
		// Each currency's series becomes one bracketed array, so two currencies give something
		// like "[10.0, 10.5], [null, 3.2]".
		for (String key : currency_list)
		{
			if(jsValues.isEmpty())
				jsValues += "["+yAxis_hash.get(key)+"]";
			else
				jsValues += ", ["+yAxis_hash.get(key)+"]";
		}
		// Fills the template in order: title twice, the period label, the rate label, the number
		// pattern, the decimal count, the unit text, then dates, names, series and the table
		// markup. Passing the %_NUMBER text as an argument keeps String.format from reading it as
		// a conversion.
		output.write(String.format(html, title, title, getStringSmart(R.string.rep_period), getStringSmart(R.string.title_rate), Constants.showCurrencyShortAtStart?"%_NUMBER":"NUMBER_%", digits?"4":"2", RateWas1, jsDates, jsNames, jsValues, tbl));
		yAxis_hash.clear();
		// Closes the writer passed in by _buildReport.
		output.close();
		cpc.release();
	}
	
	/**
	 * Writes the balance report into accounts_rest.htm. It shows running balances per account and
	 * currency, grouped by date, month or year, with an optional opening balance for everything
	 * before the range.
	 */
	void restChart(Writer output) throws IOException
	{
		String html = "";
		String title = getStringSmart(R.string.rep_rest);
		BufferedReader in = null;
		try
		{
			in = new BufferedReader(new InputStreamReader(appContext.getAssets().open("accounts_rest.htm")));
			String str;
			while ((str = in.readLine()) != null) 
				html += str+"\n";
		}
		catch(IOException e)
		{
			// an unreadable template leaves what was read so far
		}
		finally
		{
			if(in != null)
			{
				try { in.close(); } catch (IOException e) {}
			}
		}
		
		Boolean digits = mFilterBundle.getLong("digits")==1L;
		String group1 = "mydate";
		// groupbydate 0 keeps single dates, 1 groups by month and 2 by year.
		Long byDate = mFilterBundle.getLong("groupbydate");
		if(byDate==1L)
		{
			// The inner strftime keeps the year and month and sets the day to 01; the outer one
			// turns that back into Unix seconds. Any date in a month therefore maps to 00:00 UTC
			// on the first of that month.
			group1 = "CAST(strftime('%s',strftime('%Y-%m-01',mydate,'unixepoch')) as long)";
		}
		else if(byDate==2L)
		{
			// The same conversion with month and day both set to 01, which maps any date to 00:00
			// UTC on January 1 of its year.
			group1 = "CAST(strftime('%s',strftime('%Y-01-01',mydate,'unixepoch')) as long)";
		}
		
		Hashtable<String, String> currency = new Hashtable<String, String>();
		Hashtable<String, String> yAxis_hash = new Hashtable<String, String>();
		Hashtable<String, String> jsLabels = new Hashtable<String, String>();
		Hashtable<String, String> jsValues = new Hashtable<String, String>();
		Hashtable<String, Integer> currency_index = new Hashtable<String, Integer>();
		// running balance of every account per currency
		Hashtable<String, Hashtable<String, Double>> rates = new Hashtable<String, Hashtable<String, Double>>();
		String jsData = "";
		ContentResolver resolver = baseActivity.getContentResolver();
		String dateFinish = "";
		ContentProviderClient cpc = resolver.acquireContentProviderClient(HomeBuh.Rate.CONTENT_URI);
		HomeBuhProvider bp = (HomeBuhProvider)cpc.getLocalContentProvider();
		String dateStart = "";
		// Each undeleted account starts with an empty map keyed by its Account name; the currency
		// loop below adds a balance of 0 for each currency to every map.
		Cursor cursor = bp.runRawQuery("select * from Accounts where deleted=0");
		if(cursor != null)
		{
			try
			{
				while(cursor.moveToNext())
					rates.put(cursor.getString(cursor.getColumnIndex("Account")), new Hashtable<String, Double>());
			}
			finally
			{
				cursor.close();
			}
		}
		List<String> currency_list = new ArrayList<String>();
		String sumMoney = "";
		String joins = "";
		String yAxis = "";
		String shortNames = "";
		Cursor cursorCur = baseActivity.getContentResolver().query(HomeBuh.Currency.CONTENT_URI, CUR_PROJECTION, null , null, null);
		if(cursorCur != null)
		{
			try
			{
				while(cursorCur.moveToNext())
				{
					String currencyTiker = "";
					// One extra query per currency looks up the ticker in the currency-list row
					// whose id is stored in the CurrencyList column. The ticker stays empty when
					// no row matches.
					Cursor curL = baseActivity.getContentResolver().query(HomeBuh.CurrencyList.CONTENT_URI, null, "currencylist._id = " + cursorCur.getString(cursorCur.getColumnIndex("CurrencyList")), null, null);
					if(curL != null)
					{
						if(curL.moveToFirst()) currencyTiker = curL.getString(curL.getColumnIndex("NameTicker"));
						curL.close();
					}
						
					// shortNames, jsData and yAxis are parallel JavaScript lists of short names,
					// tickers and currency names, all in currency order.
					if(shortNames.isEmpty())
						shortNames = "'"+fix(cursorCur.getString(cursorCur.getColumnIndex("NameShort")))+"'";
					else
						shortNames += ", '"+fix(cursorCur.getString(cursorCur.getColumnIndex("NameShort")))+"'";
					if(jsData.isEmpty())
						jsData = "'"+fix(currencyTiker)+"'";
					else
						jsData += ", '"+fix(currencyTiker)+"'";
					if(yAxis.isEmpty())
						yAxis = "'"+fix(cursorCur.getString(cursorCur.getColumnIndex("NameCurrency")))+"'";
					else
						yAxis += ", '"+fix(cursorCur.getString(cursorCur.getColumnIndex("NameCurrency")))+"'";
					// currency maps the id to its full name for column headers, and yAxis_hash
					// maps it to the short name printed after amounts.
					currency.put(cursorCur.getString(0), cursorCur.getString(3));
					yAxis_hash.put(cursorCur.getString(0), cursorCur.getString(4));
					// Every account map gets a balance of 0 for this currency, so the lookups in
					// the row loop find a value for each account and currency pair.
					for (Hashtable<String, Double> curt : rates.values())
						curt.put(cursorCur.getString(0), 0.0);
					currency_list.add(cursorCur.getString(0));
					jsLabels.put(cursorCur.getString(0), "");
					jsValues.put(cursorCur.getString(0), "");
					// The balance change for currency N adds incomes, start balance, exchange,
					// transfers, creditors and returned debts, then subtracts debts, repaid
					// credits and expenses. It is 0 when nothing matched.
					sumMoney += ",ifnull(sum(ac"+cursorCur.getString(0)+".Incomes+ac"+cursorCur.getString(0)+".StartBalans"
						+ "+ac"+cursorCur.getString(0)+".Exchange"
						+ "+ac"+cursorCur.getString(0)+".AccountTransfer"
						+ "+ac"+cursorCur.getString(0)+".Creditors"
						+ "+ac"+cursorCur.getString(0)+".DebtorsBack"
						+ "-ac"+cursorCur.getString(0)+".Debtors"
						+ "-ac"+cursorCur.getString(0)+".CreditorsBack"
						+ "-ac"+cursorCur.getString(0)+".Expenses),0) as money"+cursorCur.getString(0);
					// Each currency joins its own copy of AccountsDetailsByDate on the same date
					// and account, restricted to that currency.
					joins += " left join AccountsDetailsByDate as ac"+cursorCur.getString(0)
						+ " on AccountsDetailsDates.mydate=ac"+cursorCur.getString(0)+".mydate"
						+ " and AccountsDetailsDates.Account=ac"+cursorCur.getString(0)+".Account"
						+ " and ac"+cursorCur.getString(0)+".Currency="+cursorCur.getString(0);
				}
			}
			finally
			{
				cursorCur.close();
			}
		}
		
		// mFilter is rebuilt here from the bundle's date keys alone, so only the date range
		// filters this report.
		mFilter = null;
		String startDate;
		String beforeFilter;
		if(mFilterBundle.containsKey("mydatefrom"))
		{
			Long timeStar;
			try
			{
				// A start date that Constants.str2unix cannot parse ends the method with nothing
				// written; the file _buildReport created stays empty.
				timeStar = Constants.str2unix(baseActivity, mFilterBundle.getString("mydatefrom"));
			}
			catch (Exception e)
			{
				mFilter = null;
				output.close();
				return;
			}
			if(mFilter != null)
				mFilter += " and mydate>="+timeStar;
			else
				mFilter = "mydate>="+timeStar;
			// Everything before the start date feeds the opening balance through a second query.
			beforeFilter = "mydate<"+timeStar;
			// the balance before the period is shown two days before its start
			Calendar c = Calendar.getInstance(Constants.UTC);
			c.setTime(new Date(timeStar.longValue()*1000L));
			c.add(Calendar.DAY_OF_YEAR, -2);
			// Two days are 172800 seconds, so a start of S seconds gives an opening row dated S −
			// 172800.
			startDate = String.valueOf(c.getTime().getTime()/1000L);
		}
		else
		{
			startDate = "";
			beforeFilter = null;
		}
		// The end date bounds only the main query; the opening query has no upper limit.
		if(mFilterBundle.containsKey("mydateto"))
		{
			Long timeStar;
			try
			{
				timeStar = Constants.str2unix(baseActivity, mFilterBundle.getString("mydateto"));
			}
			catch (Exception e)
			{
				mFilter = null;
				output.close();
				return;
			}
			if(mFilter != null)
				mFilter += " and mydate<="+timeStar;
			else
				mFilter = "mydate<="+timeStar;
		}
		
		// Produces one row per period and account. A user flag of 0 restricts it to accounts whose
		// name column equals the current user, and the filter's mydate is renamed to the
		// AccountsDetailsDates column.
		String sql = "select "+group1.replace("mydate", "AccountsDetailsDates.mydate")+" as mydate,accounts.account"+sumMoney+",accounts.account as aid from AccountsDetailsDates left join accounts on accounts._id=AccountsDetailsDates.account  "+joins
			+" where Accounts.deleted=0 and "+ ((mFilter!=null)?mFilter.replace("mydate", "AccountsDetailsDates.mydate"):"1=1")
			+(mFilterBundle.getLong("user")==0L?(" and Accounts.name="+baseActivity.getCurrentUser()):"")
			+" group by "+group1.replace("mydate", "AccountsDetailsDates.mydate")+",accounts.account";

		// The UNION adds one row per account that sums everything before the start, dated
		// startDate. As a SQL UNION, it also drops rows that are exact duplicates.
		if(beforeFilter != null)
			sql += " UNION select "+startDate+" as mydate,accounts.account"+sumMoney+",accounts.account as aid from AccountsDetailsDates left join accounts on accounts._id=AccountsDetailsDates.account  "+joins 
				+" where Accounts.deleted=0 and "+ beforeFilter.replace("mydate", "AccountsDetailsDates.mydate")
				+(mFilterBundle.getLong("user")==0L?(" and Accounts.name="+baseActivity.getCurrentUser()):"")+" group by accounts.account";

		// Rows are sorted by date and then by account name.
		sql += " order by 1,2";
		
		String tbl = "<tr>\n";
		tbl += title_column+getStringSmart(R.string.misc_date)+"</td>";
		tbl += title_column+getStringSmart(R.string.account_edit_title)+"</td>";
		for (String key : currency_list)
		{
			tbl += title_column + currency.get(key)+"</td>\n";
		}
		tbl += "</tr>\n";
		cursor = bp.runRawQuery(sql);
		if(cursor != null)
		{
			try
			{
				final int cnt = cursor.getCount();
				int aid;
				if(cnt > 0)
				{
					// aid is the column holding the account name that keys the running-balance
					// maps.
					aid = cursor.getColumnIndex("aid");
					final Runnable runInit = new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								if(((BaseListActivity)baseActivity).progressDialog!=null) ((BaseListActivity)baseActivity).progressDialog.dismiss();
								((BaseListActivity)baseActivity).progressDialog = new ProgressDialog(baseActivity);
								((BaseListActivity)baseActivity).progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
								((BaseListActivity)baseActivity).progressDialog.setMessage(getStringSmart(R.string.rep_wait1));
								((BaseListActivity)baseActivity).progressDialog.setMax(cnt);
								((BaseListActivity)baseActivity).progressDialog.show();
							}
							catch(Exception ex) {((BaseListActivity)baseActivity).progressDialog=null;}
							synchronized(this)
							{
								this.notify();
							}
						}
					};
					synchronized(runInit)
					{
						baseActivity.runOnUiThread(runInit);
						try
						{
							runInit.wait();
						} catch (InterruptedException e) { e.printStackTrace(); }
					}
				}
				else
				{
					aid = 0;
				}

                DateFormat format = android.text.format.DateFormat.getDateFormat(baseActivity);
                format.setTimeZone(Constants.UTC);
				dateStart = "";
				// Counts the opening rows so the footer can report only the rows listed in the
				// table.
				int openingRows = 0;
				while(cursor.moveToNext())
                {
					if(((BaseListActivity)baseActivity).progressDialog != null) ((BaseListActivity)baseActivity).progressDialog.setProgress(cursor.getPosition());
					Date cr = new Date(cursor.getLong(0)*1000L);
					if(cursor.isFirst()) dateStart = format.format(cr);
					// dateStart and dateFinish come from the first and last rows in sort order.
					if(cursor.isLast()) dateFinish = format.format(cr);
					String mill;
					// The row label is the date, the month and year, or the year alone, depending
					// on groupbydate.
					if(byDate==0L)
						mill = format.format(cr);
					else if(byDate==1L)
						mill = periodLabel(cr, true);
					else
						mill = periodLabel(cr, false);

					// the opening balance row only feeds the running totals
					boolean opening = beforeFilter != null && cursor.getLong(0) == Long.parseLong(startDate);
					// Opening rows add to the running balances and to the chart data, but they
					// write no table row.
					if(opening)
					{
						openingRows++;
					}
					else
					{
						tbl += "<tr>";
						tbl += txt_left_column + mill+"</td>";
						// Account names go through fixString before entering the HTML.
						tbl += txt_left_column + fixString(cursor.getString(1))+"</td>";
					}
					for (String key : currency_list)
					{
						// Column indexes are taken from the first row and reused, since every row
						// has the same layout.
						if(cursor.isFirst()) currency_index.put(key, cursor.getColumnIndex("money"+key));
						// Each row, opening rows included, adds a [period, account] label pair to
						// each currency's chart labels.
						String label = jsLabels.get(key);
						if(label.isEmpty())
							label = "[\""+fix(mill)+"\", \""+fix(cursor.getString(1))+"\"]";
						else
							label += ", [\""+fix(mill)+"\", \""+fix(cursor.getString(1))+"\"]";
						jsLabels.put(key, label);
						// The new balance is this row's change plus the account's running balance,
						// so an opening 100 followed by a row with +20 shows 120.
						double renta = cursor.getDouble(currency_index.get(key)) + rates.get(cursor.getString(aid)).get(key);
						if(!opening)
						{
							// A balance of zero leaves the cell empty rather than printing 0.
							if(renta != 0.0)
								tbl += txt_right_column + Constants.MYMONEY(renta)+" "+yAxis_hash.get(key)+"</td>";
							else
								tbl += txt_right_column+"</td>";
						}
						String value = jsValues.get(key);
						if(value.isEmpty())
							value = String.valueOf(renta);
						else
							value += ", " + String.valueOf(renta);
						jsValues.put(key, value);
						// Stores the new balance so the account's next row builds on it.
						rates.get(cursor.getString(aid)).put(key, renta);
					}
					if(!opening)
						tbl += "</tr>\n";
				}
				tbl += "<tr>";
				// The row count shown excludes the opening rows.
				tbl += footer_center_column + (cursor.getCount()-openingRows)+"</td>";
				tbl += footer_center_column + "</td>";

				for (String key : currency_list)
				{
					// The footer total adds the final running balance of every account, so
					// accounts at 120 and 30 give 150.
					double ries = 0.0;
					for (Hashtable<String, Double> curt : rates.values())
					{
						ries += curt.get(key);
					}
				
					if(ries != 0.0)
						tbl += footer_right_column + Constants.MYMONEY(ries)+" "+yAxis_hash.get(key)+"</td>";
					else
						tbl += footer_right_column+"</td>";
				}
				tbl += "</tr>\n";
			}
			finally
			{
				cursor.close();
			}
		}
		String jsNames = "";
		String jsCodes = "";
		// Each currency contributes one array of label pairs and one array of balances, kept in
		// matching order.
		for (String key : currency_list)
		{
			if(jsNames.isEmpty())
				jsNames = "["+jsLabels.get(key)+"]";
			else
				jsNames += ", ["+jsLabels.get(key)+"]";
			if(jsCodes.isEmpty())
				jsCodes = "["+jsValues.get(key)+"]";
			else
				jsCodes += ", ["+jsValues.get(key)+"]";
		}
		// Fourteen arguments in template order: title twice, the period and back labels, the first
		// and last row dates, the number pattern, the decimal count, then tickers, currency names,
		// short names, labels, values and the table.
		output.write(String.format(html, title, title, getStringSmart(R.string.rep_period), getStringSmart(R.string.rep_back), dateStart, dateFinish, Constants.showCurrencyShortAtStart?"%_NUMBER":"NUMBER_%", digits?"4":"2", jsData, yAxis, shortNames, jsNames, jsCodes, tbl));
		output.close();
		cpc.release();
	}
	
	/**
	 * Writes the expenses and incomes report into group_by_date.htm. Each side is a table and a
	 * set of chart series per currency, by date, month or year, followed by totals and their
	 * difference.
	 */
	void byDateChart(Writer output) throws IOException
	{
		String html = "";
		String title = getStringSmart(R.string.rep_bydate);
		BufferedReader in = null;
		try
		{
			in = new BufferedReader(new InputStreamReader(appContext.getAssets().open("group_by_date.htm")));
			String str;
			while ((str = in.readLine()) != null) 
				html += str+"\n";
		}
		catch(IOException e)
		{
			// an unreadable template leaves what was read so far
		}
		finally
		{
			if(in != null)
			{
				try { in.close(); } catch (IOException e) {}
			}
		}
		
		Boolean digits = mFilterBundle.getLong("digits")==1L;
		String group1 = "mydate";
		// groupbydate uses the same meaning and the same SQL grouping expressions as in the
		// balance report.
		Long byDate = mFilterBundle.getLong("groupbydate");
		if(byDate==1L)
		{
			group1 = "CAST(strftime('%s',strftime('%Y-%m-01',mydate,'unixepoch')) as long)";
		}
		else if(byDate==2L)
		{
			group1 = "CAST(strftime('%s',strftime('%Y-01-01',mydate,'unixepoch')) as long)";
		}

		// rates totals expenses and rates_inc totals incomes per currency id; both start at 0 for
		// each reported currency.
		Hashtable<String, String> currency = new Hashtable<String, String>();
		Hashtable<String, String> yAxis_hash = new Hashtable<String, String>();
		Hashtable<String, Double> rates = new Hashtable<String, Double>();
		Hashtable<String, Double> rates_inc = new Hashtable<String, Double>();
		String jsNames = "";
		Hashtable<String, Integer> currency_index = new Hashtable<String, Integer>();
		String yAxis = "";
		Hashtable<String, String> jsLabels = new Hashtable<String, String>();
		String shortNames = "";
		Hashtable<String, String> jsValues = new Hashtable<String, String>();
		DateFormat format = android.text.format.DateFormat.getDateFormat(baseActivity);
        format.setTimeZone(Constants.UTC);
		// The current date, formatted like a period label, serves as the chart label for a
		// currency that has no rows.
		Date now = new Date();
		String name;
		if(byDate==0L)
			name = format.format(now);
		else if(byDate==1L)
			name = periodLabel(now, true);
		else
			name = periodLabel(now, false);
		// label used for a currency without any data
		String emptyLabel = "\""+fix(name)+"\"";
		
		List<String> currency_list = new ArrayList<String>();
		String expJoins;
		String sumMoney_cred;
		String debJoins;
		String sumMoney;
		String sumMoney_exp;
		String credJoins;
		String sumMoney_deb;
		Cursor cursorCur = baseActivity.getContentResolver().query(HomeBuh.Currency.CONTENT_URI, CUR_PROJECTION, null , null, null);
		if(cursorCur != null)
		{
			try
			{
				// A rep_cur value of 0 gives one column per currency; any other value reports all
				// amounts in the default currency only.
				if(mFilterBundle.getLong("rep_cur")==0L)
				{
					expJoins = "";
					sumMoney_cred = "";
					credJoins = "";
					sumMoney_deb = "";
					debJoins = "";
					sumMoney = "";
					sumMoney_exp = "";
					while(cursorCur.moveToNext())
					{
						String currencyTiker = "";
						// Looks up the ticker the same way as the balance report, leaving it empty
						// when no currency-list row matches.
						Cursor curL = baseActivity.getContentResolver().query(HomeBuh.CurrencyList.CONTENT_URI, null, "currencylist._id = " + cursorCur.getString(cursorCur.getColumnIndex("CurrencyList")), null, null);
						if(curL != null)
						{
							if(curL.moveToFirst()) currencyTiker = curL.getString(curL.getColumnIndex("NameTicker"));
							curL.close();
						}
						if(shortNames.isEmpty())
							shortNames = "'"+fix(cursorCur.getString(cursorCur.getColumnIndex("NameShort")))+"'";
						else
							shortNames += ", '"+fix(cursorCur.getString(cursorCur.getColumnIndex("NameShort")))+"'";
						if(jsNames.isEmpty())
							jsNames = "'"+fix(currencyTiker)+"'";
						else
							jsNames += ", '"+fix(currencyTiker)+"'";
						if(yAxis.isEmpty())
							yAxis = "'"+fix(cursorCur.getString(cursorCur.getColumnIndex("NameCurrency")))+"'";
						else
							yAxis += ", '"+fix(cursorCur.getString(cursorCur.getColumnIndex("NameCurrency")))+"'";
						currency.put(cursorCur.getString(0), cursorCur.getString(3));
						yAxis_hash.put(cursorCur.getString(0), cursorCur.getString(4));
						rates.put(cursorCur.getString(0), 0.0);
						rates_inc.put(cursorCur.getString(0), 0.0);
						currency_list.add(cursorCur.getString(0));
						// The outer query sums, per period, what the UNION arms produce, under the
						// same moneyN alias.
						sumMoney += (sumMoney.equals("") ? "" : ",")+"sum(money"+cursorCur.getString(0)+") as money"+cursorCur.getString(0);	
						sumMoney_exp += (sumMoney_exp.equals("") ? "" : ",")+"sum(ex"+cursorCur.getString(0)+".money) as money"+cursorCur.getString(0);	
						// Each currency joins its own copy of the expense row on the same _id,
						// keeping only amounts in that currency, so sum(exN.money) totals that
						// currency alone.
						expJoins += " left join expenses ex"+cursorCur.getString(0)+" on expenses._id=ex"+cursorCur.getString(0)+"._id and  ex"+cursorCur.getString(0)+".numcurrency="+cursorCur.getString(0)+" and ex"+cursorCur.getString(0)+".deleted=0";
						sumMoney_cred += (sumMoney_cred.equals("") ? "" : ",")+"sum(cr"+cursorCur.getString(0)+".money) as money"+cursorCur.getString(0);
						credJoins += " left join CreditorsBack cr"+cursorCur.getString(0)+" on CreditorsBack._id=cr"+cursorCur.getString(0)+"._id and  cr"+cursorCur.getString(0)+".numcurrency="+cursorCur.getString(0)+" and cr"+cursorCur.getString(0)+".deleted=0";
						sumMoney_deb += (sumMoney_deb.equals("") ? "" : ",")+"sum(dt"+cursorCur.getString(0)+".money) as money"+cursorCur.getString(0);
						debJoins += " left join Debtors dt"+cursorCur.getString(0)+" on Debtors._id=dt"+cursorCur.getString(0)+"._id and  dt"+cursorCur.getString(0)+".numcurrency="+cursorCur.getString(0)+" and dt"+cursorCur.getString(0)+".deleted=0";
					}
				}
				else
				{
					// everything is converted into the default currency
					expJoins = "";
					String credSum = "";
					credJoins = "";
					String debSum = "";
					debJoins = "";
					String sumAll = "";
					String expSum = "";
					while(cursorCur.moveToNext())
					{
						// Only the default currency becomes a column and gets names, totals and a
						// place in currency_list. Every currency still contributes to the
						// converted sums below.
						if(cursorCur.getInt(1)!=0)
						{
							String currencyTiker;
							Cursor curL = baseActivity.getContentResolver().query(HomeBuh.CurrencyList.CONTENT_URI, null, "currencylist._id = " + cursorCur.getString(cursorCur.getColumnIndex("CurrencyList")), null, null);
							if(curL != null)
							{
								if(curL.moveToFirst()) currencyTiker = curL.getString(curL.getColumnIndex("NameTicker"));
								else currencyTiker = "";
								curL.close();
							}
							else
								currencyTiker = "";
							if(shortNames.isEmpty())
								shortNames = "'"+fix(cursorCur.getString(cursorCur.getColumnIndex("NameShort")))+"'";
							else
								shortNames += ", '"+fix(cursorCur.getString(cursorCur.getColumnIndex("NameShort")))+"'";
							if(jsNames.isEmpty())
								jsNames = "'"+fix(currencyTiker)+"'";
							else
								jsNames += ", '"+fix(currencyTiker)+"'";
							if(yAxis.isEmpty())
								yAxis = "'"+fix(cursorCur.getString(cursorCur.getColumnIndex("NameCurrency")))+"'";
							else
								yAxis += ", '"+fix(cursorCur.getString(cursorCur.getColumnIndex("NameCurrency")))+"'";
							yAxis_hash.put(cursorCur.getString(0), cursorCur.isNull(4)?"":cursorCur.getString(4));
							
							currency.put(cursorCur.getString(0), cursorCur.getString(3));
							rates.put(cursorCur.getString(0), 0.0);
							rates_inc.put(cursorCur.getString(0), 0.0);
							currency_list.add(cursorCur.getString(0));

						}
						sumAll += (sumAll.equals("") ? "" : ",")+"sum(money"+cursorCur.getString(0)+") as money"+cursorCur.getString(0);
						// Non-default amounts are multiplied by their row rate when
						// NumCurrencyUser is 0 and divided by it otherwise; a missing rate counts
						// as 0 when multiplying and 1 when dividing. Default-currency amounts stay
						// unconverted, so default id 1 and currency 2 with flag 0 give
						// sum(ifnull(ex1.money,0)) +sum(ifnull(ex2.money,0)*ifnull(ex2.rate,0)).
						expSum += (expSum.equals("") ? "" : "+")+"sum(ifnull(ex" +cursorCur.getString(0)+".money,0)"+(cursorCur.getInt(1)==0?(cursorCur.getInt(6)==0?("*ifnull(ex"+cursorCur.getString(0) + ".rate,0)") :("*1.0/ifnull(ex"+cursorCur.getString(0) + ".rate,1)")):"")+(") ");
						expJoins += " left join expenses ex"+cursorCur.getString(0)+" on expenses._id=ex"+cursorCur.getString(0)+"._id and  ex"+cursorCur.getString(0)+".numcurrency="+cursorCur.getString(0)+" and ex"+cursorCur.getString(0)+".deleted=0";
						credSum += (credSum.equals("") ? "" : "+")+"sum(ifnull(cr" +cursorCur.getString(0)+".money,0)"+(cursorCur.getInt(1)==0?(cursorCur.getInt(6)==0?("*ifnull(cr"+cursorCur.getString(0) + ".rate,0)") :("*1.0/ifnull(cr"+cursorCur.getString(0) + ".rate,1)")):"")+(") ");
						credJoins += " left join CreditorsBack cr"+cursorCur.getString(0)+" on CreditorsBack._id=cr"+cursorCur.getString(0)+"._id and  cr"+cursorCur.getString(0)+".numcurrency="+cursorCur.getString(0)+" and cr"+cursorCur.getString(0)+".deleted=0";
						debSum += (debSum.equals("") ? "" : "+")+"sum(ifnull(dt" +cursorCur.getString(0)+".money,0)"+(cursorCur.getInt(1)==0?(cursorCur.getInt(6)==0?("*ifnull(dt"+cursorCur.getString(0) + ".rate,0)") :("*1.0/ifnull(dt"+cursorCur.getString(0) + ".rate,1)")):"")+(") ");
						debJoins += " left join Debtors dt"+cursorCur.getString(0)+" on Debtors._id=dt"+cursorCur.getString(0)+"._id and  dt"+cursorCur.getString(0)+".numcurrency="+cursorCur.getString(0)+" and dt"+cursorCur.getString(0)+".deleted=0";
					}
					// In this branch rates holds only the default currency id, so its first key
					// names the single money column.
					sumMoney_exp = expSum + " as money"+rates.keySet().toArray()[0];
					sumMoney_cred = credSum + " as money"+rates.keySet().toArray()[0];
					sumMoney_deb = debSum + " as money"+rates.keySet().toArray()[0];
					sumMoney = "sum(money"+rates.keySet().toArray()[0]+") as money"+rates.keySet().toArray()[0];
				}
			}
			finally
			{
				cursorCur.close();
			}
		}
		else
		{
			// Without a currency cursor, every SQL fragment stays empty.
			expJoins = "";
			sumMoney_cred = "";
			credJoins = "";
			sumMoney_deb = "";
			debJoins = "";
			sumMoney = "";
			sumMoney_exp = "";
		}

		// The inner expense query sums per period. The filter's mydate is renamed to the expense
		// column, and a user flag of 0 limits it to the current user's accounts.
		String sql = "select mydate,"+sumMoney+" from (select "+group1.replace("mydate", "expenses.mydate")+" as mydate,"+sumMoney_exp
			+" from accounts,category left join category as c on category.parent=c._id, expenses left join units on units._id=expenses.unit "+expJoins
			+" where accounts.deleted=0 and expenses.deleted=0 and accounts._id=expenses.account and expenses.category=category._id and "
			+((mFilter!=null)?mFilter.replace("mydate", "expenses.mydate"):"1=1")
			+(mFilterBundle.getLong("user")==0L?(" and Accounts.name="+baseActivity.getCurrentUser()):"")
			+" group by "+group1.replace("mydate", "expenses.mydate");
		// usecred adds repaid credits and issued debts to the expense side; skip done cred leaves
		// out debts whose DebtStatus is 1.
		if(mFilterBundle.getBoolean("usecred"))
		{
			sql += " UNION select "+group1.replace("mydate", "CreditorsBack.mydate")+" as mydate,"+sumMoney_cred
				+" from accounts,Category,Creditors,CreditorsBack "+credJoins
				+" where accounts.deleted=0 and Creditors.deleted=0 and CreditorsBack.deleted=0 and accounts._id=Creditors.account and CreditorsBack.CiklCred=Creditors._id and Creditors.Category=Category._id and "
				+((mFilter!=null)?mFilter.replace("mydate", "CreditorsBack.mydate"):"1=1")
				+(mFilterBundle.getLong("user")==0L?(" and Accounts.name="+baseActivity.getCurrentUser()):"")
				+(mFilterBundle.getBoolean("skip done cred")?" and Creditors.DebtStatus<>1":"")
				+" group by "+group1.replace("mydate", "CreditorsBack.mydate");
			sql += " UNION select "+group1.replace("mydate", "Debtors.mydate")+" as mydate,"+sumMoney_deb
				+" from accounts,Category,Debtors "+debJoins
				+" where accounts.deleted=0 and Debtors.deleted=0 and accounts._id=Debtors.account and Debtors.Category=Category._id and "
				+((mFilter!=null)?mFilter.replace("mydate", "Debtors.mydate"):"1=1")
				+(mFilterBundle.getLong("user")==0L?(" and Accounts.name="+baseActivity.getCurrentUser()):"")
				+(mFilterBundle.getBoolean("skip done cred")?" and Debtors.DebtStatus<>1":"")
				+" group by "+group1.replace("mydate", "Debtors.mydate");
		}
		// The expense table comes first; the income table and a totals table are appended to the
		// same markup.
		String tbl = "<div class='title_str'>"+getStringSmart(R.string.title_expenses)+"</div>\n";
		tbl += table_header;
		tbl += "<tr>\n";
		tbl += title_column+getStringSmart(R.string.misc_date)+"</td>";
		// The closing parenthesis ends the subquery opened after "from (", so the outer select
		// groups the union by period and sorts it by date.
		sql += ") group by mydate order by 1";
		for (String key : currency_list)
		{
			tbl += title_column+currency.get(key)+"</td>\n";
		}
		tbl += "</tr>\n";		

		ContentProviderClient cpc = baseActivity.getContentResolver().acquireContentProviderClient(HomeBuh.Rate.CONTENT_URI);
		HomeBuhProvider bp = (HomeBuhProvider)cpc.getLocalContentProvider();
		Cursor cursor = bp.runRawQuery(sql);
		// dmin and dmax hold the first and last period of the expense pass in Unix seconds, or 0
		// when it yields nothing.
		long dmin;
		long dmax;
		if(cursor != null)
		{
			try
			{
				final int cnt = cursor.getCount();
				if(cnt > 0)
				{
					final Runnable runInit = new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								if(((BaseListActivity)baseActivity).progressDialog!=null) ((BaseListActivity)baseActivity).progressDialog.dismiss();
								((BaseListActivity)baseActivity).progressDialog = new ProgressDialog(baseActivity);
								((BaseListActivity)baseActivity).progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
								((BaseListActivity)baseActivity).progressDialog.setMessage(getStringSmart(R.string.rep_wait1));
								((BaseListActivity)baseActivity).progressDialog.setMax(cnt);
								((BaseListActivity)baseActivity).progressDialog.show();
							}
							catch(Exception ex) {((BaseListActivity)baseActivity).progressDialog=null;}
							synchronized(this)
							{
								this.notify();
							}
						}
					};
					synchronized(runInit)
					{
						baseActivity.runOnUiThread(runInit);
						try
						{
							runInit.wait();
						} catch (InterruptedException e) { e.printStackTrace(); }
					}
				}
				dmax = 0L;
				dmin = 0L;
                while(cursor.moveToNext())
                {
					// The bar shows the 0-based cursor position of the current row.
					if(((BaseListActivity)baseActivity).progressDialog != null) ((BaseListActivity)baseActivity).progressDialog.setProgress(cursor.getPosition());
		            tbl += "<tr>";
				    Date cr = new Date(cursor.getLong(0)*1000L);
				    if(cursor.isFirst()) dmin = cursor.getLong(0);
				    if(cursor.isLast()) dmax = cursor.getLong(0);
				    String mill;
				    if(byDate==0L)
				    	mill = format.format(cr);
				    else if(byDate==1L)
				    	mill = periodLabel(cr, true);
				    else
				    	mill = periodLabel(cr, false);
				    tbl += txt_left_column + mill+"</td>";
					for (String key : currency_list)
					{
						// Column indexes come from the first row; the income pass refreshes them
						// on its own first row.
						if(cursor.isFirst())
							currency_index.put(key, cursor.getColumnIndex("money"+key));
						double renta = cursor.getDouble(currency_index.get(key));
						if(renta != 0.0)
							tbl += txt_right_column + Constants.MYMONEY(renta)+" "+yAxis_hash.get(key)+"</td>";
						else
							tbl += txt_right_column+"</td>";
					
						// Labels and values are appended per currency in row order, so each
						// currency's series lines up with the periods.
						String tmp = jsLabels.get(key);
						if(tmp != null && !tmp.isEmpty())
							tmp = tmp + ", \"" + fix(mill) + "\"";
						else
							tmp = "\"" + fix(mill) + "\"";
						jsLabels.put(key, tmp);
						
						tmp = jsValues.get(key);
						if(tmp != null && !tmp.isEmpty())
							tmp = tmp + ", " + String.valueOf(renta);
						else
							tmp = String.valueOf(renta);
						jsValues.put(key, tmp);
						// rates accumulates the expense total per currency for the footer and the
						// summary table.
						rates.put(key, renta + rates.get(key));
					}
					tbl += "</tr>\n";
               }
		
				tbl += "<tr>";
				// The footer shows the number of periods and the expense total per currency.
				tbl += footer_center_column + cursor.getCount()+"</td>";

				for (String key : currency_list)
				{
					double ries = rates.get(key);
					if(ries != 0.0)
						tbl += footer_right_column + Constants.MYMONEY(ries)+" "+yAxis_hash.get(key)+"</td>";
					else
						tbl += footer_right_column+"</td>";
				}
				tbl += "</tr>\n";
		    }
		    finally
	    	{
			    cursor.close();
	    	}
		}
		else
		{
			dmin = 0L;
			dmax = 0L;
		}
		tbl += "</table>";
		String jsData_exp = "";
		String jsCodes_exp = "";
		for (String key : currency_list)
		{
			String labels = jsLabels.get(key);
			String values = jsValues.get(key);
			// A currency has no entries only when the pass produced no rows. It then gets a single
			// label for the current period and a value of 0.
			if(labels == null) labels = emptyLabel;
			if(values == null) values = "0";
			if(jsData_exp.isEmpty())
				jsData_exp = "["+labels+"]";
			else
				jsData_exp += ", ["+labels+"]";
			if(jsCodes_exp.isEmpty())
				jsCodes_exp = "["+values+"]";
			else
				jsCodes_exp += ", ["+values+"]";
		}
		// Emptied so the income pass starts its own series.
		jsLabels.clear();
		jsValues.clear();

		// The income query is made by text replacement. Creditors is parked in a placeholder so
		// that swapping it with Debtors does not undo itself, and CreditorsBack becomes
		// DebtorsBack. So "Creditors,CreditorsBack" ends as "Debtors,DebtorsBack", and "Debtors"
		// becomes "Creditors".
		tbl += "<div class='title_str'>"+getStringSmart(R.string.title_incomes)+"</div>\n";
		// the same query for incomes: creditors and debtors swap roles
		sql = sql.replace("expenses", "incomes").replace("CreditorsBack", "+++++++").replace("Creditors", "_______").replace("Debtors", "Creditors").replace("_______", "Debtors").replace("+++++++", "DebtorsBack").replace("CiklCred", "CiklDebt");
		tbl += table_header;
		tbl += "<tr>\n";
		tbl += title_column+getStringSmart(R.string.misc_date)+"</td>";
		for (String key : currency_list)
		{
			tbl += title_column+currency.get(key)+"</td>\n";
		}
		tbl += "</tr>\n";
		{
			// Between the passes, a spinner replaces the bar while the income query runs.
			final Runnable runInit = new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						if(((BaseListActivity)baseActivity).progressDialog!=null) ((BaseListActivity)baseActivity).progressDialog.dismiss();
						((BaseListActivity)baseActivity).progressDialog=null;
						((BaseListActivity)baseActivity).progressDialog = ProgressDialog.show(baseActivity, "", getStringSmart(R.string.rep_wait1));
					}
					catch (Exception e) {((BaseListActivity)baseActivity).progressDialog=null;}
					synchronized(this)
					{
						this.notify();
					}
				}
			};
			// Same handshake as in the expense pass: the worker waits on the Runnable until the UI
			// thread has shown the dialog.
			synchronized(runInit)
			{
				baseActivity.runOnUiThread(runInit);
				try
				{
					runInit.wait();
				} catch (InterruptedException e) { e.printStackTrace(); }
			}				
		}
		cursor = bp.runRawQuery(sql);
		if(cursor != null)
		{
			try
			{
				final int cnt = cursor.getCount();
				if(cnt > 0)
				{
					final Runnable runInit = new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								if(((BaseListActivity)baseActivity).progressDialog!=null) ((BaseListActivity)baseActivity).progressDialog.dismiss();
								((BaseListActivity)baseActivity).progressDialog=null;
								((BaseListActivity)baseActivity).progressDialog = new ProgressDialog(baseActivity);
								((BaseListActivity)baseActivity).progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
								((BaseListActivity)baseActivity).progressDialog.setMessage(getStringSmart(R.string.rep_wait1));
								((BaseListActivity)baseActivity).progressDialog.setMax(cnt);
								((BaseListActivity)baseActivity).progressDialog.show();
							}
							catch(Exception ex) {((BaseListActivity)baseActivity).progressDialog=null;}
							synchronized(this)
							{
								this.notify();
							}
						}
					};
					synchronized(runInit)
					{
						baseActivity.runOnUiThread(runInit);
						try
						{
							runInit.wait();
						} catch (InterruptedException e) { e.printStackTrace(); }
					}
				}
                while(cursor.moveToNext())
                {
					if(((BaseListActivity)baseActivity).progressDialog != null) ((BaseListActivity)baseActivity).progressDialog.setProgress(cursor.getPosition());
				    tbl += "<tr>";
				    // Income periods are converted and labelled exactly as in the expense pass.
				    Date cr = new Date(cursor.getLong(0)*1000L);
				    // dmin only moves down and dmax only up; a 0 left by an empty expense pass
				    // counts as unset.
				    if(cursor.isFirst() && (dmin == 0L || cursor.getLong(0) < dmin)) dmin = cursor.getLong(0);
				    if(cursor.isLast() && cursor.getLong(0) > dmax) dmax = cursor.getLong(0);
				    String mill;
				    if(byDate==0L)
				    	mill = format.format(cr);
				    else if(byDate==1L)
				    	mill = periodLabel(cr, true);
				    else
				    	mill = periodLabel(cr, false);
				    tbl += txt_left_column + mill+"</td>";
					for (String key : currency_list)
					{
						if(cursor.isFirst())
							currency_index.put(key, cursor.getColumnIndex("money"+key));
						double renta = cursor.getDouble(currency_index.get(key));
						if(renta != 0.0)
							tbl += txt_right_column + Constants.MYMONEY(renta)+" "+yAxis_hash.get(key)+"</td>";
						else
							tbl += txt_right_column+"</td>";

						String tmp = jsLabels.get(key);
						if(tmp != null && !tmp.isEmpty())
							tmp = tmp + ", \"" + fix(mill) + "\"";
						else
							tmp = "\"" + fix(mill) + "\"";
						jsLabels.put(key, tmp);
						
						tmp = jsValues.get(key);
						if(tmp != null && !tmp.isEmpty())
							tmp = tmp + ", " + String.valueOf(renta);
						else
							tmp = String.valueOf(renta);
						jsValues.put(key, tmp);
						// rates_inc accumulates the income total per currency.
						rates_inc.put(key, renta + rates_inc.get(key));
					}
					tbl += "</tr>\n";
			   }
				tbl += "<tr>";
				tbl += footer_center_column + cursor.getCount()+"</td>";

				for (String key : currency_list)
				{
					double ries = rates_inc.get(key);
					if(ries != 0.0)
						tbl += footer_right_column + Constants.MYMONEY(ries)+" "+yAxis_hash.get(key)+"</td>";
					else
						tbl += footer_right_column+"</td>";
				}
				tbl += "</tr>\n";			
			}
			finally
			{
				cursor.close();
			}
		}
		// The period shown runs from dmin to dmax across both passes.
		String dateStart = format.format(new Date(dmin*1000L));
		String dateFinish = format.format(new Date(dmax*1000L));
		
		tbl += "</table>";
		// The summary table has an expense row, an income row and a net row for each currency
		// column.
		tbl += "<br><br><big><strong>"+getStringSmart(R.string.rep_total)+"</strong></big><br>\n";
		tbl += table_header;
		tbl += "<tr>\n";
		tbl += title_column+"</td>";
		for (String key : currency_list)
		{
			tbl += title_column+currency.get(key)+"</td>";
		}
		tbl += "</tr>\n";
		tbl += "<tr>\n";
		tbl += txt_left_column+getStringSmart(R.string.rep_ex)+"</td>";
		for (String key : currency_list)
		{
			double ries = rates.get(key);
			if(ries != 0.0)
				tbl += txt_right_column + Constants.MYMONEY(ries)+" "+yAxis_hash.get(key)+"</td>";
			else
				tbl += txt_right_column+"</td>";
		}
		tbl += "</tr>\n";
		tbl += "<tr>\n";
		tbl += txt_left_column+getStringSmart(R.string.rep_in)+"</td>";
		for (String key : currency_list)
		{
			double ries = rates_inc.get(key);
			if(ries != 0.0)
				tbl += txt_right_column + Constants.MYMONEY(ries)+" "+yAxis_hash.get(key)+"</td>";
			else
				tbl += txt_right_column+"</td>";
		}
		tbl += "</tr>\n";
		tbl += "<tr>\n";
		tbl += footer_center_column + getStringSmart(R.string.rep_total)+"</td>";
		for (String key : currency_list)
		{
			// The net value per currency is incomes minus expenses, so 500 and 300 give 200; a
			// zero leaves the cell empty.
			double ries = rates_inc.get(key) - rates.get(key);
			if(ries != 0.0)
				tbl += footer_right_column + Constants.MYMONEY(ries)+" "+yAxis_hash.get(key)+"</td>";
			else
				tbl += footer_right_column+"</td>";
		}
		
		tbl += "</tr>\n";
		tbl += "</table>";

		String jsData_inc = "";
		String jsCodes_inc = "";
		for (String key : currency_list)
		{
			String labels = jsLabels.get(key);
			String values = jsValues.get(key);
			if(labels == null) labels = emptyLabel;
			if(values == null) values = "0";
			if(jsData_inc.isEmpty())
				jsData_inc = "["+labels+"]";
			else
				jsData_inc += ", ["+labels+"]";
			if(jsCodes_inc.isEmpty())
				jsCodes_inc = "["+values+"]";
			else
				jsCodes_inc += ", ["+values+"]";
		}
		
		// Seventeen arguments in template order: tickers, currency names and short names come
		// first, then expense labels and values, income labels and values, and finally the markup.
		output.write(String.format(html, title, title, getStringSmart(R.string.rep_period), getStringSmart(R.string.title_expenses), getStringSmart(R.string.title_incomes),
				dateStart, dateFinish, Constants.showCurrencyShortAtStart?"%_NUMBER":"NUMBER_%", digits?"4":"2",
				jsNames, yAxis, shortNames, jsData_exp, jsCodes_exp, jsData_inc, jsCodes_inc, tbl));
		output.close();
		cpc.release();
	}
	
	/**
	 * Writes the expenses and incomes report into expenses_incomes.htm. It groups by account,
	 * category, subcategory and optionally unit, and produces tables, a two-level chart structure
	 * and totals.
	 */
	void exp_incChart(Writer output) throws IOException
	{
		String html = "";
		String title = getStringSmart(R.string.rep_inc_exp);
		BufferedReader in = null;
		try
		{
			in = new BufferedReader(new InputStreamReader(appContext.getAssets().open("expenses_incomes.htm")));
			String str;
			while ((str = in.readLine()) != null) 
				html += str+"\n";
		}
		catch(IOException e)
		{
			// an unreadable template leaves what was read so far
		}
		finally
		{
			if(in != null)
			{
				try { in.close(); } catch (IOException e) {}
			}
		}
        
		Boolean digits = mFilterBundle.getLong("digits")==1L;
		String category = "";
		String groupby = "";
		String category_cred = "";
		String groupby_cred = "";
		String category_deb = "";
		String groupby_deb = "";
  		// These flags record which grouping columns the select lists carry; both table passes and
  		// the chart mapping read them.
  		Boolean _groupby_account = false;
  		Boolean _groupby_category = false;
  		Boolean _groupby_subcategory = false;
  		Boolean _groupby_kvo = false;
		String jsNames = "";
		String yAxis = "";
		String shortNames = "";
  		
		// without any grouping the report is grouped by category
		if(!mFilterBundle.getBoolean("useacc") && 
				!mFilterBundle.getBoolean("usecat") && 
				!mFilterBundle.getBoolean("usesubcat"))
			mFilterBundle.putBoolean("usecat", true);
		
		// Select and group-by fragments end with a comma, which is removed later by substring. The
		// credit and debt fragments follow the expense ones so every UNION arm has the same number
		// and order of columns.
		if(mFilterBundle.getBoolean("useacc"))
		{
			category = "Accounts.Account as Account,";
			groupby = "Accounts.Account,";
			category_cred = "Accounts.Account as Account,";
			groupby_cred = "Accounts.Account,";
			category_deb = "Accounts.Account as Account,";
			groupby_deb = "Accounts.Account,";
			_groupby_account = true;
		}
		if(mFilterBundle.getBoolean("usecat"))
		{
			// The category column is the parent's name for a subcategory and the category's own
			// name for a top-level one.
			category += "case when ifnull(Category.Parent,0)=0 then Category.Category else C.Category end as Category,";
			// Credit and debt rows use a fixed resource label as their category, quoted into the
			// SQL; the income pass swaps these labels by text replacement.
			category_cred += "'"+getStringSmart(R.string.rep_return_credit)+"' as Category,";
			category_deb += "'"+getStringSmart(R.string.rep_dolg)+"' as Category,";
			groupby += "case when ifnull(Category.Parent,0)=0 then Category.Category else C.Category end,";
			_groupby_category = true;
		}
		if(mFilterBundle.getBoolean("usesubcat"))
		{
	  		// The subcategory column is empty for top-level categories.
	  		category += "case when ifnull(Category.Parent,0)=0 then '' else category.category end as Subcategory,";
	  		groupby += "case when ifnull(Category.Parent,0)=0 then '' else category.category end,";
	  		// For credit and debt rows, the category name fills the subcategory position.
	  		category_cred += "Category.Category,";
	  		groupby_cred += "Category.Category,";
	  		category_deb += "Category.Category,";
	  		groupby_deb += "Category.Category,";
			_groupby_subcategory = true;
		}
		if(mFilterBundle.getBoolean("useunit"))
		{
			// Quantity and Unit are selected side by side, so the unit column sits at the quantity
			// index plus one. Credit and debt rows count their entries and carry a fixed unit
			// label.
			category += "Sum(expenses.Quantity) as Quantity, Units.Unit as Unit,";
			category_cred += "count(CreditorsBack.CiklCred) as Quantity,'"+getStringSmart(R.string.rep_dolg_unit)+"' as Unit,";
			category_deb += "count(Debtors._id) as Quantity,'"+getStringSmart(R.string.rep_dolg_unit)+"' as Unit,";
			groupby += "Units.Unit,";
			_groupby_kvo = true;
		}
		
		// Counts the grouping columns among account, category and subcategory, ignoring units. The
		// default above makes it at least 1.
		int group_count = (_groupby_account?1:0) + (_groupby_category?1:0) + (_groupby_subcategory?1:0);
		
		// rates_exp totals expenses and rates totals incomes per currency id.
		Hashtable<String, String> currency = new Hashtable<String, String>();
		Hashtable<String, String> yAxis_hash = new Hashtable<String, String>();
		Hashtable<String, Double> rates_exp = new Hashtable<String, Double>();
		Hashtable<String, Double> rates = new Hashtable<String, Double>();
		Hashtable<String, Integer> currency_index = new Hashtable<String, Integer>();
		// chart data: first group -> second group -> currency -> sum
		Hashtable<String, Hashtable<String, Hashtable<String, Double>>> cats = new Hashtable<String, Hashtable<String, Hashtable<String, Double>>>();
		List<String> currency_list = new ArrayList<String>();
		
		String sumMoney_cred;
		String credJoins;
		String sumMoney_deb;
		String debJoins;
		String sumMoney_exp;
		String expenses;
		Cursor cursorCur = baseActivity.getContentResolver().query(HomeBuh.Currency.CONTENT_URI, CUR_PROJECTION, null , null, null);
		if(cursorCur != null)
		{
			try
			{
				if(mFilterBundle.getLong("rep_cur")==0L)
				{
					sumMoney_cred = "";
					credJoins = "";
					sumMoney_deb = "";
					debJoins = "";
					sumMoney_exp = "";
					expenses = "";
					while(cursorCur.moveToNext())
			    	{
						String currencyTiker = "";
						Cursor curL = baseActivity.getContentResolver().query(HomeBuh.CurrencyList.CONTENT_URI, null, "currencylist._id = " + cursorCur.getString(cursorCur.getColumnIndex("CurrencyList")), null, null);
						if(curL != null)
						{
							if(curL.moveToFirst()) currencyTiker = curL.getString(curL.getColumnIndex("NameTicker"));
							curL.close();
						}
										
						if(shortNames.isEmpty())
							shortNames = "'"+fix(cursorCur.getString(cursorCur.getColumnIndex("NameShort")))+"'";
						else
			    			shortNames += ", '"+fix(cursorCur.getString(cursorCur.getColumnIndex("NameShort")))+"'";
						if(jsNames.isEmpty())
							jsNames = "'"+fix(currencyTiker)+"'";
						else
			    			jsNames += ", '"+fix(currencyTiker)+"'";
			    		
						if(yAxis.isEmpty())
							yAxis = "'"+fix(cursorCur.getString(cursorCur.getColumnIndex("NameCurrency")))+"'";
						else
			    			yAxis += ", '"+fix(cursorCur.getString(cursorCur.getColumnIndex("NameCurrency")))+"'";
			    		currency.put(cursorCur.getString(0), cursorCur.getString(3));
			    		yAxis_hash.put(cursorCur.getString(0), cursorCur.getString(4));
			    		rates_exp.put(cursorCur.getString(0), 0.0);
			    		rates.put(cursorCur.getString(0), 0.0);
			    		currency_list.add(cursorCur.getString(0));
			    		sumMoney_exp += (sumMoney_exp.equals("") ? "" : ",")+"sum(ex"+cursorCur.getString(0)+".money) as money"+cursorCur.getString(0);	
			    		expenses += " left join expenses ex"+cursorCur.getString(0)+" on expenses._id=ex"+cursorCur.getString(0)+"._id and  ex"+cursorCur.getString(0)+".numcurrency="+cursorCur.getString(0)+" and ex"+cursorCur.getString(0)+".deleted=0";	
			    		sumMoney_cred += (sumMoney_cred.equals("") ? "" : ",")+"sum(cr"+cursorCur.getString(0)+".money) as money"+cursorCur.getString(0);	
			    		credJoins += " left join CreditorsBack cr"+cursorCur.getString(0)+" on CreditorsBack._id=cr"+cursorCur.getString(0)+"._id and  cr"+cursorCur.getString(0)+".numcurrency="+cursorCur.getString(0)+" and cr"+cursorCur.getString(0)+".deleted=0";	
			    		sumMoney_deb += (sumMoney_deb.equals("") ? "" : ",")+"sum(dt"+cursorCur.getString(0)+".money) as money"+cursorCur.getString(0);	
			    		debJoins += " left join Debtors dt"+cursorCur.getString(0)+" on Debtors._id=dt"+cursorCur.getString(0)+"._id and  dt"+cursorCur.getString(0)+".numcurrency="+cursorCur.getString(0)+" and dt"+cursorCur.getString(0)+".deleted=0";	
			    	}
				}
				else
				{
					// everything is converted into the default currency
					String credSum = "";
					credJoins = "";
					String debSum = "";
					debJoins = "";
					String expSum = "";
					expenses = "";
					while(cursorCur.moveToNext())
			    	{
						if(cursorCur.getInt(1)!=0)
						{
							String currencyTiker;
							Cursor curL = baseActivity.getContentResolver().query(HomeBuh.CurrencyList.CONTENT_URI, null, "currencylist._id = " + cursorCur.getString(cursorCur.getColumnIndex("CurrencyList")), null, null);
							if(curL != null)
							{
								if(curL.moveToFirst()) currencyTiker = curL.getString(curL.getColumnIndex("NameTicker"));
								else currencyTiker = "";
								curL.close();
							}
							else
								currencyTiker = "";
							
							if(shortNames.isEmpty())
								shortNames = "'"+fix(cursorCur.getString(cursorCur.getColumnIndex("NameShort")))+"'";
							else
			    				shortNames += ", '"+fix(cursorCur.getString(cursorCur.getColumnIndex("NameShort")))+"'";
							if(jsNames.isEmpty())
								jsNames = "'"+fix(currencyTiker)+"'";
							else
			    				jsNames += ", '"+fix(currencyTiker)+"'";
			    		
							if(yAxis.isEmpty())
								yAxis = "'"+fix(cursorCur.getString(cursorCur.getColumnIndex("NameCurrency")))+"'";
							else
			    				yAxis += ", '"+fix(cursorCur.getString(cursorCur.getColumnIndex("NameCurrency")))+"'";
    		
							yAxis_hash.put(cursorCur.getString(0), cursorCur.isNull(4)?"":cursorCur.getString(4));
			    		
							currency.put(cursorCur.getString(0), cursorCur.getString(3));
							rates_exp.put(cursorCur.getString(0), 0.0);
							rates.put(cursorCur.getString(0), 0.0);
							currency_list.add(cursorCur.getString(0));

						}
						expSum += (expSum.equals("") ? "" : "+")+"sum(ifnull(ex" +cursorCur.getString(0)+".money,0)"+(cursorCur.getInt(1)==0?(cursorCur.getInt(6)==0?("*ifnull(ex"+cursorCur.getString(0) + ".rate,0)") :("*1.0/ifnull(ex"+cursorCur.getString(0) + ".rate,1)")):"")+(") ");
						expenses += " left join expenses ex"+cursorCur.getString(0)+" on expenses._id=ex"+cursorCur.getString(0)+"._id and  ex"+cursorCur.getString(0)+".numcurrency="+cursorCur.getString(0)+" and ex"+cursorCur.getString(0)+".deleted=0";
		    			
						credSum += (credSum.equals("") ? "" : "+")+"sum(ifnull(cr" +cursorCur.getString(0)+".money,0)"+(cursorCur.getInt(1)==0?(cursorCur.getInt(6)==0?("*ifnull(cr"+cursorCur.getString(0) + ".rate,0)") :("*1.0/ifnull(cr"+cursorCur.getString(0) + ".rate,1)")):"")+(") ");
						credJoins += " left join CreditorsBack cr"+cursorCur.getString(0)+" on CreditorsBack._id=cr"+cursorCur.getString(0)+"._id and  cr"+cursorCur.getString(0)+".numcurrency="+cursorCur.getString(0)+" and cr"+cursorCur.getString(0)+".deleted=0";
					
						debSum += (debSum.equals("") ? "" : "+")+"sum(ifnull(dt" +cursorCur.getString(0)+".money,0)"+(cursorCur.getInt(1)==0?(cursorCur.getInt(6)==0?("*ifnull(dt"+cursorCur.getString(0) + ".rate,0)") :("*1.0/ifnull(dt"+cursorCur.getString(0) + ".rate,1)")):"")+(") ");
						debJoins += " left join Debtors dt"+cursorCur.getString(0)+" on Debtors._id=dt"+cursorCur.getString(0)+"._id and  dt"+cursorCur.getString(0)+".numcurrency="+cursorCur.getString(0)+" and dt"+cursorCur.getString(0)+".deleted=0";
					}
			    	// In this branch rates_exp holds only the default currency id, so its first
			    	// key names the money column of every arm.
			    	sumMoney_exp = expSum + " as money"+rates_exp.keySet().toArray()[0];
			    	sumMoney_cred = credSum + " as money"+rates_exp.keySet().toArray()[0];
			    	sumMoney_deb = debSum + " as money"+rates_exp.keySet().toArray()[0];
				}
			}
			finally
			{
				cursorCur.close();
			}
		}
		else
		{
			sumMoney_cred = "";
			credJoins = "";
			sumMoney_deb = "";
			debJoins = "";
			sumMoney_exp = "";
			expenses = "";
		}
		
		// Each arm also returns the earliest and latest date of its rows, which set the period
		// shown.
		String sql_all = "select "+ category + sumMoney_exp+", min(expenses.mydate) as dmin, max(expenses.mydate) as dmax from accounts,category left join category as c on category.parent=c._id, expenses left join units on units._id=expenses.unit "+expenses
			+" where accounts.deleted=0 and expenses.deleted=0 and accounts._id=expenses.account and expenses.category=category._id and "
			+ ((mFilter!=null)?mFilter.replace("mydate", "expenses.mydate"):"1=1")
			+(mFilterBundle.getLong("user")==0L?(" and Accounts.name="+baseActivity.getCurrentUser()):"")
			+(groupby.length()>0?(" group by "+groupby.substring(0, groupby.length()-1)):"");
		if(mFilterBundle.getBoolean("usecred"))
		{
			sql_all += " UNION select "+ category_cred + sumMoney_cred+" , min(CreditorsBack.mydate) as dmin, max(CreditorsBack.mydate) as dmax from accounts,Category,Creditors,CreditorsBack "+credJoins
				+" where accounts.deleted=0 and Creditors.deleted=0 and CreditorsBack.deleted=0 and accounts._id=Creditors.account and CreditorsBack.CiklCred=Creditors._id and Creditors.Category=Category._id and "
				+((mFilter!=null)?mFilter.replace("mydate", "CreditorsBack.mydate"):"1=1")
				+(mFilterBundle.getLong("user")==0L?(" and Accounts.name="+baseActivity.getCurrentUser()):"")
				+(mFilterBundle.getBoolean("skip done cred")?" and Creditors.DebtStatus<>1":"")
				+(groupby_cred.length()>0?(" group by "+groupby_cred.substring(0, groupby_cred.length()-1)):"");
			sql_all += " UNION select "+ category_deb + sumMoney_deb+" , min(Debtors.mydate) as dmin, max(Debtors.mydate) as dmax from accounts,Category,Debtors "+debJoins
				+" where accounts.deleted=0 and Debtors.deleted=0 and accounts._id=Debtors.account and Debtors.Category=Category._id and "
				+((mFilter!=null)?mFilter.replace("mydate", "Debtors.mydate"):"1=1")
				+(mFilterBundle.getLong("user")==0L?(" and Accounts.name="+baseActivity.getCurrentUser()):"")
				+(mFilterBundle.getBoolean("skip done cred")?" and Debtors.DebtStatus<>1":"")
				+(groupby_deb.length()>0?(" group by "+groupby_deb.substring(0, groupby_deb.length()-1)):"");
		}

		String tbl = "<div class='title_str'>"+getStringSmart(R.string.title_expenses)+"</div>\n";
		tbl += table_header;
		tbl += "<tr>\n";
		int order_count;
		// order_count counts the leading grouping columns, plus one when quantity is shown. The
		// sort uses at most the first three, so account and category give "order by 1,2".
		if(_groupby_account)
		{
			tbl += title_column+getStringSmart(R.string.account_edit_title)+"</td>";
			order_count = 1;
		}
		else
			order_count = 0;
		if(_groupby_category)
		{
			tbl += title_column+getStringSmart(R.string.misc_category)+"</td>";
			order_count++;
		}
		if(_groupby_subcategory)
		{
			tbl += title_column+getStringSmart(R.string.misc_subcategory)+"</td>";
			order_count++;
		}
		if(_groupby_kvo)
		{
			order_count++;
			tbl += title_column+getStringSmart(R.string.rep_kvo_short)+"</td>";
			tbl += title_column+getStringSmart(R.string.rep_unit_short)+"</td>";
		}

		String sql;
		if(order_count>=3)
			sql = sql_all + " order by 1,2,3";
		else if(order_count==2)
			sql = sql_all + " order by 1,2";
		else 
			sql = sql_all + " order by 1";
				
		for (String key : currency_list)
			tbl += title_column+currency.get(key)+"</td>";

		tbl += "</tr>\n";		

		// As in the other reports, the raw queries run on the in-process provider held through
		// this client.
		ContentProviderClient cpc = baseActivity.getContentResolver().acquireContentProviderClient(HomeBuh.Rate.CONTENT_URI);
		HomeBuhProvider bp = (HomeBuhProvider)cpc.getLocalContentProvider();
		Cursor cursor = bp.runRawQuery(sql);
		String accColName = "";
		String catColName = "";
		long firstDate = 0L;
		long lastDate = 0L;
		int accC = 0;
		int catC = 1;
		int catC_sub = 2;
		int kvoC = 3;
		int groupCol1 = 0;
		int groupCol2 = 0;
		if(cursor != null)
		{
			try
			{
				final int cnt = cursor.getCount();
				if(cnt > 0)
				{
					final Runnable runInit = new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								if(((BaseListActivity)baseActivity).progressDialog!=null) ((BaseListActivity)baseActivity).progressDialog.dismiss();
								((BaseListActivity)baseActivity).progressDialog = new ProgressDialog(baseActivity);
								((BaseListActivity)baseActivity).progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
								((BaseListActivity)baseActivity).progressDialog.setMessage(getStringSmart(R.string.rep_wait1));
								((BaseListActivity)baseActivity).progressDialog.setMax(cnt);
								((BaseListActivity)baseActivity).progressDialog.show();
							}
							catch(Exception ex) {((BaseListActivity)baseActivity).progressDialog=null;}
							synchronized(this)
							{
								this.notify();
							}
						}
					};
					synchronized(runInit)
					{
						baseActivity.runOnUiThread(runInit);
						try
						{
							runInit.wait();
						} catch (InterruptedException e) { e.printStackTrace(); }
					}
				}
				// getColumnIndex returns -1 for a column the query does not select; each of these
				// indexes is read only when its flag is set.
				accC = cursor.getColumnIndex("Account");
				catC = cursor.getColumnIndex("Category");
				catC_sub = cursor.getColumnIndex("Subcategory");
				kvoC = cursor.getColumnIndex("Quantity");
				// the first two groupings feed the chart
				if(group_count>1)
				{
					// With account and category, the chart pairs account with category even if
					// subcategory is also set. With account and subcategory it pairs those two,
					// and without account it pairs category with subcategory.
					if(_groupby_account)
					{
						accColName = getStringSmart(R.string.account_edit_title);
						if(_groupby_category)
						{
							catColName = getStringSmart(R.string.misc_category);
							groupCol1 = accC;
							groupCol2 = catC;
						}
						else
						{
							catColName = getStringSmart(R.string.misc_subcategory);
							groupCol1 = accC;
							groupCol2 = catC_sub;
						}
					}
					else
					{
						accColName = getStringSmart(R.string.misc_category);
						catColName = getStringSmart(R.string.misc_subcategory);
						groupCol1 = catC;
						groupCol2 = catC_sub;
					}
				}
				else if(group_count>0)
				{
					if(_groupby_account)
					{
						accColName = getStringSmart(R.string.account_edit_title);
						groupCol1 = accC;
					}
					else if(_groupby_category)
					{
						accColName = getStringSmart(R.string.misc_category);
						groupCol1 = catC;
					}
					else
					{
						accColName = getStringSmart(R.string.misc_subcategory);
						groupCol1 = catC_sub;
					}
					// With a single grouping, both chart levels use the same column.
					catColName = accColName;
					groupCol2 = groupCol1;
				}
				
				int dminC = cursor.getColumnIndex("dmin");
				int dmaxC = cursor.getColumnIndex("dmax");
				lastDate = 0L;
				firstDate = 0L;
				int shownRows = 0;
				while(cursor.moveToNext())
				{
					// Rows with a null dmin are skipped and left out of the shown count.
					if(cursor.isNull(dminC)) 
						continue;
					if(((BaseListActivity)baseActivity).progressDialog != null) ((BaseListActivity)baseActivity).progressDialog.setProgress(cursor.getPosition());
					tbl += "<tr>";
					if(_groupby_account)
					{
					  tbl += txt_left_column+fixString(cursor.getString(accC))+"</td>";
					}
					if(_groupby_category)
					{
						tbl += txt_left_column+fixString(cursor.getString(catC))+"</td>";
					}
					if(_groupby_subcategory)
					{
						tbl += txt_left_column+fixString(cursor.getString(catC_sub))+"</td>";
					}
					if(_groupby_kvo)
					{
						// Quantity is printed as the query returns it, right-aligned; a null unit
						// leaves its cell empty.
						tbl += txt_right_column+fixString(cursor.getString(kvoC))+"</td>";
						int unitC = kvoC + 1;
						if(cursor.isNull(unitC))
							tbl += txt_left_column+"</td>";
						else
							tbl += txt_left_column+fixString(cursor.getString(unitC))+"</td>";
					}
					
					shownRows++;
					// Zero dates are ignored for the start. firstDate ends as the smallest
					// positive dmin and lastDate as the largest dmax, across both passes.
					if(cursor.getLong(dminC)>0L)
					{
						if(firstDate==0L)
							firstDate=cursor.getLong(dminC);
						firstDate = Math.min(firstDate, cursor.getLong(dminC));
					}
					lastDate = Math.max(lastDate, cursor.getLong(dmaxC));

					for (String key : currency_list)
					{
						// Each money column's index is looked up once and reused in the income
						// pass, whose query has the same column layout.
						if(!currency_index.containsKey(key))
							currency_index.put(key, cursor.getColumnIndex("money"+key));
						double renta = cursor.getDouble(currency_index.get(key));
						if(renta != 0.0)
							tbl += txt_right_column + Constants.MYMONEY(renta)+" "+yAxis_hash.get(key)+"</td>";
						else
							tbl += txt_right_column+"</td>";
						// rates_exp accumulates the expense total per currency for the footer and
						// the summary table.
						rates_exp.put(key, renta + rates_exp.get(key));

						String accName;
						String catName;
		            	if(group_count>0)
		            	{
		            		accName = cursor.getString(groupCol1);
		            		catName = cursor.getString(groupCol2);
		            		if(accName == null) accName = "";
		            		if(catName == null) catName = "";
		            	}
		            	else
		            	{
		            		accName = getStringSmart(R.string.title_expenses);
		            		catName = getStringSmart(R.string.title_expenses);
		            	}
		            	// cats maps first group, then second group, then currency, to a sum. Rows
		            	// Food/Bread 10 and Food/Milk 5 store 10 under cats["Food"]["Bread"] and 5
		            	// under cats["Food"]["Milk"] for that currency.
		            	Hashtable<String, Hashtable<String, Double>> categories = cats.get(accName);
		            	if(categories == null)
		            	{
		            		categories = new Hashtable<String, Hashtable<String, Double>>();
		            		cats.put(accName, categories);
		            	}
		            	Hashtable<String, Double> catValues = categories.get(catName);
		            	if(catValues == null)
		            	{
		            		catValues = new Hashtable<String, Double>();
		            		categories.put(catName, catValues);
		            	}
						Double iVal = catValues.get(key);
				    	if(iVal==null) iVal=0.0;
				    	catValues.put(key, iVal + renta);
					}
					tbl += "</tr>\n";
				}
				
				tbl += "<tr>";
				// The shown count goes in the first grouping cell; later grouping cells stay blank
				// once one holds it.
				Boolean prevC = false;
				if(_groupby_account)
				{
					prevC = true;
					tbl += footer_center_column+shownRows+"</td>";
				}
				if(_groupby_category)
				{
					tbl += footer_center_column+(prevC?"":shownRows)+"</td>";
					prevC = true;
				}
				if(_groupby_subcategory)
				{
					tbl += footer_center_column+(prevC?"":shownRows)+"</td>";
					prevC = true;
				}
				if(_groupby_kvo)
				{
					tbl += footer_center_column+(prevC?"":shownRows)+"</td>";
					tbl += footer_center_column+"</td>";
				}
				
				for (String key : currency_list)
				{
					double ries = rates_exp.get(key);
					if(ries != 0.0)
						tbl += footer_right_column + Constants.MYMONEY(ries)+" "+yAxis_hash.get(key)+"</td>";
					else
						tbl += footer_right_column+"</td>";
				}
				tbl += "</tr>\n";
			}
			finally
			{
				cursor.close();
			}
		}
		tbl += "</table>";
		String jsGroups_exp = "";
		String jsNames_exp = "";
		String jsCodes_exp = "";
		// Groups come out in Hashtable iteration order, not the sorted SQL order. Each group
		// yields its name (or null with fewer than two groupings), its second-level names, and one
		// value array per name in currency order.
		for (String acc : cats.keySet())
		{
			Hashtable<String, Hashtable<String, Double>> categories = cats.get(acc);
			if(group_count>1)
			{
				if(jsGroups_exp.isEmpty())
					jsGroups_exp = "'"+fix(fixString(acc))+"'";
				else
					jsGroups_exp += ", '"+fix(fixString(acc))+"'";
			}
			else
				jsGroups_exp = jsGroups_exp.isEmpty()?"null":jsGroups_exp+", null";
			String catNames = "";
			String catData = "";
			for (String cat : categories.keySet())
			{
				if(catNames.isEmpty())
					catNames = "'"+fix(cat)+"'";
				else
					catNames += ", '"+fix(cat)+"'";
				Hashtable<String, Double> catValues = categories.get(cat);
				String Money = "";
				for (String key : currency_list)
				{
					if(Money.isEmpty())
						Money = ""+catValues.get(key);
					else
						Money += ", "+catValues.get(key);
				}
				catData = catData.isEmpty()?"["+Money+"]":catData+", ["+Money+"]";
			}
			jsNames_exp = jsNames_exp.isEmpty()?"["+fixString(catNames)+"]":jsNames_exp+", ["+fixString(catNames)+"]";
			jsCodes_exp = jsCodes_exp.isEmpty()?"["+catData+"]":jsCodes_exp+", ["+catData+"]";
		}
		// Cleared so the income pass builds its own chart structure.
		cats.clear();
		
		// Besides the table swaps used in the by-date report, the income query replaces the two
		// label strings quoted into the credit and debt arms with two other resource strings.
		tbl += "<div class='title_str'>"+getStringSmart(R.string.title_incomes)+"</div>\n";
		// the same query for incomes: creditors and debtors swap roles
		sql = sql.replace("expenses", "incomes").replace("CreditorsBack", "+++++++").replace("Creditors", "_______").replace("Debtors", "Creditors").replace("_______", "Debtors").replace("+++++++", "DebtorsBack").replace("CiklCred", "CiklDebt").replace(getStringSmart(R.string.rep_return_credit), getStringSmart(R.string.rep_return)).replace(getStringSmart(R.string.rep_dolg), getStringSmart(R.string.rep_credit));
		tbl += table_header;
		tbl += "<tr>\n";
		if(_groupby_account)
		{
			tbl += title_column+getStringSmart(R.string.account_edit_title)+"</td>";
		}
		if(_groupby_category)
		{
			tbl += title_column+getStringSmart(R.string.misc_category)+"</td>";
		}
		if(_groupby_subcategory)
		{
			tbl += title_column+getStringSmart(R.string.misc_subcategory)+"</td>";
		}
		if(_groupby_kvo)
		{
			tbl += title_column+getStringSmart(R.string.rep_kvo_short)+"</td>";
			tbl += title_column+getStringSmart(R.string.rep_unit_short)+"</td>";
		}
		for (String key : currency_list)
		{
			tbl += title_column+currency.get(key)+"</td>\n";
		}
		tbl += "</tr>\n";					

		// A spinner replaces the bar while the income query runs, using the same wait-and-notify
		// handshake.
		final Runnable runInit1 = new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					if(((BaseListActivity)baseActivity).progressDialog!=null) ((BaseListActivity)baseActivity).progressDialog.dismiss();
					((BaseListActivity)baseActivity).progressDialog=null;
					((BaseListActivity)baseActivity).progressDialog = ProgressDialog.show(baseActivity, "", getStringSmart(R.string.rep_wait1));
				}
				catch(Exception ex) {((BaseListActivity)baseActivity).progressDialog=null;}
				synchronized(this)
				{
					this.notify();
				}
			}
		};
		synchronized(runInit1)
		{
			baseActivity.runOnUiThread(runInit1);
			try
			{
				runInit1.wait();
			} catch (InterruptedException e) { e.printStackTrace(); }
		}
		cursor = bp.runRawQuery(sql);
		if(cursor != null)
		{
			try
			{
				final int cnt = cursor.getCount();
				if(cnt > 0)
				{
					final Runnable runInit = new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								if(((BaseListActivity)baseActivity).progressDialog!=null) ((BaseListActivity)baseActivity).progressDialog.dismiss();
								((BaseListActivity)baseActivity).progressDialog=null;
								((BaseListActivity)baseActivity).progressDialog = new ProgressDialog(baseActivity);
								((BaseListActivity)baseActivity).progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
								((BaseListActivity)baseActivity).progressDialog.setMessage(getStringSmart(R.string.rep_wait1));
								((BaseListActivity)baseActivity).progressDialog.setMax(cnt);
								((BaseListActivity)baseActivity).progressDialog.show();
							}
							catch(Exception ex) {((BaseListActivity)baseActivity).progressDialog=null;}
							synchronized(this)
							{
								this.notify();
							}
						}
					};
					synchronized(runInit)
					{
						baseActivity.runOnUiThread(runInit);
						try
						{
							runInit.wait();
						} catch (InterruptedException e) { e.printStackTrace(); }
					}
				}
				int dminC = cursor.getColumnIndex("dmin");
				int dmaxC = cursor.getColumnIndex("dmax");
				int shownRows = 0;
				while(cursor.moveToNext())
				{
					if(cursor.isNull(dminC)) 
						continue;
					// Unlike the expense pass, the count and dates are updated before the progress
					// call; the result is the same.
					shownRows++;
					if(cursor.getLong(dminC)>0L)
					{
						if(firstDate==0L)
							firstDate=cursor.getLong(dminC);
						firstDate = Math.min(firstDate, cursor.getLong(dminC));
					}
					lastDate = Math.max(lastDate, cursor.getLong(dmaxC));						
					if(((BaseListActivity)baseActivity).progressDialog != null) ((BaseListActivity)baseActivity).progressDialog.setProgress(cursor.getPosition());
				    tbl += "<tr>";
				    if(_groupby_account)
					{
					  tbl += txt_left_column+fixString(cursor.getString(accC))+"</td>";
					}
					if(_groupby_category)
					{
						tbl += txt_left_column+fixString(cursor.getString(catC))+"</td>";
					}
					if(_groupby_subcategory)
					{
						tbl += txt_left_column+fixString(cursor.getString(catC_sub))+"</td>";
					}
					if(_groupby_kvo)
					{
						tbl += txt_right_column+fixString(cursor.getString(kvoC))+"</td>";
						int unitC = kvoC + 1;
						if(cursor.isNull(unitC))
							tbl += txt_left_column+"</td>";
						else
							tbl += txt_left_column+fixString(cursor.getString(unitC))+"</td>";
					}
					
					for (String key : currency_list)
					{
						if(!currency_index.containsKey(key))
							currency_index.put(key, cursor.getColumnIndex("money"+key));
						double renta = cursor.getDouble(currency_index.get(key));
						if(renta != 0.0)
							tbl += txt_right_column +Constants.MYMONEY(renta)+" "+yAxis_hash.get(key)+"</td>";
						else
							tbl += txt_right_column+"</td>";
						// Here rates accumulates income totals, alongside rates_exp for expenses.
						rates.put(key, renta + rates.get(key));
						
						String accName;
						String catName;
		            	if(group_count>0)
		            	{
		            		accName = cursor.getString(groupCol1);
		            		catName = cursor.getString(groupCol2);
		            		if(accName == null) accName = "";
		            		if(catName == null) catName = "";
		            	}
		            	else
		            	{
		            		accName = getStringSmart(R.string.title_incomes);
		            		catName = getStringSmart(R.string.title_incomes);
		            	}
		            	Hashtable<String, Hashtable<String, Double>> categories = cats.get(accName);
		            	if(categories == null)
		            	{
		            		categories = new Hashtable<String, Hashtable<String, Double>>();
		            		cats.put(accName, categories);
		            	}
		            	Hashtable<String, Double> catValues = categories.get(catName);
		            	if(catValues == null)
		            	{
		            		catValues = new Hashtable<String, Double>();
		            		categories.put(catName, catValues);
		            	}
						Double iVal = catValues.get(key);
				    	if(iVal==null) iVal=0.0;
				    	catValues.put(key, iVal + renta);
					}
					tbl += "</tr>\n";
				}
		    	
				Boolean prevC = false;
				tbl += "<tr>";
				if(_groupby_account)
				{
					prevC = true;
					tbl += footer_center_column+shownRows+"</td>";
				}
				if(_groupby_category)
				{
					tbl += footer_center_column+(prevC?"":shownRows)+"</td>";
					prevC = true;
				}
				if(_groupby_subcategory)
				{
					tbl += footer_center_column+(prevC?"":shownRows)+"</td>";
					prevC = true;
				}
				if(_groupby_kvo)
				{
					tbl += footer_center_column+(prevC?"":shownRows)+"</td>";
					tbl += footer_center_column+"</td>";
				}
				for(String key : currency_list)
				{
					double ries = rates.get(key);
					if(ries != 0.0)
						tbl += footer_right_column + Constants.MYMONEY(ries)+" "+yAxis_hash.get(key)+"</td>";
					else
						tbl += footer_right_column+"</td>";
				}
				tbl += "</tr>\n";					
			}
			finally
			{
				cursor.close();
			}
		}
		tbl += "</table>";
		tbl += "<br><br><big><strong>"+getStringSmart(R.string.rep_total)+"</strong></big><br>\n";
		tbl += table_header;
		tbl += "<tr>\n";
		tbl += title_column+"</td>";
		for (String key : currency_list)
		{
			tbl += title_column+currency.get(key)+"</td>";
		}
		tbl += "</tr>\n";
		tbl += "<tr>\n";
		tbl += txt_left_column+getStringSmart(R.string.rep_ex)+"</td>";
		for (String key : currency_list)
		{
			double ries = rates_exp.get(key);
			if(ries != 0.0)
				tbl += txt_right_column + Constants.MYMONEY(ries)+" "+yAxis_hash.get(key)+"</td>";
			else
				tbl += txt_right_column+"</td>";
		}
		tbl += "</tr>\n";
		tbl += "<tr>\n";
		tbl += txt_left_column+getStringSmart(R.string.rep_in)+"</td>";
		for (String key : currency_list)
		{
			double ries = rates.get(key);
			if(ries != 0.0)
				tbl += txt_right_column + Constants.MYMONEY(ries)+" "+yAxis_hash.get(key)+"</td>";
			else
				tbl += txt_right_column+"</td>";
		}
		tbl += "</tr>\n";
		tbl += "<tr>\n";
		tbl += footer_center_column + getStringSmart(R.string.rep_total)+"</td>";
		for (String key : currency_list)
		{
			// This row prints incomes minus expenses even when the result is zero, unlike the
			// cells above it.
			tbl += footer_right_column + Constants.MYMONEY(rates.get(key) - rates_exp.get(key))+" "+yAxis_hash.get(key)+"</td>";
		}
		tbl += "</tr>\n";
		tbl += "</table>";
		
		String jsGroups_inc = "";
		String jsNames_inc = "";
		String jsCodes_inc = "";
		// Built the same way as the expense arrays, from the income cats.
		for (String acc : cats.keySet())
		{
			Hashtable<String, Hashtable<String, Double>> categories = cats.get(acc);
			if(group_count>1)
			{
				if(jsGroups_inc.isEmpty())
					jsGroups_inc = "'"+fix(fixString(acc))+"'";
				else
					jsGroups_inc += ", '"+fix(fixString(acc))+"'";
			}
			else if(jsGroups_inc.isEmpty())
				jsGroups_inc = "null";
			else
				jsGroups_inc += ", null";
			String catNames = "";
			String catData = "";
			for (String cat : categories.keySet())
			{
				if(catNames.isEmpty())
					catNames = "'"+fix(cat)+"'";
				else
					catNames += ", '"+fix(cat)+"'";
				Hashtable<String, Double> catValues = categories.get(cat);
				String Money = "";
				for (String key : currency_list)
				{
					if(Money.isEmpty())
						Money = ""+catValues.get(key);
					else
						Money += ", "+catValues.get(key);
				}
				catData = catData.isEmpty()?"["+Money+"]":catData+", ["+Money+"]";
			}
			jsNames_inc = jsNames_inc.isEmpty()?"["+fixString(catNames)+"]":jsNames_inc+", ["+fixString(catNames)+"]";
			jsCodes_inc = jsCodes_inc.isEmpty()?"["+catData+"]":jsCodes_inc+", ["+catData+"]";
		}
		// The period runs from firstDate to lastDate, collected from both passes and shown in UTC.
		DateFormat format = android.text.format.DateFormat.getDateFormat(baseActivity);
        format.setTimeZone(Constants.UTC);
        String dateStart = format.format(new Date(firstDate*1000L));
		String dateFinish = format.format(new Date(lastDate*1000L));
		
		// Twenty-three arguments in template order. The "true" or "false" derived from group_count
		// tells the template whether two grouping levels are present.
		output.write(String.format(html, title, title, getStringSmart(R.string.title_expenses), getStringSmart(R.string.title_incomes), accColName, catColName, getStringSmart(R.string.rep_period), fixString(getStringSmart(R.string.expenses_edit_empty_category)), group_count>1?"true":"false", dateStart, dateFinish, Constants.showCurrencyShortAtStart?"%_NUMBER":"NUMBER_%", digits?"4":"2", jsNames, yAxis, shortNames, jsGroups_exp, jsNames_exp, jsGroups_inc, jsNames_inc, jsCodes_exp, jsCodes_inc, tbl));
		output.close();
		cpc.release();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The item id is stored before dispatching, so the later filter result builds the report
		// chosen here.
		current_rep = item.getItemId();
		switch (item.getItemId())
		{
			case 21:
				// Each report id loads its saved filter and opens its own filter activity with
				// request code 20, passing the current bundle as extras when there is one.
				loadFilter(null);
				baseActivity.launchSubActivity(ExpIncRepFilter.class, 20, null, null, mFilterBundle==null?null:new Intent().setData(intentData).putExtras(mFilterBundle));
				return true;
			case 23:
				loadFilter(null);
				baseActivity.launchSubActivity(BydateRepFilter.class, 20, null, null, mFilterBundle==null?null:new Intent().setData(intentData).putExtras(mFilterBundle));
				return true;
			case 22:
				loadFilter(null);
				baseActivity.launchSubActivity(RestRepFilter.class, 20, null, null, mFilterBundle==null?null:new Intent().setData(intentData).putExtras(mFilterBundle));
				return true;
			case 20:
				loadFilter(null);
				baseActivity.launchSubActivity(RateReportFilter.class, 20, null, null, mFilterBundle==null?null:new Intent().setData(intentData).putExtras(mFilterBundle));
				return true;
				
			// Id 16 asks for confirmation before deleting.
			case 16:
				new AlertDialog.Builder(baseActivity).setMessage(R.string.rep_delall_warning)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// After confirmation, deletes each report file of the current user and
						// each file without a user tag, using the same name parsing as buildTable,
						// then rebuilds the list.
						File[] reports = reportFolder.listFiles();
						if(reports == null)
							return;
						Arrays.sort(reports,new Comparator<File>()
						{
							@Override
							public int compare(final File object1, final File object2)
							{
								Long lm1 = object1.lastModified();
								Long lm2 = object2.lastModified();
								return lm1.compareTo(lm2) * -1;
							}
							
						});
						final String currentUser = "~"+ ((HBApp) baseActivity.getApplication()).getCurrentUser();
						for(File file:reports)
						{
							final String fileName = file.getName();
							if(!fileName.endsWith(".html")&&!fileName.endsWith(".encr")) continue;
							// Names shorter than the 18-character suffix are kept.
							if(fileName.length()<18)
								continue;
							String buhName = fileName.substring(0, fileName.length()-18);
							int user_from = buhName.indexOf("~");
							// A tilde at index 0, or none at all, falls through to deletion for
							// any user.
							if(user_from>0 && user_from < buhName.length())
							{
								String user = buhName.substring(user_from);
								if(!currentUser.equals(user)) continue;
							}
							file.delete();
						}
						// Rebuilding reads the folder again, so the list drops the deleted files.
						buildTable();
					}
				})
				.setNegativeButton(R.string.cancel, null).show().setOwnerActivity(baseActivity);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}	
	
	/**
	 * Deletes children before their directory, because File.delete removes a directory only when
	 * it is empty.
	 */
	void DeleteRecursive(File fileOrDirectory)
	{
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	             DeleteRecursive(child);
	
	    fileOrDirectory.delete();
	}
	
	/**
	 * Offers show (id 5) and delete (id 1) for the pressed row, titled with its report name.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		AdapterView.AdapterContextMenuInfo info;
        try
        {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        }
        catch (ClassCastException e)
        {
            Log.e(TAG, "bad menuInfo", e);
            return;
        }
        // The adapter position is used directly as the index into list.
        HashMap<String, Object> selected = list.get(info.position);
        if(selected == null) return;
		
		menu.setHeaderTitle(selected.get("filename").toString());
		menu.add(0, 5, 0, R.string.rep_show);
		menu.add(0, 1, 0, R.string.menu_delete);
	}
    /**
     * Handles the two context items using the absolute path stored under _id.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo info;
        try
        {
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        }
        catch (ClassCastException e)
        {
            Log.e(TAG, "bad menuInfo", e);
            return false;
        }
        
        HashMap<String, Object> selected = list.get(info.position);
        if(selected == null) return true;
        Uri noteUri = Uri.parse("file://"+selected.get("_id").toString());

        switch (item.getItemId())
        {
        	case 5:
        		{
        		// Opens the file in ReportView through an explicit class, the same way
        		// _buildReport does.
        		Intent intent = new Intent(Intent.ACTION_VIEW, noteUri);
				intent.setClass(baseActivity, ReportView.class);
				startActivity(intent);
        		}
                return true;
        	case 1:
        		// Deletes the file and rebuilds the list from the folder.
        		new File(selected.get("_id").toString()).delete();
        		buildTable();
        	    return true;
        }
        return false;
	}
    
	/**
	 * Left empty: the list has no header or footer totals to refresh.
	 */
	public void updateHeader()
	{
	}
	
	@Override
	public void updateFooter()
	{
	}
    
    /**
     * Returns the report's file URI to the caller when the activity was started to pick content;
     * otherwise opens the report in ReportView.
     */
    @Override
	public void onListItemClick(ListView l, View v, int position, long id1)
	{
    	HashMap<String, Object> selected = list.get(position);
    	if(selected == null) return;
        Uri uri = Uri.parse("file://"+selected.get("_id").toString());

        // Gets the action that triggered the intent filter
        final String action = baseActivity.getIntent().getAction();
        // An option to pick a repfile
        if (Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action))
        {
        	// RESULT_OK and the file URI go back to the activity that asked for a report, and this
        	// screen closes.
        	baseActivity.setResult(BaseActivity.RESULT_OK, new Intent().setData(uri));
        	baseActivity.finish();
        }
        else
        {
        	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.setClass(baseActivity, ReportView.class);
			startActivity(intent);
        }
    }
	
}
