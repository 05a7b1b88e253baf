/*
 * Provides static string helpers: null-or-empty checks, fallbacks and capitalization. It also
 * formats names by filtering characters through a regex, collapsing whitespace and re-casing each
 * run of letters.
 */
package com.yandex.metrica;

import android.text.TextUtils;

import java.util.Locale;
import java.util.regex.Pattern;

final class StringUtils {

    public static boolean isEmpty(final String s) {
        return s == null || s.length() == 0;
    }

    /**
     * A null array or no arguments gives false, and a single null or "" gives true.
     */
    public static boolean isAnyEmpty(final String ...values) {
        if (values != null) {
            for (String v: values) {
                if (isEmpty(v)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only null is replaced, so "" is returned as is, whereas ifEmptyUse would replace it with
     * def.
     */
    public static String nonNullOr(final String s, final String def) {
        return s != null ? s: def;
    }

    public static String ifEmptyUse(final String s, final String def) {
        return !isEmpty(s) ? s: def;
    }

    /**
     * Only the first character changes, so "abc" becomes "Abc", while "Abc" and "1bc" are returned
     * unchanged.
     */
    public static String capitalize(final String s) {
        String string = "";
        if (isEmpty(s)) {
            string = "";
        } else {
            final char first = s.charAt(0);
            if (!Character.isUpperCase(first)) {
                final char capitalized = Character.toUpperCase(first);
                string = capitalized + s.substring(1);
            } else {
                string = s;
            }
        }
        return string;
    }

    /**
     * The pattern keeps ASCII letters and digits, whitespace, comma, backtick, the right single
     * quote, period, plus, hyphen, apostrophe and double quote, and matches every other character.
     */
    static final Pattern invalidCharsPattern =  Pattern.compile("[^0-9a-zA-Z,`\u2019\\.\\+\\-'\\s\"]");
    static final Pattern whitespacePattern = Pattern.compile("\\s+");


    /**
     * Strips unsupported characters and collapses whitespace; words shorter than
     * four letters are upper-cased, longer ones are capitalized.
     */
    public static String formatName(final String appName) {
        if (TextUtils.isEmpty(appName)) {
            return "";
        }
        // Each rejected character becomes a space before whitespace runs are collapsed, so
        // "my!!app" becomes "my  app" and then "my app".
        final String step1 = StringUtils.invalidCharsPattern.matcher(appName).replaceAll(" ");
        final String fullyFiltered = StringUtils.whitespacePattern.matcher(step1).replaceAll(" ").trim();
        StringBuilder nameBuilder = new StringBuilder();
        for (int i = 0; i < fullyFiltered.length(); ) {
            nameBuilder.append(Character.toUpperCase(fullyFiltered.charAt(i)));
            // A non-letter is copied alone, upper-cased, and the scan moves one position on.
            if (!Character.isLetter(fullyFiltered.charAt(i))) {
                i++;
                continue;
            }

            int wordEnd = i + 1;
            while (wordEnd < fullyFiltered.length() && Character.isLetter(fullyFiltered.charAt(wordEnd))){
                wordEnd++;
            }
            // The first letter was already upper-cased above, so "tv" gives "TV", "news" gives
            // "News", and "hello world2" gives "Hello World2".
            if ((wordEnd - i) < 4) {
                nameBuilder.append(fullyFiltered.substring(i+1, wordEnd).toUpperCase(Locale.US));
            } else {
                nameBuilder.append(fullyFiltered.substring(i+1, wordEnd).toLowerCase(Locale.US));
            }
            i = wordEnd;
        }
        return nameBuilder.toString();
    }
}
