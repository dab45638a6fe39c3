package com.midabex.homebuh;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.EnumSet;
import java.util.concurrent.Callable;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	// the sync file password, as SyncActivity writes it
	static final String SYNC_PWD = "SYNC_FILE_PASSWORD_PLACEHOLDER";
	// the Samba share .ci/run starts on 127.0.0.1
	static final String SMB_SHARE = "127.0.0.1/homebuh";

	String accountId;

	@Before
	public void setUp() {
		Fixture.user("Ann");
		Fixture.currency(1, "USD", true);
		accountId = Fixture.account("Cash");
	}

	SyncActivity open() {
		return Robolectric.buildActivity(SyncActivity.class, new Intent(Fixture.app(), SyncActivity.class)).setup().get();
	}

	void click(SyncActivity a, int id) {
		a.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	String dialogText() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	// the AsyncTasks run on their own threads and post their results to the main looper
	void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 600 && !done.call(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.call());
	}

	// what the desktop version does with hbuh.sync: it changes a row, records itself as a sync
	// agent and hands the database back
	void desktop(File in, File out) {
		File db = new File(Fixture.app().getCacheDir(), "desktop.db");
		db.delete();
		assertTrue(Constants.decrypt(in, db, SYNC_PWD));
		SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		d.execSQL("update Accounts set Account=? where _id=?", new Object[] { "Bank", accountId });
		d.execSQL("insert into Sync (ClientID, LastSync) values (?, strftime('%s','now'))", new Object[] { "desktop" });
		d.close();
		out.delete();
		assertTrue(Constants.encrypt(db, out, SYNC_PWD));
		db.delete();
	}

	// OK on "restart", then what the relaunch does: reconnect, log in, pick the currency
	void restart(SyncActivity a) {
		assertEquals(a.getString(R.string.sync_ok2), dialogText());
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(a.isFinishing() && Fixture.app().isRestarting);
		Fixture.app().restartApps(a);
		assertTrue(Fixture.app().Login());
		Fixture.app().getCurrentCurrency();
	}

	String accountName() {
		Cursor c = Fixture.app().getContentResolver().query(Uri.withAppendedPath(HomeBuh.Accounts.CONTENT_URI, accountId), null, null, null, null);
		c.moveToFirst();
		String name = c.getString(c.getColumnIndex("Account"));
		c.close();
		return name;
	}

	@Test
	public void usbRoundTrip() {
		SyncActivity a = open();
		click(a, R.id.sync_usb);
		File sync = a.syncFile, ok = a.syncFileOK;
		assertTrue(sync.exists());
		assertEquals(Environment.getExternalStorageDirectory(), sync.getParentFile());

		desktop(sync, ok);
		click(a, R.id.sync_ok);
		assertFalse(sync.exists() || ok.exists());
		restart(a);
		assertEquals("Bank", accountName());

		// the desktop is now a sync agent: a delete only marks the row
		Fixture.app().getContentResolver().delete(Uri.withAppendedPath(HomeBuh.Accounts.CONTENT_URI, accountId), null, null);
		SQLiteDatabase db = SQLiteDatabase.openDatabase(Fixture.app().getDatabasePath("homebuh.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("select Deleted from Accounts where _id=?", new String[] { accountId });
		assertTrue(c.moveToFirst());
		assertTrue(c.getInt(0) > 0);
		c.close();
		db.close();
	}

	@Test
	public void cancelRemovesFiles() {
		SyncActivity a = open();
		click(a, R.id.sync_usb);
		File sync = a.syncFile;
		assertTrue(sync.exists());
		click(a, R.id.sync_cancel);
		assertFalse(sync.exists());
		assertEquals(a.getString(R.string.sync_cancel2), dialogText());
	}

	@Test
	public void smbRoundTrip() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(Fixture.app()).edit().putString(Constants.SMB_ADDRESS, SMB_SHARE).commit();

		// the preferences' connection check
		PrefsActivity p = Robolectric.buildActivity(PrefsActivity.class).setup().get();
		Preference check = p.findPreference(Constants.SMB_CHECK);
		ListAdapter items = p.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItem(i) == check)
				shadowOf(p.getListView()).performItemClick(i);
		}
		assertEquals(p.getString(R.string.check_smb_ok), dialogText());

		final SyncActivity a = open();
		click(a, R.id.sync_smb);
		final Constants.SMBObj smb = Constants.getSMBFolder(a);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.syncFile != null;
			}
		});
		assertTrue(smb.share.fileExists(smb.syncFilePath));

		// the desktop takes hbuh.sync from the share and puts back hbuh.sync.ok
		File in = new File(Fixture.app().getCacheDir(), "in"), out = new File(Fixture.app().getCacheDir(), "out");
		com.hierynomus.smbj.share.File f = smb.share.openFile(smb.syncFilePath, EnumSet.of(AccessMask.GENERIC_READ), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null);
		FileOutputStream os = new FileOutputStream(in);
		f.read(os);
		os.close();
		f.close();
		desktop(in, out);
		f = smb.share.openFile(smb.okSyncFilePath, EnumSet.of(AccessMask.GENERIC_WRITE), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OVERWRITE_IF, null);
		FileInputStream is = new FileInputStream(out);
		f.write(new com.hierynomus.smbj.io.InputStreamByteChunkProvider(is));
		is.close();
		f.close();

		click(a, R.id.sync_ok);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null && dialogText().equals(a.getString(R.string.sync_ok2));
			}
		});
		assertFalse(smb.share.fileExists(smb.syncFilePath) || smb.share.fileExists(smb.okSyncFilePath));
		restart(a);
		assertEquals("Bank", accountName());
	}

	@Test
	public void cloudChannelsEndInTheAppsMessages() {
		SyncActivity a = open();
		click(a, R.id.sync_dropbox);
		assertEquals(a.getString(R.string.db_notlinked), dialogText());
		// no Google Play services here: the app's check shows their message and starts nothing
		AlertDialog dropbox = ShadowAlertDialog.getLatestAlertDialog();
		click(a, R.id.sync_gdrive);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() != dropbox);
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
