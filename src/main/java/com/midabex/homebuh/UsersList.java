/*
 * Shows the user records from the Users content URI as a list sorted by name, case-insensitively,
 * and routes each row action through an optional password check. A row tap returns the row's URI
 * to callers that sent ACTION_PICK or ACTION_GET_CONTENT; otherwise it opens UserEditor. Edit and
 * delete first record the wanted action in mState and the target in mUri, then show dialog 12.
 * That dialog stores its verdict in passOk, and its dismiss listener performs the recorded action.
 * Dialog 8 reveals the stored password after a correct reminder answer. A floating button mirrors
 * the insert menu item, and a premium footer is shown or hidden from the list's row count.
 */
package com.midabex.homebuh;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.melnykov.fab.FloatingActionButton;

public class UsersList extends ListActivity{
	/**
	 * Floating insert button; it stays visible only when both showAddBtn and showFab are true, and
	 * vertical swipes on the list then hide or show it.
	 */
	FloatingActionButton fab;
	public int fabColor;
    /**
     * Read from preferences in onCreate; when either flag is false the floating button is hidden
     * and the insert item is put into the options menu instead.
     */
    public Boolean showAddBtn = false;
    public Boolean showFab = false;
	View premiumFooter = null;
	LinearLayout premiumBtn = null;
    /**
     * Column order matters: COLUMN_INDEX_TITLE reads position 1 ("Name") from the adapter's cursor
     * when building the context menu header.
     */
    private static final String[] PROJECTION = 
    {
    	"_id", // 0
        "Name", // 1
    };
    private static final int COLUMN_INDEX_TITLE = 1;
    
    @Override
	protected void attachBaseContext(Context base) {
	    // Wrapping the base context here applies HBContextWrapper before any resources are loaded
	    // for this activity.
	    super.attachBaseContext(HBContextWrapper.wrap(base));
	}
    
	/**
	 * Builds an empty-state label in the list's parent with the framework id android.R.id.empty
	 * and registers it as the ListView's empty view, so the list toggles it automatically; it
	 * starts GONE to avoid a flash before the adapter is set.
	 */
	public void addEmptyMessage(int id)
	{
		TextView emptyText = new TextView(this);
		emptyText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
				 ViewGroup.LayoutParams.MATCH_PARENT));
		emptyText.setText(id);
		emptyText.setVisibility(View.GONE);
		emptyText.setId(android.R.id.empty);
		emptyText.setGravity(Gravity.CENTER);
		BaseListFragment.setTextAppearance(this, emptyText, android.R.style.TextAppearance_Medium);
		((ViewGroup)getListView().getParent()).addView(emptyText);
		getListView().setEmptyView(emptyText);

	}

	@Override
	protected void onDestroy()
    {
        // changeCursor(null) detaches the cursor and lets CursorAdapter close it, since this
        // activity opened it itself in onCreate.
        SimpleCursorAdapter adapter = (SimpleCursorAdapter)getListAdapter();
        if (adapter != null) 
        {
        	adapter.changeCursor(null);
        }
        super.onDestroy();
    }
	
	@Override
	public void onResume() {
	  super.onResume(); 
	  ((HBApp) getApplication()).stopActivityTransitionTimer();
      // The footer button exists only if it was built in onCreate; its visibility is recomputed
      // here because the row count or premium state may have changed while another screen was on
      // top.
      if (premiumBtn!=null)
      	premiumBtn.setVisibility(Constants.mode(this) == 6 && !((HBApp) getApplication()).isPremium() && 
      	getListAdapter() != null && getListAdapter().getCount() >= 1?View.VISIBLE:View.GONE);
	}
	
	@Override
	public void onPause() {
	  super.onPause();
	  ((HBApp) getApplication()).startActivityTransitionTimer();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        // The theme must be set before super.onCreate so that the inflated views use it.
        setTheme(((HBApp) getApplication()).getCurrentTheme());
		super.onCreate(savedInstanceState);
		((HBApp) getApplication()).updateSyncAgents();
		setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);
		setTitle(R.string.title_users_list);
		// Every row URI below is built by appending a row id to this base URI, so the intent data
		// is forced to the Users URI whatever the caller passed.
		getIntent().setData(HomeBuh.Users.CONTENT_URI);
		showAddBtn = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("alwaysShowAdd", true);
		showFab = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("alwaysShowFab", true);
		fabColor = PreferenceManager.getDefaultSharedPreferences(this).getInt("FabColor", getResources().getColor(R.color.fab_primary));
        setContentView(R.layout.def_list);
		// set context menu
        getListView().setOnCreateContextMenuListener(this);
        fab = (FloatingActionButton)findViewById(R.id.fab);
        fab.setColorNormal(fabColor);
        fab.setColorPressed(BaseListFragment.darkenColor(fabColor));
        fab.setColorRipple(BaseListFragment.lightenColor(fabColor));
        // The swipe listener is attached only when the button is visible; otherwise the button is
        // hidden without animation.
        if (!showAddBtn || !showFab)
        	fab.hide(false);
        else
        	getListView().setOnTouchListener(new View.OnTouchListener() {
        	    // Minimum vertical travel, in MotionEvent pixel coordinates, for a gesture to
        	    // count as a swipe.
        	    static final int MIN_DISTANCE = 100;
        	    private float downY, upY;

        		@Override
        		public boolean onTouch(View v, MotionEvent event) {
        	    	switch(event.getAction()){
        	    		case MotionEvent.ACTION_DOWN: {
        	    			downY = event.getY();
        	    			return false; // allow other events like Click to be processed
        	    		}
        	    		case MotionEvent.ACTION_UP: {
        	    			upY = event.getY();
        	    			// Positive deltaY means the finger moved up: down at 400 and up at 250
        	    			// gives 150 > 100, which hides the button; down at 250 and up at 400
        	    			// gives -150, which shows it.
        	    			float deltaY = downY - upY;
        	    			// swipe vertical?
        	    			if(Math.abs(deltaY) > MIN_DISTANCE)
        	    			{
        	    	            if (deltaY < 0)
        	    	            {
        	    	    			fab.show();
        	    	    			// Returning true consumes the UP event, so a swipe does not
        	    	    			// also fire a row click.
        	    	    			return true;
        	    	            }
        	    	            if (deltaY > 0)
        	    	            {
        	    	    			fab.hide();
        	    	    			return true;
        	    	            }
        	    			}
        	    	        return false; // no swipe horizontally and no swipe vertically
        	    		}
        	    	}
        	    	// Move and cancel events are not consumed, so the list keeps scrolling
        	    	// normally.
        	    	return false;
        		}
        	});;
		fab.setOnClickListener(new View.OnClickListener()
		{   	      

			// Going through onOptionsItemSelected with id 2 makes the button honour the same
			// premium redirect as the insert menu item.
			public void onClick(View v) {
				// same as the "insert" menu item
				onOptionsItemSelected(new BaseListActivity.MenuItemAbstract(2));
			}

		});
		// Added before the adapter, so an empty query result shows the "new record" message.
		addEmptyMessage(R.string.misc_new_record);
        // Query all users sorted by name
        Cursor c = getContentResolver().query(getIntent().getData(), PROJECTION, null, null,
        		"Name COLLATE NOCASE");
        // Used to map user entries from the database to views
        final SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.userslist_item, 
        		c,
        		new String[] { "Name" }, 
        		new int[] { android.R.id.text1 });
        // The adapter keeps the cursor open for the activity's lifetime; onDestroy releases it.
        setListAdapter(adapter);
        {
	        // Dividers are turned off entirely; the row layout supplies its own spacing.
	        getListView().setDivider(null); 
	        getListView().setDividerHeight(0);
        }
      // The footer is built only when Constants.mode returns 6 and the app is not premium, so
      // premiumBtn stays null otherwise; every later visibility update checks for that null.
      if (Constants.mode(this) == 6 && !((HBApp) getApplication()).isPremium())
      {
    	// The null guard keeps the footer from being added to the list twice.
    	if (premiumFooter == null)
      	{
    	    premiumFooter = View.inflate(this, R.layout.premium_footer, null);
    		premiumBtn = (LinearLayout)premiumFooter.findViewById(R.id.premium);
    		premiumBtn.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				startActivity(new Intent(UsersList.this, PremiumActivity.class));
    			}
    		});
      		getListView().addFooterView(premiumFooter);
    	}
      	// The button is shown only once at least one user row exists.
      	premiumBtn.setVisibility(Constants.mode(this) == 6 && !((HBApp) getApplication()).isPremium() && 
      	adapter.getCount() >= 1?View.VISIBLE:View.GONE);
      }
        // The observer fires when the data behind the cursor changes, for example after an insert
        // or delete. Handler() binds to the calling UI thread, so onChange can touch views.
        c.registerContentObserver(new ContentObserver(new Handler())
        {
			@Override
			public void onChange(boolean selfChange) {
				super.onChange(selfChange);
		        if (premiumBtn!=null)
		        	premiumBtn.setVisibility(Constants.mode(UsersList.this) == 6 && !((HBApp) getApplication()).isPremium() && 
				adapter.getCount() >= 1?View.VISIBLE:View.GONE);
			}
        	
        });
	}
	
	/**
	 * True when the single-user URI matches a row with PassExists=1; a null cursor or no match
	 * gives false.
	 */
	private Boolean passExistsFor(Uri _uri)
	{
		Boolean passExi = false;
		 Cursor userCur = getContentResolver().query(_uri, new String[] {
	       		"_id"}, 
	       			"PassExists=1", null, null);
        if (userCur != null) 
        {
            try 
            {
            	if( userCur.moveToFirst()) 
            		passExi = true;
            } 
            finally 
            {
            	userCur.close();
            }
        }
        return passExi;
	}
	
	/**
	 * Matches the typed text against the Password column through a selection argument, so the text
	 * is never spliced into SQL; any query exception is logged and counts as a wrong password.
	 */
	private Boolean passCheck(Uri _uri, String pass)
	{
		Boolean passOk = false;
		try
		{
		 Cursor userCur = getContentResolver().query(_uri, new String[] {
	       		"_id"}, 
	       			"Password=?", new String[] {pass}, null);
        if (userCur != null) 
        {
            try 
            {
            	if( userCur.moveToFirst()) 
            		passOk = true;
            } 
            finally 
            {
            	userCur.close();
            }
        }
		}
		catch (Exception e)
		{    	
			Log.e("UsersList", "password query failed", e);
		}
        return passOk;
	}

	/**
	 * Same pattern as passCheck, but against RemindAnswer; a failure or no match yields false.
	 */
	private Boolean answerCheck(Uri _uri, String answer)
	{
		Boolean answerOk = false;
		try
		{
		 Cursor userCur = getContentResolver().query(_uri, new String[] {
	       		"_id"}, 
	       			"RemindAnswer=?", new String[] {answer}, null);
        if (userCur != null) 
        {
            try 
            {
            	if( userCur.moveToFirst()) 
            		answerOk = true;
            } 
            finally 
            {
            	userCur.close();
            }
        }
		}
		catch (Exception e)
		{    	
			Log.e("UsersList", "reminder answer query failed", e);
		}
        return answerOk;
	}
	
	/**
	 * Returns the Name of the first row, or "" when the URI is null, the cursor is null or empty,
	 * or the column is null, so callers can format it without null checks.
	 */
	private String nameForUser(Uri _uri)
    {
		String result = "";
    	if (_uri == null)
    		return "";
	    Cursor userCur = getContentResolver().query(_uri,
	    		new String[] {"Name"}, null, null, null);
	    if (userCur != null) 
	    {
	       	try 
	        {
	        	if( userCur.moveToFirst()) 
	        	{
	        		result = userCur.getString(0);
	        		if (result == null)
	        			result = "";
	        	}
	        } 
	        finally 
	        {
	        	userCur.close();
	        }
	    }
   	    return result;
    }

	/**
	 * Reads the Password column for the user; used only to reveal it after a correct reminder
	 * answer, with "" for every missing case.
	 */
	private String passForUser(Uri _uri)
    {
		String result = "";
    	if (_uri == null)
    		return "";
	    Cursor userCur = getContentResolver().query(_uri,
	    		new String[] {"Password"}, null, null, null);
	    if (userCur != null) 
	    {
	       	try 
	        {
	        	if( userCur.moveToFirst()) 
	        	{
	        		result = userCur.getString(0);
	        		if (result == null)
	        			result = "";
	        	}
	        } 
	        finally 
	        {
	        	userCur.close();
	        }
	    }
   	    return result;
    }

	/**
	 * Reads RemindQuestion; an empty result hides the reset button in dialog 12.
	 */
	private String questionForUser(Uri _uri)
    {
		String result = "";
    	if (_uri == null)
    		return "";
	    Cursor userCur = getContentResolver().query(_uri,
	    		new String[] {"RemindQuestion"}, null, null, null);
	    if (userCur != null) 
	    {
	       	try 
	        {
	        	if( userCur.moveToFirst()) 
	        	{
	        		result = userCur.getString(0);
	        		if (result == null)
	        			result = "";
	        	}
	        } 
	        finally 
	        {
	        	userCur.close();
	        }
	    }
   	    return result;
    }

	 @SuppressLint("InlinedApi")
		@Override
		public boolean onCreateOptionsMenu(Menu menu) 
	    {
	        // Item id 2 is the insert action; it is added only when the floating button is not
	        // doing that job. It is pinned to the action bar when showAddBtn is true and kept in
	        // the overflow otherwise.
	        super.onCreateOptionsMenu(menu);
	        if (!showAddBtn || !showFab)
	        {
				menu.add(0, 2, 0, R.string.menu_insert).setIcon(Constants.ADD_ACTION_ICON)
			    .setShowAsAction(showAddBtn?MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS:
			    	MenuItem.SHOW_AS_ACTION_NEVER);
	        }
		    // Generate any additional actions that can be performed on the
		    // overall list.  In a normal install, there are no additional
		    // actions found here, but this allows other applications to extend
		    // our menu with their own actions.
		    Intent intent = new Intent(null, getIntent().getData());
		    // The ALTERNATIVE category plus the Users URI lets any installed activity that
		    // declares it offer list-wide actions here.
		    intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
		    menu.addIntentOptions(
		                              Menu.CATEGORY_ALTERNATIVE, 0, 0,
		                              new ComponentName(this, UsersList.class), null, intent, 0, null);
		    
		    return true;
	    }


		/**
		 * hasSelection is true whenever the list has rows; the EDIT item is then built for the URI
		 * of getSelectedItemId.
		 */
		public boolean onPrepareOptionsMenu(Menu menu) 
	    {
	        super.onPrepareOptionsMenu(menu);
	        Boolean hasSelection = getListAdapter() != null && getListAdapter().getCount() > 0;
	           
	        if (hasSelection) 
	        {
	            // Build menu...  always starts with the EDIT action...
	            Uri selectedUri = ContentUris.withAppendedId(getIntent().getData(), getSelectedItemId());
	            Intent[] specifics = new Intent[] {new Intent(Intent.ACTION_EDIT, selectedUri)};
	            MenuItem[] items = new MenuItem[1];
	            Intent intent = new Intent(null, selectedUri);
	            intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
	            menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, null, specifics, intent, 0, items);
	            // items[0] is filled only if some activity resolved the EDIT intent, so the
	            // shortcut and icon are set only in that case.
	            if (items[0] != null) 
	            {
	                items[0]
	                        .setShortcut('1', 'e')
	                        .setIcon(Constants.EDIT_ACTION_ICON);
	            }
	        } 
	        else 
	        {
	        	// With no rows there is nothing to act on, so the alternative actions added in
	        	// onCreateOptionsMenu are removed.
	        	menu.removeGroup(Menu.CATEGORY_ALTERNATIVE);
	        }
	        
	        return true;

	    }
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
		    final int itemId = item.getItemId();
			switch (itemId)
			{
				// Id 101 closes the screen; id 2 inserts a user.
				case 101: finish(); return true;
				// insert
				case 2:
					// premium message
					if (premiumBtn!= null && premiumBtn.getVisibility()!=View.GONE)
					{

				        // While the premium footer button is visible, insert is replaced by
				        // opening PremiumActivity.
				        startActivity(new Intent(UsersList.this, PremiumActivity.class));

				        return true;
					}

		        	// The insert intent carries the Users URI; UserEditor is set explicitly, so no
		        	// intent resolution is needed.
		        	Intent intent = new Intent(Intent.ACTION_INSERT, getIntent().getData());
		        	intent.setClass(this, UserEditor.class);
		            startActivity(intent);
			        return true;
			}
		    return super.onOptionsItemSelected(item);
		    }

	    @Override
	    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) 
	    {
	        AdapterView.AdapterContextMenuInfo info;
	        // Tries to get the position of the item in the ListView that was long pressed
	        try 
	        {
	             // The cast fails when the menu was not opened from an adapter view; the menu is
	             // then left empty.
	             info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	        } catch (ClassCastException e) 
	        {
	            Log.e("UsersList", "bad menuInfo", e);
	            return;
	        }
	        // Gets the data associated with the item at the specified position
	        Cursor cursor = (Cursor)getListAdapter().getItem(info.position);
	        // info.id of -1 means the pressed position has no backing row, for example a footer
	        // view.
	        if (cursor == null || info.id == -1) 
	            // For some reason the requested item isn't available, do nothing
	            return;

	        // Setup the menu header
	        menu.setHeaderTitle(cursor.getString(COLUMN_INDEX_TITLE));
	        // Add a menu item to edit the user
	        menu.add(0, 5, 0, R.string.menu_change);
	        // getCount is the total number of users, so delete is offered only when more than one
	        // exists and the last user cannot be deleted from this menu.
	        if( cursor.getCount()>1)
	        // Add a menu item to delete the user
	        menu.add(0, 1, 0, R.string.menu_delete);
	    }
	    
	    // action to perform after a successful password check: 0 - edit, 2 - delete
	    private int mState;
	    
	    /**
	     * Target of the action awaiting a password; dialogs 12 and 8 both read it, so it must be
	     * set before showDialog.
	     */
	    private Uri mUri;

	    /**
	     * Asks for confirmation with the user's name and deletes only on OK; the list refreshes
	     * through the adapter's cursor.
	     */
	    private void deleteUser(final Uri u) 
	    {
	        new AlertDialog.Builder(this)
	            .setMessage(String.format(getText(R.string.user_list_del_warning).toString(), nameForUser(u)))
	            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
	            {
	            	public void onClick(DialogInterface dialog, int whichButton)
	              	{

	                    getContentResolver().delete(u, null, null);

	            	}
	            }
	            )
	            .setNegativeButton(R.string.cancel, 
	            	new DialogInterface.OnClickListener()
	            	{
		                public void onClick(DialogInterface dialog, 
		                    int whichButton) 
		                {
		                }
		            }
		        )
		        .show().setOwnerActivity(UsersList.this);
	    }

	    /**
	     * Item 1 deletes and item 5 edits; for a user whose PassExists is set, either action is
	     * deferred to dialog 12 with mState 2 or 0.
	     */
	    @Override
	    public boolean onContextItemSelected(MenuItem item)
	    {

	    	// 	User menu
	        AdapterView.AdapterContextMenuInfo info;
	        try 
	        {
	             // Casts the incoming data object into the type for AdapterView objects.
	             info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	        } catch (ClassCastException e) 
	        {

	            // If the menu object can't be cast, logs an error.
	            Log.e("UsersList", "bad menuInfo", e);
	            return false;
	        }
	        
	        // Append to a URI the ID of the user choosen.	                
	        Uri u = ContentUris.withAppendedId(getIntent().getData(), info.id);	        
	        
	        switch (item.getItemId()) 
	        {
            	// delete
            	case 1: 
            	{    
            		// see if we must request password
            		if( passExistsFor(u))
            		{
            			// mState 2 tells dialog 12's dismiss listener to delete mUri after a
            			// correct password.
            			mState = 2;
            			mUri = u;
            			showDialog(12);
            		}
            		else
                        deleteUser(u);
            		return true;
            	}
            	// change
            	case 5:
            	{
            		// see if we must request password
            		if( passExistsFor(u))
            		{
            			// mState 0 tells the dismiss listener to open the editor after a correct
            			// password.
            			mState = 0;
            			mUri = u;
            			showDialog(12);
            		}
            		else
            		{
            		// start editing user
                	Intent intent = new Intent(Intent.ACTION_EDIT, u);
                	intent.setClass(this, UserEditor.class);
                    startActivity(intent);
            		}
            		return true;
            	}
	        }
	        // Unknown ids fall through and return false.
	        return false;
	    }
	    
	    /**
	     * In pick mode the tapped row's URI is returned and the screen closes; otherwise the row
	     * is opened in the editor, behind the same password check as the context menu.
	     */
	    @Override
	    protected void onListItemClick(ListView l, View v, int position, long id) 
	    {
	        // Constructs a new URI from the incoming URI and the row ID
	        Uri uri = ContentUris.withAppendedId(getIntent().getData(), id);

	        // Gets the action from the incoming Intent
	        String action = getIntent().getAction();

	        // Handles requests for user data
	        if (Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)) 
	        {
	            // Sets the result to return to the component that called this Activity. 
	            // The result contains the new URI
	            setResult(RESULT_OK, new Intent().setData(uri));
	            // Closing returns RESULT_OK with the URI to the calling activity.
	            finish();
	        } 
	        else 
	        {
          		// see if we must request password
          		if( passExistsFor(uri))
          		{
          			// The same deferred-edit path as context item 5.
          			mState = 0;
          			mUri = uri;
          			showDialog(12);
          		}
          		else
          		{
	            // Starts the user editor for the user ID URI.
	           Intent intent = new Intent(Intent.ACTION_EDIT, uri);
	        	intent.setClass(this, UserEditor.class);
	            startActivity(intent);
          		}
	        }
	    }
		
	    /**
	     * Outcome of reminder dialog 8: it stays null when the answer is wrong, becomes "" on
	     * cancel or back, and otherwise holds the stored password to reveal.
	     */
	    private String passwordIs;
	
	    /**
	     * Outcome of password dialog 12: null means cancelled, and true or false is the result of
	     * passCheck on OK.
	     */
	    private Boolean passOk;

	    @Override 
	    protected Dialog onCreateDialog(int id) 
	    { 
		    Dialog dialog;
		    // choose the correct dialog box
		    switch(id) 
		    {
		    // Password request
		    case 12:	    
		    	// Dialog 12 is removed on every dismiss, so this branch runs again for each
		    	// request and picks up the current mUri's name and question.
		    	LayoutInflater inflater = LayoutInflater.from(this);
		        View view = inflater.inflate(R.layout.user_password, null);
		        TextView tv = (TextView) view.findViewById(R.id.pass_for_user);
		        final EditText et = (EditText) view.findViewById(R.id.password_edit);
		        Button resetBtn = (Button) view.findViewById(R.id.forgot_pass);
		        // Without a reminder question there is nothing to verify against, so the "forgot"
		        // button is hidden.
		        String q = questionForUser(mUri);
		        if (q == null || q.length() < 1)
		            resetBtn.setVisibility(View.GONE);
		        // Reset on each build so that a verdict left over from an earlier dialog cannot
		        // trigger an action.
		        passOk = null;
		        tv.setText(String.format(getText(R.string.login_user_password).toString(), nameForUser(mUri)));
		    	final AlertDialog dlg = (new AlertDialog.Builder(UsersList.this))
		    	.setTitle(R.string.user_list_pass_protected)
		    	.setView(view)
		        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		        {
		        	public void onClick(DialogInterface dialog, int whichButton)
		          	{
		        		// The check runs in the click handler; AlertDialog dismisses after the
		        		// click, so onDismiss sees the verdict.
		        		passOk = passCheck(mUri, et.getText().toString());
		            }
		        }
		        )
		        .setNegativeButton(R.string.cancel, 
		        	new DialogInterface.OnClickListener()
		        	{
		                public void onClick(DialogInterface dialog, 
		                    int whichButton) 
		                {
		                	passOk = null;
		                }
		            }
		        )
		        .create();
		    	
		        // Acts only after the dialog is gone. A true verdict performs the action in mState
		        // on mUri, false shows a bad-password message, and null (cancel, back or reset)
		        // does nothing.
		        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						if (passOk != null)
							if( passOk)
							{
						    if (mState == 2)
						            deleteUser(mUri);
						    else if (mState == 0)
							{
			            		// start editing user
			                	Intent intent = new Intent(Intent.ACTION_EDIT, mUri);
			                	intent.setClass(UsersList.this, UserEditor.class);
			                    startActivity(intent);
							}
							}
							else if (!passOk)
							{
						        new AlertDialog.Builder(UsersList.this)
								        .setMessage(R.string.login_bad_password)
								        .setNeutralButton(R.string.ok, null)
								        .show().setOwnerActivity(UsersList.this);
							}
						// Removing the dialog forces onCreateDialog to rebuild it next time
						// instead of reusing stale state.
						removeDialog(12);
					}
		        	
		        });
		        
		        // Reset first fires the cancel button, which sets passOk to null and dismisses
		        // without a message, then opens the reminder dialog. callOnClick is used on API 15
		        // and above, performClick otherwise.
		        resetBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					@SuppressLint("NewApi") 
					public void onClick(View v) 
					{
						// emulate click on cancel button
			            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
			            	dlg.getButton(DialogInterface.BUTTON_NEGATIVE).callOnClick();
			            else
			            	dlg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
						// invoke reminder
						showDialog(8);
					}
				});

		    	return dlg;	
		    // Reminder
		    case 8:
		    	// Returning null means no dialog is shown when there is no target user.
		    	if (mUri == null)
		    		return null;
		        LayoutInflater inflater1 = LayoutInflater.from(this);
		        View view1 = inflater1.inflate(R.layout.login_remind_password, null);
		        TextView tv2 = (TextView) view1.findViewById(R.id.question);
		        final EditText et2 = (EditText) view1.findViewById(R.id.answer_edit);
		        tv2.setText(questionForUser(mUri));
		        // null is the starting value; only a correct answer or a cancel changes it.
		        passwordIs = null;
		        dialog =(new AlertDialog.Builder(this))
		    	.setTitle(R.string.user_edit_remind)
		    	.setView(view1)
		        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		        {
		        	public void onClick(DialogInterface dialog, int whichButton)
		          	{
		        		// A correct answer loads the password; a wrong one leaves passwordIs null,
		        		// which onDismiss reports as a bad answer.
		        		if(answerCheck(mUri, et2.getText().toString()))
		        			passwordIs = UsersList.this.passForUser(mUri);
		            }
		        }
		        )
		        .setNegativeButton(R.string.cancel, 
		        	new DialogInterface.OnClickListener()
		        	{
		                public void onClick(DialogInterface dialog, 
		                    int whichButton) 
		                {
		                	passwordIs = "";
		                }
		            }
		        )
		        .setOnCancelListener(new DialogInterface.OnCancelListener() {
		        	public void onCancel(DialogInterface dialog) {
		        		// Back-key cancel is treated the same as the cancel button, so neither
		        		// shows a message.
		        		passwordIs = "";
		        	}
		        })
		        .create();
		        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
		                // Removed first so that the next reminder request rebuilds the dialog with
		                // the current question.
		                removeDialog(8);
		                if (passwordIs != null)
		                {
		                	// An empty password, whether from a cancel or a blank stored value,
		                	// shows nothing.
		                	if (passwordIs.length()>0 )
		                		new AlertDialog.Builder(UsersList.this)
		    			        .setMessage(
		    			        getText(R.string.login_remind_password_is).toString() + " " + passwordIs)
		    			        .setNeutralButton(R.string.ok, null)
		    			        .show().setOwnerActivity(UsersList.this);
		                }
		                else
		                	new AlertDialog.Builder(UsersList.this)
		    			    .setMessage(
		    			    getText(R.string.login_bad_answer).toString())
		    			    .setNeutralButton(R.string.ok, null)
		    			    .show().setOwnerActivity(UsersList.this);	
					}
				});
		        return dialog;	
		    default:
		    	// Any other id is left to the framework's default handling.
		    	return super.onCreateDialog(id);
		    }
		}
}
