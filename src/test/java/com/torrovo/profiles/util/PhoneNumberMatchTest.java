package com.torrovo.profiles.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrovo.profiles.manager.rulesengine.Environment2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The call-log caches test callLogNumber.startsWith(conditionNumber): normalize gives the first, normalizeNumber the second. */
@RunWith(RobolectricTestRunner.class)
public class PhoneNumberMatchTest {

    @Test
    public void internationalCallerMatchesLocallyWrittenContact() {
        String caller = ListJoiner.normalize("+44 20 1234 5678");
        assertTrue(caller.startsWith(ListJoiner.normalizeNumber("020 1234 5678")));
        assertTrue(ListJoiner.normalize("(020) 1234-5678").startsWith(ListJoiner.normalizeNumber("+44 20 1234 5678")));
        assertFalse(caller.startsWith(ListJoiner.normalizeNumber("020 1234 5679")));
    }

    @Test
    public void callStateWithoutNumberIsTaken() {
        // the call listener hands on a null number when the phone goes idle
        Environment2.getInstance(RuntimeEnvironment.getApplication()).setProfile(null);
    }
}
