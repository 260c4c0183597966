/*
 * EditText that applies one font loaded from the app assets at Constants.FONTS_PATH, shared by
 * every instance through a static cache. The font is set when the view attaches to a window rather
 * than in the constructors. It is skipped in the layout editor preview.
 */
package com.galvevik.customview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.galvevik.utils.Constants;

public class EditTextCustomFont extends EditText {

    /**
     * Static, so the font is shared by all instances and loaded only once per process.
     */
    private static Typeface customTypeface;

    public EditTextCustomFont(Context context) {
        super(context);
    }

    public EditTextCustomFont(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextCustomFont(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private static Typeface getTypeface(Context context) {
        // Loaded on first use; later views reuse the cached Typeface without reading the assets
        // again.
        if(customTypeface == null) {
            customTypeface = Typeface.createFromAsset(
                    context.getAssets(),
                    Constants.FONTS_PATH);
        }
        return customTypeface;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // isInEditMode is true in the layout preview, where the asset font is not loaded.
        if(!isInEditMode()) {
            setTypeface(getTypeface(getContext()));
        }
    }

}
