/*
 * Checks that PreferencesProxy stores booleans, ints, longs, doubles and strings under their keys
 * and reads them back by type constant. It also checks the fixed defaults for missing keys and the
 * first-start flag. Reading a key as the wrong type throws.
 */
package com.ralnotec.android.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesProxyTest {

    @Test
    public void eachTypeIsStoredAsItsOwnAndMissingKeysReadAsDefaults() {
        PreferencesProxy preferences = new PreferencesProxy(RuntimeEnvironment.getApplication());
        preferences.setValue("b", true);
        preferences.setValue("i", 7);
        preferences.setValue("l", 7000000000L);
        preferences.setValue("d", 1.5d);
        preferences.setValue("s", "text");
        assertEquals(true, preferences.getValue("b", PreferencesProxy.TYPE_BOOLEAN));
        assertEquals(7, preferences.getValue("i", PreferencesProxy.TYPE_INTEGER));
        assertEquals(7000000000L, preferences.getValue("l", PreferencesProxy.TYPE_LONG));
        // A double of 1.5 written in comes back as the float 1.5f when read with TYPE_FLOAT.
        assertEquals(1.5f, preferences.getValue("d", PreferencesProxy.TYPE_FLOAT));
        assertEquals("text", preferences.getValue("s", PreferencesProxy.TYPE_STRING));

        // Missing keys read as false, as -1 in each numeric type, and as an empty string.
        assertEquals(false, preferences.getValue("none", PreferencesProxy.TYPE_BOOLEAN));
        assertEquals(-1, preferences.getValue("none", PreferencesProxy.TYPE_INTEGER));
        assertEquals(-1L, preferences.getValue("none", PreferencesProxy.TYPE_LONG));
        assertEquals(-1f, preferences.getValue("none", PreferencesProxy.TYPE_FLOAT));
        assertEquals("", preferences.getValue("none", PreferencesProxy.TYPE_STRING));

        // Storing null for a string makes it read as empty, the same as a missing key.
        preferences.setValue("s", null);
        assertEquals("", preferences.getValue("s", PreferencesProxy.TYPE_STRING));
        // A fresh preferences store starts with the first-start flag set.
        assertTrue(preferences.isFirstStart());
        preferences.setFirstStart(false);
        assertFalse(preferences.isFirstStart());
    }

    @Test(expected = ClassCastException.class)
    public void readingAKeyAsAnotherTypeFails() {
        PreferencesProxy preferences = new PreferencesProxy(RuntimeEnvironment.getApplication());
        preferences.setValue("i", 7);
        // An int stored under i cannot be read as a string; the ClassCastException reaches the
        // caller.
        preferences.getValue("i", PreferencesProxy.TYPE_STRING);
    }
}
