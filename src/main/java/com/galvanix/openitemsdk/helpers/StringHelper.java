/*
 * Static string utilities for blank checks, capitalising, stripping characters, splitting camel
 * case, IP checks, URL encoding, lenient comparison, map lookups with a fallback and phone-number
 * normalising. The methods share no state apart from the compiled IP pattern. isNullOrEmpty is the
 * blank test used by capitalize and getMapValueWithKeyNotNullOrEmpty. Lenient comparison first
 * normalises each side and then hands the results to StringsAreEqualIgnoringCaseAndNull.
 */
package com.galvanix.openitemsdk.helpers;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;
import java.util.regex.Pattern;

public class StringHelper {

    private static final Pattern IP_ADDRESS = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

    public static boolean isNullOrEmpty(CharSequence value) {
        // Whitespace-only text counts as empty, and any CharSequence is accepted because it is
        // converted with toString first.
        return value == null || value.toString().trim().isEmpty();
    }

    public static String capitalize(String value) {
        // Blank input such as "  " returns "" rather than the spaces. Otherwise only the first
        // character changes: "golf cart" becomes "Golf cart".
        if (isNullOrEmpty(value))
            return "";
        return Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }

    public static String removeNonAlphaNumericCharacters(String value) {
        // Only ASCII letters and digits survive, so accented letters are dropped too: "Golf-Cart
        // 2!" becomes "GolfCart2".
        return value == null ? "" : value.replaceAll("[^A-Za-z0-9]", "");
    }

    /**
     * "GolfCart" -> "Golf Cart"
     */
    public static String camelCaseToFriendlyString(String value) {
        if (value == null)
            return "";
        // Spaces go between a lowercase letter or digit and a capital ("GolfCart" becomes "Golf
        // Cart"). They also go before the last capital of a run that starts a word, so "HTMLPage"
        // becomes "HTML Page".
        return value.replaceAll("(?<=[a-z0-9])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])", " ").trim();
    }

    public static String getLast3Characters(String value) {
        if (value == null)
            return "";
        // Text of three characters or fewer comes back whole: "AB" gives "AB" and "ABCDE" gives
        // "CDE".
        return value.length() <= 3 ? value : value.substring(value.length() - 3);
    }

    public static boolean isIpAddress(String value) {
        return value != null && IP_ADDRESS.matcher(value.trim()).matches();
    }

    public static String UTF8URLEncode(String value) {
        try {
            // Null is encoded as "". The encoding is form style, so a space becomes "+".
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support. If this branch ever runs, it
            // returns the unencoded value, which may be null.
            return value;
        }
    }

    public static boolean StringsAreEqualIgnoringCaseAndNull(String first, String second) {
        // Two nulls count as equal, and one null against text never does.
        if (first == null || second == null)
            return first == null && second == null;
        return first.equalsIgnoreCase(second);
    }

    /**
     * Compares two values ignoring case, white space and URL encoding.
     */
    public static boolean isEqualsIgnoreCaseAndWhiteSpaceAndEncoding(String first, String second) {
        // "Golf%20Cart" and "golf cart" both normalise to "GolfCart" and "golfcart", which are
        // equal ignoring case.
        return StringsAreEqualIgnoringCaseAndNull(normalise(first), normalise(second));
    }

    private static String normalise(String value) {
        if (value == null)
            return null;
        // URL decoding also turns "+" into a space, which the whitespace strip then removes.
        try {
            value = URLDecoder.decode(value, "UTF-8");
        } catch (Exception e) {
            // keep the value as it is
        }
        return value.replaceAll("\\s", "");
    }

    public static String getMapValueWithKeyNotNullOrEmpty(Map<String, String> map, String key, String fallback) {
        // A value that is only whitespace counts as missing, so the fallback is returned.
        if (map != null && !isNullOrEmpty(map.get(key)))
            return map.get(key);
        return fallback;
    }

    /**
     * A local number starting with 0 becomes international (27), and spaces and a leading "+" go.
     */
    public static String fixMobileNumber(String number) {
        if (number == null)
            return "";
        // Only digits and '+' are kept, so "(082) 123-4567" becomes "0821234567".
        String fixed = number.replaceAll("[^0-9+]", "");
        // Traces: "+27 82…" becomes "2782…", "0027 82…" becomes "2782…", and "082…" becomes
        // "2782…". A number with no leading '+' or '0' keeps its digits as they are.
        if (fixed.startsWith("+"))
            fixed = fixed.substring(1);
        else if (fixed.startsWith("00"))
            fixed = fixed.substring(2);
        else if (fixed.startsWith("0"))
            fixed = "27" + fixed.substring(1);
        return fixed;
    }
}
