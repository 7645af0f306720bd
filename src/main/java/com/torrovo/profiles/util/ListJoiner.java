/*
 * Stateless text helpers for storing and showing profile data. They join collections with a
 * separator and optional quotes, and search an array with equals. They also format elapsed time,
 * reduce phone numbers to reversed-digit forms for matching, and write and read locations as two
 * coordinates split by a semicolon.
 */
package com.torrovo.profiles.util;

import android.location.Location;
import android.telephony.PhoneNumberUtils;
import android.text.format.DateUtils;

import java.util.Collection;
import java.util.Iterator;

/**
 * Joins lists into text, finds items, formats durations, and brings phone numbers and locations into their stored forms.
 */
public final class ListJoiner {

    private ListJoiner() {
    }

    /** The items' texts, separated by sep; "" for no items. */
    public static String join(Collection<?> items, String sep) {
        return join(items, sep, null);
    }

    /** As join(items, sep), each item wrapped in quote when quote is not null. */
    public static String join(Collection<?> items, String sep, String quote) {
        StringBuilder sb = new StringBuilder();
        // The separator goes only between items, so a, b, c with ", " give "a, b, c" with no
        // trailing separator. A null item appears as "null".
        for (Iterator<?> i = items.iterator(); i.hasNext();) {
            if (quote != null) {
                sb.append(quote).append(i.next()).append(quote);
            } else {
                sb.append(i.next());
            }
            if (i.hasNext()) {
                sb.append(sep);
            }
        }
        return sb.toString();
    }

    /** The first index holding an item equal to item; -1 when absent or item is null. */
    public static int indexOf(Object[] items, Object item) {
        if (items != null && item != null) {
            for (int i = 0; i < items.length; i++) {
                // equals is called on item, not on the array element, so null elements are passed
                // over rather than throwing.
                if (item.equals(items[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** A duration as "MM:SS" or "H:MM:SS". */
    public static String formatDuration(long millis) {
        // Truncates to whole seconds. Example: 61999 ms gives 61 s, shown as "01:01".
        return DateUtils.formatElapsedTime(millis / 1000);
    }

    /**
     * The full number as reversed digits (null stays null). A number in this form starts with the normalizeNumber form
     * of the same number, whether that one was written locally or in international form.
     */
    public static String normalize(String number) {
        return number == null ? null : PhoneNumberUtils.getStrippedReversed(number);
    }

    /** The number's last digits, reversed: the part that call-log numbers in the normalize form start with. */
    public static String normalizeNumber(String number) {
        return PhoneNumberUtils.toCallerIDMinMatch(number);
    }

    /** Sets target's latitude and longitude from formatLocation's text; other text leaves target as it is. */
    public static void parseLocation(String data, Location target) {
        if (data == null) {
            return;
        }
        // Exactly two parts are required. Text with no semicolon, or with more than one, leaves
        // target unchanged.
        String[] parts = data.split(";");
        if (parts.length == 2) {
            try {
                // Commas become points, so a coordinate written with a decimal comma still parses.
                // Other text makes Location.convert throw IllegalArgumentException, of which
                // NumberFormatException is a subclass, and that is caught below.
                double latitude = Location.convert(parts[0].replace(',', '.'));
                double longitude = Location.convert(parts[1].replace(',', '.'));
                // Both values are parsed before either is set, so a bad longitude never leaves
                // target half updated.
                target.setLatitude(latitude);
                target.setLongitude(longitude);
            } catch (IllegalArgumentException e) {
                // not a stored location: keep target
            }
        }
    }

    /** "latitude;longitude" in the given Location.FORMAT_* form. */
    public static String formatLocation(Location loc, int format) {
        // format is one of Location's FORMAT constants. The output holds exactly one semicolon,
        // which parseLocation relies on.
        return Location.convert(loc.getLatitude(), format) + ";" + Location.convert(loc.getLongitude(), format);
    }
}
