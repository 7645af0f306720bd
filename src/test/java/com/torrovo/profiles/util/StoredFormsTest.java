/*
 * Saves state through one Environment2 instance, then clears the singleton by reflection, so
 * getInstance builds another that reads the saved "env" preference back, as after a restart. One
 * case saves a location under a German locale and reads it back. The other plants a damaged "env"
 * value and expects a zero location rather than a failure. After each test the default locale is
 * put back and the singleton rebuilt, so later tests see normal state.
 */
package com.torrovo.profiles.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.location.Location;

import com.torrovo.profiles.manager.rulesengine.Environment2;
import com.torrovo.profiles.manager.rulesengine.RulesManager;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The forms in which rules and the saved environment (Environment2's "env" preference) keep bytes and locations. */
@RunWith(RobolectricTestRunner.class)
public class StoredFormsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final Locale locale = Locale.getDefault();

    @After
    public void restore() {
        Locale.setDefault(locale);
        restartEnvironment();
    }

    private static Environment2 restartEnvironment() {
        ReflectionHelpers.setStaticField(Environment2.class, "instance", null);
        return Environment2.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void savedLocationComesBackAfterRestartInAnyLocale() {
        // German formats decimals with a comma, so a locale-bound number format would not read the
        // value back.
        Locale.setDefault(Locale.GERMANY);
        Location here = new Location("network");
        here.setLatitude(48.85837);
        here.setLongitude(-2.29448);
        restartEnvironment().setLocation(here);

        Location back = restartEnvironment().getLocation();
        assertEquals(48.85837, back.getLatitude(), 1e-5);
        assertEquals(-2.29448, back.getLongitude(), 1e-5);
    }

    @Test
    public void damagedSavedStateIsSkipped() {
        // a single character is never Base64: the codec's error must be one that Environment2 catches
        RulesManager.getPreferences(app).edit().putString("env", "x").commit();
        Location location = restartEnvironment().getLocation();
        assertEquals(0.0, location.getLatitude(), 0.0);
    }
}
