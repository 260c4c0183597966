/*
 * EditText that regroups typed digits with comma thousands separators as the user types, and
 * returns the bare digits through getMyText. Every constructor attaches the same TextWatcher. Its
 * afterTextChanged strips non-digits, parses what is left as a double and rewrites the whole field
 * in formatted form.
 */
package com.galvevik.customview;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.ps.mpos.lib.util.Utils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class AmountEditText extends EditText {

    TextWatcher textWatcher = new TextWatcher() {

        double amount;
        boolean isEditing;
        String digits = "";
        NumberFormat formatter = NumberFormat.getInstance(Locale.ENGLISH);

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            // s.replace below fires this watcher again; the isEditing flag stops that nested call
            // from reformatting recursively. Empty text is left alone.
            if (isEditing || s.length() == 0) return;

            isEditing = true;
            try {
                // Example: "1,2345" becomes digits "12345", which formats to "12,345". A decimal
                // point is stripped too, so fractions cannot be entered.
                digits = s.toString().replaceAll("[^\\d]", "");
                // If only non-digits remain, digits is empty, parseDouble throws, the catch logs
                // it and the text stays as typed.
                amount = Double.parseDouble(digits);
                ((DecimalFormat) formatter).applyPattern("###,###.###");

                s.replace(0, s.length(), formatter.format(amount));
            } catch (Exception e) {
                Utils.LOGE("Exception", "AmountEditText: ", e);
            }

            // The reset sits outside the try, so formatting still runs on the next edit after an
            // exception.
            isEditing = false;

        }
    };

    public AmountEditText(Context context) {
        super(context);
        init();
    }

    public AmountEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AmountEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        this.addTextChangedListener(textWatcher);
    }

    /**
     * Example: "12,345" gives "12345"; an empty field gives "".
     */
    public String getMyText() {
        return getText().toString().replaceAll("[^\\d]", "").trim();
    }
}
