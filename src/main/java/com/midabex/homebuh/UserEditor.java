/*
 * Activity for editing or creating a user record through the content resolver, behind the PIN lock
 * of its base class. onCreate picks edit or insert mode from the intent action. It fills the
 * fields from the record URI, then from saved state, and wires a save button that checks the input
 * before it updates or inserts. Back presses, touches outside the window and the large-layout menu
 * items reuse the two buttons' click handlers. onSaveInstanceState and onCreate share the bundle
 * keys for the five fields.
 */
package com.midabex.homebuh;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.github.omadahealth.lollipin.lib.PinActivity;

@SuppressLint("NewApi")
public class UserEditor extends PinActivity {

    /**
     * Column order matters because onCreate reads the cursor by index 1 to 4, so reordering these
     * names would put values into the wrong fields.
     */
    private static final String[] PROJECTION = new String[] {
            "_id", // 0
            "Name", // 1
            "Password", // 2
            "RemindQuestion", // 3
            "RemindAnswer"  // 4
    };
    /**
     * The record being edited. It is null in insert mode until the insert returns a URI, which
     * then becomes the result sent back to the caller.
     */
    private Uri mUri = null;
    /**
     * 0 means editing an existing record and 1 means inserting. The save handler reads it to
     * choose update or insert, and the menu reads it to offer delete only when editing.
     */
    private int mState;
    private EditText mName, mPassword, mPassword2, mQuestion, mAnswer;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(HBContextWrapper.wrap(newBase));
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState){
        // The theme is set before super.onCreate so the window is built with it.
        setTheme(((HBApp)getApplication()).getCurrentTheme(BaseActivity.mIsLargeLayout));
        super.onCreate(savedInstanceState);
        setTitle(R.string.user_edit_title);
        
        if(BaseActivity.mIsLargeLayout){
            BaseActivity.setDialogWhenLarge(this);
        }
        
        final Intent intent = getIntent();
        final String action = intent.getAction();
        // Any action other than edit or insert finishes before the layout is set, which leaves
        // every field null.
        if (Intent.ACTION_EDIT.equals(action)) {
            mState = 0;
            mUri = intent.getData();
        }else if (Intent.ACTION_INSERT.equals(action)) {
            mState = 1;
        }else {
            Log.e("HomeBuh", "Unknown action, exiting");
            finish();
            return;
        }
        this.setContentView(R.layout.user_editor);
        mName = (EditText) findViewById(R.id.name);
        mName.setSelectAllOnFocus(true);
        mPassword = (EditText) findViewById(R.id.pass);
        mPassword.setSelectAllOnFocus(true);
        mPassword2 = (EditText) findViewById(R.id.pass2);
        mPassword2.setSelectAllOnFocus(true);
        mQuestion = (EditText) findViewById(R.id.question);
        mQuestion.setSelectAllOnFocus(true);
        mAnswer = (EditText) findViewById(R.id.answer);
        mAnswer.setSelectAllOnFocus(true);
        // One watcher serves both password fields. As soon as either field has text, both are
        // marked required and the question and answer container is shown. When both are empty,
        // they are optional and the container is hidden.
        TextWatcher twatcher = new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void afterTextChanged(Editable s) {
                Boolean isPassExists = !mPassword.getText().toString().isEmpty() || !mPassword2.getText().toString().isEmpty();
                mPassword2.setHint(isPassExists? R.string.field_required : R.string.field_optional);
                mPassword.setHint(isPassExists? R.string.field_required : R.string.field_optional);
                ((View)mQuestion.getParent()).setVisibility(isPassExists? View.VISIBLE : View.GONE);
            }
        };
        mPassword.addTextChangedListener(twatcher);
        mPassword2.addTextChangedListener(twatcher);
        // Database values are loaded first and saved-state values after them, so after a restore
        // the text the user had typed wins over the stored record.
        if (mUri != null) {
            Cursor cursor = getContentResolver().query(mUri, PROJECTION, null, null, null);
            if (cursor == null) {
                Log.e("HomeBuh", "Record not found, exiting");
                finish();
                return;
            }
            try{
                // If the query returns no row, the fields stay blank and the editor still opens.
                if (cursor.moveToFirst()) {
                    mName.setTextKeepState(cursor.getString(1));
                    // The stored password goes into both fields so the match check passes unless
                    // the user changes one of them.
                    if(!cursor.isNull(2)){
                        mPassword.setTextKeepState(cursor.getString(2));
                        mPassword2.setTextKeepState(cursor.getString(2));
                    }
                    if(!cursor.isNull(3)){
                        mQuestion.setTextKeepState(cursor.getString(3));
                    }
                    if(!cursor.isNull(4)){
                        mAnswer.setTextKeepState(cursor.getString(4));
                    }
                }
            }
            finally{
                cursor.close();
            }
        }
        if(savedInstanceState!=null){
            mName.setTextKeepState(savedInstanceState.getString("name"));
            mPassword.setTextKeepState(savedInstanceState.getString("password"));
            mPassword2.setTextKeepState(savedInstanceState.getString("password2"));
            mQuestion.setTextKeepState(savedInstanceState.getString("question"));
            mAnswer.setTextKeepState(savedInstanceState.getString("answer"));
        }
        Button button = (Button) findViewById(R.id.button1);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: passwords match, name present, reminder complete, name
                // unique. The first failure shows a dialog, focuses the field where relevant and
                // returns without saving. Two empty password fields count as matching.
                if(!mPassword.getText().toString().equals(mPassword2.getText().toString())){
                    new AlertDialog.Builder(UserEditor.this).setMessage(R.string.user_edit_pass_diff)
                        .setNeutralButton(R.string.ok, null).show().setOwnerActivity(UserEditor.this);
                    mPassword.requestFocus();
                    return;
                }
                if(mName.getText().toString().trim().length()<1){
                    new AlertDialog.Builder(UserEditor.this).setMessage(R.string.user_edit_name_empty)
                        .setNeutralButton(R.string.ok, null).show().setOwnerActivity(UserEditor.this);
                    mName.requestFocus();
                    return;
                }
                // The reminder pair is required only when a password is set, and whitespace-only
                // text counts as empty.
                if(!mPassword.getText().toString().isEmpty() && (mQuestion.getText().toString().trim().isEmpty() || mAnswer.getText().toString().trim().isEmpty())){
                    new AlertDialog.Builder(UserEditor.this).setMessage(R.string.user_edit_question_empty)
                        .setNeutralButton(R.string.ok, null).show().setOwnerActivity(UserEditor.this);
                    if(mQuestion.getText().toString().trim().isEmpty()) mQuestion.requestFocus();
                    else mAnswer.requestFocus();
                    return;
                }
                // Look for another user with the same name
                Cursor cursor = getContentResolver().query(HomeBuh.Users.CONTENT_URI,
                        new String[] {"_id"},
                        (mUri == null ? "" : "_id!=? AND ") + "Name" + "=?", 
                        mUri == null ? new String[] {mName.getText().toString().trim()}
                                : new String[] {mUri.getLastPathSegment().toString(), mName.getText().toString().trim()}, null);
                // The query excludes the record itself when editing. With last path segment "7"
                // and name "Bob", the selection is "_id!=? AND Name=?" with arguments {"7","Bob"},
                // while inserting uses "Name=?" with {"Bob"}. A null cursor skips the check and
                // lets the save go on.
                if (cursor != null) {
                    try {
                        if(cursor.moveToFirst()){
                            new AlertDialog.Builder(UserEditor.this).setMessage(R.string.user_edit_name_exists)
                                .setNeutralButton(R.string.ok, null).show().setOwnerActivity(UserEditor.this);
                            return;
                        }
                    } finally {
                        cursor.close();
                    }
                }
                ContentValues values = new ContentValues();
                // The name is stored trimmed, matching the trimmed value used in the uniqueness
                // query, while the password is stored exactly as typed.
                values.put("Name", mName.getText().toString().trim());
                // PassExists is kept in step with Password: it is 1 with a value and 0 with a null
                // password.
                if(mPassword.getText().toString().length()>0)
                {
                    values.put("Password", mPassword.getText().toString());
                    values.put("PassExists", 1);
                } else {
                    values.putNull("Password");
                    values.put("PassExists", 0);
                }
                values.put("RemindQuestion", mQuestion.getText().toString());
                values.put("RemindAnswer", mAnswer.getText().toString());
                if (mState == 0) {
                    getContentResolver().update(mUri, values, null, null);
                } else {
                    mUri = getContentResolver().insert(HomeBuh.Users.CONTENT_URI, values);
                }
                // The result action carries the record URI as a string. If an insert returns null,
                // no result is set and the activity still finishes.
                if(mUri!=null){
                    setResult(RESULT_OK, (new Intent()).setAction(mUri.toString()));
                }
                finish();
            }
        });
        Button button2 = (Button) findViewById(R.id.button2);
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // On large layouts the button row is hidden, and onCreateOptionsMenu offers OK and Cancel
        // as action items instead.
        if(BaseActivity.mIsLargeLayout){
            ((View)button2.getParent()).setVisibility(View.GONE);
        }
    }

    /**
     * A touch outside the decor view's hit rectangle is treated as cancel, and the event is still
     * passed on to the normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Rect dialogBounds = new Rect();
        getWindow().getDecorView().getHitRect(dialogBounds);
        if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY())) {
            onBackPressed();
        }
        return super.dispatchTouchEvent(ev);    
    }

    @Override
    public void onBackPressed() {
        // Back is routed through the cancel button's handler so that cancelling has a single path.
        // callOnClick exists from API 15; older versions use performClick.
        if(Build.VERSION.SDK_INT >= 15) findViewById(R.id.button2).callOnClick();
        else findViewById(R.id.button2).performClick();
    }

    @Override
    public void onResume() {
        // The application's transition timer is stopped while this activity is in front and
        // started again in onPause.
        super.onResume();
        ((HBApp)getApplication()).stopActivityTransitionTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        ((HBApp)getApplication()).startActivityTransitionTimer();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // mName is null when onCreate finished early on an unknown action, so nothing is saved
        // then.
        if(mName != null){
            outState.putString("name", mName.getText().toString());
            outState.putString("password", mPassword.getText().toString());
            outState.putString("password2", mPassword2.getText().toString());
            outState.putString("question", mQuestion.getText().toString());
            outState.putString("answer", mAnswer.getText().toString());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        if(BaseActivity.mIsLargeLayout){
            View b1 = findViewById(R.id.button1);
            View b2 = findViewById(R.id.button2);
            // OK and Cancel are added only when both buttons exist, because items 111 and 112 work
            // by clicking those buttons.
            if(b1 != null && b2 != null){
                menu.add(Menu.NONE, 111, Menu.NONE, R.string.ok).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
                menu.add(Menu.NONE, 112, Menu.NONE, R.string.cancel).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }
        // Delete is offered only in edit mode, since insert mode has no record URI to delete.
        if(mState == 0){
            menu.add(Menu.NONE, 17, Menu.NONE, R.string.menu_delete).setShortcut('1', 'd').setIcon(Constants.DEL_ACTION_ICON);
        }
        return true;
    }

    /**
     * When the "deletewarning" preference is on (it defaults to true), a yes/no dialog comes
     * first. Yes deletes and finishes, and No leaves the editor open. With the preference off, the
     * delete happens at once. A null URI skips the delete but still finishes.
     */
    private void deleteRecord(final Uri muri){
        if(Boolean.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("deletewarning", true))){
            new AlertDialog.Builder(UserEditor.this).setMessage(R.string.delete_warn2)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which) {
                    if (muri != null) {
                        getContentResolver().delete(muri, null, null);
                    }
                    finish();
                }
            })
            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which) {
                }
            }).show().setOwnerActivity(UserEditor.this);
        }
        else{
            if (muri != null) {
                getContentResolver().delete(muri, null, null);
            }
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item 17 deletes the record, while 111 and 112 mirror the save and cancel buttons through
        // their click handlers.
        switch(item.getItemId()){
            case 17:
                deleteRecord(mUri);
                break;
            
            case 111:
                if(Build.VERSION.SDK_INT >= 15) findViewById(R.id.button1).callOnClick();
                else findViewById(R.id.button1).performClick();
                break;
                
            case 112:
                if(Build.VERSION.SDK_INT >= 15) findViewById(R.id.button2).callOnClick();
                else findViewById(R.id.button2).performClick();
                break;
        }        
        return super.onOptionsItemSelected(item);
    }

}
