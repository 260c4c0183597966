/*
 * An EditText that rewrites its content through Utils.zenPhoneNumber after every edit, while
 * getMyText returns only the digits. The listener, registered by each constructor, changes the
 * text from inside its own callback. A flag makes it skip that nested call.
 */
package com.galvevik.customview;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.ps.mpos.lib.util.Utils;

public class PhoneNumberEditText extends EditText {
    public PhoneNumberEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public PhoneNumberEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PhoneNumberEditText(Context context) {
        super(context);
        init();
    }

    private void init() {
        addTextChangedListener(textWatcher);
    }

    public String getMyText() {
        String numString = getText().toString();
        // Removes every non-digit, for example "090 123-45" becomes "09012345".
        numString = numString.replaceAll("[^\\d]", "");
        return numString.trim();
    }

    /**
     * Per-instance listener. isEditing is true only while the replace below runs.
     */
    TextWatcher textWatcher = new TextWatcher() {
        boolean isEditing;
        String zenNumber = "";

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Skip the callback triggered by our own replace below
            if (isEditing) return;
            if (s.length() == 0) return;

            // s.replace fires afterTextChanged again synchronously, so the flag must be set first
            // or the callback would recurse.
            isEditing = true;

            // If formatting throws, the text stays as typed. The flag is still cleared because the
            // reset sits after the catch.
            try {
                zenNumber = Utils.zenPhoneNumber(s.toString());
                s.replace(0, s.length(), zenNumber);
            } catch (Exception e) {
                Utils.LOGE("Exception", "zenPhoneNumber: ", e);
            }
            isEditing = false;
        }
    };
}
