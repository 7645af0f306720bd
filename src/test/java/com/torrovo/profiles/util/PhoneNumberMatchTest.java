/*
 * Builds an InCallCondition with one contact and feeds caller numbers through Environment2's call
 * number. It checks that the same number written with country code and spaces matches the
 * contact's local form, that a number off by its last digit does not, and that the absence of a
 * number matches nothing.
 */
package com.torrovo.profiles.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrovo.profiles.manager.rulesengine.ContactInfo;
import com.torrovo.profiles.manager.rulesengine.Environment2;
import com.torrovo.profiles.manager.rulesengine.InCallCondition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** The caller's number, as the phone-state listener hands it on, against a call condition's contact numbers. */
@RunWith(RobolectricTestRunner.class)
public class PhoneNumberMatchTest {

    @Test
    public void internationalCallerMatchesLocallyWrittenContact() {
        Environment2 env = Environment2.getInstance(RuntimeEnvironment.getApplication());
        // filled as the call condition's editor fills it
        InCallCondition call = new InCallCondition("<none>");
        call.setMode("Office");
        call.setContacts(Collections.singletonList(new ContactInfo("Reception", "020 1234 5678")));

        // These are the same digits after country code 44, where the contact's form has a leading
        // 0 instead.
        env.setCallNumber("+44 20 1234 5678");
        assertTrue(call.check(env));
        env.setCallNumber("+44 20 1234 5679");
        assertFalse(call.check(env));
        // idle: the listener hands on no number
        env.setCallNumber(null);
        assertFalse(call.check(env));
    }
}
