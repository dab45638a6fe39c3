/*
 * Tests the sync exchange with a desktop side. SyncActivity writes an encrypted sync file over a
 * channel, either external storage for USB or an SMB share. desktop() plays the other side: it
 * decrypts the file, renames the account, adds itself to Sync and encrypts the result as the OK
 * file. Pressing sync_ok then imports that file and the app asks for a restart. Each round trip
 * checks that both files are gone and the account is renamed; the USB one also checks that a later
 * delete only marks the row. Cancel and the Dropbox and Drive buttons are checked for the messages
 * they end in.
 */
package com.midabex.homebuh;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.EnumSet;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		Fixture.user("Ann");
		Fixture.currency(1, "USD", true);
		accountId = Fixture.account("Cash");
	}

	SyncActivity open() {
		// Built with an explicit intent naming the activity and run through the full lifecycle.
		return Robolectric.buildActivity(SyncActivity.class, new Intent(Fixture.app(), SyncActivity.class)).setup().get();
	}

	// what the desktop version does with hbuh.sync: it changes a row, records itself as a sync
	// agent and hands the database back
	void desktop(File in, File out) {
		// A scratch database in the cache directory, deleted first so no file from an earlier run
		// remains.
		File db = new File(Fixture.app().getCacheDir(), "desktop.db");
		db.delete();
		// Decryption must succeed with the same password the app uses, or the test fails before
		// any change is made.
		assertTrue(Constants.decrypt(in, db, SYNC_PWD));
		SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		d.execSQL("update Accounts set Account=? where _id=?", new Object[] { "Bank", accountId });
		// Once imported, this Sync row makes the desktop a sync agent, which the delete check in
		// usbRoundTrip relies on.
		d.execSQL("insert into Sync (ClientID, LastSync) values (?, strftime('%s','now'))", new Object[] { "desktop" });
		d.close();
		// Any old OK file is removed before encryption writes a new one, and the plain scratch
		// copy is deleted afterwards.
		out.delete();
		assertTrue(Constants.encrypt(db, out, SYNC_PWD));
		db.delete();
	}

	// OK on "restart", then the relaunch
	void restart(SyncActivity a) {
		assertEquals(a.getString(R.string.sync_ok2), Fixture.dialogMessage());
		// The neutral button answers the restart prompt; relaunch then rebuilds the app on the
		// imported database.
		Fixture.dialogButton(AlertDialog.BUTTON_NEUTRAL);
		Fixture.relaunch(a);
	}

	@Test
	public void usbRoundTrip() {
		SyncActivity a = open();
		Fixture.click(a, R.id.sync_usb);
		File sync = a.syncFile, ok = a.syncFileOK;
		assertTrue(sync.exists());
		// The USB channel puts the file directly in the root of external storage.
		assertEquals(Environment.getExternalStorageDirectory(), sync.getParentFile());

		desktop(sync, ok);
		Fixture.click(a, R.id.sync_ok);
		// After the import both the sync file and the OK file are removed.
		assertFalse(sync.exists() || ok.exists());
		restart(a);
		assertEquals("Bank", BackupTest.accountName(accountId));

		// the desktop is now a sync agent: a delete only marks the row
		Fixture.app().getContentResolver().delete(Uri.withAppendedPath(HomeBuh.Accounts.CONTENT_URI, accountId), null, null);
		// homebuh.db is opened directly, read-only, so that the Deleted flag itself can be read.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(Fixture.app().getDatabasePath("homebuh.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("select Deleted from Accounts where _id=?", new String[] { accountId });
		assertTrue(c.moveToFirst());
		// Deleted greater than zero means the row is still there, only marked.
		assertTrue(c.getInt(0) > 0);
		c.close();
		db.close();
	}

	@Test
	public void cancelRemovesFiles() {
		SyncActivity a = open();
		Fixture.click(a, R.id.sync_usb);
		File sync = a.syncFile;
		assertTrue(sync.exists());
		Fixture.click(a, R.id.sync_cancel);
		// Cancel deletes the written file and then shows sync_cancel2.
		assertFalse(sync.exists());
		assertEquals(a.getString(R.string.sync_cancel2), Fixture.dialogMessage());
	}

	@Test
	public void smbRoundTrip() throws Exception {
		// The share address is stored before any screen opens, so both the connection check and
		// the sync read it.
		PreferenceManager.getDefaultSharedPreferences(Fixture.app()).edit().putString(Constants.SMB_ADDRESS, SMB_SHARE).commit();

		// the preferences' connection check
		PrefsActivity p = Robolectric.buildActivity(PrefsActivity.class).setup().get();
		Fixture.clickPreference(p, Constants.SMB_CHECK);
		assertEquals(p.getString(R.string.check_smb_ok), Fixture.dialogMessage());

		SyncActivity a = open();
		Fixture.click(a, R.id.sync_smb);
		// getSMBFolder gives the share and the paths of the sync file and the OK file used below.
		Constants.SMBObj smb = Constants.getSMBFolder(a);
		assertNotNull(a.syncFile);
		assertTrue(smb.share.fileExists(smb.syncFilePath));

		// the desktop takes hbuh.sync from the share and puts back hbuh.sync.ok
		File in = new File(Fixture.app().getCacheDir(), "in"), out = new File(Fixture.app().getCacheDir(), "out");
		// Reads the file the app wrote; FILE_OPEN requires that it already exists.
		com.hierynomus.smbj.share.File f = smb.share.openFile(smb.syncFilePath, EnumSet.of(AccessMask.GENERIC_READ), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null);
		FileOutputStream os = new FileOutputStream(in);
		f.read(os);
		os.close();
		f.close();
		desktop(in, out);
		// FILE_OVERWRITE_IF creates the OK file or replaces an old one.
		f = smb.share.openFile(smb.okSyncFilePath, EnumSet.of(AccessMask.GENERIC_WRITE), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OVERWRITE_IF, null);
		FileInputStream is = new FileInputStream(out);
		f.write(new com.hierynomus.smbj.io.InputStreamByteChunkProvider(is));
		is.close();
		f.close();

		Fixture.click(a, R.id.sync_ok);
		// The import from the share removes both files from it.
		assertFalse(smb.share.fileExists(smb.syncFilePath) || smb.share.fileExists(smb.okSyncFilePath));
		restart(a);
		assertEquals("Bank", BackupTest.accountName(accountId));
	}

	@Test
	public void cloudChannelsEndInTheAppsMessages() {
		SyncActivity a = open();
		Fixture.click(a, R.id.sync_dropbox);
		// No account is linked in the test, so the Dropbox button answers with db_notlinked.
		assertEquals(a.getString(R.string.db_notlinked), Fixture.dialogMessage());
		// no Google Play services here: the app's check shows their message and starts nothing
		AlertDialog dropbox = ShadowAlertDialog.getLatestAlertDialog();
		Fixture.click(a, R.id.sync_gdrive);
		// The Drive button must show a different dialog from the Dropbox one and start no
		// activity.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() != dropbox);
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
