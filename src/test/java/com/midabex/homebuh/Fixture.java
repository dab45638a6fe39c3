package com.midabex.homebuh;

import android.content.ContentValues;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

/** Rows that tests start from, inserted through the app's provider with the columns its editors write. */
public class Fixture {

	static HBApp app() {
		return (HBApp) RuntimeEnvironment.getApplication();
	}

	static String id(Uri uri) {
		return uri.getLastPathSegment();
	}

	/** A user without a password, remembered with "auto" login, made the current user. */
	static String user(String name) {
		ContentValues v = new ContentValues();
		v.put("Name", name);
		v.put("PassExists", 0);
		v.putNull("Password");
		v.put("LastUser", 1);
		v.put("TruePass", 1);
		String id = id(app().getContentResolver().insert(HomeBuh.Users.CONTENT_URI, v));
		app().setCurrentUser(id);
		return id;
	}

	/** A currency of the current user from the CurrencyList catalogue; the default one becomes the current currency. */
	static String currency(long listId, String shortName, boolean isDefault) {
		ContentValues v = new ContentValues();
		v.put("NameCurrency", shortName);
		v.put("NameFull", shortName);
		v.put("NameShort", shortName);
		v.put("CurrencyList", listId);
		v.put("CurDefault", isDefault ? 1 : 0);
		v.put("NumCurrencyUser", 1);
		v.put("mRate", 1);
		String id = id(app().getContentResolver().insert(HomeBuh.Currency.CONTENT_URI, v));
		if (isDefault)
			app().setCurrentCurrency(id, shortName);
		return id;
	}

	/** An account of the current user. */
	static String account(String name) {
		ContentValues v = new ContentValues();
		v.put("Account", name);
		v.put("NumAccountUser", 1);
		v.put("Hidden", 0);
		return id(app().getContentResolver().insert(HomeBuh.Accounts.CONTENT_URI, v));
	}
}
