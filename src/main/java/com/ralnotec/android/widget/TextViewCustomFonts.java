/*
 * A TextView whose inflating constructors pass the view, its context and the XML attribute set to
 * UiUtil.setCustomFont, along with this widget's styleable array and 0. Construction from code
 * alone has no attribute set, so nothing is passed on.
 */
package com.ralnotec.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ralnotec.android.R;

public class TextViewCustomFonts extends TextView {

    private static final String TAG = "TextView";

    public TextViewCustomFonts(Context context) {
        super(context);
    }

    public TextViewCustomFonts(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    public TextViewCustomFonts(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
    }

    private void setCustomFont(Context ctx, AttributeSet attrs) {
        UiUtil.setCustomFont(this, ctx, attrs, R.styleable.com_ralnotec_android_widget_TextViewCustomFonts, 0);
    }

}
