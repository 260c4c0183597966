/*
 * EditText with the shared custom font whose right drawable acts as a button. The right drawable
 * shows only while the field has text, and a touch-down inside its bounds goes to a
 * DrawableClickListener instead of the field. Stored drawables let onTextChanged hide the right
 * one and bring it back later. The class also records each TextWatcher it adds, so
 * clearTextChangedListeners can remove them all in one call.
 */
package com.galvevik.customview;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;

public class CustomEditText extends EditTextCustomFont {

    /**
     * A slot is only overwritten by a non-null argument. That lets onTextChanged pass null to hide
     * the right icon and still have it to restore later.
     */
    private Drawable drawableLeft, drawableRight, drawableTop, drawableBottom; // Images for each position
    private DrawableClickListener clickListener;                        // Interface for click handling
    /**
     * Raw coordinates of the last touch-down, in view pixels.
     */
    int actionX, actionY;

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        if (left != null) {
            drawableLeft = left;
        }
        if (right != null) {
            drawableRight = right;

        }
        if (top != null) {
            drawableTop = top;
        }
        if (bottom != null) {
            drawableBottom = bottom;
        }
        // The platform still receives the arguments as given, nulls included, so the display
        // matches the call even when the stored slots keep older drawables.
        super.setCompoundDrawables(left, top, right, bottom);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before,
                                 int count) {
        super.onTextChanged(text, start, before, count);
        // Only the left and right drawables are shown again; top and bottom are passed as null.
        if (this.getText().toString().length() > 0) {
            this.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, drawableRight, null);
        } else {
            this.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, null, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Only ACTION_DOWN is tested for a drawable tap; every other action goes straight to
        // super.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            actionX = (int) event.getX();
            actionY = (int) event.getY();

            if (drawableRight != null) {
                Rect bounds = drawableRight.getBounds();
                int x, y;
                int extraTapArea = 13;

                // The bounds start at 0,0 with the icon's own size, so x becomes the distance from
                // the right edge minus 13 px of slack. Example: width 500 and a touch at 480 give
                // x = 500 - 493 = 7, which lies inside a 24-wide icon.
                x = getWidth() - (actionX + extraTapArea);
                y = actionY - extraTapArea;

                // Fall back to a nearer point when the extended tap area leaves the view
                if (x <= 0) {
                    // Touches within 13 px of the right edge would give x at or below 0, so the
                    // slack is added back.
                    x += extraTapArea;
                }
                if (y <= 0) {
                    // Near the top, y drops the slack and uses the raw touch y.
                    y = actionY;
                }

                // Without a listener the touch falls through to normal editing even when it hits
                // the icon.
                if (bounds.contains(x, y) && clickListener != null) {
                    clickListener.onClick(DrawableClickListener.DrawablePosition.RIGHT);
                    // The event is marked CANCEL and super is skipped, so the field itself does
                    // not act on this tap.
                    event.setAction(MotionEvent.ACTION_CANCEL);
                    return false;
                }

            }

        }
        return super.onTouchEvent(event);
    }

    // Click with image
    public void setDrawableClickListener(DrawableClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Event handling interface
     */
    public interface DrawableClickListener {

        /**
         * Only RIGHT is ever reported by this class.
         */
        public static enum DrawablePosition {
            TOP, BOTTOM, LEFT, RIGHT
        };

        void onClick(DrawablePosition target);
    }


    /**
     * Mirror of the watchers passed through addTextChangedListener, created lazily; null means
     * none are tracked.
     */
    private ArrayList<TextWatcher> mListeners = null;

    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        if (mListeners == null) {
            mListeners = new ArrayList<TextWatcher>();
        }

        // The same watcher added twice is recorded twice, matching the platform, which also
        // attaches it twice.
        mListeners.add(watcher);

        super.addTextChangedListener(watcher);
    }

    @Override
    public void removeTextChangedListener(TextWatcher watcher) {
        if (mListeners != null) {
            int i = mListeners.indexOf(watcher);

            if (i >= 0) {
                // Only the first matching entry is dropped, undoing one add call.
                mListeners.remove(i);
            }
        }

        super.removeTextChangedListener(watcher);
    }

    public void clearTextChangedListeners() {
        if (mListeners != null) {
            for (TextWatcher watcher : mListeners) {
                // This calls super directly, because the overridden remove would change mListeners
                // during this for-each loop and throw ConcurrentModificationException.
                super.removeTextChangedListener(watcher);
            }
            mListeners.clear();
            // Reset to null, so the next add starts a new list.
            mListeners = null;
        }
    }
}
