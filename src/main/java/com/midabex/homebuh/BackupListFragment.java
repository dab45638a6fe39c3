package com.midabex.homebuh;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.ParentReference;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.ArrayList;

/**
 * Lists the database backups in the backup folder, newest first. It makes a backup (the FAB or
 * menu item 2), restores one (tap or context menu) and deletes one. With backupMode "1" every new
 * backup is also copied to the Google Drive folder Apps/Solrara/backup. Started with the extra
 * backuponexit or backupinbackground, it backs up a changed database and finishes at once.
 */
public class BackupListFragment extends BaseListFragment
{
	private static final String TAG = "BackupList";
	private static final String BACKUP_PREFIX = "homebuh_";

	/**
	 * The adapter wraps the same list instance that buildTable clears and refills.
	 */
	public SimpleAdapter m_adapter = null;
	ArrayList<HashMap<String, Object>> list;
	File backupFolder = null;

	/**
	 * Name to password of every password-protected user. Compared by isUsersChanged after the
	 * database file was replaced.
	 */
	public static Bundle getProtectedUsers(HomeBuhProvider provider)
	{
		Bundle users = new Bundle();
		Cursor c = provider.runRawQuery("select Name, Password from Users where Deleted=0 and PassExists=1");
		if (c != null)
		{
			while (c.moveToNext())
				users.putString(c.getString(0), c.getString(1));
			c.close();
		}
		return users;
	}

	/**
	 * True when the protected users of the new database differ from those recorded before, so
	 * the PIN, set up after checking their passwords, no longer holds.
	 */
	public static boolean isUsersChanged(Bundle before, Context ctx, HomeBuhProvider after)
	{
		Bundle users = getProtectedUsers(after);
		if (!users.keySet().equals(before.keySet()))
			return true;
		for (String name : users.keySet())
		{
			if (!TextUtils.equals(users.getString(name), before.getString(name)))
				return true;
		}
		return false;
	}

	/**
	 * Rebuilds the list from the backup folder, newest file first.
	 */
	public void buildTable()
	{
		list.clear();
		File[] backups = backupFolder.listFiles();
		if (backups != null)
		{
			Arrays.sort(backups, new Comparator<File>()
			{
				@Override
				public int compare(File object1, File object2)
				{
					return Long.valueOf(object1.lastModified()).compareTo(Long.valueOf(object2.lastModified())) * -1;
				}
			});
			for (File file : backups)
			{
				String fileName = file.getName();
				if (!fileName.startsWith(BACKUP_PREFIX) || !(fileName.endsWith(".encr") || fileName.endsWith(".db")))
					continue;
				HashMap<String, Object> item = new HashMap<String, Object>();
				// The absolute path is stored under "_id"; restoring and deleting go through it.
				item.put("_id", file.getAbsolutePath());
				item.put("filename", fileName);
				item.put("date", new Date(file.lastModified()).toLocaleString());
				item.put("size", Constants.getTitleForSize(file.length()));
				list.add(item);
			}
		}
		m_adapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(baseActivity);
		backupFolder = new File(prefs.getString(Constants.STORAGE_PATH, Environment.getExternalStorageDirectory().getAbsolutePath() + Constants.STORAGE_PATH_DEF));
		if (!backupFolder.exists() && !backupFolder.mkdirs())
			Log.i("HomeBuh", "Can't make directory " + backupFolder.getAbsolutePath());

		list = new ArrayList<HashMap<String, Object>>();
		m_adapter = new SimpleAdapter(baseActivity, list, R.layout.backuplist_item, new String[] { "filename", "date", "size" }, new int[] { R.id.filename, R.id.date, R.id.size });
		buildTable();
		setTitle(R.string.misc_backup);
		setListAdapter(m_adapter);
		addEmptyMessage(R.string.backup_empty);

		// After the exit question (HomeBuhActivity) or from the background timer (HBApp): back up
		// a changed database and close; only the exit logs the user out.
		Intent intent = baseActivity.getIntent();
		Boolean onExit = intent.getBooleanExtra(Constants.BACKUP_ON_EXIT, false);
		Boolean inBackground = intent.getBooleanExtra(Constants.BACKUP_IN_BACKGROUND, false);
		if (onExit || inBackground)
		{
			HBApp ap = (HBApp) baseActivity.getApplication();
			// No account chooser here: the screen closes at once.
			if (ap.isDBChanged() && backup(false) != null && onExit)
				Toast.makeText(baseActivity.getApplicationContext(), R.string.backup_done, Toast.LENGTH_SHORT).show();
			if (onExit)
				ap.logout(false);
			baseActivity.finish();
		}
		return baseView;
	}

	/**
	 * Writes a copy of the database to the backup folder, zip-AES encrypted when encryptFiles is
	 * on, drops the oldest copies over backuplimit and clears dbIsChanged. With backupMode "1" the
	 * copy also goes to Google Drive. Only showUI gives messages and the Drive account chooser.
	 */
	@SuppressLint("SimpleDateFormat")
	File backup(Boolean showUI)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(baseActivity);
		HomeBuhProvider dba = new HomeBuhProvider();
		dba.ConnectToDB(baseActivity.getApplicationContext());
		String dbn = dba.databasePath();
		dba.DisconnectFromDB();
		Log.w("HomeBuh", "Begin backup database " + dbn);

		Boolean encrypt = prefs.getBoolean(Constants.ENCRYPT_DATA, true);
		File bk = new File(backupFolder, BACKUP_PREFIX + new SimpleDateFormat("yyMMddHHmmss").format(new Date()) + (encrypt ? ".encr" : ".db"));
		Boolean ok = false;
		if (dbn != null)
		{
			bk.delete();
			try
			{
				ok = encrypt ? Constants.encrypt(new File(dbn), bk, Constants.BACKUP_PWD) : Constants.copy(new File(dbn), bk);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		if (!ok)
		{
			bk.delete();
			if (showUI)
				Toast.makeText(baseActivity, R.string.backup_error, Toast.LENGTH_LONG).show();
			return null;
		}
		((HBApp) baseActivity.getApplication()).setDBChanged(false);

		// keep at most backuplimit copies, the newest ones
		buildTable();
		int limit = Integer.parseInt(prefs.getString(Constants.BACKUP_LIMIT, "10"));
		for (int i = limit; i < list.size(); i++)
			new File(list.get(i).get("_id").toString()).delete();
		buildTable();

		if (showUI)
			Toast.makeText(baseActivity, R.string.backup_done, Toast.LENGTH_SHORT).show();
		if ("1".equals(prefs.getString(Constants.BACKUP_MODE, "0")))
			uploadToDrive(bk, showUI);
		return bk;
	}

	/**
	 * Copies a backup into the Drive folder of Constants.getBackupFolderId. Without a linked
	 * account the chooser is started (request 18); an authorization request comes back as 19.
	 * Both are handled by onActivityResult2.
	 */
	void uploadToDrive(final File file, final Boolean showUI)
	{
		final Drive service = Constants.getGDriveApi(baseActivity);
		if (service == null)
		{
			if (!showUI)
				return;
			try
			{
				if (Constants.isGPlayAvailable(baseActivity, true) && Constants.checkGetAccountsPermitions(baseActivity))
					baseActivity.startActivityForResult(GoogleAccountCredential.usingOAuth2(baseActivity, Constants.GDRIVE_SCOPE).newChooseAccountIntent(), Constants.REQUEST_ACCOUNT_PICKER);
			}
			catch (ActivityNotFoundException e)
			{
				e.printStackTrace();
				new AlertDialog.Builder(baseActivity).setMessage(R.string.gdrive_gplay_error).setNeutralButton(R.string.ok, null)
						.show().setOwnerActivity(baseActivity);
			}
			return;
		}
		final BaseActivity activity = baseActivity;
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
					body.setTitle(file.getName());
					body.setParents(Arrays.asList(new ParentReference().setId(Constants.getBackupFolderId(service))));
					body.setMimeType(Constants.BINARY_MIME);
					service.files().insert(body, new FileContent(Constants.BINARY_MIME, file)).execute();
					return;
				}
				catch (UserRecoverableAuthIOException e)
				{
					if (showUI)
					{
						activity.startActivityForResult(e.getIntent(), Constants.REQUEST_AUTHORIZATION);
						return;
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				if (showUI)
				{
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							Toast.makeText(activity.getApplicationContext(), R.string.backup_gdrive_error, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}).start();
	}

	// Results of the Drive account chooser (18) and authorization (19), as SyncActivity handles
	// them; both retry the copy of the newest backup.
	public void onActivityResult2(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 18:
				PreferenceManager.getDefaultSharedPreferences(baseActivity).edit().remove(Constants.GDRIVE_ACCOUNT).commit();
				if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null)
				{
					String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
					if (accountName != null)
					{
						PreferenceManager.getDefaultSharedPreferences(baseActivity).edit().putString(Constants.GDRIVE_ACCOUNT, accountName).commit();
						if (!list.isEmpty())
							uploadToDrive(new File(list.get(0).get("_id").toString()), true);
					}
				}
				break;
			case 19:
				if (resultCode == Activity.RESULT_OK)
				{
					if (!list.isEmpty())
						uploadToDrive(new File(list.get(0).get("_id").toString()), true);
				}
				else
					baseActivity.startActivityForResult(GoogleAccountCredential.usingOAuth2(baseActivity, Constants.GDRIVE_SCOPE).newChooseAccountIntent(), Constants.REQUEST_ACCOUNT_PICKER);
				break;
		}
	}

	/**
	 * Replaces the database with a backup the way SyncActivity.finishSync does, resets the PIN
	 * when the protected users changed, and restarts the app.
	 */
	void restore(File backup)
	{
		HomeBuhProvider dba = new HomeBuhProvider();
		dba.ConnectToDB(baseActivity.getApplicationContext());
		Bundle uset = getProtectedUsers(dba);
		String dbn = dba.databasePath();
		dba.DisconnectFromDB();
		Boolean ok = false;
		if (dbn != null)
		{
			File df = new File(dbn);
			File nf = new File(df.getParent() + "/temp");
			nf.delete();
			try
			{
				ok = (backup.getName().endsWith(".encr") ? Constants.decrypt(backup, nf, Constants.BACKUP_PWD) : Constants.copy(backup, nf))
						&& df.delete() && nf.renameTo(df);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			nf.delete();
		}
		if (!ok)
		{
			new AlertDialog.Builder(baseActivity).setMessage(R.string.backup_restore_error).setNeutralButton(R.string.ok, null)
					.show().setOwnerActivity(baseActivity);
			return;
		}
		Log.i("HomeBuh", "restored from " + backup.getAbsolutePath() + " to " + dbn);
		final HBApp ap = (HBApp) baseActivity.getApplication();
		ap.resetDB();

		HomeBuhProvider dba2 = new HomeBuhProvider();
		dba2.ConnectToDB(baseActivity.getApplicationContext());
		if (isUsersChanged(uset, baseActivity, dba2))
		{
			LockManager<MyLockActivity> lockManager = LockManager.getInstance();
			lockManager.getAppLock().disableAndRemoveConfiguration();
			PreferenceManager.getDefaultSharedPreferences(baseActivity).edit().remove("pinEnableAsk").commit();
		}
		dba2.DisconnectFromDB();

		new AlertDialog.Builder(baseActivity).setMessage(R.string.backup_restored).setCancelable(false)
				.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// HomeBuhActivity restarts the app when it resumes.
						ap.isRestarting = true;
						baseActivity.finish();
					}
				}).show().setOwnerActivity(baseActivity);
	}

	void askRestore(final File backup)
	{
		new AlertDialog.Builder(baseActivity).setMessage(R.string.backup_restore_ask)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						restore(backup);
					}
				}).setNegativeButton(R.string.no, null).show().setOwnerActivity(baseActivity);
	}

	@Override
	public void reloadData()
	{
		buildTable();
	}

	@SuppressLint("InlinedApi")
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		// "Back up now" is the FAB; the menu item is added unless both the add button and the FAB
		// are enabled.
		if (!(showAddBtn && showFab))
			menu.add(0, 2, 0, R.string.backup_now).setIcon(Constants.ADD_ACTION_ICON)
					.setShowAsAction(showAddBtn ? MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT : MenuItem.SHOW_AS_ACTION_NEVER);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case 2:
				backup(true);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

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
		HashMap<String, Object> selected = list.get(info.position);
		menu.setHeaderTitle(selected.get("filename").toString());
		menu.add(baseMenuGroupId, Constants.MENU_ITEM_RESTORE, Menu.NONE, R.string.backup_restore);
		menu.add(baseMenuGroupId, 1, Menu.NONE, R.string.menu_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo info;
		// Ignores items from other fragments' context menus.
		if (item.getGroupId() != baseMenuGroupId)
			return false;
		try
		{
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		}
		catch (ClassCastException e)
		{
			Log.e(TAG, "bad menuInfo", e);
			return false;
		}
		final File selected = new File(list.get(info.position).get("_id").toString());
		switch (item.getItemId())
		{
			case Constants.MENU_ITEM_RESTORE:
				askRestore(selected);
				return true;
			case 1:
				new AlertDialog.Builder(baseActivity).setMessage(R.string.delete_warn2)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								selected.delete();
								buildTable();
							}
						}).setNegativeButton(R.string.no, null).show().setOwnerActivity(baseActivity);
				return true;
		}
		return false;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		askRestore(new File(list.get(position).get("_id").toString()));
	}
}
