/*
 * Lets the user copy the app's database to another device through one of four channels, chosen by
 * syncUsing: local storage for USB (0), Dropbox (1), an SMB share (2) or Google Drive (3), with -1
 * meaning no channel is picked. Choosing a channel clears old sync files, encrypts the database
 * into a file named hbuh.sync and either writes it to storage or uploads it with an AsyncTask. An
 * incoming hbuh.sync.ok is downloaded into the cache directory, and finishSync decrypts it over
 * the live database and asks for a restart. setupMode redraws the screen for the current mode and
 * is rerun after every task and on resume. Running tasks live in the application's taskList;
 * onResume points their mContext at this instance and onPause clears it. The mode, cached file
 * paths and callback map are kept across recreation through the saved instance state.
 */
package com.midabex.homebuh;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.smbj.ProgressListener;
import com.hierynomus.smbj.io.InputStreamByteChunkProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;
import java.util.UUID;

@SuppressLint("NewApi")
public class SyncActivity extends Activity {

	/**
	 * Bundle keys for the state written in onSaveInstanceState and read back in onCreate: the
	 * mode, the two cached sync file paths and the callback map.
	 */
	private static final String SMODE_CONTENT = "syncUsing";
	private static final String CACHEFILE_CONTENT = "cacheSyncFile";
	private static final String CACHEFILEOK_CONTENT = "cacheSyncFileOk";

	private static final String RESULTCALLBACK_CONTENT = "resultcallback";
	
	/**
	 * Callback ID passed to launchSubActivity when the preferences screen is opened; resultOk and
	 * resultCancel react only to this value.
	 */
	public static final int PrefsSubActivity=6;
	
    /**
     * Retry budgets for downloads (Dretry) and uploads (Uretry); each failure decrements them and
     * a task restarts itself while the value is still >= 0. Starting from 3, the failures leave 2,
     * 1, 0 and then -1, so there are four attempts in all. The Dropbox and Google Drive buttons
     * reset both to 3.
     */
    public int Dretry=3;
    public int Uretry=3;

	public static Boolean mApi8Available = false; // check at runtime for API level 8 (backup manager)
	public static Boolean mApi14Available = false; // check at runtime for API level 14 (calendar)

	static {
		try {
			Class.forName("android.app.backup.BackupAgentHelper");
			mApi8Available = true;
		} catch (Exception e) {
			Log.e("HomeBuh", "Api level 8 unsupported");
		}
		try {
			Class.forName("android.provider.CalendarContract");
			mApi14Available = true;
		} catch (Exception e) {
			Log.e("HomeBuh", "Api level 14 unsupported");
		}
	}

    @Override
	protected void attachBaseContext(Context newBase) {
        Context context=HBContextWrapper.wrap(newBase);
	    super.attachBaseContext(context);
	}
	
	/**
	 * Maps the random request code given to startActivityForResult to the caller's callback ID. It
	 * is saved as a Serializable, so a result that arrives after recreation can still be matched.
	 */
	protected HashMap<Integer, Integer> _callbackMap = new HashMap<Integer, Integer>();

	/**
	 * Launches another activity, and makes sure that the callback is made.
	 *
	 * @param Activity
	 *            to launch
	 * @param Callback
	 *            ID (a value >= 0 will ensure a callback is made when the new
	 *            activity finishes). See resultOK.
	 * @param Action string or null
	 * @param Data URI or null
	 * @param Intent or null
	 */
	private void launchSubActivity(Class<?> launchClass, Integer requestCallbackId, String action, Uri data, Intent i) {

		// A caller-supplied intent is reused as is; otherwise an explicit intent for launchClass
		// is built.
		if(i==null) i = new Intent(this, launchClass);
		
		if(action!=null) i.setAction(action);
		if(data!=null) i.setData(data);

		// A random request code keeps separate launches apart in _callbackMap. It is made
		// non-negative because startActivityForResult only returns a result for request codes >=
		// 0.
		int correlationId = new Random().nextInt();
		if (correlationId < 0) {
			correlationId *= -1;
		}

		// The mapping must be stored before the launch so that the default branch of
		// onActivityResult can find it.
		this._callbackMap.put(correlationId, requestCallbackId);
		startActivityForResult(i, correlationId);
	}

	/**
	 * Receive notification that another activity has ended successfully (i.e., setResult(RESULT_OK)).
	 *
	 * @param Result intents
	 * @param Request callback ID
	 */
	public void resultOk(Intent resultIntent, Integer localCallbackId) {
		// After the preferences screen closes, the Dropbox client is rebuilt, because linking or
		// unlinking may have changed it.
		if(localCallbackId==PrefsSubActivity) {
			mApi = Constants.getDBClient(SyncActivity.this);
			// A "criticalChanges" extra marks the app as restarting and closes this screen.
			if(resultIntent!=null && resultIntent.getBooleanExtra("criticalChanges", false)) {
		        ((HBApp)SyncActivity.this.getApplication()).isRestarting=true;
	        	finish();
			}
			  // If Dropbox mode is active but no client exists any more, the screen falls back to
			  // channel selection.
			  if(syncUsing==1 && mApi==null) {
				  syncUsing=-1;
				  setupMode();
			  }
		}
	}

	/**
	 * Receive notification that another activity has ended unexpectedly (i.e., setResult(RESULT_CANCELLED or generally anything other than RESULT_OK).
	 *
	 * @param Result intents
	 * @param Request callback ID
	 */

	public void resultCancel(Intent resultIntent, Integer localCallbackId) {
		// A cancelled preferences screen gets the same handling as RESULT_OK, so backing out still
		// refreshes the Dropbox client and the mode.
		if(localCallbackId==PrefsSubActivity) resultOk(resultIntent, PrefsSubActivity);
	}

	/**
	 * Runs only when a received hbuh.sync.ok exists and a sync session is active (syncFile set).
	 * It replaces the database file with the decrypted contents, and on success deletes both sync
	 * files and shows a dialog that can only end by restarting the app.
	 */
	void finishSync() {
		if(syncFileOK!=null && syncFileOK.exists() && syncFile!=null) {
			// The protected-user list is read before the database is replaced, so it can be
			// compared with the imported one afterwards.
			HomeBuhProvider dba=new HomeBuhProvider();
			 dba.ConnectToDB(getApplicationContext());
				Bundle uset = BackupListFragment.getProtectedUsers(dba);
			 String dbn = dba.databasePath();
		     dba.DisconnectFromDB();
			if( dbn!=null) {
				File df=new File(dbn);
		        // The temp file sits next to the database, so the later renameTo stays within one
		        // directory.
		        File nf=new File(df.getParent()+"/temp");
				try {
					// Clears any temp file left over from an earlier attempt before decrypting
					// into it.
					nf.delete();
					// The && chain sets the order of steps. The old database is deleted only after
					// decrypt returns true, and the rename runs only after that delete succeeds.
					// If decrypt fails, the current database is left untouched.
					if(Constants.decrypt(syncFileOK, nf, "SYNC_FILE_PASSWORD_PLACEHOLDER") && df.delete() && nf.renameTo(df)) {
						// Both sync files are removed so that setupMode and the OK button do not
						// start the import a second time.
						syncFileOK.delete();
			    		syncFile.delete();
						Log.i("HomeBuh", "restored from "+syncFileOK.getAbsolutePath()+" to "+dbn);
						((HBApp)SyncActivity.this.getApplication()).resetDB();
						// Tells the media system that the sync folder changed, so a connected
						// computer sees the updated contents. Newer APIs use MTPUpdate; older ones
						// get a media-mounted broadcast for the folder.
						if (mApi8Available) {
							MTPUpdate.updateFile(this, syncFileOK.getParentFile().getAbsolutePath());								} 
						else {
							sendBroadcast(new Intent(
									Intent.ACTION_MEDIA_MOUNTED,
				                   	Uri.parse("file://" + syncFileOK.getParentFile().getAbsolutePath())));
								}
						final HBApp ap=(HBApp)SyncActivity.this.getApplication();
						// Flags the application that the database contents changed.
						ap.setDBChanged(true);
						
						HomeBuhProvider dba2=new HomeBuhProvider();
					    dba2.ConnectToDB(getApplicationContext());
						// If the imported database has a different set of protected users, the PIN
						// lock configuration is removed and the "pinEnableAsk" preference is
						// cleared.
						if(BackupListFragment.isUsersChanged(uset, this,dba2)) {
							LockManager<MyLockActivity> lockManager = LockManager.getInstance();
							lockManager.getAppLock().disableAndRemoveConfiguration();
							PreferenceManager.getDefaultSharedPreferences(this).edit().remove("pinEnableAsk").commit();
						}
					    dba2.DisconnectFromDB();

						// Sets "skipNextTrial" in the default preferences before the restart
						// prompt.
						PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("skipNextTrial", true).commit();
				        // The dialog is not cancelable, so the user must press OK. That sets
				        // isRestarting and finishes the activity.
				        AlertDialog.Builder builder = new AlertDialog.Builder(this);
				        builder.setMessage(R.string.sync_ok2).setCancelable(false).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
						        ap.isRestarting=true;
					        	finish();
							}
				        });
				        builder.show().setOwnerActivity(SyncActivity.this);
					}
					// Runs after both success (the temp was already renamed away) and a false
					// result (removes partial output).
					nf.delete();
				} catch (Exception e) {
					e.printStackTrace();
					nf.delete();
			        AlertDialog.Builder builder = new AlertDialog.Builder(this);
			        builder.setMessage(R.string.sync_error).setNeutralButton(R.string.ok, null);
			        builder.show().setOwnerActivity(SyncActivity.this);
				}
			}
		}
	}

	/**
	 * A touch-down outside the window's decor bounds acts like Back, which presses the cancel
	 * button. The event is still passed on normally.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		Rect dialogBounds = new Rect();
		getWindow().getDecorView().getHitRect(dialogBounds);
		if(event.getAction()==MotionEvent.ACTION_DOWN && !dialogBounds.contains((int) event.getX(), (int) event.getY())) onBackPressed();
		return super.dispatchTouchEvent(event);
	}
	@Override
	public void onBackPressed() {
		// callOnClick needs API 15; performClick is the fallback on older devices. Either path
		// runs the cancel listener, which removes the sync files and shows the closing dialog.
		if(android.os.Build.VERSION.SDK_INT>=15) findViewById(R.id.sync_cancel).callOnClick();
		else ((Button)findViewById(R.id.sync_cancel)).performClick();
	}
	
	@Override
	public void onResume() {
		
		// The screen stays on for the whole time a channel is active.
		if(syncUsing != -1) keepScreen(true);
		
	    super.onResume();        
		// Reattaches running tasks to this instance, so their onPostExecute updates the visible
		// activity after recreation.
		for(AsyncTask<?, ?, ?> at:((HBApp)getApplication()).taskList) {
			if(at instanceof UploadSyncFile) ((UploadSyncFile)at).mContext=this;
			if(at instanceof DownloadSyncFile) ((DownloadSyncFile)at).mContext=this;
			if(at instanceof UploadSyncFileSMB) ((UploadSyncFileSMB)at).mContext=this;
			if(at instanceof DownloadSyncFileSMB) ((DownloadSyncFileSMB)at).mContext=this;
			if(at instanceof UploadSyncFileGDrive) ((UploadSyncFileGDrive)at).mContext=this;
			if(at instanceof DownloadSyncFileGDrive) ((DownloadSyncFileGDrive)at).mContext=this;
		}
		// A task that finished while detached skipped its activity updates. For example, an upload
		// that completes while paused deletes its file, so setupMode sees no sync file and no
		// running upload here and starts a new upload.
		setupMode();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// _callbackMap is stored whole, so result routing survives process or configuration
		// recreation.
		outState.putInt(SMODE_CONTENT, syncUsing);
		outState.putString(CACHEFILE_CONTENT, cacheSyncFile);
		outState.putString(CACHEFILEOK_CONTENT, cacheSyncFileOk);
		outState.putSerializable(RESULTCALLBACK_CONTENT, _callbackMap);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onPause() {
		
		// Lets the screen turn off while the activity is not in front.
		keepScreen(false);
		
		super.onPause();
		// Detaches every task, so a result arriving while paused does not touch this instance; the
		// task then only cleans up its own files.
		for(AsyncTask<?, ?, ?> at:((HBApp)getApplication()).taskList) {
			if(at instanceof UploadSyncFile) ((UploadSyncFile)at).mContext=null;
			if(at instanceof DownloadSyncFile) ((DownloadSyncFile)at).mContext=null;
			if(at instanceof UploadSyncFileSMB) ((UploadSyncFileSMB)at).mContext=null;
			if(at instanceof DownloadSyncFileSMB) ((DownloadSyncFileSMB)at).mContext=null;
			if(at instanceof UploadSyncFileGDrive) ((UploadSyncFileGDrive)at).mContext=null;
			if(at instanceof DownloadSyncFileGDrive) ((DownloadSyncFileGDrive)at).mContext=null;
		}
	}
	
	  @Override
	  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		  switch (requestCode) {
		  // The stored account is removed first, so a cancelled chooser leaves no account. A
		  // chosen account is saved, the Drive client is rebuilt from it and the Google Drive
		  // button is clicked again to restart that flow.
		  case 18: // Google account chosen
		  {
			  PreferenceManager.getDefaultSharedPreferences(this).edit().remove("google drive account").commit();
			  if(resultCode == Activity.RESULT_OK && data!=null && data.getExtras()!=null) {
				  String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				  if(accountName!=null) {
					  PreferenceManager.getDefaultSharedPreferences(this).edit().putString("google drive account", accountName).commit();
					  service=Constants.getGDriveApi(this); 
					    if(android.os.Build.VERSION.SDK_INT>=15) sync_gdrive.callOnClick();
					    else sync_gdrive.performClick();
				  }
			  }
			  break;
		  }
		  case 19: // Google Drive authorization
		  {
			  // On success the rebuilt client is used by clicking the Google Drive button again;
			  // on failure the account chooser is shown (request 18).
			  if(resultCode==Activity.RESULT_OK) {
				  service=Constants.getGDriveApi(this); 
				    if(android.os.Build.VERSION.SDK_INT>=15) sync_gdrive.callOnClick();
				    else sync_gdrive.performClick();
			  }
			  else {
				    startActivityForResult(GoogleAccountCredential.usingOAuth2(this, Constants.GDRIVE_SCOPE).newChooseAccountIntent(), 18);
			  }
			  break;
		  }
		  default:
		  // Any other request code is one of launchSubActivity's random codes. It is looked up to
		  // recover the callback ID, and the entry is removed once the result is handled.
		  try {
				Integer requestCallbackId = _callbackMap.get(requestCode);
				switch (resultCode) {
					case RESULT_OK:
						this.resultOk(data, requestCallbackId);
						_callbackMap.remove(requestCode);
						break;
					case RESULT_CANCELED:
						this.resultCancel(data, requestCallbackId);
						_callbackMap.remove(requestCode);
						break;
					// Result codes other than OK or CANCELED leave the map entry in place.
					default:
						Log.e("HomeBuh", "Couldn't find callback handler for correlationId");
						break;
				}
			} catch (Exception e) {
				Log.e("HomeBuh", "Problem processing result from sub-activity", e);
			}
		    break;
		  }
	  }

	  /**
	   * Sets or clears FLAG_KEEP_SCREEN_ON on the current window attributes, which must be written
	   * back with setAttributes to take effect.
	   */
	  private void keepScreen(Boolean b) {
		WindowManager.LayoutParams params = getWindow().getAttributes();
		if(b) {
		    params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		} else {
		    params.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		}
		getWindow().setAttributes(params);
	}

	/**
	 * Shows the layout for the current syncUsing value and moves that channel's export forward. It
	 * is reentrant: error paths set syncUsing to -1 and call it again to reset the screen.
	 */
	private void setupMode() {
		
		if(syncUsing != -1) keepScreen(true);
		
		// With no channel, both sync files are deleted and every path reference is cleared, so the
		// next channel starts from scratch.
		if(syncUsing==-1) {
			keepScreen(false);
			modeLayout.setVisibility(View.VISIBLE);
			detailLayout.setVisibility(View.GONE);
			sync_ok.setVisibility(View.GONE);
			if(syncFile!=null) syncFile.delete();
			if(syncFileOK!=null) syncFileOK.delete();
			cacheSyncFile=null;
			cacheSyncFileOk=null;
			syncFile=null;
			syncFileOK=null;
		}
		else if(syncUsing==0) {
			modeLayout.setVisibility(View.GONE);
			detailLayout.setVisibility(View.VISIBLE);
			sync_ok.setVisibility(View.VISIBLE);

			// find a writable folder for the sync files
			syncFile=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/hbuh.sync.test");
			try {
				syncFile.createNewFile();
			} catch (IOException e) {
			}
			if(!syncFile.exists() || !syncFile.delete()) {
				if(getExternalFilesDir(null)!=null) {
					syncFile=new File(getExternalFilesDir(null).getAbsolutePath()+"/hbuh.sync.test");
					try {
						syncFile.createNewFile();
					} catch (IOException e) {
					}
				}
				if(!syncFile.exists() || !syncFile.delete()) {
					syncFile=new File("/hbuh.sync.test");
				}
			}
			// Removes the probe file. The sync files are then named in the folder that passed the
			// probe.
			syncFile.delete();
			syncFile=new File(syncFile.getParentFile().getAbsolutePath()+"/hbuh.sync");
			syncFileOK=new File(syncFile.getParentFile().getAbsolutePath()+"/hbuh.sync.ok");
			sync_steps.setText(R.string.sync_detail);
			
			// The database is exported only when hbuh.sync is not already there, so a resume or
			// recreation does not overwrite an existing export.
			if(!syncFile.exists()) {
				// If the folder cannot be written, the mode is reset through a recursive call
				// before the error dialog is shown.
				if(!syncFile.getParentFile().canWrite()) {
					syncUsing = -1;
					setupMode();
			        AlertDialog.Builder builder = new AlertDialog.Builder(this);
			        builder.setMessage(R.string.sync_error).setNeutralButton(R.string.ok, null);
			        builder.show().setOwnerActivity(SyncActivity.this);
					return;
				}
				HomeBuhProvider dba=new HomeBuhProvider();
				 dba.ConnectToDB(getApplicationContext());
				 String dbn = dba.databasePath();
			     dba.DisconnectFromDB();
			     Log.w("HomeBuh", "Begin sync database "+dbn);
			
					try {
						// Encrypts the live database file into hbuh.sync.
						Constants.encrypt(new File(dbn), syncFile, "SYNC_FILE_PASSWORD_PLACEHOLDER");
						
						// Publishes the new file so it appears on a computer connected over USB.
						if (mApi8Available) {
							MTPUpdate.updateFile(this, syncFile.getAbsolutePath());								} 
						else {
							sendBroadcast(new Intent(
									Intent.ACTION_MEDIA_MOUNTED,
									Uri.parse("file://" + syncFile.getParentFile().getAbsolutePath())));
								}
					} catch (Exception e) {
						e.printStackTrace();
						syncUsing = -1;
						setupMode();
						return;
					}
			}
			// A hbuh.sync.ok already in the folder is imported at once.
			if(syncFileOK.exists()) {
				finishSync();
			}
		}
		else if(syncUsing==3) {
			modeLayout.setVisibility(View.GONE);
			detailLayout.setVisibility(View.VISIBLE);
			sync_ok.setVisibility(View.VISIBLE);
			sync_steps.setText(R.string.sync_detail_gdrive);
			if(cacheSyncFile!=null) syncFile=new File(cacheSyncFile);
			if(cacheSyncFileOk!=null) syncFileOK=new File(cacheSyncFileOk);
			// Finds out whether an upload for this channel is already running in taskList.
			Boolean upl=false;
			for(AsyncTask<?, ?, ?> at:((HBApp)getApplication()).taskList) {
				if(at instanceof UploadSyncFileGDrive) {
					upl=true;
				}
			}
			// With no local export, this step waits if an upload is running. Otherwise it clears
			// stale state, encrypts the database into a fresh cache file with a random UUID name
			// and starts the upload. On success the upload stores the file as syncFile and calls
			// setupMode again, which then reaches the else branch.
			if(syncFile==null || !syncFile.exists()) {
				if(upl) return;
				if(syncFileOK!=null) syncFileOK.delete();
				syncFileOK=null;
				cacheSyncFileOk=null;
				cacheSyncFile=null;
				syncFile=null;
				File toupl=new File(getCacheDir().getAbsolutePath()+"/"+UUID.randomUUID().toString());
			    HomeBuhProvider dba = new HomeBuhProvider();
			    dba.ConnectToDB(getApplicationContext());
			    String dbn = dba.databasePath();
				dba.DisconnectFromDB();
			    Log.w("HomeBuh", "Begin sync database "+dbn);
				try {
					Constants.encrypt(new File(dbn), toupl, "SYNC_FILE_PASSWORD_PLACEHOLDER");
				} catch (Exception e) {
					e.printStackTrace();
					syncUsing=-1;
					setupMode();
					return;
				}
				new UploadSyncFileGDrive(SyncActivity.this, toupl).execute();
			}
			else {
				// Once the upload is done, a downloaded .ok file, if present, is imported.
				if(syncFileOK!=null && syncFileOK.exists()) {
					finishSync();
				}
			}
		}
		else if(syncUsing==1) {
			modeLayout.setVisibility(View.GONE);
			detailLayout.setVisibility(View.VISIBLE);
			sync_ok.setVisibility(View.VISIBLE);
			sync_steps.setText(R.string.sync_detail_dropbox);
			if(cacheSyncFile!=null) syncFile=new File(cacheSyncFile);
			if(cacheSyncFileOk!=null) syncFileOK=new File(cacheSyncFileOk);
			Boolean upl=false;
			for(AsyncTask<?, ?, ?> at:((HBApp)getApplication()).taskList) {
				if(at instanceof UploadSyncFile) {
					upl=true;
				}
			}
			if(syncFile==null || !syncFile.exists()) {
				if(upl) return;
				if(syncFileOK!=null) syncFileOK.delete();
				syncFileOK=null;
				cacheSyncFileOk=null;
				cacheSyncFile=null;
				syncFile=null;
				File toupl=new File(getCacheDir().getAbsolutePath()+"/"+UUID.randomUUID().toString());
			    HomeBuhProvider dba = new HomeBuhProvider();
			    dba.ConnectToDB(getApplicationContext());
			    String dbn = dba.databasePath();
				dba.DisconnectFromDB();
			    Log.w("HomeBuh", "Begin sync database "+dbn);
				try {
					Constants.encrypt(new File(dbn), toupl, "SYNC_FILE_PASSWORD_PLACEHOLDER");
				} catch (Exception e) {
					e.printStackTrace();
					syncUsing=-1;
					setupMode();
					return;
				}
				new UploadSyncFile(SyncActivity.this, mApi, toupl).execute();
			}
			else {
				if(syncFileOK!=null && syncFileOK.exists()) {
					finishSync();
				}
			}
		}
		else if(syncUsing==2) {
			modeLayout.setVisibility(View.GONE);
			detailLayout.setVisibility(View.VISIBLE);
			sync_ok.setVisibility(View.VISIBLE);
			sync_steps.setText(R.string.sync_detail_smb);
			if(cacheSyncFile!=null) syncFile=new File(cacheSyncFile);
			if(cacheSyncFileOk!=null) syncFileOK=new File(cacheSyncFileOk);
			Boolean upl=false;
			for(AsyncTask<?, ?, ?> at:((HBApp)getApplication()).taskList) {
				if(at instanceof UploadSyncFileSMB) {
					upl=true;
				}
			}
			if(syncFile==null || !syncFile.exists()) {
				if(upl) return;
				if(syncFileOK!=null) syncFileOK.delete();
				syncFileOK=null;
				cacheSyncFileOk=null;
				cacheSyncFile=null;
				syncFile=null;
				File toupl=new File(getCacheDir().getAbsolutePath()+"/"+UUID.randomUUID().toString());
			    HomeBuhProvider dba = new HomeBuhProvider();
			    dba.ConnectToDB(getApplicationContext());
			    String dbn = dba.databasePath();
				dba.DisconnectFromDB();
			    Log.w("HomeBuh", "Begin sync database "+dbn);
				try {
					Constants.encrypt(new File(dbn), toupl, "SYNC_FILE_PASSWORD_PLACEHOLDER");
				} catch (Exception e) {
					e.printStackTrace();
					syncUsing=-1;
					setupMode();
					return;
				}
				new UploadSyncFileSMB(SyncActivity.this, toupl).execute();
			}
			else {
				if(syncFileOK!=null && syncFileOK.exists()) {
					finishSync();
				}
			}
		}
	}

	/**
	 * View references set in onCreate after setContentView; setupMode must not run before they are
	 * assigned.
	 */
	private LinearLayout modeLayout=null;
	private LinearLayout detailLayout=null;
	private Button sync_ok=null;
	private Button sync_gdrive;
	private TextView sync_steps=null;
	/**
	 * Google Drive client, or null when no account is authorized; it is rebuilt after each account
	 * or authorization result.
	 */
	private Drive service;

	/**
	 * Locks the current orientation while a task or remote cleanup runs, so rotation does not
	 * recreate the activity under its dialog. enableRotation releases the lock.
	 */
	public void disableRotation() {
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    } else {
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    }
	}
	
	public void enableRotation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); 
	}

	/**
	 * Dropbox client, or null when Dropbox is not linked; that null sends the Dropbox button to
	 * the preferences prompt.
	 */
	private DbxClientV2 mApi=null;
	/**
	 * Channel code: -1 none, 0 USB, 1 Dropbox, 2 SMB, 3 Google Drive.
	 */
	private int syncUsing=-1;
	/**
	 * Absolute paths of syncFile and syncFileOK kept as strings, because only these are saved in
	 * the instance state; setupMode rebuilds the File objects from them.
	 */
	private String cacheSyncFile=null;
	private String cacheSyncFileOk=null;
	File syncFile=null;
	File syncFileOK=null;
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate to apply to this window.
		setTheme(((HBApp)getApplication()).getCurrentTheme());
		super.onCreate(savedInstanceState);
		// Relaxes StrictMode so network calls on the main thread do not throw. The SMB button and
		// the download tasks' onPostExecute do remote deletes on the UI thread.
		if (android.os.Build.VERSION.SDK_INT > 9) {
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy); 
		}
		mApi=Constants.getDBClient(this);	
		service=Constants.getGDriveApi(this);
		
		// When the app is shutting down, the screen closes at once without an animation.
		if(((HBApp)getApplication()).isFinishing) {
			overridePendingTransition(0, 0);
			finish();
			return;
		}

		setTitle(R.string.menu_sync);

		if(savedInstanceState!=null) {
			syncUsing=savedInstanceState.getInt(SMODE_CONTENT);
			// A restored cloud mode whose client no longer exists falls back to channel selection.
			if(syncUsing==1 && mApi==null) syncUsing=-1;
			if(syncUsing==3 && service==null) syncUsing=-1;
			
			cacheSyncFile=savedInstanceState.getString(CACHEFILE_CONTENT);
			cacheSyncFileOk=savedInstanceState.getString(CACHEFILEOK_CONTENT);
			
			// Replaces the fresh map only if one was saved.
			HashMap<Integer, Integer> rc=(HashMap<Integer, Integer>) savedInstanceState.getSerializable(RESULTCALLBACK_CONTENT);
			if(rc!=null) _callbackMap=rc;
		}
		
		setContentView(R.layout.sync_pk);
		modeLayout=(LinearLayout) findViewById(R.id.sync_mode_layout);
		detailLayout=(LinearLayout) findViewById(R.id.sync_details_layout);
		sync_steps=(TextView) findViewById(R.id.ver);
		sync_ok=(Button) findViewById(R.id.sync_ok);
		// If a .ok file has already been received, OK imports it. In USB mode without one, an
		// error explains that the file is missing. For cloud modes, OK disables itself, locks
		// rotation and starts that channel's download unless one is already running; the
		// download's onPostExecute re-enables it.
		sync_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) { //explicit open sync file
				if(!(syncFileOK==null || !syncFileOK.exists())) {
					finishSync();
					return;
				}
				  if(syncUsing==0) {
					  AlertDialog.Builder builder = new AlertDialog.Builder(SyncActivity.this);
				        builder.setMessage(R.string.sync_error2).setNeutralButton(R.string.ok, null);
				        builder.show().setOwnerActivity(SyncActivity.this);
					  return;
				  }
				  else if(syncUsing==1) {
					    sync_ok.setEnabled(false);
					    disableRotation();
					    	Boolean dnl=false;
							for(AsyncTask<?, ?, ?> at:((HBApp)getApplication()).taskList) {
								if(at instanceof DownloadSyncFile) {
									dnl=true;
								}
							}
							if(dnl || mApi==null) return;
							new DownloadSyncFile(SyncActivity.this, mApi).execute();

						return;
				  }
				  else if(syncUsing==2) {
					    sync_ok.setEnabled(false);
					    disableRotation();
				    	Boolean dnl=false;
						for(AsyncTask<?, ?, ?> at:((HBApp)getApplication()).taskList) {
							if(at instanceof DownloadSyncFileSMB) {
								dnl=true;
							}
						}
						if(dnl) return;
						new DownloadSyncFileSMB(SyncActivity.this).execute();
						return;
				  }
				  else if(syncUsing==3) {
					    sync_ok.setEnabled(false);
					    disableRotation();
				    	Boolean dnl=false;
						for(AsyncTask<?, ?, ?> at:((HBApp)getApplication()).taskList) {
							if(at instanceof DownloadSyncFileGDrive) {
								dnl=true;
							}
						}
						if(dnl) return;
						new DownloadSyncFileGDrive(SyncActivity.this).execute();
						return;
				  }
			}
		});
		// Deletes leftover sync files in both candidate USB folders before entering mode 0, so the
		// new session's export and .ok detection start clean.
		Button sync_usb=(Button) findViewById(R.id.sync_usb);
		sync_usb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				syncFile=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/hbuh.sync");
				syncFileOK=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/hbuh.sync.ok");
				syncFile.delete();
				syncFileOK.delete();
				if(getExternalFilesDir(null)!=null) {
					syncFile=new File(getExternalFilesDir(null).getAbsolutePath()+"/hbuh.sync");
					syncFileOK=new File(getExternalFilesDir(null).getAbsolutePath()+"/hbuh.sync.ok");
					syncFile.delete();
					syncFileOK.delete();
				}
				syncUsing=0;
				setupMode();
			}
		});
		final Button sync_dropbox=(Button) findViewById(R.id.sync_dropbox);
		sync_dropbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears any previous session's local files and cached paths, and restores the
				// retry budgets.
				if(syncFile!=null) syncFile.delete();
				if(syncFileOK!=null) syncFileOK.delete();
				cacheSyncFile = null;
				cacheSyncFileOk = null;
				Dretry=3;Uretry=3;
				if(mApi!=null) {
					final ProgressDialog mDialog = new ProgressDialog(SyncActivity.this);
					mDialog.setMessage(getText(R.string.sync_dropbox_wait));
					mDialog.setCancelable(false);
					mDialog.show();
				    sync_dropbox.setEnabled(false);
				    disableRotation();
					// Remote deletions run on a worker thread behind a non-cancelable dialog.
					// Failures, such as a file not being there, are only logged.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								mApi.files().deleteV2("/hbuh.sync");
							} catch (DbxException e) {
								e.printStackTrace();
							}
							try {
								mApi.files().deleteV2("/hbuh.sync.ok");
							} catch (DbxException e) {
								e.printStackTrace();
							}
							// The mode switch must happen on the UI thread. Exceptions are
							// swallowed in case the activity has gone away meanwhile.
							runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											mDialog.dismiss();
										    syncUsing=1;
										    setupMode();
									        sync_dropbox.setEnabled(true);
										    enableRotation();
										} catch (Exception e) {
										}
									}
							});
						}
					}).start();
				}
				else {
			        // Without a Dropbox link, the user is offered the preferences screen. Its
			        // result comes back through resultOk with PrefsSubActivity.
			        AlertDialog.Builder builder = new AlertDialog.Builder(SyncActivity.this);
			        builder.setMessage(R.string.db_notlinked).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
					        launchSubActivity(PrefsActivity.class, PrefsSubActivity, null, null, null);
						}
			        }).setNegativeButton(R.string.no, null);
			        builder.show().setOwnerActivity(SyncActivity.this);
				}
			}
		});
		sync_gdrive=(Button) findViewById(R.id.sync_gdrive);
		sync_gdrive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(syncFile!=null) syncFile.delete();
				if(syncFileOK!=null) syncFileOK.delete();
				cacheSyncFile = null;
				cacheSyncFileOk = null;
				Dretry=3;Uretry=3;
				// The client is rebuilt each time, so an account picked or authorized since
				// onCreate is used.
				service=Constants.getGDriveApi(SyncActivity.this);
				if(service!=null) {
					final ProgressDialog mDialog = new ProgressDialog(SyncActivity.this);
					mDialog.setMessage(getText(R.string.sync_gdrive_wait));
					mDialog.setCancelable(false);
					mDialog.show();
					sync_gdrive.setEnabled(false);
				    disableRotation();
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// Finds every file in the Drive root titled hbuh.sync or
								// hbuh.sync.ok. Each is trashed and then deleted, with each step's
								// failure only logged.
								Drive.Files.List request =
								        service.files().list().setQ("'root' in parents and (title='hbuh.sync' or title='hbuh.sync.ok')");
								FileList files = request.execute();
						        for(com.google.api.services.drive.model.File file: files.getItems()) {
						        	try {
										file = service.files().trash(file.getId()).execute();
									} catch (IOException e2) {
										e2.printStackTrace();
									} 
						        	try {
										service.files().delete(file.getId()).execute();
									} catch (IOException e2) {
										e2.printStackTrace();
									} 
						        }
							} catch (UserRecoverableAuthIOException e) {
								startActivityForResult(e.getIntent(), 19);
								mDialog.dismiss();
								return;
							} catch (IOException e1) {
								e1.printStackTrace();
							}
							runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											mDialog.dismiss();
										    syncUsing=3;
										    setupMode();
									        sync_gdrive.setEnabled(true);
										    enableRotation();
										} catch (Exception e) {
										}
									}
							});
						}
					}).start();
				} else {
					// With no client, the account chooser opens (request 18) when Play services
					// and the accounts permission are available. Its result also clicks this
					// button again.
					try {
						if (Constants.isGPlayAvailable(SyncActivity.this, true) && Constants.checkGetAccountsPermitions(SyncActivity.this)) {
							startActivityForResult(GoogleAccountCredential.usingOAuth2(SyncActivity.this, Constants.GDRIVE_SCOPE).newChooseAccountIntent(), 18);
						}
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
				        AlertDialog.Builder builder = new AlertDialog.Builder(SyncActivity.this);
				        builder.setMessage(R.string.gdrive_gplay_error).setNeutralButton(R.string.ok, null);
				        builder.show().setOwnerActivity(SyncActivity.this);
					}
				}
			}
		});
		// Removes any earlier hbuh.sync and hbuh.sync.ok from the configured share before entering
		// mode 2. A null folder means SMB is not set up, so the preferences prompt is offered
		// instead.
		Button sync_smb=(Button) findViewById(R.id.sync_smb);
		sync_smb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(syncFile!=null) syncFile.delete();
				if(syncFileOK!=null) syncFileOK.delete();
				cacheSyncFile = null;
				cacheSyncFileOk = null;
				Constants.SMBObj smbf=Constants.getSMBFolder(SyncActivity.this);
				if(smbf!=null) {
					try {
						if(smbf.share.fileExists(smbf.syncFilePath)) smbf.share.rm(smbf.syncFilePath);
						if(smbf.share.fileExists(smbf.okSyncFilePath)) smbf.share.rm(smbf.okSyncFilePath);
					    syncUsing=2;
					    setupMode();
					} catch (SMBApiException e) {
						e.printStackTrace();
				        AlertDialog.Builder builder = new AlertDialog.Builder(SyncActivity.this);
				        builder.setMessage(R.string.sync_error).setNeutralButton(R.string.ok, null);
				        builder.show().setOwnerActivity(SyncActivity.this);
					}
				}
				else {
			        AlertDialog.Builder builder = new AlertDialog.Builder(SyncActivity.this);
			        builder.setMessage(R.string.smb_notlinked).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
					        launchSubActivity(PrefsActivity.class, PrefsSubActivity, null, null, null);
						}
			        }).setNegativeButton(R.string.no, null);
			        builder.show().setOwnerActivity(SyncActivity.this);
				}
			}
		});
		// Cancel deletes the local sync files and then, for cloud channels, removes the remote
		// files on a background thread without waiting. In every mode it ends with a dialog whose
		// OK closes the activity.
		Button sync_cancel=(Button) findViewById(R.id.sync_cancel);
		sync_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(syncFile!=null) syncFile.delete();
				if(syncFileOK!=null) syncFileOK.delete();
				// Modes -1 and 0 have nothing remote to remove; their local files were deleted
				// just above.
				if(syncUsing==-1);
				else if(syncUsing==0);
				else if(syncUsing==1) {
					if(mApi!=null) new Thread(new Runnable() {
						@Override
						public void run() {
						try {
							mApi.files().deleteV2("/hbuh.sync");
						} catch (DbxException e) {
							e.printStackTrace();
						}
						try {
							mApi.files().deleteV2("/hbuh.sync.ok");
						} catch (DbxException e) {
							e.printStackTrace();
						}
						}
					}).start();
				}
				else if(syncUsing==2) {
					new Thread(new Runnable() {
						@Override
						public void run() {
					Constants.SMBObj smbf=Constants.getSMBFolder(SyncActivity.this);
					if(smbf!=null) {
						try {
							if(smbf.share.fileExists(smbf.syncFilePath)) smbf.share.rm(smbf.syncFilePath);
							if(smbf.share.fileExists(smbf.okSyncFilePath)) smbf.share.rm(smbf.okSyncFilePath);
						} catch (SMBApiException e) {
							e.printStackTrace();
						}
					}
						}
					}).start();
				}
				else if(syncUsing==3) {
								    	new Thread(new Runnable() {
											@Override
											public void run() {
												try {
													Drive.Files.List request =
															service.files().list().setQ("'root' in parents and (title='hbuh.sync' or title='hbuh.sync.ok')");
													FileList files = request.execute();
											        for(com.google.api.services.drive.model.File file: files.getItems()) {
										        	try {
														file = service.files().trash(file.getId()).execute();
													} catch (IOException e2) {
														e2.printStackTrace();
													} 
										        	try {
														service.files().delete(file.getId()).execute();
													} catch (IOException e2) {
														e2.printStackTrace();
													} 
											        }
												} catch (IOException e) {
													e.printStackTrace();
												}
											}
								    	}).start();
				}
				
		        AlertDialog.Builder builder = new AlertDialog.Builder(SyncActivity.this);
		        builder.setMessage(R.string.sync_cancel2).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
						finish();
					}
		        });
		        builder.show().setOwnerActivity(SyncActivity.this);
			}
		});
		setupMode();
	}

	/**
	 * Fetches /hbuh.sync.ok from Dropbox into a cache file with a random name. The constructor
	 * registers the task in taskList so setupMode, the OK button and the lifecycle hooks can find
	 * it.
	 */
	private class DownloadSyncFile extends AsyncTask<Void, Long, Boolean> {

	    private SyncActivity mContext;
	    private final ProgressDialog mDialog1;
	    private DbxClientV2 mApi;
	    private String mPath;

	    private String cachePath=null;
	    private Long mFileLen;
	    private boolean notfound=false;
	    private String mErrorMsg;
	    private FileOutputStream mFos;
	    private boolean mCanceled;

	    public DownloadSyncFile(SyncActivity context, DbxClientV2 api) {
	        mContext = context;
	        mApi = api;
	        mPath = "/hbuh.sync.ok";
		    ((HBApp)getApplication()).taskList.add(this);

	        mDialog1 = new ProgressDialog(context);
	        mDialog1.setMessage("Downloading " + mPath);
	        mDialog1.setMax(100);
	        mDialog1.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        mDialog1.setProgress(0);

	        // Cancel sets the flag checked between steps and closes the output stream, which makes
	        // a download in progress fail with an IOException.
	        mDialog1.setButton("Cancel", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                mCanceled = true;
	                mErrorMsg = "Canceled";
	                if(mFos!=null) {
						try {
							mFos.close();
						} catch (IOException e) {
						}
	                }
	            }
	        });

	        mDialog1.show();
	    }

	    @Override
	    protected Boolean doInBackground(Void... params) {
	        try {
	    		if(mCanceled) return false;

	            // Get the metadata for the file
	        	Metadata metadata=null;
	    		try {
		            // A missing path or a folder at that path sets notfound. That leads to the
		            // "not found" dialog instead of a retry.
		            metadata = mApi.files().getMetadata(mPath);
		            if (!(metadata instanceof FileMetadata)) {
		                mErrorMsg = "File not found";
		                notfound=true;
		                return false;
		            }
	    		} catch (DbxException e) {
	                mErrorMsg = "File not found";
	                notfound=true;
	                return false;
	    		}

	    		if(mCanceled) return false;

	    		if(mContext==null) return false;
	    		cachePath=mContext.getCacheDir().getAbsolutePath()+"/"+UUID.randomUUID().toString();
	            mFos = new FileOutputStream(cachePath);
	            // Downloads the exact revision seen in the metadata into the cache file.
	            mApi.files().download(metadata.getPathLower(), ((FileMetadata) metadata).getRev()).download(mFos);

	            if(mCanceled) return false;
	    		return true;
	        } catch(DbxException e) {
	            mErrorMsg = "Dropbox error.  Try again.";
	        } catch(IOException e) {
	            mErrorMsg = "Unknown error.  Try again.";
	        }
	        return false;
	    }

	    @Override
	    protected void onProgressUpdate(Long... progress) {
	        // Rounds to the nearest whole percent; for example, 1023 bytes of 2048 gives 49.95 +
	        // 0.5 = 50.45, shown as 50.
	        int percent = (int)(100.0*(double)progress[0]/mFileLen + 0.5);
	        mDialog1.setProgress(percent);
	    }

	    @Override
	    protected void onPostExecute(Boolean result) {
	        try {
				mDialog1.dismiss();
			} catch (Exception e) {
			}
			try {
				// The stream may still be open if doInBackground returned early or threw.
				if(mFos!=null) mFos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			File cacheFile=null;
			if(cachePath!=null) cacheFile=new File(cachePath);
			((HBApp)getApplication()).taskList.remove(this);
			// The activity is updated only while attached; a detached task only deletes its cache
			// file below.
			if(mContext!=null) {
			    mContext.sync_ok.setEnabled(true);
			    mContext.enableRotation();
	            // On success the remote pair is deleted, so the next session starts clean, and the
	            // file is imported. The early return keeps the cache file alive for finishSync.
	            if (result && cacheFile!=null) {
	            	mContext.cacheSyncFileOk=cachePath;
	            	mContext.syncFileOK=cacheFile;
					try {
						mApi.files().deleteV2("/hbuh.sync");
					} catch (DbxException e) {
						e.printStackTrace();
					}
					try {
						mApi.files().deleteV2("/hbuh.sync.ok");
					} catch (DbxException e) {
						e.printStackTrace();
					}
					mContext.finishSync();
					return;
	            } else {
	            	mContext.cacheSyncFileOk=null;
	            	mContext.syncFileOK=null;
	                if(notfound){
				        AlertDialog.Builder builder = new AlertDialog.Builder(SyncActivity.this);
				        builder.setMessage(R.string.sync_error3).setNeutralButton(R.string.ok, null);
				        try {builder.show().setOwnerActivity(SyncActivity.this);} 
				        catch (Exception e) {}
	                }
	                else {
	                	showToast(mErrorMsg);
	                	mContext.Dretry--;
	                	if(!mCanceled && mContext.Dretry>=0 && mApi!=null) new DownloadSyncFile(mContext, mApi).execute();
	                }
	            }
			}
			// Reached on failure or when detached; removes the partial or unused download.
			if(cacheFile!=null) cacheFile.delete();
	    }

	    private void showToast(String msg) {
	        Toast error = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
	        error.show();
	    }
	}
    
	/**
	 * Uploads the encrypted export to /hbuh.sync on Dropbox, replacing any existing file.
	 */
	private class UploadSyncFile extends AsyncTask<Void, Long, Boolean> {

	    public SyncActivity mContext;
	    private final ProgressDialog mDialog1;
	    private DbxClientV2 mApi;
	    private String mPath;
	    private File mFile;
	    private long mFileLen;
	    private String mErrorMsg;

	    public UploadSyncFile(SyncActivity context, DbxClientV2 api, File f) {
	        mContext = context;
	        // Holds the size of the export, used by the progress percentage.
	        mFileLen = f.length();
	        mApi = api;
	        mPath = "/hbuh.sync";
	        mFile = f;
		    ((HBApp)getApplication()).taskList.add(this);

	        mDialog1 = new ProgressDialog(context);
	        mDialog1.setMax(100);
	        mDialog1.setMessage("Uploading " + mPath);
	        mDialog1.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        mDialog1.setProgress(0);
	        // The button has no action of its own; pressing it closes the dialog while the upload
	        // keeps running.
	        mDialog1.setButton(mContext.getText(R.string.cancel), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) { }
	        });
	        mDialog1.show();

	    }

	    @Override
	    protected Boolean doInBackground(Void... params) {
	        try {
	            // The stream is closed in finally, whether the upload succeeds or throws.
	            FileInputStream mFileInputStream = new FileInputStream(mFile);
	            FileMetadata fileMetadata;
	            try {
	            fileMetadata = mApi.files().uploadBuilder(mPath)
	            .withMode(WriteMode.OVERWRITE)
	            .uploadAndFinish(mFileInputStream);
	            } finally {
	            	mFileInputStream.close();
	            }
	            
	            if(fileMetadata!=null) {
	            	return true;
	            }
	        } 
	        catch(DbxException e) {
	            mErrorMsg = "Dropbox error.  Try again.";
	        } 
	        catch(IOException e) {
	            mErrorMsg = "Unknown error.  Try again.";
	        }
	        return false;
	    }

	    @Override
	    protected void onProgressUpdate(Long... progress) {
	    	 int percent = (int)(100.0*(double)progress[0]/mFileLen + 0.5);
	        mDialog1.setProgress(percent);
	    }

	    @Override
	    protected void onPostExecute(Boolean result) {
	        try {
				mDialog1.dismiss();
			} catch (Exception e) {
			}
			((HBApp)getApplication()).taskList.remove(this);
			if(mContext!=null) {
	            // Success makes the uploaded file this session's syncFile and reruns setupMode,
	            // which sees an existing export and waits for the .ok file. The return keeps the
	            // file.
	            if (result) {
	            	mContext.syncFile=mFile;
	            	mContext.cacheSyncFile=mFile.getAbsolutePath();
			    	mContext.syncUsing=1;
				    mContext.setupMode();
				    return;
	            } else {
	            	// Failure retries with the same file while Uretry stays >= 0; after that the
	            	// screen returns to channel selection and the file is deleted.
	            	showToast(mErrorMsg);
	            	mContext.Uretry--;
	            	if(mContext.Uretry>=0) {
	            		new UploadSyncFile(mContext, mApi, mFile).execute();
	            		return;
	            	}
	            	else {
				    	mContext.syncUsing=-1;
					    mContext.setupMode();
	            	}
	            }
			}
			mFile.delete();
	    }

	    private void showToast(String msg) {
	        Toast error = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
	        error.show();
	    }
	}
    
	/**
	 * Reads hbuh.sync.ok from the configured SMB share into a cache file with a random name. Retry
	 * and cleanup follow the Dropbox download.
	 */
	private class DownloadSyncFileSMB extends AsyncTask<Void, Long, Boolean> {

	    private SyncActivity mContext;
	    private final ProgressDialog mDialog1;

	    private String cachePath=null;
	    private Long mFileLen;
	    private boolean notfound=false;
	    private String mErrorMsg;
	    private FileOutputStream mFos;
	    private com.hierynomus.smbj.share.File sFileOk;
	    private boolean mCanceled;

	    public DownloadSyncFileSMB(SyncActivity context) {
	        mContext = context;
	        ((HBApp)getApplication()).taskList.add(this);
	        Constants.SMBObj s=Constants.getSMBFolder(mContext);

	        mDialog1 = new ProgressDialog(context);
	        // Falls back to a fixed name for the dialog text when the share settings cannot be
	        // read.
	        mDialog1.setMessage("Downloading " + (s!=null ? s.okSyncFilePath : "/hbuh.sync.ok"));
	        mDialog1.setMax(100);
	        mDialog1.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        mDialog1.setProgress(0);

	        mDialog1.setButton("Cancel", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                mCanceled = true;
	                mErrorMsg = "Canceled";
	                if(mFos!=null) {
						try {
							mFos.close();
						} catch (IOException e) {
						}
	                }
	            }
	        });
	        mDialog1.show();
	    }

	    @Override
	    protected Boolean doInBackground(Void... params) {
	        try {
	    		if(mCanceled) return false;

	    		if(mContext==null) return false;
	    		cachePath=mContext.getCacheDir().getAbsolutePath()+"/"+UUID.randomUUID().toString();

	    		Constants.SMBObj s=Constants.getSMBFolder(mContext);
	            if(s==null) {
	                mErrorMsg = "Bad SMB path";
	            	return false;
	            }
	            // getSMBFile is called with true here and with false in the upload; a null result
	            // counts as the file being absent.
	            sFileOk=Constants.getSMBFile(SyncActivity.this, true);
	            if(sFileOk==null) {
	                mErrorMsg = "File not found";
	                notfound=true;
	                return false;
	            }

	            if(mCanceled) return false;

	            try {
	                mFos = new FileOutputStream(cachePath);
	            } catch (FileNotFoundException e) {
	    			mErrorMsg = "Couldn't create a local file to store the image";
	                return false;
	            }

	    		if(mCanceled) return false;

	            // The listener gets bytes done and the total size; the total is saved for the
	            // percentage. On cancel the remote file is closed to end the read.
	            sFileOk.read(mFos, new ProgressListener() {
					@Override
					public void onProgressChanged(long arg0, long arg1) {
						mFileLen=arg1;//total size of the remote file
						publishProgress(arg0);
			    		if(mCanceled) sFileOk.close();
					}
	            });
	            mFos.close();
	            sFileOk.close();

	            if(mCanceled) return false;
	            return true;
			} catch (SMBApiException e) {
				e.printStackTrace();
                mErrorMsg = "Bad SMB path";
			} catch (MalformedURLException e) {
				e.printStackTrace();
                mErrorMsg = "Bad SMB path";
			} catch (UnknownHostException e) {
				e.printStackTrace();
			    mErrorMsg = "Bad SMB path";
			} catch (IOException e) {
				e.printStackTrace();
			    mErrorMsg = "read/write error";
			}
	    	return false;
	    }

	    @Override
	    protected void onPostExecute(Boolean result) {
	        try {
				mDialog1.dismiss();
			} catch (Exception e) {
			}
			try {
				if(mFos!=null) mFos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			File cacheFile=null;
			if(cachePath!=null) cacheFile=new File(cachePath);
			((HBApp)getApplication()).taskList.remove(this);
			if(mContext!=null) {
			    mContext.sync_ok.setEnabled(true);
			    mContext.enableRotation();
	            // After a good read, both remote files are removed on the UI thread (StrictMode
	            // was relaxed in onCreate). Then the file is imported and the cache file is kept.
	            if (result && cacheFile!=null) {
	            	mContext.cacheSyncFileOk=cachePath;
	            	mContext.syncFileOK=cacheFile;
					Constants.SMBObj s=Constants.getSMBFolder(mContext);
					if(s!=null) {
						try {
							if(s.share.fileExists(s.okSyncFilePath)) s.share.rm(s.okSyncFilePath);
						} catch (SMBApiException e) {
							e.printStackTrace();
						}
						try {
							if(s.share.fileExists(s.syncFilePath)) s.share.rm(s.syncFilePath);
						} catch (SMBApiException e) {
							e.printStackTrace();
						}
					}
					mContext.finishSync();
					return;
	            } else {
	            	mContext.cacheSyncFileOk=null;
	            	mContext.syncFileOK=null;
	                if(notfound){
				        AlertDialog.Builder builder = new AlertDialog.Builder(SyncActivity.this);
				        builder.setMessage(R.string.sync_error3).setNeutralButton(R.string.ok, null);
				        try {builder.show().setOwnerActivity(SyncActivity.this);} 
				        catch (Exception e) {e.printStackTrace();}
	                }
	                else {
	                	showToast(mErrorMsg);
	                	mContext.Dretry--;
	                	// Uses the shared Dretry budget. The SMB button does not reset it, so it
	                	// carries over from earlier downloads in this instance.
	                	if(mContext.Dretry>=0 && !mCanceled) new DownloadSyncFileSMB(mContext).execute();
	                }
	            }
			}
			if(cacheFile!=null) cacheFile.delete();
	    }

	    @Override
	    protected void onProgressUpdate(Long... progress) {
	        int percent = (int)(100.0*(double)progress[0]/mFileLen + 0.5);
	        mDialog1.setProgress(percent);
	    }

	    private void showToast(String msg) {
	        Toast error = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
	        error.show();
	    }
	}
    
	/**
	 * Writes the encrypted export to the share through the file handle from getSMBFile(...,
	 * false). Unlike the other uploads, a failure does not retry; it returns straight to channel
	 * selection.
	 */
	private class UploadSyncFileSMB extends AsyncTask<Void, Long, Boolean> {

	    public SyncActivity mContext;
	    private final ProgressDialog mDialog1;
	    private String mPath;
	    private File mFile;
	    private long mFileLen;
	    private String mErrorMsg;
	    private boolean mCanceled;

	    public UploadSyncFileSMB(SyncActivity context, File f) {
	        mContext = context;
	        mFileLen = f.length();
	        mPath="/hbuh.sync";
	        mFile = f;
		    ((HBApp)getApplication()).taskList.add(this);

	        mDialog1 = new ProgressDialog(context);
	        mDialog1.setMax(100);
	        mDialog1.setMessage("Uploading " + mPath);
	        mDialog1.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        mDialog1.setProgress(0);
	        mDialog1.setButton(mContext.getText(R.string.cancel), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                mCanceled = true;
	                mErrorMsg = "Canceled";
	            }
	        });
	        mDialog1.show();
	    }

	    @Override
	    protected Boolean doInBackground(Void... params) {
	        try {
	    		if(mCanceled) return false;

	    		Constants.SMBObj s=Constants.getSMBFolder(mContext);
	            if(s==null) {
	                mErrorMsg = "Bad SMB path";
	            	return false;
	            }

	    		com.hierynomus.smbj.share.File sFile=Constants.getSMBFile(SyncActivity.this, false);

	            // Length is read again right before the write, so the percentage uses the current
	            // size.
	            mFileLen=mFile.length();
	    		if(mCanceled) return false;

	            FileInputStream mFileInputStream = new FileInputStream(mFile);

				try {
				// Streams the file in chunks. On cancel the remote handle is closed, which ends
				// the write with an error.
				sFile.write(new InputStreamByteChunkProvider(mFileInputStream), new ProgressListener() {
					@Override
					public void onProgressChanged(long arg0, long arg1) {
						publishProgress(arg0);
			    		if(mCanceled) sFile.close();
					}
				});
				} finally {
				// Both the local stream and the remote handle are closed even when the write
				// throws.
				mFileInputStream.close();
				sFile.close();
				}

            	if(mCanceled) return false;
	            return true;

	        } catch (FileNotFoundException e) {
                mErrorMsg = "Bad SMB path";
			} catch (MalformedURLException e) {
				e.printStackTrace();
                mErrorMsg = "Bad SMB path";
			} catch (UnknownHostException e) {
				e.printStackTrace();
			    mErrorMsg = "Bad SMB path";
			} catch (SMBApiException e) {
			    mErrorMsg = "Bad SMB path";
				e.printStackTrace();
			} catch (IOException e) {
			    mErrorMsg = "read/write error";
				e.printStackTrace();
			}
	    	return false;
	    }

	    @Override
	    protected void onProgressUpdate(Long... progress) {
	    	 int percent = (int)(100.0*(double)progress[0]/mFileLen + 0.5);
	        mDialog1.setProgress(percent);
	    }

	    @Override
	    protected void onPostExecute(Boolean result) {
	        try {
				mDialog1.dismiss();
			} catch (Exception e) {
			}
			((HBApp)getApplication()).taskList.remove(this);
			if(mContext!=null) {
	            if (result) {
	            	mContext.syncFile=mFile;
	            	mContext.cacheSyncFile=mFile.getAbsolutePath();
			    	mContext.syncUsing=2;
				    mContext.setupMode();
				    return;
	            } else {
	            	showToast(mErrorMsg);
			    	mContext.syncUsing=-1;
				    mContext.setupMode();
	            }
			}
			mFile.delete();
	    }

	    private void showToast(String msg) {
	        Toast error = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
	        error.show();
	    }
	}

	/**
	 * Uploads the export to the Drive root as a new file titled hbuh.sync. A consent prompt stops
	 * the retry loop.
	 */
	private class UploadSyncFileGDrive extends AsyncTask<Void, Long, Boolean> {

	    public SyncActivity mContext;
	    private final ProgressDialog mDialog1;
	    private Drive service;
	    private String mPath;
	    private File mFile;
	    private String mErrorMsg;
        private Drive.Files.Insert request;
        private boolean mAuthStarted;

	    public UploadSyncFileGDrive(SyncActivity context, File f) {
	        mContext = context;
	        // Takes the activity's current Drive client at construction.
	        service = mContext.service;
	        mPath="/hbuh.sync";
	        mFile = f;
		    ((HBApp)getApplication()).taskList.add(this);

	        mDialog1 = new ProgressDialog(context);
	        mDialog1.setMax(100);
	        mDialog1.setMessage("Uploading " + mPath);
	        mDialog1.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        mDialog1.setProgress(0);
	        mDialog1.setButton(mContext.getText(R.string.cancel), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) { }
	        });
	        mDialog1.show();
	    }

	    @Override
	    protected Boolean doInBackground(Void... params) {
	        try {
	        	FileContent mediaContent = new FileContent("application/octet-stream", mFile);
	        	com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
	        	// The title drops the slash, giving "hbuh.sync"; this is the title the cleanup
	        	// queries search for.
	        	body.setTitle(mPath.replace("/",""));
	        	body.setParents(Arrays.asList(new ParentReference().setId("root")));
	        	body.setMimeType("application/octet-stream");
	            request = service.files().insert(body, mediaContent);
	            request.getMediaHttpUploader().setProgressListener(new MediaHttpUploaderProgressListener() {
					@Override
					public void progressChanged(MediaHttpUploader uploader) throws IOException {
	    				// The uploader reports progress as a fraction from 0 to 1; for example,
	    				// 0.42 becomes 42, which matches the dialog maximum of 100.
	    				if(uploader!=null) publishProgress((long)(uploader.getProgress()*100));
					}
	            });
	            com.google.api.services.drive.model.File result = request.execute();
	            if(result!=null) {
	            	return true;
	            }
	        } 
	        catch (UserRecoverableAuthIOException e) {
	    		if(mContext!=null) {
					mAuthStarted=true;
					startActivityForResult(e.getIntent(), 19);
		        	mDialog1.dismiss();
	    		}
			}
	        catch(IOException e) {
	            mErrorMsg = "Network error.  Try again.";
	            e.printStackTrace();
	        }
	        return false;
	    }

	    @Override
	    protected void onProgressUpdate(Long... progress) {
	        mDialog1.setProgress(progress[0].intValue());
	    }

	    @Override
	    protected void onPostExecute(Boolean result) {
	        try {
				mDialog1.dismiss();
			} catch (Exception e) {
			}
			((HBApp)getApplication()).taskList.remove(this);
			if(mContext!=null) {
	            if (result) {
	            	mContext.syncFile=mFile;
	            	mContext.cacheSyncFile=mFile.getAbsolutePath();
			    	mContext.syncUsing=3;
				    mContext.setupMode();
				    return;
	            } else {
	            	showToast(mErrorMsg);
	            	mContext.Uretry--;
	            	// Retries while budget remains, unless consent was requested. Otherwise the
	            	// screen returns to channel selection and the file is deleted.
	            	if(mContext.Uretry >= 0 && !mAuthStarted) {
	            		new UploadSyncFileGDrive(mContext, mFile).execute();
	            		return;
	            	}
	            	else {
				    	mContext.syncUsing=-1;
					    mContext.setupMode();
	            	}
	            }
			}
			mFile.delete();
	    }

	    private void showToast(String msg) {
	        Toast error = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
	        error.show();
	    }
	}
    
	/**
	 * Finds hbuh.sync.ok in the Drive root, copies it to a cache file and checks its length
	 * against the size in the metadata.
	 */
	private class DownloadSyncFileGDrive extends AsyncTask<Void, Long, Boolean> {

	    private SyncActivity mContext;
	    private final ProgressDialog mDialog1;
	    private Drive service;

	    private String cachePath=null;
	    private Long mFileLen;
	    private boolean notfound=false;
	    private String mErrorMsg;
	    private FileOutputStream mFos;
	    private boolean mCanceled;
		
	    public DownloadSyncFileGDrive(SyncActivity context) {
	        mContext = context;
	        service = mContext.service;
	        ((HBApp)getApplication()).taskList.add(this);

	        mDialog1 = new ProgressDialog(context);
	        mDialog1.setMessage("Downloading " + "/hbuh.sync.ok");
	        mDialog1.setMax(100);
	        mDialog1.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        mDialog1.setProgress(0);

	        mDialog1.setButton("Cancel", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                mCanceled = true;
	                mErrorMsg = "Canceled";
	                if(mFos!=null) {
						try {
							mFos.close();
						} catch (IOException e) {
						}
	                }
	            }
	        });
	        mDialog1.show();
	    }

	    /**
	     * Opens the file's download URL through the client's request factory. It returns null when
	     * there is no URL or the request fails, and the caller treats null as file not found.
	     */
	    private InputStream downloadFile(com.google.api.services.drive.model.File file) {
	      if (file.getDownloadUrl() != null && file.getDownloadUrl().length() > 0) {
	        try {
	          HttpResponse resp =
	              service.getRequestFactory().buildGetRequest(new GenericUrl(file.getDownloadUrl()))
	                  .execute();
	          return resp.getContent();
	        } catch (IOException e) {
	          e.printStackTrace();
	          return null;
	        }
	      } else {
	        return null;
	      }
	    }
	    
	    @Override
	    protected Boolean doInBackground(Void... params) {
	        try {
	    		if(mCanceled) return false;

	    		  // Only the first file with that title in the root is used.
	    		  Drive.Files.List request =
	    			          service.files().list().setQ("'root' in parents and title='hbuh.sync.ok'");
	    			      FileList files = request.execute();
	    		com.google.api.services.drive.model.File file = null;
	    		for(com.google.api.services.drive.model.File f : files.getItems()) {
	    			file=f;
	    			break;
	    		}

	            if(mCanceled) return false;
	    		if(file==null) {
	                mErrorMsg = "File not found";
	                notfound=true;
	                return false;
	    		}

	    		mFileLen = file.getFileSize();

	    		if(mCanceled) return false;

	    		if(mContext==null) return false;
	    		cachePath=mContext.getCacheDir().getAbsolutePath()+"/"+UUID.randomUUID().toString();
	            try {
	                mFos = new FileOutputStream(cachePath);
	            } catch (FileNotFoundException e) {
	    			mErrorMsg = "Couldn't create a local file to store the image";
	                return false;
	            }

	    		if(mCanceled) return false;

	    		InputStream updler=downloadFile(file);
	    		if(updler==null) {
	                mErrorMsg = "File not found";
	                notfound=true;
	                return false;
	    		}
	    		
	            // Copies in 8 KB blocks, reporting the running total after each one. The loop
	            // stops at end of stream or on cancel, and the input is always closed.
	            byte[] b = new byte[8192];
	            int cc = 0;
	            long dnld=0L;
	            try {
	            while ((cc = updler.read(b)) > 0) {
	            	mFos.write(b, 0, cc);
	                dnld+=cc;
	                publishProgress(dnld);
	        		if(mCanceled) break;
	            }
	            } finally {
	            	updler.close();
	            }

	            if(mCanceled) return false;
	            // A transfer shorter or longer than the size in the metadata counts as a failure
	            // and goes to the retry path in onPostExecute.
	            if(dnld!=mFileLen) return false;
	            
	            return true;
	        } catch (IOException e) {
	            mErrorMsg = "Network error.  Try again.";
	            e.printStackTrace();
	        }
			return false;
	    }

	    @Override
	    protected void onProgressUpdate(Long... progress) {
	        int percent = (int)(100.0*(double)progress[0]/mFileLen + 0.5);
	        mDialog1.setProgress(percent);
	    }

	    @Override
	    protected void onPostExecute(Boolean result) {
	        try {
				mDialog1.dismiss();
			} catch (Exception e) {
			}
			try {
				if(mFos!=null) mFos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			File cacheFile=null;
			if(cachePath!=null) cacheFile=new File(cachePath);
			((HBApp)getApplication()).taskList.remove(this);
			if(mContext!=null) {
			    mContext.sync_ok.setEnabled(true);
			    mContext.enableRotation();
	            if (result && cacheFile!=null) {
	            	mContext.cacheSyncFileOk=cachePath;
	            	mContext.syncFileOK=cacheFile;
			    	    	// Drive cleanup runs on its own thread, so the import can start at
			    	    	// once on the UI thread.
			    	    	new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										Drive.Files.List request =
												service.files().list().setQ("'root' in parents and (title='hbuh.sync' or title='hbuh.sync.ok')");
										FileList files = request.execute();
								        for(com.google.api.services.drive.model.File file: files.getItems()) {
								        	try {
												file = service.files().trash(file.getId()).execute();
											} catch (IOException e2) {
												e2.printStackTrace();
											} 
								        	try {
												service.files().delete(file.getId()).execute();
											} catch (IOException e2) {
												e2.printStackTrace();
											} 
								        }
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
					    	}).start();
			    	mContext.finishSync();
			    	return;
	            } else {
	            	mContext.cacheSyncFileOk=null;
	            	mContext.syncFileOK=null;
	                if(notfound){
				        AlertDialog.Builder builder = new AlertDialog.Builder(SyncActivity.this);
				        builder.setMessage(R.string.sync_error3).setNeutralButton(R.string.ok, null);
				        try {builder.show().setOwnerActivity(SyncActivity.this);} 
				        catch (Exception e) {}
	                }
	                else {
	                	showToast(mErrorMsg);
	                	mContext.Dretry--;
	                	// A retry also needs the activity's Drive client to be present, because
	                	// the new task takes that client.
	                	if(!mCanceled && mContext.Dretry>=0 && mContext.service!=null) new DownloadSyncFileGDrive(mContext).execute();
	                }
	            }		
			}
			if(cacheFile!=null) cacheFile.delete();
		}

	    private void showToast(String msg) {
	        Toast error = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
	        error.show();
	    }
	}

}
