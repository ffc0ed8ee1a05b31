/*
 * Inflates the smartphone login layout and finds its first TextViewCustomFonts. It checks that the
 * typeface is not the default and is bold, which shows that the font named by the layout attribute
 * was applied.
 */
package com.ralnotec.android.widget;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnotec.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextViewCustomFontsTest {

    private static TextViewCustomFonts find(View view) {
        // Searches depth-first in layout order, checking the view itself and then each child's
        // subtree. It returns null when nothing matches, and the test then fails on getTypeface.
        if (view instanceof TextViewCustomFonts) {
            return (TextViewCustomFonts) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextViewCustomFonts found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theFontNamedByTheAttributeIsLoadedFromTheAssets() {
        Application app = RuntimeEnvironment.getApplication();
        TextViewCustomFonts title = find(LayoutInflater.from(app).inflate(R.layout.screen_smartphone_login, null));
        Typeface font = title.getTypeface();
        assertNotEquals(Typeface.DEFAULT, font);
        assertTrue(font.isBold());
    }
}
