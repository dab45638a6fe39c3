/*
 * Stand-in for the colour picker in net.margaritov.preference.colorpicker (no Maven artifact):
 * a view that shows the colour mValue and, when tapped, lets the user choose among a few
 * colours. Written from the app's calls.
 */
package net.margaritov.preference.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;

public class ColorPickerPicker extends View {

    static final int[] COLORS = { Color.WHITE, Color.LTGRAY, Color.GRAY, Color.BLACK, Color.RED,
            0xFFFF9800, Color.YELLOW, Color.GREEN, 0xFF009688, Color.BLUE, 0xFF9C27B0, Color.MAGENTA };

    public int mValue;

    public ColorPickerPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showColorDialog(getContext(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The alpha of the current colour is kept.
                        mValue = (mValue & 0xFF000000) | (COLORS[which] & 0x00FFFFFF);
                        setPreviewColor();
                    }
                });
            }
        });
    }

    public void setPreviewColor() {
        setBackgroundColor(mValue);
    }

    static void showColorDialog(Context context, DialogInterface.OnClickListener listener) {
        CharSequence[] items = new CharSequence[COLORS.length];
        for (int i = 0; i < COLORS.length; i++) {
            SpannableString item = new SpannableString("\u2588\u2588\u2588\u2588  "
                    + String.format("#%06X", COLORS[i] & 0x00FFFFFF));
            item.setSpan(new ForegroundColorSpan(COLORS[i]), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            items[i] = item;
        }
        new AlertDialog.Builder(context).setItems(items, listener).show();
    }
}
