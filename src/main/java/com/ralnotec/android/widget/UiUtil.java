/*
 * Applies a font named in an XML attribute to a TextView, loading the font file from the app's
 * assets.
 */
package com.ralnotec.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

/**
 * View helpers for the custom widgets.
 */
public class UiUtil {

    private static final String TAG = UiUtil.class.getSimpleName();

    /**
     * Sets the font that the attribute at fontIndex names, a file in assets/fonts/.
     */
    public static void setCustomFont(TextView view, Context context, AttributeSet attrs, int[] styleable, int fontIndex) {
        TypedArray values = context.obtainStyledAttributes(attrs, styleable);
        String font = values.getString(fontIndex);
        // Recycled at once because the font name is already copied out; a missing attribute gives
        // null and leaves the view's typeface unchanged.
        values.recycle();
        if (font == null) {
            return;
        }
        try {
            view.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/" + font));
        } catch (RuntimeException e) {
            Log.e(TAG, "Cannot load font " + font, e);
        }
    }
}
