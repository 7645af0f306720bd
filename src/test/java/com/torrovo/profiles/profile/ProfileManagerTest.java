/*
 * Drives the shared ProfileManager under Robolectric with profiles whose own preference files ask
 * for a screen timeout, then reads the timeout back from system settings after each activation and
 * deactivation. Activation comes both through a rule, with rule id and priority, and through plain
 * toggling. The expected values show that the manager remembers the value each change replaced and
 * hands it on as profiles end. The second case checks that a removed profile neither acts as
 * fallback nor comes back from saved state.
 */
package com.torrovo.profiles.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The resolution of one setting between two active profiles of different priority, and the
 * default profile as the fallback when the last active profile goes.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileManagerTest {
    private Context ctx;
    private ProfileManager manager;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        manager = ProfileManager.getInstance(ctx);
        // getInstance hands back one shared manager, so each test reloads it before use.
        manager.reload(ctx, false);
    }

    private Profile create(String title) {
        Profile profile = new Profile();
        profile.title = title;
        // Saving gives the profile its key, which getPrefsName needs before setTimeout can write
        // the profile's settings.
        assertTrue(manager.saveProfile(ctx, profile));
        return profile;
    }

    @Test
    public void higherPriorityKeepsTheSettingAndOriginalsAreHandedOn() {
        Settings.System.putInt(ctx.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        Profile high = create("High");
        Profile low = create("Low");
        setTimeout(high, "30000");
        setTimeout(low, "120000");

        manager.activateForRuleWithPriority(ctx, high, 1L, 5);
        assertEquals(30000, timeout());
        manager.toggleProfile(ctx, null, low);
        assertEquals("the higher profile keeps its value", 30000, timeout());
        // The winning profile stands last in getSortedActive, and activeRank is its 1-based place
        // there, which is 2 here.
        assertEquals(Arrays.asList(low, high), manager.getSortedActive());
        assertEquals(2, high.activeRank);

        manager.deactivateForRule(ctx, high, 1L);
        assertFalse(high.active);
        assertEquals("the lower profile's value comes back", 120000, timeout());
        // Toggling a profile that is already active turns it off; with nothing left active, the
        // 60000 set at the start returns.
        manager.toggleProfile(ctx, null, low);
        assertEquals("the value before both comes back", 60000, timeout());
        assertFalse(manager.hasActiveProfiles());
    }

    @Test
    public void aRemovedDefaultProfileIsNoFallback() {
        Profile fallback = create("Default");
        Profile other = create("Other");
        manager.setSelectedProfile(ctx, fallback);
        assertTrue(fallback.active);
        assertTrue(manager.removeProfile(ctx, fallback));

        manager.toggleProfile(ctx, null, other);
        manager.toggleProfile(ctx, null, other);
        assertFalse(manager.hasActiveProfiles());
        manager.reload(ctx, false);
        assertNull("the removed profile is not saved again", manager.findProfileByTitle("Default"));
    }

    private void setTimeout(Profile profile, String value) {
        // Both keys are written: the ".active" flag beside the value itself. commit writes at
        // once, so the next activation reads them.
        ctx.getSharedPreferences(profile.getPrefsName(), Context.MODE_PRIVATE).edit()
                .putBoolean("screen_timeout.active", true).putString("screen_timeout", value).commit();
    }

    private int timeout() {
        return Settings.System.getInt(ctx.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
    }
}
