/*
 * Edits one pattern string and its category (expense, income or transfer, chosen in a three-row
 * spinner) and returns them to SMSTemplateEdit. The caller's row index comes in with an edit
 * intent and goes back unchanged in the result, with -1 marking a new pattern. OK returns the
 * text, the category as a drawable id and "have changes"; delete returns the index with "remove
 * template". On large layouts it shows as a dialog that closes when touched outside.
 */
package com.midabex.homebuh;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.HashMap;

public class SMSTemplateEdit2 extends Activity {
    private EditText template = null;
    private Spinner transaction = null; //0- Exp,1-Income,2-Transfer
    private int mState = 1;
    /**
     * The caller's row index. It stays -1 for a new pattern, so the caller appends the result and
     * ignores a delete.
     */
    int templateIndex = -1;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(HBContextWrapper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme depends on the large-layout flag and is set before super.onCreate so the
        // layout uses it.
        setTheme(((HBApp) getApplication()).getCurrentTheme(BaseActivity.mIsLargeLayout));
        super.onCreate(savedInstanceState);

        setTitle(R.string.template_name);

        if (BaseActivity.mIsLargeLayout)
            BaseActivity.setDialogWhenLarge(this);

        Intent intent = getIntent();
        String action = intent.getAction();

        setContentView(R.layout.activity_smstemplate_edit2);

        template = (EditText) findViewById(R.id.template);
        template.setSelectAllOnFocus(true);
        transaction = (Spinner) findViewById(R.id.transaction);

        // Spinner order fixes the mapping: position 0 is a_exp, 1 is a_inc and 2 is a_rest. The
        // edit setup and the OK handler rely on this order.
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String,Object>>();
        HashMap<String,Object> exp = new HashMap<String,Object>();
        exp.put("_id",0);
        exp.put("type", R.drawable.a_exp);
        exp.put("text", getText(R.string.rep_ex));
        list.add(exp);
        HashMap<String,Object> income = new HashMap<String,Object>();
        income.put("_id",1);
        income.put("type", R.drawable.a_inc);
        income.put("text", getText(R.string.rep_in));
        list.add(income);
        HashMap<String,Object> transfer = new HashMap<String,Object>();
        transfer.put("_id",2);
        transfer.put("type", R.drawable.a_rest);
        transfer.put("text", getText(R.string.title_transfer));
        list.add(transfer);

        SimpleAdapter spaSA = new SimpleAdapter(this,
          list,
          R.layout.spinner_icon_text,
          new String[] {"text", "type"},
          new int[] {R.id.txt, R.id.img});
        transaction.setAdapter(spaSA);


        if (Intent.ACTION_EDIT.equals(action)) { //edit template
            mState = 0;
            template.setTextKeepState(intent.getStringExtra(SMSTemplateEdit.TEMPLATE));
            templateIndex = intent.getIntExtra(SMSTemplateEdit._ID,-1);
            // A missing TYPE defaults to expense, and any unrecognised drawable id also selects
            // position 0.
            int type = intent.getIntExtra(SMSTemplateEdit.TYPE,R.drawable.a_exp);
            if (type==R.drawable.a_inc)
                transaction.setSelection(1);
            else if (type==R.drawable.a_rest)
                transaction.setSelection(2);
            else
                transaction.setSelection(0);

        } else { //новый
            transaction.setSelection(0);
        }

        // Saved state overrides the intent values. Here TYPE holds a spinner position, not a
        // drawable id as in the intent extra.
        if (savedInstanceState != null) {
            template.setTextKeepState(savedInstanceState.getString(SMSTemplateEdit.TEMPLATE));
            transaction.setSelection(savedInstanceState.getInt(SMSTemplateEdit.TYPE));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);

        menu.add(0, 111, 0, R.string.ok).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        if (mState == 0) {
            menu.add(0, 17, 0, R.string.menu_delete)
                    .setShortcut('1', 'd')
                    .setIcon(Constants.DEL_ACTION_ICON)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	case 111: //ok
	        // A blank pattern keeps the screen open with an error dialog.
	        if (template.getText().toString().trim().isEmpty()) {
	        	template.requestFocus();
	    		AlertDialog alertDialog = new AlertDialog.Builder(this)
	    		.setMessage(R.string.misc_error)
	    		.setNeutralButton(R.string.ok,null)
	    		.show();
	    		alertDialog.setOwnerActivity(this);
	        	return true;
	        }
            // Converts the spinner position back into the drawable id the caller stores as TYPE.
            int res = R.drawable.a_exp;
            if (transaction.getSelectedItemPosition()==1)
                res = R.drawable.a_inc;
            else if (transaction.getSelectedItemPosition()==2)
                res = R.drawable.a_rest;

			Intent intent = new Intent()
					.putExtra(SMSTemplateEdit._ID, templateIndex)
					.putExtra(SMSTemplateEdit.TYPE, res)
					.putExtra("have changes", true)
					.putExtra(SMSTemplateEdit.TEMPLATE, template.getText().toString());
			setResult(RESULT_OK, intent);
			finish();
			break;
    	
        case 17: // delete
			// The caller removes the row only when this index is in range, so deleting an unsaved
			// new pattern changes nothing.
			setResult(RESULT_OK, new Intent().putExtra(SMSTemplateEdit._ID, templateIndex).putExtra("remove template",true));
        	finish();
            break;
    	}

        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onResume()
    {
        super.onResume();
        ((HBApp)getApplication()).stopActivityTransitionTimer();

    }


    @Override
    public void onPause()
    {
        super.onPause();
        ((HBApp)this.getApplication()).startActivityTransitionTimer();
    }


    /**
     * A touch outside the window's decor bounds calls onBackPressed, which by default finishes
     * without result data, so the caller ignores it. The event is still dispatched normally.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        Rect dialogBounds = new Rect();
        getWindow().getDecorView().getHitRect(dialogBounds);

        if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY()))
            onBackPressed(); //close dialog when touched outside of it

        return super.dispatchTouchEvent(ev);
    }


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores the spinner position rather than the drawable id, matching how onCreate restores
		// it.
		if (template!=null) {
			outState.putString(SMSTemplateEdit.TEMPLATE, template.getText().toString());
			outState.putInt(SMSTemplateEdit.TYPE, transaction.getSelectedItemPosition());
		}
		super.onSaveInstanceState(outState);
	}

}
