/*
 * Evaluates the text in the display as an arithmetic expression and returns it to the caller as
 * the action string of the result Intent. The button handlers edit the display text, and onEquals
 * and onOk hand that text to evaluate. evaluate parses it by recursive descent through sum,
 * product and factor, which share the mExpr/mPos cursor. Multiplication and division bind tighter
 * than addition and subtraction, and a leading minus negates a factor. Text that does not parse
 * surfaces as NumberFormatException, which leaves the display and the activity as they are.
 */
package com.midabex.homebuh.calculator2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.midabex.homebuh.Constants;
import com.midabex.homebuh.HBContextWrapper;
import com.midabex.homebuh.R;

import java.text.DecimalFormat;

/*
 * Calculator for the money fields. The editors start it with the amount as the Intent's action
 * and get the result back the same way, as the action of the result Intent.
 */
public class Calculator extends Activity {
    /**
     * Both this sign and the ASCII hyphen count as minus; see isMinus.
     */
    private static final char MINUS = '\u2212';
    private static final char TIMES = '\u00d7';
    private static final char DIVIDE = '\u00f7';

    private TextView mDisplay;
    // The first digit after start or after "=" replaces the shown value instead of extending it.
    private boolean mReplace = true;

    /**
     * Parse state: the expression being read and the index of the next unread character. evaluate
     * resets both before every parse.
     */
    private String mExpr;
    private int mPos;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(HBContextWrapper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calc_screen);

        mDisplay = (TextView) findViewById(R.id.calc_display);
        ((Button) findViewById(R.id.calc_sep)).setText(String.valueOf(Constants.decimalSeparator));

        // The passed amount is shown only on first creation; when savedInstanceState is present,
        // the intent's amount is not applied again.
        if (savedInstanceState == null && getIntent().getAction() != null)
            mDisplay.setText(getIntent().getAction().trim());
    }

    // Digits, the decimal separator and the four operators are appended as their button shows them.
    public void onKey(View v) {
        String key = ((Button) v).getText().toString();
        // After a result, an operator key continues from it (17.5 then + gives 17.5+), while a
        // digit or separator starts a new number.
        if (mReplace && (Character.isDigit(key.charAt(0)) || key.charAt(0) == Constants.decimalSeparator))
            mDisplay.setText("");
        mReplace = false;
        mDisplay.append(key);
    }

    public void onClear(View v) {
        mDisplay.setText("");
    }

    public void onDelete(View v) {
        CharSequence s = mDisplay.getText();
        // Removes the last character; on an empty display it does nothing.
        if (s.length() > 0)
            mDisplay.setText(s.subSequence(0, s.length() - 1));
    }

    public void onEquals(View v) {
        try {
            mDisplay.setText(format(evaluate(mDisplay.getText().toString())));
            mReplace = true;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    public void onOk(View v) {
        try {
            // The result is formatted as on screen; if parsing fails, no result is set and the
            // screen stays open.
            setResult(RESULT_OK, new Intent().setAction(format(evaluate(mDisplay.getText().toString()))));
            finish();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    public void onCancel(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    // No grouping and the locale's decimal separator, as the editors parse it back.
    private static String format(double d) {
        // Up to ten decimals with trailing zeros dropped: 17.50 formats as 17.5 and 4.0 as 4.
        return new DecimalFormat("0.##########").format(d);
    }

    private static boolean isMinus(char c) {
        return c == MINUS || c == '-';
    }

    private double evaluate(String s) {
        mExpr = s.trim();
        mPos = 0;
        double v = sum();
        // Text left unread, such as a bracket, makes the whole input invalid rather than being
        // ignored.
        if (mPos < mExpr.length())
            throw new NumberFormatException(s);
        return v;
    }

    private double sum() {
        double v = product();
        while (mPos < mExpr.length() && (mExpr.charAt(mPos) == '+' || isMinus(mExpr.charAt(mPos)))) {
            char op = mExpr.charAt(mPos++);
            double r = product();
            // Left to right: 10−2−3 gives (10−2)−3 = 5.
            v = op == '+' ? v + r : v - r;
        }
        return v;
    }

    private double product() {
        // Trace of 12+3×2−0.5: sum reads 12, product reads 3×2 = 6 for 18, then 0.5 is subtracted
        // for 17.5.
        double v = factor();
        while (mPos < mExpr.length() && (mExpr.charAt(mPos) == TIMES || mExpr.charAt(mPos) == DIVIDE)) {
            char op = mExpr.charAt(mPos++);
            double r = factor();
            v = op == TIMES ? v * r : v / r;
        }
        return v;
    }

    private double factor() {
        if (mPos < mExpr.length() && isMinus(mExpr.charAt(mPos))) {
            mPos++;
            // The recursion lets minus signs stack, so −−4 reads as 4.
            return -factor();
        }
        int start = mPos;
        while (mPos < mExpr.length() && (Character.isDigit(mExpr.charAt(mPos)) || mExpr.charAt(mPos) == Constants.decimalSeparator))
            mPos++;
        // The run of digits and separators is parsed with the separator swapped for a dot, since
        // parseDouble only knows the dot; two separators or an empty run throw
        // NumberFormatException.
        return Double.parseDouble(mExpr.substring(start, mPos).replace(Constants.decimalSeparator, '.'));
    }
}
