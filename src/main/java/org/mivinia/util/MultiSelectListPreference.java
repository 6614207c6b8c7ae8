/*
 * Static helpers that pack a set of strings into one comma-joined string and unpack it again. A
 * round trip loses order and repeated values, since decoding fills a HashSet.
 */
package org.mivinia.util;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Stores a set of choices as one string preference: the values joined by SEPARATOR, which must
 * not occur in a value.
 */
public class MultiSelectListPreference {
    public static final String SEPARATOR = ",";

    public static String encodeValues(Set<? extends CharSequence> values) {
        // A null set encodes as the empty string, which decodes to an empty set rather than to
        // null.
        return values == null ? "" : TextUtils.join(SEPARATOR, values);
    }

    /**
     * The reverse of encodeValues; an empty string gives an empty set, a null one gives null.
     */
    public static Set<String> decodeValues(String value) {
        if (value == null)
            return null;
        Set<String> set = new HashSet<>();
        // Splitting an empty string would give one empty member, so that case is skipped.
        if (value.length() > 0)
            set.addAll(Arrays.asList(value.split(SEPARATOR)));
        return set;
    }
}
