/*
 * Enumerates known SIP header fields and converts between header names as written in messages and
 * constants. toEnumerator accepts a full name in any case, with dashes, or a one-letter compact
 * form, and returns null for anything else. The instance toString produces the canonical spelling.
 * The static toString(String) chains the two, so any known name, full or compact, is normalised to
 * that spelling, while unknown names pass through unchanged. A new constant must use one
 * underscore per dash of its header name, or the lookup will not find it.
 */
package zalvidor.sip.enumerators;

/**
 * The list of known SIP headers
 */
public enum SipHeaders {

    ACCEPT, //Accept header field
    ACCEPT_CONTACT, //Accept-Contact header field
    ACCEPT_ENCODING, //Accept-Encoding header field
    ACCEPT_LANGUAGE, //Accept-Language header field
    ACCEPT_RESOURCE_PRIORITY, //Accept-Resource-Priority header
    ALERT_INFO, //Alert-Info header field
    ALLOW, //Allow header field
    ALLOW_EVENTS, //Allow-Events header field
    ANSWER_MODE, //Answer-Mode
    AUTHENTICATION_INFO, //Authentication-Info header field
    AUTHORIZATION, //Authorization header field
    CALL_ID, //Call-ID header field
    CALL_INFO, //Call-Info header field
    CONTACT, //Contact header field
    CONTENT_DISPOSITION, //Content-Disposition header field
    CONTENT_ENCODING, //Content-Encoding header field
    CONTENT_LANGUAGE, //Content-Language header field
    CONTENT_LENGTH, //Content-Length header field
    CONTENT_TYPE, //Content-Type header field
    CSEQ, //CSeq header field
    DATE, //Date header field
    ERROR_INFO, //Error-Info header field
    EVENT, //Event header field
    EXPIRES, //Expires header field
    FROM, //From header field
    HISTORY_INFO, //History-Info
    IDENTITY, //Identity
    IDENTITY_INFO, //Identity-Info
    IN_REPLY_TO, //In-Reply-To header field
    JOIN, // SIP Join Header Field
    MAX_BREADTH, //Max-Breadth header field
    MAX_FORWARDS, //Max-Forwards header field
    MIME_VERSION, //MIME-Version header field
    MIN_EXPIRES, //Min-Expires header field
    MIN_SE, //Min-SE header field
    ORGANIZATION, //Organization header field
    P_ACCESS_NETWORK_INFO, //P-Access-Network-Info header field
    P_ANSWER_STATE, //P-Answer-State header field
    P_ASSERTED_IDENTITY, //P-Asserted-Identity header field
    P_ASSOCIATED_URI, //P-Associated-URI header field
    P_CALLED_PARTY_ID, //P-Called-Party-ID header field
    P_CHARGING_FUNCTION_ADDRESSES, //  P-Charging-Function-Addresses header field
    P_CHARGING_VECTOR, //  P-Charging-Vector header field
    P_DCS_BILLING_INFO, //  P-DCS-Billing-Info header field
    P_DCS_LAES, //P-DCS-LAES header field
    P_DCS_OSPS, //P-DCS-OSPS header field
    P_DCS_REDIRECT, //P-DCS-Redirect header field
    P_DCS_TRACE_PARTY_ID, //  P-DCS-Trace-Party-ID header field
    P_EARLY_MEDIA, //  P-Early-Media header field
    P_MEDIA_AUTHORIZATION, // P-Media-Authorization header field
    P_PREFERRED_IDENTITY, //P-Preferred-Identity header field
    P_PROFILE_KEY, //P-Profile-Key header
    P_REFUSED_URI_LIST, //P-Refused-URI-List
    P_SERVED_USER, //P-Served-User header field
    P_USER_DATABASE, //P-User-Database header field
    P_VISITED_NETWORK_ID, //P-Visited-Network-ID header field
    PATH, //Path header field
    PERMISSION_MISSING, //Permission-Missing
    PRIORITY, //Priority header field
    PRIVACY, //Privacy header field
    PRIV_ANSWER_MODE, //Priv-Answer-Mode header field
    PROXY_AUTHENTICATE, //Proxy-Authenticate header field
    PROXY_AUTHORIZATION, //Proxy-Authorization header field
    PROXY_REQUIRE, //Proxy-Require header field
    RACK, //RAck header field
    REASON, //Reason header field
    RECORD_ROUTE, //Record-Route header field
    REFER_SUB, //Refer-Sub header field
    REFER_TO, //Refer-To header field
    REFERRED_BY, //Referred-By header field
    REJECT_CONTACT, //Reject-Contact header field
    REPLACES, //Replaces
    REPLY_TO, //Reply-To header field
    REQUEST_DISPOSITION, //Request-Disposition header field
    REQUIRE, //Require header field
    RESOURCE_PRIORITY, //SIP Resource Priority Header Field
    RETRY_AFTER, //Retry-After header
    ROUTE, //Route header field
    RSEQ, //RSeq header field
    SECURITY_CLIENT, //Security-Client
    SECURITY_SERVER, //Security-Server
    SECURITY_VERIFY, //Security-Verify header field
    SERVER, //Server header field
    SERVICE_ROUTE, // Service-Route header field
    SESSION_EXPIRES, //Session-Expires header field
    SIP_ETAG,  //SIP-ETag header field
    SIP_IF_MATCH, // SIP-If-Match header field
    SUBJECT, //Subject header field
    SUBSCRIPTION_STATE, // Subscription-State header field
    SUPPORTED, //Supported header field
    TARGET_DIALOG, //Target-Dialog header field
    TIMESTAMP, //Timestamp header field
    TO, //To header field
    TRIGGER_CONSENT, //Trigger-Consent header field
    UNSUPPORTED, //Unsupported header field
    USER_AGENT, //User-Agent header field
    VIA, //Via header field
    WARNING, //Warning header field
    WWW_AUTHENTICATE, //WWW-Authenticate header field
    /**
     * These four constants have no note but go through the same generic rules as the rest, so
     * MESSAGE_ACCOUNT gives "Message-Account".
     */
    MESSAGES_WAITING,
    MESSAGE_ACCOUNT,
    USER_POLICY_PROFILE,
    VOICE_MESSAGE;

    /**
     * Converts the given header name, or its compact form, to its
     * corresponding enumerator or null
     *
     * @param headerName The header name we are converting to an enumerator.
     * @return The associated enumerator for the header. If there is no
     * corresponding enumerator then null is returned.
     */
    public static SipHeaders toEnumerator(String headerName) {
        // Stays null for a null name, and for any name that is neither a constant nor one of the
        // listed compact letters.
        SipHeaders result = null;

        // A null name skips every check and returns null.
        if (headerName != null) {
            try {
                // Case and dashes are normalised before the lookup, so "content-type",
                // "Content-Type" and "CONTENT_TYPE" all give CONTENT_TYPE. Surrounding whitespace
                // is not trimmed, so " Via" falls through to the compact checks and ends as null.
                result = SipHeaders.valueOf(headerName.toUpperCase().replace('-', '_'));
            } catch (IllegalArgumentException e) {
                // Reached only when the full-name lookup fails. Each single letter is compared
                // case-insensitively, so "m" and "M" both give CONTACT, and a letter that is not
                // listed, such as "Q", leaves the result null.
                if (headerName.equalsIgnoreCase("A")) {
                    result = ACCEPT_CONTACT;
                } else if (headerName.equalsIgnoreCase("U")) {
                    result = ALLOW_EVENTS;
                } else if (headerName.equalsIgnoreCase("I")) {
                    result = CALL_ID;
                } else if (headerName.equalsIgnoreCase("M")) {
                    result = CONTACT;
                } else if (headerName.equalsIgnoreCase("E")) {
                    result = CONTENT_ENCODING;
                } else if (headerName.equalsIgnoreCase("L")) {
                    result = CONTENT_LENGTH;
                } else if (headerName.equalsIgnoreCase("C")) {
                    result = CONTENT_TYPE;
                } else if (headerName.equalsIgnoreCase("O")) {
                    result = EVENT;
                } else if (headerName.equalsIgnoreCase("F")) {
                    result = FROM;
                } else if (headerName.equalsIgnoreCase("Y")) {
                    result = IDENTITY;
                } else if (headerName.equalsIgnoreCase("N")) {
                    result = IDENTITY_INFO;
                } else if (headerName.equalsIgnoreCase("R")) {
                    result = REFER_TO;
                } else if (headerName.equalsIgnoreCase("B")) {
                    result = REFERRED_BY;
                } else if (headerName.equalsIgnoreCase("J")) {
                    result = REJECT_CONTACT;
                } else if (headerName.equalsIgnoreCase("D")) {
                    result = REQUEST_DISPOSITION;
                } else if (headerName.equalsIgnoreCase("S")) {
                    result = SUBJECT;
                } else if (headerName.equalsIgnoreCase("K")) {
                    result = SUPPORTED;
                } else if (headerName.equalsIgnoreCase("T")) {
                    result = TO;
                } else if (headerName.equalsIgnoreCase("V")) {
                    result = VIA;
                } else if (headerName.equalsIgnoreCase("X")) {
                    result = SESSION_EXPIRES;
                }
            }
        }

        // Callers get either a constant or null, never an exception, because the failed lookup is
        // caught above and null input never reaches it.
        return result;
    }

    /**
     * Converts the given header name into the proper case needed for it to be
     * used. The differences are converting underscores to dashes and the
     * capitalization of the first letter in each word
     *
     * @param headerName The name of the header that we wish to get the correct
     * case needed for the header name
     * @return The header name with the required capitalization needed, or the
     * given name if it is not a known header
     */
    public static String toString(String headerName) {
        // The name is normalised by way of the constant, so a compact form is expanded: "c" gives
        // "Content-Type" and "i" gives "Call-ID".
        SipHeaders headerId = toEnumerator(headerName);

        // An unknown name, or a null one, is returned exactly as given.
        return ((headerId != null) ? headerId.toString() : headerName);
    }

    /**
     * Converts the enumerator to the required capitalization needed for the
     * header name. This conversion specifies the differences between underscores
     * and dashes and the capitalization of the first letter in each word
     *
     * @return The header name with the required capitalization needed
     */
    @Override
    public String toString() {
        String result;
        String[] tokens;
        // The buffer is used only in the default branch; the special cases return fixed strings.
        StringBuffer name;
        
        // These constants have capitals inside a word or whole words in capitals, which the
        // generic rule below would get wrong: CSEQ would come out as "Cseq" and MIME_VERSION as
        // "Mime-Version".
        switch (this) {
            case CALL_ID:
                result = "Call-ID";
                break;
            case CSEQ:
                result = "CSeq";
                break;
            case MIME_VERSION:
                result = "MIME-Version";
                break;
            case MIN_SE:
                result = "Min-SE";
                break;
            case RACK:
                result = "RAck";
                break;
            case RSEQ:
                result = "RSeq";
                break;
            case SIP_ETAG:
                result = "SIP-ETag";
                break;
            case SIP_IF_MATCH:
                result = "SIP-If-Match";
                break;
            case WWW_AUTHENTICATE:
                result = "WWW-Authenticate";
                break;
            // The P- headers here keep acronyms such as URI, ID and DCS in capitals, where the
            // generic rule would give "P-Associated-Uri".
            case P_ASSOCIATED_URI:
                result = "P-Associated-URI";
                break;
            case P_CALLED_PARTY_ID:
                result = "P-Called-Party-ID";
                break;
            case P_DCS_BILLING_INFO:
                result = "P-DCS-Billing-Info";
                break;
            case P_DCS_LAES:
                result = "P-DCS-LAES";
                break;
            case P_DCS_OSPS:
                result = "P-DCS-OSPS";
                break;
            case P_DCS_REDIRECT:
                result = "P-DCS-Redirect";
                break;
            case P_DCS_TRACE_PARTY_ID:
                result = "P-DCS-Trace-Party-ID";
                break;
            case P_REFUSED_URI_LIST:
                result = "P-Refused-URI-List";
                break;
            case P_VISITED_NETWORK_ID:
                result = "P-Visited-Network-ID";
                break;
            default:
                // Splitting the lowercased name on underscores gives one token per word, so
                // ACCEPT_RESOURCE_PRIORITY gives "accept", "resource" and "priority".
                tokens = super.toString().toLowerCase().split("_");
                name = new StringBuffer();
                
                for (int i = 0; i < tokens.length; i++) {
                    // Each token gets its first letter capitalised and a dash appended.
                    // substring(0, 1) needs every token to be non-empty, so a constant name must
                    // not begin or end with an underscore or contain two in a row.
                    name.append(tokens[i].substring(0, 1).toUpperCase() + tokens[i].substring(1) + "-");
                }
                
                // The loop leaves one trailing dash, which is cut off here:
                // "Accept-Resource-Priority-" becomes "Accept-Resource-Priority".
                result = name.toString().substring(0, name.length() - 1);
                break;
        }

        return result;
    }
}
