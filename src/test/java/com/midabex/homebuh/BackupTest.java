/*
 * Robolectric tests of the backup list and the background backup, against a real folder under
 * external storage. setUp creates user Ann, USD as default and account Cash, and keeps that
 * account's id so the tests can rename it and read the name back. One test backs up, changes the
 * data and restores the backup. The other checks that the backup limit removes the oldest file,
 * and that an exit with no changes makes no new backup.
 */
package com.midabex.homebuh;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

	String accountId;
	File folder;

	@Before
	public void setUp() {
		Fixture.user("Ann");
		Fixture.currency(1, "USD", true);
		accountId = Fixture.account("Cash");
		// Backups are written and counted in this folder: the external storage root plus
		// Constants.STORAGE_PATH_DEF.
		folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + Constants.STORAGE_PATH_DEF);
	}

	// the backup list as menu db_backup / drawer 17 opens it
	BaseListActivity open(Intent intent) {
		return Robolectric.buildActivity(BaseListActivity.class, intent.setData(HomeBuh.BACKUPLIST_CONTENT_URI)).setup().get();
	}

	static String accountName(String id) {
		return Fixture.value(Uri.withAppendedPath(HomeBuh.Accounts.CONTENT_URI, id), "Account", null);
	}

	@Test
	public void backUpChangeRestore() {
		BaseListActivity a = open(new Intent(Fixture.app(), BaseListActivity.class));
		BackupListFragment f = (BackupListFragment) Fixture.content(a);
		f.fab.performClick();
		// Pressing the fab writes one backup, which is the only item in the list.
		assertEquals(1, f.getListAdapter().getCount());
		assertTrue(f.m_adapter.getItem(0).toString().contains(".encr"));
		assertFalse(Fixture.app().isDBChanged());

		ContentValues v = new ContentValues();
		v.put("Account", "Bank");
		Fixture.app().getContentResolver().update(Uri.withAppendedPath(HomeBuh.Accounts.CONTENT_URI, accountId), v, null, null);
		assertEquals("Bank", accountName(accountId));

		// Restoring the only backup: confirm it, dismiss the notice, then relaunch so the restored
		// file is read and the rename to Bank is undone.
		shadowOf(f.getListView()).performItemClick(0);
		Fixture.dialogButton(AlertDialog.BUTTON_POSITIVE);
		Fixture.dialogButton(AlertDialog.BUTTON_NEUTRAL);
		// HomeBuhActivity, resumed with isRestarting, restarts the app over the new file
		Fixture.relaunch(a);
		assertEquals("Cash", accountName(accountId));
	}

	@Test
	public void limitDropsOldestBackup() {
		folder.mkdirs();
		File oldest = new File(folder, "homebuh_010101000000.db");
		File older = new File(folder, "homebuh_020101000000.db");
		// Marks the database as changed, so the background run below makes a backup.
		Fixture.app().setDBChanged(true);
		try {
			assertTrue(oldest.createNewFile() && older.createNewFile());
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
		// The earlier time makes oldest the file dropped once a third backup passes the limit of
		// 2.
		oldest.setLastModified(1000000000000L);
		older.setLastModified(1100000000000L);
		PreferenceManager.getDefaultSharedPreferences(Fixture.app()).edit().putString(Constants.BACKUP_LIMIT, "2").commit();

		// HBApp's background run: back up the changed database and close
		BackupActivity b = Robolectric.buildActivity(BackupActivity.class, new Intent(Fixture.app(), BackupActivity.class)
				.putExtra(Constants.BACKUP_IN_BACKGROUND, true).setData(HomeBuh.BACKUPLIST_CONTENT_URI)).setup().get();
		assertTrue(b.isFinishing());
		assertFalse(oldest.exists());
		assertTrue(older.exists());
		// Two old files plus one new backup, capped at 2: the oldest goes, leaving older and the
		// new one.
		assertEquals(2, folder.list().length);
		assertFalse(Fixture.app().isDBChanged());

		// the confirmed exit: nothing changed since, so no new backup; the user is logged out
		BaseListActivity a = open(new Intent(Fixture.app(), BaseListActivity.class).putExtra(Constants.BACKUP_ON_EXIT, true));
		assertTrue(a.isFinishing());
		assertTrue(older.exists());
		assertEquals(2, folder.list().length);
		// The exit logs the user out by clearing currentUserID.
		assertNull(PreferenceManager.getDefaultSharedPreferences(Fixture.app()).getString("currentUserID", null));
	}
}
