/*
 * Checks that exporting copies each profile's preference file, named "settings" plus its key plus
 * ".xml", into a folder under the backup directory named after the backup. It also checks that
 * importing that folder and reloading brings a removed profile back. The hand-written profile with
 * key 31 makes the saved profile take key "0", so the file of that key is covered too.
 */
package com.torrovo.profiles.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.torrovo.profiles.manager.rulesengine.Environment2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

/**
 * Backup and restore of the profiles (Tools): every profile file, key "0" included, is copied to the
 * backup folder and back.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileStorageTest {
    private Context ctx;
    private ProfileManager manager;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // backupDir is a static field, so every test points it at the same folder; export writes
        // into it, hence mkdirs.
        Environment2.backupDir = ProfileStorage.getExternalSettingsDir();
        new File(Environment2.backupDir).mkdirs();
        manager = ProfileManager.getInstance(ctx);
        manager.reload(ctx, false);
    }

    @Test
    public void backupAndRestoreKeepEveryProfileFile() {
        // a profile file with the highest key makes the next new profile wrap round to key "0"
        ctx.getSharedPreferences("settings31", Context.MODE_PRIVATE).edit()
                .putString("profile_title", "Last").putInt(Profile.VERSION_KEY, 2).commit();
        manager.reload(ctx, false);
        Profile home = new Profile();
        home.title = "Home";
        home.color = 0xff0000ff;
        assertTrue(manager.saveProfile(ctx, home));
        assertEquals("0", home.getName());

        assertTrue(ProfileStorage.exportProfile(ctx, "b1"));
        assertTrue(Arrays.asList(ProfileStorage.listProfileNames()).contains("b1"));
        File backup = new File(Environment2.backupDir, "b1");
        assertTrue(new File(backup, "settings0.xml").exists());
        assertTrue(new File(backup, "settings31.xml").exists());

        assertTrue(manager.removeProfile(ctx, home));
        assertNull(manager.getProfileByKey("0"));
        assertTrue(ProfileStorage.importProfile(ctx, "b1"));
        // The reload makes the manager read the restored files again, so getProfileByKey finds key
        // "0".
        manager.reload(ctx, true);
        Profile restored = manager.getProfileByKey("0");
        assertEquals("Home", restored.title);
        assertEquals(0xff0000ff, restored.color);
        // The profile that was never removed is still there after the import.
        assertEquals("Last", manager.getProfileByKey("31").title);
    }
}
