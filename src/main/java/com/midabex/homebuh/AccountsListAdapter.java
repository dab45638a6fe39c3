/*
 * Binds account rows to a two-level list: each group row is one account from the fragment's group
 * cursor, and its only possible child is a copy of that same row that lists the account's non-zero
 * breakdown amounts. getChildrenCursor uses hasOther to decide whether the child exists, and
 * getGroupView hides the expand indicator when it does not. Hidden accounts (column 17 non-zero)
 * are faded by recoloring every TextView in the row with colors captured on the first group bind,
 * so child binding depends on a group having been bound first. setViewText skips the amount and
 * name views, so the formatted values set in the bind methods are not overwritten by the base
 * class mapping.
 */
package com.midabex.homebuh;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

class AccountsListAdapter extends SimpleCursorTreeAdapter {

	 /**
	  * Alpha on the 0–255 scale, used for the hidden account's icon, the faded default text colors
	  * and the red balance color.
	  */
	 final int alpha=70;
     /**
      * Both stay null until the first bindGroupView reads them from the total view; makeNormal and
      * makeGrayed apply whatever is stored here.
      */
     ColorStateList defcolor=null;
     ColorStateList defcolorGrayed=null;
     final AccountsListFragment fragment;
     
    AccountsListAdapter(AccountsListFragment fragment,Context context, Cursor cursor, int groupLayout, String[] groupFrom,
			int[] groupTo, int childLayout, String[] childFrom,
			int[] childTo) {
		super(context, cursor, groupLayout, groupFrom, groupTo, childLayout, childFrom,
				childTo);
		this.fragment=fragment;
	}
    
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View v =super.getGroupView(groupPosition, isExpanded, convertView, parent);
		View indicator=v.findViewById(R.id.indicator);
		if (indicator!=null){
			ImageView indicatorImage=((ImageView)indicator);
			// A group has no child exactly when getChildrenCursor returned null, which happens
			// when hasOther is false.
			if (getChildrenCount(groupPosition)==0){
				indicatorImage.setVisibility(View.INVISIBLE);
			} else {		
				if (fragment.indicator != null) {
					// Index 1 of the state sets is used when the group is expanded and 0 when it
					// is collapsed; the drawable is then rendered to a bitmap for the row's own
					// ImageView.
					fragment.indicator.setState(BaseListFragment.GROUP_STATE_SETS[isExpanded ? 1 : 0]);
					indicatorImage.setImageBitmap(fragment.drawableToBitmap(fragment.indicator));
				}
				indicatorImage.setVisibility(View.VISIBLE);
			}
		}

		ImageButton addBtn;
		addBtn = (ImageButton) v.findViewById(R.id.editButton);
		if (addBtn!=null){
			// Keeping the button unfocusable lets the list row itself still receive clicks and
			// expand or collapse.
			addBtn.setFocusable(false);
			addBtn.setFocusableInTouchMode(false);
			addBtn.setVisibility(isExpanded ? View.VISIBLE:View.GONE);
		}
		return v;
		
	}

	/**
	 * True when any breakdown column (5 and 10 to 15) is non-zero, or, in compact mode only, when
	 * incomes (6) or expenses (7) are. For example, an account whose only movement is 100 of
	 * income gets no child in detailed mode but does get one in compact mode.
	 */
	Boolean hasOther(final Cursor currentGroup) {
	    return currentGroup.getDouble(5)!=0 ||
	    		   currentGroup.getDouble(10)!=0 ||
	    		   currentGroup.getDouble(11)!=0 ||
	    		   currentGroup.getDouble(12)!=0 ||
	    		   currentGroup.getDouble(13)!=0 ||
	    		   currentGroup.getDouble(14)!=0 ||
	    		   currentGroup.getDouble(15)!=0 ||
	    		   (fragment.compactMode && ((currentGroup.getDouble(7)!=0 || currentGroup.getDouble(6)!=0)));
	}
	
    /**
     * The child cursor is built from the current group row, so the single child shows the same
     * account's columns.
     */
    @Override
    protected Cursor getChildrenCursor(Cursor currentGroup) {
	    // no details to show - no children
	    if (!hasOther(currentGroup))
    	   return null;
       else return fragment.newCursorFromCurrentRow(currentGroup);
    }

	@Override
	public void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
		TextView text;
		double d;

		LinearLayout l;
		
		// start balance
		text = (TextView) view.findViewById(R.id.startbalans);
		// Each amount follows one pattern: format it with the activity's short currency, then hide
		// the enclosing LinearLayout when the raw value is exactly 0.
		text.setText(Constants.Currency(cursor.getDouble(5),fragment.baseActivity.currencyShort));
		l = (LinearLayout) text.getParent();
		l.setVisibility(
			cursor.getDouble(5)==0 ? View.GONE : View.VISIBLE	
		);
		// exchange
		text = (TextView) view.findViewById(R.id.exchange);
		text.setText(Constants.Currency(cursor.getDouble(10),fragment.baseActivity.currencyShort));
		l = (LinearLayout) text.getParent();
		l.setVisibility(
			cursor.getDouble(10)==0 ? View.GONE : View.VISIBLE	
		);
		// transfers between accounts
		text = (TextView) view.findViewById(R.id.accounttransfer);
		text.setText(Constants.Currency(cursor.getDouble(11),fragment.baseActivity.currencyShort));
		l = (LinearLayout) text.getParent();
		l.setVisibility(
			cursor.getDouble(11)==0 ? View.GONE : View.VISIBLE	
		);
		// кредиты
		text = (TextView) view.findViewById(R.id.creditors);
		text.setText(Constants.Currency(cursor.getDouble(12),fragment.baseActivity.currencyShort));
		l = (LinearLayout) text.getParent();
		l.setVisibility(
			cursor.getDouble(12)==0 ? View.GONE : View.VISIBLE	
		);
		// возвр.кредиты
		text = (TextView) view.findViewById(R.id.creditorsback);
		// The sign is flipped for display, so a stored -50 is shown as 50; the visibility check
		// still uses the raw value.
		text.setText(Constants.Currency( cursor.getDouble(13)*-1,fragment.baseActivity.currencyShort));

		l = (LinearLayout) text.getParent();
		l.setVisibility(
			cursor.getDouble(13)==0 ? View.GONE : View.VISIBLE	
		);
		// debtors
		text = (TextView) view.findViewById(R.id.debtors);
		text.setText(Constants.Currency(cursor.getDouble(14)*-1,fragment.baseActivity.currencyShort));
		l = (LinearLayout) text.getParent();
		l.setVisibility(
			cursor.getDouble(14)==0 ? View.GONE : View.VISIBLE	
		);
		// debtors back
		text = (TextView) view.findViewById(R.id.debtorsback);
		text.setText(Constants.Currency(cursor.getDouble(15),fragment.baseActivity.currencyShort));
		l = (LinearLayout) text.getParent();
		l.setVisibility(
            cursor.getDouble(15)==0 ? View.GONE : View.VISIBLE	
		);
		// These two rows are filled only in compact mode, which matches the compact clause in
		// hasOther.
		if (fragment.compactMode) {
			text = (TextView) view.findViewById(R.id.expenses);
			text.setText(Constants.Currency(cursor.getDouble(7),fragment.baseActivity.currencyShort));
			l = (LinearLayout) text.getParent();
			l.setVisibility(
				cursor.getDouble(7)==0 ? View.GONE : View.VISIBLE	
			);
			text = (TextView) view.findViewById(R.id.incomes);
			text.setText(Constants.Currency(cursor.getDouble(6),fragment.baseActivity.currencyShort));
			l = (LinearLayout) text.getParent();
			l.setVisibility(
				cursor.getDouble(6)==0 ? View.GONE : View.VISIBLE	
			);
		}
		
				// This relies on defcolor and defcolorGrayed having already been captured by a
				// group bind.
				if (cursor.getInt(17) != 0) makeGrayed(view);
				else makeNormal(view);
		// The base bind runs last; the setViewText override skips these ids, so the texts set
		// above remain.
		super.bindChildView(view, context, cursor, isLastChild);
	}
	
	/**
	 * Walks the view tree recursively and sets the faded color on every TextView; makeNormal below
	 * does the same with the default color.
	 */
	void makeGrayed(View v) {
		if (v instanceof TextView) ((TextView)v).setTextColor(defcolorGrayed);
		else if (v instanceof ViewGroup) {
			ViewGroup vg=(ViewGroup)v;
			for (int i=0; i<vg.getChildCount(); i++) {
				makeGrayed(vg.getChildAt(i));
			}
		}
	}
	
	void makeNormal(View v) {
		if (v instanceof TextView) ((TextView)v).setTextColor(defcolor);
		else if (v instanceof ViewGroup) {
			ViewGroup vg=(ViewGroup)v;
			for (int i=0; i<vg.getChildCount(); i++) {
				makeNormal(vg.getChildAt(i));
			}
		}
	}
	
	@Override
	protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
        TextView text = (TextView) view.findViewById(R.id.account);
        // If the layout has no account view, nothing is bound and the base bind is skipped.
        if (text==null) return; 
		Integer ResId=Constants.ACCOUNT_IMAGES_GET(cursor.getInt(9));
		Drawable img=null;
		if (!cursor.isNull(9)){
			if (ResId!=null){
			        // Converts 3 density units to pixels with rounding; for example, a scale of
			        // 2.0 gives (int)(6.5) = 6.
			        text.setCompoundDrawablePadding((int)(3*fragment.baseActivity.scale+0.5f));
					img=ContextCompat.getDrawable(fragment.baseActivity,ResId);

					if (img!=null && cursor.getInt(17)!=0) {
						// hidden account: semi-transparent icon
						Bitmap img2=fragment.drawableToBitmap(img);
						// For hidden accounts the icon is rendered to a bitmap and wrapped in a
						// new BitmapDrawable so that alpha 70 can be applied to it.
						img = new BitmapDrawable(fragment.getResources(),img2);
						img.setAlpha(alpha);
					}
			}
		}
		text.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
		text.setText(cursor.getString(4));
        text= (TextView) view.findViewById(R.id.total);
		// This must run before makeGrayed and makeNormal below, so the captured colors are the
		// layout's own and not ones this adapter has set.
		if (defcolor==null) {
			defcolor=text.getTextColors();
			defcolorGrayed=defcolor.withAlpha(alpha);
		}
        boolean hidden2=cursor.getInt(17)!=0;
        Boolean hidden=cursor.getInt(17)!=0;

        if (hidden2) makeGrayed(view);
        else makeNormal(view);
        text.setText(Constants.Currency(cursor.getDouble(8),fragment.baseActivity.currencyShort));
		// Amounts of -0.01 or less are shown in the theme's red, at alpha 70 for hidden accounts
		// and 255 otherwise. A value such as -0.004 stays in the default color.
		if (getCursor().getDouble(8)<=-0.01) {
			text.setTextColor(ColorUtils.setAlphaComponent(fragment.isBlackTheme ? Constants.balanceAlternateRedColor : Constants.balanceRedColor,hidden ? alpha : 255));
		} else	if (hidden) {
			text.setTextColor(defcolorGrayed);
		} else text.setTextColor(defcolor);

		// An expenses view in the group layout selects this branch, where the whole detail block
		// is clickable; otherwise the edit button in the else branch carries the click.
		text = (TextView) view.findViewById(R.id.expenses);
		if (text!=null) {
			text.setText(Constants.Currency(cursor.getDouble(7),fragment.baseActivity.currencyShort));
			text = (TextView) view.findViewById(R.id.incomes);
			text.setText(Constants.Currency(cursor.getDouble(6),fragment.baseActivity.currencyShort));
			
			// здесь устанавливаем onclick
			LinearLayout l = (LinearLayout) text.getParent().getParent().getParent();
			l.setTag(ContentUris.withAppendedId(fragment.intentData, cursor.getLong(0)));
			
	        l.setOnClickListener(v -> {
                Uri uri3 = (Uri) v.getTag();
                fragment.baseActivity.launchSubActivity(AccountEditor.class, 1, null, null,
                        new Intent(Intent.ACTION_EDIT, uri3));
                });
	        // Returning false leaves the long press unconsumed.
	        l.setOnLongClickListener(v -> {
                return false;
            });


			text = (TextView) view.findViewById(R.id.other);
			text.setText(Constants.Currency(cursor.getDouble(16),fragment.baseActivity.currencyShort));
			l = (LinearLayout) text.getParent();
			l.setVisibility(
					hasOther(cursor) ? View.VISIBLE : View.GONE
			);

			// Other uses three cases: -0.01 or less is red, 0.01 or more uses the default color,
			// and anything in between is replaced by a formatted 0 in the default color.
			if (getCursor().getDouble(16)<=-0.01) {
				text.setTextColor(ColorUtils.setAlphaComponent(fragment.isBlackTheme ? Constants.balanceAlternateRedColor : Constants.balanceRedColor,hidden ? alpha : 255));
			} else if (getCursor().getDouble(16)>=0.01) {
				if (hidden) text.setTextColor(defcolorGrayed);
				else text.setTextColor(defcolor);
			} else {
                if (hidden) text.setTextColor(defcolorGrayed);
				else text.setTextColor(defcolor);
                text.setText(Constants.Currency(0d,fragment.baseActivity.currencyShort));
            }

			// The container two levels above the expenses view is hidden only when both expenses
			// and incomes are exactly 0.
			LinearLayout l2 = (LinearLayout) view.findViewById(R.id.expenses).getParent();
			l=(LinearLayout) l2.getParent();
			l.setVisibility(
					!(cursor.getDouble(7)==0 && cursor.getDouble(6)==0) ? View.VISIBLE : View.GONE	
			);
		} else {
			// здесь устанавливаем onclick
			ImageButton b=(ImageButton) view.findViewById(R.id.editButton);
			b.setTag(ContentUris.withAppendedId(fragment.intentData, cursor.getLong(0)));
			b.setOnClickListener(v -> {
                Uri uri3 = (Uri) v.getTag();
                fragment.baseActivity.launchSubActivity(AccountEditor.class, 1, null, null,
                        new Intent(Intent.ACTION_EDIT, uri3));
            });
		}
		text = (TextView) view.findViewById(R.id.note);
		// The note view is hidden when the column is null or contains only blanks; its text comes
		// from the base mapping, because setViewText does not skip it.
		text.setVisibility(cursor.isNull(3)||cursor.getString(3).trim().isEmpty() ? View.GONE : View.VISIBLE);
		
		super.bindGroupView(view, context, cursor, isExpanded);
	}

    @Override
    public void setViewText(TextView v, String text) {
		// Only ids outside this list, such as the note, get the raw column text from the base
		// class.
		int id = v.getId();
		// amounts and the account name are set in bindGroupView/bindChildView
		if (id != R.id.expenses && id != R.id.total && id != R.id.other && id != R.id.incomes
				&& id != R.id.creditors && id != R.id.creditorsback && id != R.id.debtors && id != R.id.debtorsback
				&& id != R.id.exchange && id != R.id.accounttransfer && id != R.id.startbalans && id != R.id.account) {
			super.setViewText(v, text);
		}
    }
	
}
