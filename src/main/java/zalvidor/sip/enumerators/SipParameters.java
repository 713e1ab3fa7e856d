/*
 * Enumerates SIP URI and header parameters and converts between written parameter names and
 * constants. toEnumerator maps a name to a constant or null, while both toString forms give the
 * lowercase dashed spelling used in messages, so they round-trip through toEnumerator.
 */
package zalvidor.sip.enumerators;

/**
 * The various parameters that are associated with some SIP specific items.
 * These parameters can be associated to the request URI or headers, it does
 * not matter. If a parameter is found that is not included in this enumeration
 * then this enumeration should be updated to ensure that this parameter is not
 * missed
 */
public enum SipParameters {

    BRANCH,
    Q,
    EXPIRES,
    EVENTS,
    FROM_TAG,
    ID,
    LR,
    MADDR,
    PHONE_CONTEXT,
    REASON,
    REFRESHER,
    REPLACES,
    SMS_ID,
    TAG,
    TRANSPORT,
    TO_TAG,
    USER,
    RECEIVED,
    TTL,
    METHOD,
    RETRY_AFTER;

    /**
     * Converts the given string to its proper corresponding SipParameter
     * enumerator value
     *
     * @param valueToConvert The value to convert to its corresponding
     * SipParameter named parameter
     * @return The SipParameter enumerator item that is associated with the
     * given string, or null if there is none
     */
    public static SipParameters toEnumerator(String valueToConvert) {
        SipParameters parameters = null;

        try {
            // Uppercasing and swapping dashes for underscores makes "from-tag" give FROM_TAG; the
            // string must be non-null, since toUpperCase is called on it.
            parameters = SipParameters.valueOf(valueToConvert.toUpperCase().replace('-', '_'));
        } catch (IllegalArgumentException e) {
            // not a known parameter
        }

        // An unknown name leaves the result null instead of throwing.
        return parameters;
    }

    /**
     * Converts the given parameter identifier to the string value that can be
     * used within an SIP specific URI or header
     *
     * @param parameterId The parameter ID to convert to a string parameter
     * name
     * @return A named string for the given enumerator. The DASH is used instead
     * of '_' and then converted to lowercase
     */
    public static String toString(SipParameters parameterId) {
        // Gives the same text as the instance method, so PHONE_CONTEXT gives "phone-context"; this
        // static form adds only the null check.
        return ((parameterId != null) ? parameterId.toString().toLowerCase().replace('_', '-') : null);
    }

    /**
     * Converts the enumerator name to its string representation as defined in
     * the Sip specification as a parameter
     *
     * @return A named string for this enumerator. The DASH is used instead of
     * '_' and then converted to lowercase
     */
    @Override
    public String toString() {
        // Because toString no longer returns the constant name, valueOf(toString()) fails for
        // names such as "to-tag", and toEnumerator is the matching inverse.
        return super.toString().toLowerCase().replace('_', '-');
    }
}
