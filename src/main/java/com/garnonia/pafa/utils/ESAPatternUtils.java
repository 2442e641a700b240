/*
 * Validates ESA names; check returns nothing on success and throws IllegalArgumentException for a
 * blank or malformed name.
 */
package com.garnonia.pafa.utils;

import java.util.regex.Pattern;

/**
 * Checks ESA names: letters, digits, '.', '_', '-' and '$' only.
 */
public class ESAPatternUtils {

    /**
     * Inside the brackets the hyphen is escaped, so it is a literal character and not a range.
     */
    public static final String ESA_NAME_REGEX = "[A-Za-z0-9._\\-$]+";

    private static final Pattern ESA_NAME_PATTERN = Pattern.compile(ESA_NAME_REGEX);

    public static void check(String esaName) {
        if (esaName == null || esaName.trim().length() == 0) {
            throw new IllegalArgumentException("ESA name is blank.");
        }
        // matches() requires the whole name to fit the pattern, so, for example, "a b" fails on
        // the space.
        if (!ESA_NAME_PATTERN.matcher(esaName).matches()) {
            throw new IllegalArgumentException("ESA name<" + esaName + "> is invalid, it must match " + ESA_NAME_REGEX + ".");
        }
    }
}
