/*
 * Lists the recognised URI schemes and converts scheme names to and from constants,
 * case-insensitively on input and in lowercase on output.
 */
package zalvidor.sip.enumerators;

public enum SipUriSchemes {

    SIP, //The sip URI scheme
    SIPS, //The sips URI scheme
    TEL; //The tel URI scheme

    /**
     * Converts the given scheme string to an enumerator object if it exists or
     * a null object
     *
     * @param schemeName The name of the scheme we want converted to an
     * enumerator
     * @return The enumerator scheme or a null value
     */
    public static SipUriSchemes toEnumerator(String schemeName) {
        SipUriSchemes schemes = null;

        try {
            // Only the case is normalised, so "SiPs" gives SIPS. An unknown scheme gives null, and
            // the name must be non-null.
            schemes = SipUriSchemes.valueOf(schemeName.toUpperCase());
        } catch (IllegalArgumentException e) {
            // unknown scheme
        }

        return schemes;
    }

    /**
     * Converts the given scheme enumerator to its lowercase string form
     *
     * @param scheme The enumerator scheme to convert to a string
     * @return A string representation of the given scheme or a null value if
     * the given enumerator is null
     */
    public static String toString(SipUriSchemes scheme) {
        // This enum does not override toString, so the constant name is lowercased: TEL gives
        // "tel".
        return ((scheme != null) ? scheme.toString().toLowerCase() : null);
    }
}
