/*
 * Stand-in for ColorPickerPreference of net.margaritov.preference.colorpicker (no Maven
 * artifact): a preference that stores an int colour under its key, chosen among a few colours.
 * Written from the app's calls.
 */
package net.margaritov.preference.colorpicker;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.util.AttributeSet;

public class ColorPickerPreference extends Preference {

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        ColorPickerPicker.showColorDialog(getContext(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                int color = ColorPickerPicker.COLORS[which];
                if (callChangeListener(color)) {
                    persistInt(color);
                }
            }
        });
    }
}
