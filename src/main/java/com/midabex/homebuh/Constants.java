/*
 * Static toolbox shared across the app. It holds the keys for SharedPreferences and screen
 * arguments, the ids for menus, dialogs and requests, and the number and date formatters. Its
 * helpers reach Dropbox, Google Drive and SMB shares, zip files with AES, encode registration keys
 * and check licensing. Nearly all members are static, so the formatter fields, the cached mode,
 * the expiry fields and the tracked dates are process-wide state that later calls read.
 * initFormatter should run after the locale changes so that parse, MYMONEY and Currency agree on
 * separators. The storage helpers return null or false instead of throwing when settings are
 * missing or a connection fails, so callers must check the result.
 */
package com.midabex.homebuh;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Menu;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.security.bc.BCSecurityProvider;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.common.SMBRuntimeException;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Every member is static, including the nested SMBObj, so the class is used through its name.
 */
public class Constants {
	public static final String TAG = "HomeBuh";

	public static final String BINARY_MIME = "application/octet-stream";
	public static final String XZIP_MIME = "application/x-zip";
	/**
	 * These are bare file names with a leading slash. getSMBFolder strips the slash and appends
	 * each name to the share path. getSMBFile then opens the marker read-only and the sync file
	 * for overwrite.
	 */
	public static final String SYNC_FILE = "/hbuh.sync";
	public static final String SYNC_FILE_OK = "/hbuh.sync.ok";

	public static final int HeaderListColorDark = Color.rgb(45, 45, 45);
	public static final int HeaderListColorLight = Color.rgb(200, 200, 200);
	public static final int FooterListColorDark = Color.rgb(20, 20, 20);
	public static final int FooterListColorLight = Color.rgb(225, 225, 225);

	public static final int balanceRedColor = Color.argb(255, 204, 0, 0);
	public static final int balanceAlternateRedColor = Color.argb(255, 255, 158, 128);

	public static final String PREMIUM_SLIDE = "premiumSlide";

	/**
	 * Keys under which settings and screen values are saved. The helpers below read the SMB_*,
	 * GDRIVE_ACCOUNT, REG_KEY and PINCODE_TIMEOUT keys from the default SharedPreferences, so
	 * changing a value here orphans what users have already saved.
	 */
	public static final String CURRENT_CURRENCY_ID = "currentCurrencyID";
	public static final String CURRENT_CURRENCY_SHORT = "currentCurrencyShort";
	public static final String CURRENT_THEME = "currentTheme2";
	public static final String CURRENT_FONTSCALE = "currentFontScale";
	public static final String DELETE_WARNING = "deletewarning";
	public static final String ALLOW = "allow";
	public static final String DONT_ALLOW = "dont_allow";
	public static final String CURRENT_LANGUAGE = "currentLanguage";
	public static final String DUBLICATE_FROM = "dublicateUri";
	public static final String BACKUP_ON_EXIT = "backuponexit";
	public static final String ANALYTICS = "analyticsSend";
	public static final String INTENTDATA_CONTENT = "intentData";
	public static final String CURRENT_USER_ID = "currentUserID";
	public static final String DEFAULT_CURRENCY_ID = "defaultCurrencyID";
	public static final String MONEY_OUT_CONTENT = "moneyout";
	public static final String MONEY_IN_CONTENT = "moneyin";
	public static final String CURRENCY_OUT_CONTENT = "currencyout";
	public static final String CURRENCY_IN_CONTENT = "currencyin";
	public static final String CUR_CONTENT = "rep_cur";
	public static final String REPPERIOD_CONTENT = "rep_period";
	public static final String REPPERIOD_TYPE_CONTENT = "rep_period_type";
	public static final String ISEXPENSES_CONTENT = "isExpenses";
	public static final String ISCREDITORS_CONTENT = "isCreditors";
	public static final String SELECTION_CONTENT = "selection";
	public static final String FILTER_CONTENT = "listFilter";
	public static final String GROUP_LIST_BY_DATE = "groupListByDate";
	public static final String LAST_PLANEVENTS_CHECK = "LAST_PLANEVENTS_CHECK";
	public static final String BACKUP_IN_BACKGROUND = "backupinbackground";
	public static final String REG_KEY = "registration key";
	public static final String SHOW_FAB = "alwaysShowFab";
	public static final String BACKUP_LIMIT = "backuplimit";
	public static final String PARSE_SMS = "parsesms";
	public static final String SMS_TEMPLATES = "parsesmstemplates";
	public static final String FAB_COLOR = "FabColor";
	public static final String BACKUP_PWD = "43fdhjks^#@khjdsj^3kjh,i873\\f.123";
	/**
	 * Its UTF-8 bytes serve directly as the AES key in encode and decode. Changing this string
	 * makes every previously encoded registration key unreadable.
	 */
	public static final String SALT = "HomeBuh6.android";
	public static final String SHOW_AT_START = "showAtStart";
	public static final String ALWAYS_SHOW_REMOVE_FILTER = "alwaysShowRemoveFilter";
	public static final String ALWAYS_SHOW_ADD = "alwaysShowAdd";
	public static final String ALWAYS_SHOW_LIST_FOOTER = "alwaysShowListFooter";
	public static final String GDRIVE_ACCOUNT = "google drive account";
	public static final String SMB_ADDRESS = "smb_address";
	public static final String SMB_LOGIN = "smb_login";
	public static final String SMB_PASSWORD = "smb_password";
	public static final String SMB_DOMAIN = "smb_domain";
	public static final String SMB_ANONYMOUS = "smb_anonymous";
	public static final String SMB_CHECK = "checksmb";
	public static final String SYNC_PWD = "sync_file_homebuh_top_secret_password";
	public static final String SAVED_PSTATE = "savedPState";
	public static final String BACKUP_MODE = "backupMode";

	public static final String SAVED_INC_ACCOUNT_ID = "savedincaccountID";
	public static final String SAVED_INC_CATEGORY_ID = "savedinccategoryID";
	public static final String SAVED_EXP_ACCOUNT_ID = "savedexpaccountID";
	public static final String SAVED_EXP_CATEGORY_ID = "savedexpcategoryID";
	public static final String SAVED_DEB_ACCOUNT_ID = "saveddebaccountID";
	public static final String SAVED_DEB_CATEGORY_ID = "saveddebcategoryID";
	public static final String SAVED_CRE_ACCOUNT_ID = "savedcreaccountID";
	public static final String SAVED_CRE_CATEGORY_ID = "savedcrecategoryID";
	public static final String SAVED_EXCHANGE_ACCOUNT_ID = "savedexchangepaccountID";

	public static final String SHORT_ACCOUNTS_MODE = "shortListAccountsMode";
	public static final String ACCOUNTS_ORDER = "account_order";
	public static final String STORAGE_PATH = "backupPath";
	public static final String STORAGE_PATH_DEF = "/Keepsoft/homebuh5";
	public static final String ENCRYPT_DATA = "encryptFiles";
	public static final String HAVE_SYNC_AGENTS = "haveSyncAgents";
	public static final String SKIP_DONE_CRED_CONTENT = "skip done cred";
	public static final String PINCODE = "pincode";
	public static final String PINCODE_ENABLE_ACTION = "EnablePin";
	public static final String PINCODE_TIMEOUT = "pincode_timeout";

	/**
	 * The Dropbox token lives in this separate preferences file rather than the default one, so
	 * clearDBKeys can wipe the whole file without touching other settings.
	 */
	private static final String ACCOUNT_PREFS_NAME = "DB_pref_keys2";
	private static final String ACCESS_SECRET_NAME = "ACCESS_TOKEN";

	public static final String ACTIVATION_EMAIL = "ACTIVATION_EMAIL";
	public static final String ACTIVATION_CODE = "ACTIVATION_CODE";

	/**
	 * Scopes handed to GoogleAccountCredential in getGDriveApi. Full Drive access is needed
	 * because getBackupFolderId creates ordinary folders under the Drive root, not only in the
	 * app-data area.
	 */
	public static final List<String> GDRIVE_SCOPE = Arrays.asList("https://www.googleapis.com/auth/drive",
			"https://www.googleapis.com/auth/drive.appdata");

	/**
	 * Drawable for each saved account image number. Slot 0 is null, so number 0 means no picture.
	 * Numbers map to drawables by position in this list, not by drawable name, so new entries
	 * belong at the end to keep saved numbers pointing at the same picture.
	 */
	public static final Integer ACCOUNT_IMAGES[] = new Integer[]{
			null,
			R.drawable.a13,
			R.drawable.a01,
			R.drawable.a12,
			R.drawable.a02,
			R.drawable.a03,
			R.drawable.a04,
			R.drawable.a05,
			R.drawable.a06,
			R.drawable.a11,
			R.drawable.a10,
			R.drawable.a14,
			R.drawable.a07,
			R.drawable.a08,
			R.drawable.a09,
			R.drawable.a15,
			R.drawable.a16,
			R.drawable.a17,
			R.drawable.a18
	};

	/**
	 * Returns null for a null, negative or out-of-range number instead of throwing. With nineteen
	 * slots, 1 gives a13 and 19 gives null.
	 */
	public static Integer ACCOUNT_IMAGES_GET(Integer imageNumber) {
		if ((imageNumber == null) || (imageNumber < 0) || (imageNumber >= ACCOUNT_IMAGES.length)) return null;
		return ACCOUNT_IMAGES[imageNumber];
	}

	/**
	 * Menu.FIRST is 1, so the derived ids fall between 1 and 33 and stay clear of the fixed ids
	 * 101 to 114 and 1001. A new id must differ from all of these to be told apart in one menu.
	 */
	public static final int MENU_ITEM_CLOSE = 101;
	public static final int MENU_ITEM_OK = 111;
	public static final int MENU_ITEM_CANCEL = 112;
	public static final int MENU_ITEM_MORE = 114;
	public static final int MENU_ITEM_DELETE = Menu.FIRST;
	public static final int MENU_ITEM_INSERT = Menu.FIRST + 1;
	public static final int MENU_ITEM_FILTER = Menu.FIRST + 2;
	public static final int MENU_ITEM_RESTORE = Menu.FIRST + 3;
	public static final int MENU_ITEM_CHANGE = Menu.FIRST + 4;
	public static final int MENU_ITEM_COPY = Menu.FIRST + 5;
	public static final int MENU_ITEM_SUBCATEGORY = Menu.FIRST + 6;
	public static final int MENU_ITEM_CREDITORSBACK = Menu.FIRST + 7;
	public static final int MENU_ITEM_DUBLICATE = Menu.FIRST + 8;
	public static final int MENU_ITEM_CURRENCY = Menu.FIRST + 9;
	public static final int MENU_ITEM_PROP = Menu.FIRST + 10;
	public static final int MENU_ITEM_CHARTS_ID = Menu.FIRST + 18;
	public static final int MENU_ITEM_RATE_CHART = Menu.FIRST + 19;
	public static final int MENU_ITEM_EXPINC_CHART = Menu.FIRST + 20;
	public static final int MENU_ITEM_REST_CHART = Menu.FIRST + 21;
	public static final int MENU_ITEM_BYDATE_CHART = Menu.FIRST + 22;

	public static final int MENU_ITEM_DELALL = Menu.FIRST + 15;
	public static final int MENU_ITEM_DELETE_ID = Menu.FIRST + 16;
	public static final int MENU_ITEM_REPORTS_ID = Menu.FIRST + 17;

	public static final int MENU_ITEM_SORT_ALPHA = Menu.FIRST + 27;
	public static final int MENU_ITEM_SORT_NUM = Menu.FIRST + 28;
	public static final int MENU_ITEM_SORT = Menu.FIRST + 29;
	public static final int MENU_ITEM_SHORT_ACCOUNT_MODE = Menu.FIRST + 30;
	public static final int MENU_ITEM_SHORT_ACCOUNT_DEFAULT = Menu.FIRST + 31;
	public static final int MENU_ITEM_SHORT_ACCOUNT_COMPACT = Menu.FIRST + 32;


	public static final int MENU_ITEM_HIDE = Menu.FIRST + 23;
	public static final int MENU_ITEM_SHOW = Menu.FIRST + 24;
	public static final int MENU_ITEM_SHOWHIDDEN = Menu.FIRST + 25;
	public static final int MENU_ITEM_NOSHOWHIDDEN = Menu.FIRST + 26;


	public static final int MENU_ITEM_ACTIVATE = 1001;

	/**
	 * Dialog ids share one range with the date and password ids further down (1 to 13 in all, all
	 * distinct), so a new id must not reuse any of them.
	 */
	public static final int DIALOG_PROGRESS = 9;
	public static final int DIALOG_ASK_QUESTION = 8;
	public static final int DIALOG_ASK_PASSWORD = 12;
	public static final int DIALOG_ASK_PIN_ENABLE = 13;
	public static final int DIALOG_SAMSUNG_3MFREE = 11;
	public static final int DIALOG_LVL = 10;

	/**
	 * Chunk size, in bytes, for copying a zip entry to disk in decrypt.
	 */
	private static final int BUFF_SIZE = 4096;

	/**
	 * Codes for launched screens and requests. Together with the four request codes below they are
	 * distinct values from 0 to 27, which keeps results from different sources apart.
	 */
	public static final int LoginSubActivity = 0;
	public static final int PrimarySubActivity = 1;
	public static final int SecondarySubActivity = 2;
	public static final int CalculatorSubActivity = 3;
	public static final int CatSubActivity = 4;
	public static final int SCatSubActivity = 5;
	public static final int AccSubActivity = 6;
	public static final int UnitSubActivity = 7;
	public static final int PrefsSubActivity = 12;
	public static final int ActivateEditSubActivity = 13;
	public static final int SyncSubActivity = 14;
	public static final int BackupSubActivity = 15;
	public static final int ExEventsSubActivity = 16;
	public static final int ReLoginSubActivity = 17;
	public static final int FilterSubActivity = 20;
	public static final int FilterSubActivity2 = 25;
	public static final int InEventsSubActivity = 23;
	public static final int PremiumPurchase = 24;
	public static final int CheckPinCode = 26;
	public static final int EnablePinCode = 27;



	public static final int PERMISSIONS_REQUEST_GET_ACCOUNTS = 22;
	public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 21;
	public static final int REQUEST_ACCOUNT_PICKER = 18;
	public static final int REQUEST_AUTHORIZATION = 19;

	public static final int STATE_EDIT = 0;
	public static final int STATE_INSERT = 1;
	public static final int STATE_DELETE = 2;

	public static final int DATE_DIALOG_ID = 1;
	public static final int DATE_DIALOG_ID_FROM = 2;
	public static final int DATE_DIALOG_ID_TO = 3;
	public static final int MONTHYEARDATESELECTOR_ID = 5;
	public static final int MONTHYEARDATESELECTOR2_ID = 6;
	public static final int PASSWORD_ID = 7;

	/**
	 * Today's local calendar date as a Date at 00:00 UTC, built by nowC.
	 */
	public static Date now() {
		return nowC().getTime();
	}

	/**
	 * Reads the year, month and day in the device zone before anything else, because clear() wipes
	 * every field. It then rebuilds the same calendar date at midnight UTC, so two calls on the
	 * same local day give equal values whatever the clock time. This matches the UTC formatting in
	 * unix2str.
	 */
	public static Calendar nowC() {
		final Calendar cCalendar = Calendar.getInstance();

		int mYear = cCalendar.get(Calendar.YEAR);
		int mMonth = cCalendar.get(Calendar.MONTH);
		int mDay = cCalendar.get(Calendar.DAY_OF_MONTH);

		// Switching the zone after reading the fields keeps the local day: a device ahead of UTC
		// late in the evening still gets its own date, not the UTC one.
		cCalendar.setTimeZone(UTC);
		cCalendar.clear();
		cCalendar.set(mYear, mMonth, mDay);

		return cCalendar;
	}

	/**
	 * Returns the part of versionName before the first dot, so only the major number is reported.
	 * If the package cannot be found, it falls back to the text 6.
	 */
	public static String appVer(final Context ctx) {
		final PackageManager packageManager = ctx.getPackageManager();
		try {
			final PackageInfo packageInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
			final String[] ver = packageInfo.versionName.split("\\.");
			return ver[0];
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "6";
	}

	/**
	 * Recreates the formatters and separator fields so they follow the default locale at the time
	 * of the call. The field initializers do the same once at class load, so calling this after a
	 * locale switch keeps parse, MYMONEY and Currency consistent.
	 */
	public static void initFormatter() {
		Constants.NUMERICFORMATTER = new DecimalFormat("#,##0");
		Constants.MYMONEYFORMATTER = new DecimalFormat("#,##0.00");
		Constants.MYMONEYFORMATTER3 = new DecimalFormat("#,##0.00#");
		Constants.MYMONEYFORMATTER4 = new DecimalFormat("#,##0.0000");
		decimalSeparator = Constants.MYMONEYFORMATTER.getDecimalFormatSymbols().getDecimalSeparator();
		groupingSeparator = Constants.MYMONEYFORMATTER.getDecimalFormatSymbols().getGroupingSeparator();
		groupingSeparatorUsed = Constants.MYMONEYFORMATTER.isGroupingUsed();
		// Formats zero as currency in the default locale and checks whether the text begins with
		// that locale's currency symbol. The result decides which side of the number Currency puts
		// the short currency name.
		showCurrencyShortAtStart = DecimalFormat.getCurrencyInstance().format(0.0).startsWith(Constants.MYMONEYFORMATTER.getDecimalFormatSymbols().getCurrencySymbol());
	}

	/**
	 * Column name lists for queries; each starts with the row id column _id.
	 */
	public static final String[] PROJECTION_CURRENCY = new String[]{
			"_id",
			"NameFull",
	};

	public static final String[] PROJECTION_ACCOUNT = new String[]{
			"_id",
			"Account",
			"Image"
	};

	public static final String[] PROJECTION_CATEGORY = new String[]{
			"_id",
			"Category",
			"Parent",
			"Unit"
	};

	public static final String[] PROJECTION_UNIT = new String[]{
			"_id",
			"Unit"
	};

	public static final String[] PROJECTION_RATE = new String[]{
			"_id",
			"Rate",
			"MyDate"
	};

	public static final String USER_CONTENT = "user";
	public static final String SB_MONEY_CONTENT = "start_balans_money";
	public static final String SB_DATE_CONTENT = "start_balans_date";
	public static final String PASSWORD_CONTENT = "password";
	public static final String PASSWORD2_CONTENT = "password2";
	public static final String RATE_CONTENT = "rate";
	public static final String CURFULL_CONTENT = "curfull";
	public static final String CURSHORT_CONTENT = "curshort";
	public static final String CURDEFAULT_CONTENT = "curdef";
	public static final String CURLIST_CONTENT = "curlist";
	public static final String CURNAME_CONTENT = "curname";
	public static final String CURMRATE_CONTENT = "curmrate";
	public static final String CURNUMUSER_CONTENT = "curnumuser";
	public static final String FIO_CONTENT = "fio";
	public static final String DISCOUNT_CONTENT = "discount";
	public static final String PERCENT_CONTENT = "percent";
	public static final String PERIOD_CONTENT = "period";
	public static final String PERCENTSTR_CONTENT = "percentstr";
	public static final String PERIODSTR_CONTENT = "periodstr";
	public static final String MYDATE_CONTENT = "mydate";
	public static final String DAYS_CONTENT = "days";
	public static final String DAYS2_CONTENT = "days2";
	public static final String ANSWER_CONTENT = "answer";
	public static final String QUESTION_CONTENT = "question";
	public static final String IMAGE_CONTENT = "image";
	public static final String NAME_CONTENT = "name";
	public static final String NOTE_CONTENT = "note";
	public static final String UNIT_CONTENT = "unit";
	public static final String STATUS_CONTENT = "status";
	public static final String MYMONEY_CONTENT = "mymoney";
	public static final String MULTIPLY_CONTENT = "multiply";
	public static final String ANNUITET_CONTENT = "annuitet";
	public static final String DIGITS_CONTENT = "digits";
	public static final String USECRED_CONTENT = "usecred";
	public static final String ACCOUNTIN_CONTENT = "accountin";
	public static final String ACCOUNTOUT_CONTENT = "accountout";
	public static final String ACCOUNTOUT_SEL_CONTENT = "accountoutsel";
	public static final String ACCOUNTNUMUSER_CONTENT = "accountnumuser";
	public static final String ACCOUNT_CONTENT = "account";
	public static final String ACCOUNTHIDDEN_CONTENT = "accounthidden";
	public static final String CATEGORY_CONTENT = "category";
	public static final String CATEGORY_CONTENT_TEXT = "category_text";
	public static final String SUBCATEGORY_CONTENT = "subcategory";
	public static final String SUBCATEGORY_CONTENT_TEXT = "subcategory_text";
	public static final String QUANTITY_CONTENT = "quantity";
	public static final String MYDATE_FROM_CONTENT = "mydatefrom";
	public static final String MYDATE_TO_CONTENT = "mydateto";
	public static final String GROUPBYDATE_CONTENT = "groupbydate";
	public static final String NUMCURRENCY_CONTENT = "numcurrency";
	public static final String USEACC_CONTENT = "useacc";
	public static final String USECAT_CONTENT = "usecat";
	public static final String USESUBCAT_CONTENT = "usesubcat";
	public static final String USEUNIT_CONTENT = "useunit";

	/**
	 * SimpleDateFormat is not thread-safe, so this shared instance must be used from one thread at
	 * a time. It parses in the default time zone, not UTC; isReg uses it for the yyyy-MM-dd expiry
	 * date.
	 */
	@SuppressLint("SimpleDateFormat")
	public static final SimpleDateFormat SQLDATEFORMATTER = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Zone used by nowC, unix2str and str2unix so that stored dates do not shift with the device
	 * zone.
	 */
	public static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	/**
	 * These are not final because initFormatter replaces them, so code that keeps its own
	 * reference misses a later locale change. The pattern #,##0.00# shows two or three decimals:
	 * 1234.5 gives 1,234.50 and 1.125 gives 1.125 in a locale with comma grouping.
	 */
	public static DecimalFormat NUMERICFORMATTER = new DecimalFormat("#,##0");
	public static DecimalFormat MYMONEYFORMATTER = new DecimalFormat("#,##0.00");
	public static DecimalFormat MYMONEYFORMATTER3 = new DecimalFormat("#,##0.00#");
	public static DecimalFormat MYMONEYFORMATTER4 = new DecimalFormat("#,##0.0000");

	/**
	 * Cached separators of MYMONEYFORMATTER. parse relies on them, so they must be refreshed
	 * together with the formatters.
	 */
	public static char decimalSeparator = Constants.MYMONEYFORMATTER.getDecimalFormatSymbols().getDecimalSeparator();
	public static char groupingSeparator = Constants.MYMONEYFORMATTER.getDecimalFormatSymbols().getGroupingSeparator();
	public static Boolean groupingSeparatorUsed = Constants.MYMONEYFORMATTER.isGroupingUsed();
	public static Boolean showCurrencyShortAtStart = DecimalFormat.getCurrencyInstance().format(0.0).startsWith(Constants.MYMONEYFORMATTER.getDecimalFormatSymbols().getCurrencySymbol());

	/**
	 * Reads the build mode once and caches it in m_mode. A resource that is not a plain integer
	 * makes Integer.valueOf throw NumberFormatException. isReg checks modes 2 and 5, and the date
	 * check further down checks mode 4.
	 */
	public static int mode(Context mCtx) {
		URLEncodedUtils.parse(URI.create("fdsfdsklfjdlks"), "UTF-8");
		// the build mode is stored as a number in the hb_pkg string resource
		if (m_mode == -1) {
			m_mode = Integer.valueOf((String) mCtx.getText(R.string.hb_pkg));
		}
		return m_mode;
	}

	/**
	 * -1 means not read yet; any other value is the cached result of mode.
	 */
	private static int m_mode = -1;

	public static int ADD_ACTION_ICON = R.drawable.ic_plus_circle_outline_grey600_48dp;
	public static int FILTER_ACTION_ICON = R.drawable.ic_filter_outline_grey600_48dp;
	public static int COPY_ACTION_ICON = R.drawable.ic_content_copy_grey600_48dp;
	public static int PREFS_ACTION_ICON = R.drawable.ic_settings_grey600_48dp;
	public static int DEL_ACTION_ICON = R.drawable.ic_delete_grey600_48dp;
	public static int EDIT_ACTION_ICON = R.drawable.ic_table_edit_grey600_48dp;
	public static int REPORT_ACTION_ICON = R.drawable.ic_file_document_grey600_48dp;
	public static int CHART_ACTION_ICON = R.drawable.ic_chart_bar_grey600_48dp;

	public static String[] months = null;

	/**
	 * expiredIn stays -1 until isReg parses the date of a dated key. expireDate stays empty until
	 * such a key is found still valid.
	 */
	public static int expiredIn = -1;
	public static String expireDate = "";

	/**
	 * Earliest and latest times seen by the mode-4 date check. They stay null until that check
	 * runs in mode 4.
	 */
	public static Date samsung3mLast = null;
	public static Date samsung3mFirst = null;

	public static final String PREMIUM_FOREVER = "hbl.forever";
	public static final String PREMIUM_MONTH = "hbl.auto.1months99";
	public static final String PREMIUM_MONTH2 = "hbl.auto.1months";
	public static final String PREMIUM_YEAR = "hbl.auto.1year475";
	public static final String PREMIUM_YEAR2 = "hbl.auto.1year";


	public static final String base64EncodedPublicKey =
			"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAzckTRWZkfFpXQs0pb" +
					"3TELDPv2lYa8NlTyD4W4tVqJO9H0XI00+phASx+0rKUHs6oLgoPdK+BAXK5nzYt3aoDlvhis4usEzt+RHdwJJy6mGSnc4V+B9u+Tv7b2BQIcB7SRjS31KisCW+0h34dJDbm/HuJWIEFbEVuoGW21V/o1GXlFcsEBYntZTJHehsKjI" +
					"4upcGZhW6Lo7HXYWodqHN2cvx1SPzRZpOmDfc7KXTO3bb78Wf9/+dRd/deSdeSdmaxjhYdsidcAITxhEL5im/SDC1wTdvvsa2FyQrZKPoGzXe7iLf+auhHun9li6gNA7D2wcNJfiBZ+I8IyF0AkxSrkwIDAQAB";

	/**
	 * Divides by 1024 step by step and uses the first unit whose value is below 1024. 500 gives
	 * 500 bytes, 1536 gives 1.50 KB, and 2097152 gives 2 MB, because whole MB, GB, TB and PB
	 * values drop the decimals while KB always shows two. Sizes of 1024 PB and more return a fixed
	 * text. String.format uses the default locale, so the decimal mark follows the device.
	 */
	@SuppressLint("DefaultLocale")
	public static final String getTitleForSize(long fileSize) {
		double size = (double) fileSize;
		double sizeOfOneKB = 1024.0;

		double sizeInKB = size / sizeOfOneKB;
		if (sizeInKB < 1) {
			return String.format("%.0f bytes", size);
		}

		double sizeInMB = sizeInKB / sizeOfOneKB;
		if (sizeInMB < 1)
			return String.format("%.2f KB", sizeInKB);

		double sizeInGB = sizeInMB / sizeOfOneKB;
		if (sizeInGB < 1)
			return String.format((sizeInMB == (int) sizeInMB) ? "%.0f MB" : "%.2f MB", sizeInMB);

		double sizeInTB = sizeInGB / sizeOfOneKB;
		if (sizeInTB < 1)
			return String.format((sizeInGB == (int) sizeInGB) ? "%.0f GB" : "%.2f GB", sizeInGB);

		double sizeInPB = sizeInTB / sizeOfOneKB;
		if (sizeInPB < 1)
			return String.format((sizeInTB == (int) sizeInTB) ? "%.0f TB" : "%.2f TB", sizeInTB);
		if (sizeInPB / sizeOfOneKB < 1)
			return String.format((sizeInPB == (int) sizeInPB) ? "%.0f PB" : "%.2f PB", sizeInPB);

		return "too large ^___^";
	}

	/**
	 * Copies src to dst with one FileChannel.transferFrom call. It returns true only when the
	 * transferred count equals the source size, so a short transfer gives false rather than an
	 * exception. Open and I/O errors are thrown to the caller, and an existing dst is overwritten.
	 * The source is synced before reading, and the destination is forced and synced before
	 * closing, so the copy is on disk when the method returns.
	 */
	public static Boolean copy(java.io.File src, java.io.File dst) throws IOException {
		Boolean retval = false;

		FileInputStream fis = new FileInputStream(src);
		fis.getFD().sync();
		FileChannel fcin = fis.getChannel();
		fcin.force(true);
		try {
			FileOutputStream fos = new FileOutputStream(dst);
			FileChannel fcout = fos.getChannel();
			try {
				long size = fcin.size();
				long bytes = fcout.transferFrom(fcin, 0, fcin.size());
				retval = bytes == size;
				fcout.force(true);
				fos.getFD().sync();
			} finally {
				fcout.close();
				fos.close();
			}
		} finally {
			// This outer block runs even when opening dst throws, so the source handles are
			// released on that path too.
			fcin.close();
			fis.close();
		}

		return retval;
	}

	/**
	 * Takes Unix seconds, multiplies them by 1000 for milliseconds and formats in UTC with the
	 * user's date format. A value built from nowC therefore shows the same calendar day in any
	 * device zone.
	 */
	public static final String unix2str(Context context, Long time) {
		final DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
		dateFormat.setTimeZone(UTC);
		return dateFormat.format(new java.sql.Date(time * 1000));
	}

	/**
	 * Inverse of unix2str: parses in the user's date format in UTC and divides the milliseconds by
	 * 1000. Text that does not match the format throws ParseException.
	 */
	public static final Long str2unix(Context context, String time) throws ParseException {
		final DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
		dateFormat.setTimeZone(UTC);
		return dateFormat.parse(time).getTime() / 1000;
	}

	/**
	 * Amounts whose magnitude is below 0.01 are printed as zero, so -0.004 shows as 0.00 without a
	 * minus sign. The short currency name goes before or after the number according to
	 * showCurrencyShortAtStart.
	 */
	public static String Currency(double m, String num_c) {
		if ((m >= 0.01) || (m <= -0.01))
			return (showCurrencyShortAtStart) ? num_c + MYMONEYFORMATTER.format(m) : MYMONEYFORMATTER.format(m) + num_c;
		else
			return (showCurrencyShortAtStart) ? num_c + MYMONEYFORMATTER.format(0.0) : MYMONEYFORMATTER.format(0.0) + num_c;
	}

	/**
	 * Same zero rule as Currency, without the currency name.
	 */
	public static String MYMONEY(double m) {
		if ((m >= 0.01) || (m <= -0.01))
			return MYMONEYFORMATTER.format(m);
		else
			return MYMONEYFORMATTER.format(0.0);
	}

	/**
	 * Removes the formatter's grouping separators, so 1,234.50 becomes 1234.50 in a locale that
	 * groups with commas.
	 */
	public static String makeCalcString(String s) {
		return s.replace((String.valueOf(Constants.MYMONEYFORMATTER.getDecimalFormatSymbols().getGroupingSeparator())), "");
	}

	/**
	 * Null or blank text counts as zero. Grouping marks are removed first, then every dot becomes
	 * the locale's decimal mark, so where grouping is not a dot a typed dot still works as the
	 * decimal point. With dot grouping and comma decimals, 1.234,5 loses its dot, becomes 1234,5
	 * and parses to 1234.5. Text the formatter cannot read throws ParseException.
	 */
	public static double parse(String s) throws ParseException {
		if (s == null) {
			s = "0";
		} else {
			if (s.trim().length() == 0)
				s = "0";
		}
		if (groupingSeparatorUsed)
			s = s.replace("" + groupingSeparator, "");

		return MYMONEYFORMATTER.parse(s.replace('.', decimalSeparator)).doubleValue();
	}

	/**
	 * Returns true only on SUCCESS from Google Play services. With showDialog true and a
	 * resolvable error, it shows the platform's resolution dialog by casting context to Activity,
	 * so callers passing true must pass an Activity. The dialog answers under
	 * PLAY_SERVICES_RESOLUTION_REQUEST.
	 */
	public static boolean isGPlayAvailable(final Context context, final Boolean showDialog) {
		final GoogleApiAvailability api = GoogleApiAvailability.getInstance();
		int resultCode = api.isGooglePlayServicesAvailable(context);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (showDialog && api.isUserResolvableError(resultCode)) {
				api.getErrorDialog((Activity) context, resultCode, Constants.PLAY_SERVICES_RESOLUTION_REQUEST).show();
			}
			return false;
		}
		return true;
	}

	/**
	 * Returns the Dropbox token from the private preferences file, or null when none has been
	 * saved.
	 */
	public static String getDBAccessToken(Context ctx) {
		String access_token;
		SharedPreferences prefs = ctx.getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
		access_token = prefs.getString(ACCESS_SECRET_NAME, null);
		if (access_token != null) {
			return access_token;
		} else return null;
	}

	/**
	 * commit() writes synchronously, so the token is on disk before a following getDBClient call
	 * reads it.
	 */
	public static void storeDBKeys(Context ctx, String access_token) {
		// Save the access key for later
		SharedPreferences prefs = ctx.getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(ACCESS_SECRET_NAME, access_token);
		edit.commit();
	}

	/**
	 * Clears every entry in the token file, which removes the Dropbox sign-in; the default
	 * preferences are untouched.
	 */
	public static void clearDBKeys(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
		SharedPreferences.Editor edit = prefs.edit();
		edit.clear();
		edit.commit();
	}

	/**
	 * Only when no token is stored yet, takes the token left by the Dropbox Auth flow and saves
	 * it. When no flow has completed, Auth.getOAuth2Token gives null and nothing is stored.
	 */
	public static void checkAuthentification(Context ctx) {
		if (getDBAccessToken(ctx) == null) {
			String access_token = Auth.getOAuth2Token();
			if (access_token != null) {
				storeDBKeys(ctx, access_token);
			}
		}
	}

	/**
	 * Builds a Drive client for the account name saved under GDRIVE_ACCOUNT. It returns null when
	 * Play services are missing (also dropping the saved account, so it must be chosen again),
	 * when no account is saved, or when no Google account on the device matches the name.
	 * AccountManager lists only the accounts the app may see, so without GET_ACCOUNTS the match
	 * can fail; checkGetAccountsPermitions requests that permission.
	 */
	public static final Drive getGDriveApi(Context context) {
		if (!isGPlayAvailable(context, false)) {
			PreferenceManager.getDefaultSharedPreferences(context).edit().remove(GDRIVE_ACCOUNT).commit();
			return null;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		GoogleAccountCredential googleDriveScope = GoogleAccountCredential.usingOAuth2(context, Constants.GDRIVE_SCOPE);
		String gdriveAccount = prefs.getString(GDRIVE_ACCOUNT, "");

		if (gdriveAccount.length() < 1) {
			return null;
		}

		Boolean foundGDriveAccount = false;
		AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
		Account[] accountArray = accountManager.getAccounts();
		// Only accounts of type com.google are compared, and the name match ignores case.
		for (Account account : accountArray) {
			if (account.type.equalsIgnoreCase("com.google"))
				if (account.name.equalsIgnoreCase(gdriveAccount))
					foundGDriveAccount = true;
		}
		if (!foundGDriveAccount) {
			return null;
		}

		googleDriveScope.setSelectedAccountName(gdriveAccount);
		return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), googleDriveScope).setApplicationName("Homebuh").build();
	}

	/**
	 * Returns null when no Dropbox token is stored, so callers must authenticate first. Otherwise
	 * each call builds a fresh client around the stored token.
	 */
	public static final DbxClientV2 getDBClient(Context context) {
		DbxRequestConfig config = new DbxRequestConfig("com.solrara.homebuh");
		String token;
		token = getDBAccessToken(context);
		if (token == null) {
			return null;
		}
		return new DbxClientV2(config, token);
	}

	/**
	 * Walks a fixed three-level path from the Drive root: Apps, then a second named folder, then
	 * backup. It creates any missing level and returns the id of the backup folder. At each level
	 * only untrashed items with the exact title count, and when several match, the first one
	 * listed is used. Every step is a blocking network request, so this must run off the main
	 * thread. Failures are thrown as IOException.
	 */
	public static final String getBackupFolderId(Drive googleDriveScope) throws IOException {
		String googleDriveFolderId = null;
		Drive.Files.List request = googleDriveScope.files().list();
		request.setQ("'root' in parents and " + "title=" + "'Apps'" + " and trashed=false");
		FileList folderList = request.execute();
		// When nothing matches, the folder is created; setFields(id) limits the response to the id
		// the next query needs.
		if (folderList.getItems().size() == 0) {
			File body = new File();
			body.setTitle("Apps");
			body.setMimeType("application/vnd.google-apps.folder");
			File file = googleDriveScope.files().insert(body).setFields("id").execute();
			googleDriveFolderId = file.getId();
		} else {
			googleDriveFolderId = folderList.getItems().get(0).getId();
		}
		Drive.Files.List bodyFolderRequest = googleDriveScope.files().list();
		bodyFolderRequest.setQ("'" + googleDriveFolderId + "' in parents and " + "title=" + "'Solrara'" + " and trashed=false");
		FileList bodyFolderList = bodyFolderRequest.execute();

		String gdFolderId;
		if (bodyFolderList.getItems().size() == 0) {
			File body = new File();
			body.setTitle("Solrara");
			body.setMimeType("application/vnd.google-apps.folder");
			ParentReference parentRef = new ParentReference();
			parentRef.setId(googleDriveFolderId);
			body.setParents(Collections.singletonList(parentRef));
			File file = googleDriveScope.files().insert(body).setFields("id").execute();
			gdFolderId = file.getId();
		} else {
			gdFolderId = bodyFolderList.getItems().get(0).getId();
		}

		Drive.Files.List dataFolderRequest = googleDriveScope.files().list();
		dataFolderRequest.setQ("'" + gdFolderId + "' in parents and " + "title=" + "'backup'" + " and trashed=false");
		FileList dataFolderList = dataFolderRequest.execute();

		String bckFolderId;
		if (dataFolderList.getItems().size() == 0) {
			File body = new File();
			body.setTitle("backup");
			body.setMimeType("application/vnd.google-apps.folder");
			ParentReference parentRef = new ParentReference();
			parentRef.setId(gdFolderId);
			body.setParents(Collections.singletonList(parentRef));
			File file = googleDriveScope.files().insert(body).setFields("id").execute();
			bckFolderId = file.getId();
		} else {
			bckFolderId = dataFolderList.getItems().get(0).getId();
		}

		return bckFolderId;
	}

	@SuppressLint("DefaultLocale")
	public static SMBObj getSMBFolder(Context context) {
		if (context == null) return null;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String lSMBAddress = prefs.getString(Constants.SMB_ADDRESS, "").toLowerCase().replace("smb://", "");
		String[] lSMBAddressArr = lSMBAddress.split(Pattern.quote(java.io.File.separator));
		if (lSMBAddressArr == null) return null;
		if (lSMBAddressArr.length < 2 || lSMBAddressArr[0].length() < 1) return null;

		lSMBAddress = prefs.getString(Constants.SMB_ADDRESS, "");
		lSMBAddress = lSMBAddress == null ? "" : lSMBAddress;

		SmbConfig config = SmbConfig.builder()
				.withSecurityProvider(new BCSecurityProvider())
				.build();
		SMBClient client = new SMBClient(config);
		Connection connection = null;

		DiskShare share = null;

		try {
			try {
				connection = client.connect(lSMBAddressArr[0]);
				String lSMBPass = prefs.getString(Constants.SMB_PASSWORD, "");
				AuthenticationContext ac = AuthenticationContext.anonymous();

				// Anonymous login is the default. The saved login, password and domain are used
				// only when anonymous is switched off and a login name is present.
				if (!prefs.getBoolean(Constants.SMB_ANONYMOUS, true) &&
						prefs.getString(Constants.SMB_LOGIN, "").length() > 0) {
					ac = new AuthenticationContext(prefs.getString(Constants.SMB_LOGIN, ""), lSMBPass.toCharArray(), prefs.getString(Constants.SMB_DOMAIN, ""));
				}

				Session session = connection.authenticate(ac);

				share = (DiskShare) session.connectShare(lSMBAddressArr[1]);
			} catch (SMBRuntimeException e) {
				e.printStackTrace();
				client.close();
				return null;
			}
			String lPath = "";
			// Joins the remaining parts with backslashes, the separator SMB paths use. The base
			// path stays empty when the address names only a host and a share.
			for (int i = 2; i < lSMBAddressArr.length; i++) {
				lPath += lSMBAddressArr[i] + "\\";
			}
			if (!share.isConnected()) {
				client.close();
				return null;
			}
			// Nothing is closed on this path, so the returned share stays usable through its open
			// connection.
			SMBObj result = new SMBObj();
			result.share = share;
			result.basePath = lPath;
			result.syncFilePath = result.basePath + SYNC_FILE.replace("/", "");
			result.okSyncFilePath = result.basePath + SYNC_FILE_OK.replace("/", "");

			return result;

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SMBApiException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Result of getSMBFolder: an open share and file paths relative to it. basePath is either
	 * empty or ends in a backslash, so file names can be appended directly.
	 */
	public static class SMBObj {
		DiskShare share = null;
		String basePath = "";
		String okSyncFilePath = "";
		String syncFilePath = "";
	}

	/**
	 * With okFile true, opens the marker file read-only and returns null when it does not exist.
	 * With okFile false, opens the sync file with full access; FILE_OVERWRITE_IF creates it or
	 * empties an existing one. A null folder or any SMB error gives null, and the caller must
	 * close a returned file.
	 */
	@SuppressLint("DefaultLocale")
	public static com.hierynomus.smbj.share.File getSMBFile(Context context, Boolean okFile) {
		SMBObj mSMB = getSMBFolder(context);

		if (mSMB == null) return null;

		try {
			if (okFile) {
				if (!mSMB.share.fileExists(mSMB.okSyncFilePath)) return null;
				return mSMB.share.openFile(mSMB.okSyncFilePath, new HashSet<>(Arrays.asList(AccessMask.GENERIC_READ)), null, null, SMB2CreateDisposition.FILE_OPEN, null);
			} else {
				return mSMB.share.openFile(mSMB.syncFilePath, new HashSet<>(Arrays.asList(AccessMask.GENERIC_ALL)),
						new HashSet<>(Arrays.asList(FileAttributes.FILE_ATTRIBUTE_NORMAL)), SMB2ShareAccess.ALL,
						SMB2CreateDisposition.FILE_OVERWRITE_IF, new HashSet<>(Arrays.asList(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE)));
			}
		} catch (SMBApiException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Turns on the app-wide PIN lock with PinActivity as the lock screen, no forgot-PIN option,
	 * and BackupActivity excluded from locking. The timeout comes from PINCODE_TIMEOUT as a number
	 * string, 10000 when unset, so a non-numeric saved value makes Long.parseLong throw.
	 */
	static void initPinLock(Context ctx) {
		final LockManager lm = LockManager.getInstance();
		lm.enableAppLock(ctx, PinActivity.class);
		lm.getAppLock().setLogoId(R.drawable.icon);
		lm.getAppLock().setShouldShowForgot(false);
		lm.getAppLock().addIgnoredActivity(BackupActivity.class);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		lm.getAppLock().setTimeout(Long.parseLong(prefs.getString(Constants.PINCODE_TIMEOUT, "10000")));
	}

	/**
	 * True once a passcode has been set, whether or not locking is due right now.
	 */
	static Boolean isPinLockEnabled() {
		final LockManager lm = LockManager.getInstance();
		return lm.getAppLock().isPasscodeSet();
	}

	/**
	 * Locks only when a passcode exists and the library reports that locking is due for this
	 * activity, based on the timeout set in initPinLock.
	 */
	static Boolean shouldLock(Activity context) {
		final LockManager lm = LockManager.getInstance();
		return lm.getAppLock().isPasscodeSet() && lm.getAppLock().shouldLockSceen(context);
	}

	/**
	 * Closes the output before the input. The output is null when creating it failed, so both are
	 * checked.
	 */
	private static void closeFileHandlers(ZipInputStream is, FileOutputStream os) throws IOException {
		if (os != null)
			os.close();
		if (is != null)
			is.close();
	}

	/**
	 * Extracts an archive made by encrypt into outputfile. It returns false without writing when
	 * outputfile already exists or inputfile is missing, when the archive has no entries, and when
	 * zip4j or file I/O fails, for example on a wrong password. It returns true once the first
	 * entry has been copied. The password is set only when the archive reports encryption, so
	 * plain archives also work.
	 */
	public static Boolean decrypt(java.io.File inputfile, java.io.File outputfile, String password) {
		Boolean result = false;
		try {
			if (outputfile.exists()) return result;
			if (!inputfile.exists()) return result;
			net.lingala.zip4j.core.ZipFile zipFile = new net.lingala.zip4j.core.ZipFile(inputfile);
			if (zipFile.isEncrypted()) {
				zipFile.setPassword(password);
			}
			// only the first entry of the archive is extracted
			List<FileHeader> fileHeaderList = zipFile.getFileHeaders();
			for (FileHeader fileHeader : fileHeaderList) {
				ZipInputStream is = zipFile.getInputStream(fileHeader);
				FileOutputStream fileOutputStream = null;
				try {
					fileOutputStream = new FileOutputStream(outputfile);
					byte[] buff = new byte[BUFF_SIZE];
					int readLen = -1;
					// Copies in BUFF_SIZE chunks until read returns -1 at the end of the entry.
					while ((readLen = is.read(buff)) != -1) {
						fileOutputStream.write(buff, 0, readLen);
					}
				} finally {
					closeFileHandlers(is, fileOutputStream);
				}
				return true;
			}
		} catch (ZipException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Writes inputfile as the single entry of a new zip at outputfile, deflate-compressed and
	 * AES-256 encrypted with the given password. It returns false when outputfile already exists,
	 * so entries are never added to an older archive, and also when inputfile is missing or zip4j
	 * throws.
	 */
	public static Boolean encrypt(java.io.File inputfile, java.io.File outputfile, String password) {
		Boolean result = false;
		net.lingala.zip4j.core.ZipFile zipFile = null;
		try {
			if (outputfile.exists()) return result;
			if (!inputfile.exists()) return result;

			zipFile = new net.lingala.zip4j.core.ZipFile(outputfile);
			ArrayList filesToAdd = new ArrayList();
			filesToAdd.add(inputfile);

			ZipParameters zipParameters = new ZipParameters();
			zipParameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
			zipParameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
			zipParameters.setEncryptFiles(true);
			zipParameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
			zipParameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
			zipParameters.setPassword(password);

			zipFile.addFiles(filesToAdd, zipParameters);
			result = true;
		} catch (ZipException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Reverses encode: the Base64 text is decoded, then decrypted with AES in ECB mode without
	 * padding, using the 16 bytes of SALT as the key. Without padding, the ciphertext must be a
	 * whole number of 16-byte blocks. Every failure, including a missing BC provider, is caught
	 * and yields an empty string, which isReg treats as no key.
	 */
	public static String decode(String sEncrypted) {
		String sLicense = "";
		Cipher cipher = null;
		try {
			cipher = Cipher.getInstance("AES/ECB/NoPadding", "BC");
			byte[] raw = null;
			try {
				raw = SALT.getBytes("UTF-8");
				byte[] tvector = new byte[16];
				int maxLength = Math.min(raw.length, tvector.length);
				System.arraycopy(raw, 0, tvector, 0, maxLength);
				SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
				try {
					cipher.init(Cipher.DECRYPT_MODE, skeySpec);
				} catch (InvalidKeyException e) {
					e.printStackTrace();
				}
				raw = null;
				try {
					byte[] buf = Base64.decode(sEncrypted, 0);
					raw = cipher.doFinal(buf);
					sLicense = new String(raw);
				} catch (IllegalBlockSizeException e) {
					e.printStackTrace();
				} catch (BadPaddingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				tvector = null;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		}
		return sLicense;
	}

	/**
	 * Encrypts the text's bytes in the default charset with the same key and mode as decode and
	 * returns Base64. Without padding the input must be a multiple of 16 bytes long, so a 16- or
	 * 32-character ASCII key works; other lengths fail inside doFinal and the result is an empty
	 * string.
	 */
	public static String encode(String sValue) {
		String sEncrypted = "";
		Cipher cipher = null;
		try {
			cipher = Cipher.getInstance("AES/ECB/NoPadding", "BC");
			byte[] raw = null;
			try {
				raw = SALT.getBytes("UTF-8");
				byte[] tvector = new byte[16];
				int maxLength = Math.min(raw.length, tvector.length);
				System.arraycopy(raw, 0, tvector, 0, maxLength);
				SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
				try {
					cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
				} catch (InvalidKeyException e) {
					e.printStackTrace();
				}
				raw = null;
				try {
					byte[] encrypted = cipher.doFinal(sValue.getBytes());
					sEncrypted = Base64.encodeBytes(encrypted, 0);
				} catch (IllegalBlockSizeException e) {
					e.printStackTrace();
				} catch (BadPaddingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				tvector = null;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		}
		return sEncrypted;
	}

	/**
	 * Applies only in mode 4; every other mode passes. It merges three sources of the earliest and
	 * latest times seen, keeping the smaller first and the larger last: the current time, values
	 * in the default preferences, and a Bundle marshalled into a hidden file on external storage.
	 * Both values are then written back to both places. The check fails when the latest time lies
	 * in the future; otherwise it passes while last minus first stays under 94 days. A first use
	 * 30 days ago passes, and one 100 days ago fails.
	 */
	public static Boolean isSamsung3MValid(Context context) {
		if (mode(context) != 4) return true;
		samsung3mFirst = new Date();
		samsung3mLast = new Date();
		Long lLast = PreferenceManager.getDefaultSharedPreferences(context).getLong("samsung3mLast", 0);
		if (lLast != 0 && samsung3mLast.getTime() < lLast) samsung3mLast = new Date(lLast);
		lLast = PreferenceManager.getDefaultSharedPreferences(context).getLong("samsung3mFirst", 0);
		if (lLast != 0 && samsung3mFirst.getTime() > lLast) samsung3mFirst = new Date(lLast);
		java.io.File mFile = new java.io.File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.cfx6bcgkdvw");
		Parcel parcel;
		Bundle bundle = null;
		FileInputStream in = null;
		parcel = Parcel.obtain();
		try {
			in = new FileInputStream(mFile);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int i = 0; (i = in.read(buf)) > 0; ) {
				out.write(buf, 0, i);
			}
			byte[] data = out.toByteArray();
			parcel.unmarshall(data, 0, data.length);
			parcel.setDataPosition(0);
			bundle = parcel.readBundle();
		} catch (Exception e) {
			bundle = null;
		} finally {
			// Parcel.obtain takes the parcel from a shared pool, so it is recycled on every path.
			parcel.recycle();
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		if (bundle != null) {
			try {
				long last = bundle.getLong("samsung3mLast", 0);
				if (last != 0 && samsung3mLast.getTime() < last) samsung3mLast = new Date(last);
				long first = bundle.getLong("samsung3mFirst", 0);
				if (first != 0 && samsung3mFirst.getTime() > first) samsung3mFirst = new Date(first);
			} catch (Exception ignored) {

			}
		}
		// apply() stores asynchronously, but the new values are visible to readers at once.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("samsung3mLast", samsung3mLast.getTime()).putLong("samsung3mFirst", samsung3mFirst.getTime()).apply();
		bundle = new Bundle();
		bundle.putLong("samsung3mLast", samsung3mLast.getTime());
		bundle.putLong("samsung3mFirst", samsung3mFirst.getTime());
		FileOutputStream out = null;
		parcel = Parcel.obtain();
		try {
			try {
				// The file is deleted and written fresh. Write failures are ignored, so the
				// preferences still hold the dates if the file cannot be written.
				mFile.delete();
			} catch (Exception ignored) {
			}
			out = new FileOutputStream(mFile);
			bundle.writeToParcel(parcel, 0);
			out.write(parcel.marshall());
			out.flush();
		} catch (Exception ignored) {
		} finally {
			parcel.recycle();
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
		Long now = new Date().getTime();
		// The latest time can only exceed now when it came from a stored value, meaning the clock
		// moved backwards after it was saved.
		if (samsung3mLast.getTime() > now) return false;
		return (samsung3mLast.getTime() - samsung3mFirst.getTime()) < (94L * 24 * 60 * 60 * 1000); // 94 дня (частное от 8121600000 и 86400000)
	}

	/**
	 * Only modes 2 and 5 need a key; other modes always pass. The saved key is decoded,
	 * upper-cased and compared with the string from the application's dev(). A 16-character key
	 * equal to it is valid without end. A 32-character key is valid while its first 16 characters
	 * match and the yyyy-MM-dd date in characters 22 to 31 is still ahead; characters 16 to 21 are
	 * not checked here. Anything else, including an empty or undecodable key, returns false.
	 */
	@SuppressLint("DefaultLocale")
	public static Boolean isReg(Boolean warn, Activity activity) {
		if ((mode(activity) == 2) || (mode(activity) == 5)) {
			String lReg = PreferenceManager.getDefaultSharedPreferences(activity).getString(REG_KEY, "");
			if (!lReg.equals("")) {
				lReg = decode(lReg).toUpperCase();
				String lDev = ((HBApp) (activity.getApplication())).dev();
				if (!lReg.equals("")) {
					if ((lReg.length() == 16) && (lReg.equals(lDev))) return true;
					if ((lReg.length() == 32) && (lReg.substring(0, 16).equals(lDev))) {
						try {
							// substring(22, 32) takes ten characters, the length of yyyy-MM-dd.
							String sDate = lReg.substring(22, 32);
							Date d2 = SQLDATEFORMATTER.parse(sDate);
							Date now = new Date();

							// Reset before the comparison, so an expired key leaves 0 days instead
							// of an older count.
							expiredIn = 0;

							if (now.getTime() < d2.getTime()) {
								// Whole days left, rounded down. A date 3.5 days away gives 3,
								// which is under 7 and shows the warning when warn is set. The
								// displayed last day is the day before the stored date, since the
								// key stops being valid when that date begins.
								expiredIn = (int) ((d2.getTime() - now.getTime()) / (1000 * 60 * 60 * 24));
								final java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(activity);
								Calendar cal = Calendar.getInstance();
								cal.setTime(d2);
								cal.add(Calendar.DAY_OF_MONTH, -1);
								expireDate = df.format(cal.getTime());
								if (warn && (expiredIn < 7))
									new AlertDialog.Builder(activity)
											.setMessage(String.format(activity.getString(R.string.a_expire_warn), expiredIn))
											.setNeutralButton(R.string.ok, null)
											.show()
											.setOwnerActivity(activity);
								return true;
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * Builds a readable name from Build.MANUFACTURER and Build.MODEL. It drops the manufacturer
	 * when the model already starts with it (a case-sensitive test) and capitalizes it otherwise.
	 * One manufacturer, matched ignoring case, is prefixed exactly as written instead.
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else if (manufacturer.equalsIgnoreCase("HTC")) {
			return "HTC " + model;
		} else
			return capitalize(manufacturer) + " " + model;
	}

	/**
	 * Upper-cases the first letter at the start and after each whitespace. Characters that are not
	 * letters do not use up the pending capital, so 1st go becomes 1St Go. Null or empty input is
	 * returned unchanged.
	 */
	private static String capitalize(String str) {
		if (TextUtils.isEmpty(str)) {
			return str;
		}
		char[] arr = str.toCharArray();
		boolean capitalizeNext = true;
		String phrase = "";
		for (char c : arr) {
			if (capitalizeNext && Character.isLetter(c)) {
				phrase += Character.toUpperCase(c);
				capitalizeNext = false;
				continue;
			} else if (Character.isWhitespace(c)) {
				capitalizeNext = true;
			}
			phrase += c;
		}
		return phrase;
	}

	/**
	 * Returns text of the form Android SDK: followed by the API level and, in brackets, the
	 * release name.
	 */
	public static String getAndroidVersion() {
		String release = Build.VERSION.RELEASE;
		int sdkVersion = Build.VERSION.SDK_INT;
		return "Android SDK: " + sdkVersion + " (" + release + ")";
	}

	/**
	 * Returns true when GET_ACCOUNTS is already granted or the API level is below 23 (M), where
	 * permissions are granted at install. Otherwise it starts the request, going first through an
	 * explanation dialog when the system says one should be shown, and returns false at once. The
	 * answer arrives later in the activity's onRequestPermissionsResult under
	 * PERMISSIONS_REQUEST_GET_ACCOUNTS, so callers must retry from there.
	 */
	public static Boolean checkGetAccountsPermitions(final Activity context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
				if (ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.GET_ACCOUNTS)) {
					showMessageOKCancel(context, R.string.contacts_allow_ask,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.GET_ACCOUNTS},
											Constants.PERMISSIONS_REQUEST_GET_ACCOUNTS);
								}
							});
				} else {
					ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.GET_ACCOUNTS},
							Constants.PERMISSIONS_REQUEST_GET_ACCOUNTS);
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * Cancel only closes the dialog, so no request is made and the earlier false result stands.
	 */
	private static void showMessageOKCancel(Activity context, int resMsg, DialogInterface.OnClickListener okListener) {
		new AlertDialog.Builder(context)
				.setMessage(resMsg)
				.setPositiveButton(R.string.ok, okListener)
				.setNegativeButton(R.string.cancel, null)
				.create()
				.show();
	}
}
