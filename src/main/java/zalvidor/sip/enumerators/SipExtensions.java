/*
 * Names the SIP option tags the program recognises and converts between tag strings and constants.
 * toEnumerator turns a tag into a constant and toString turns a constant back into its tag, so the
 * two round-trip. An unknown tag maps to the NULL constant rather than to a Java null.
 */
package zalvidor.sip.enumerators;

/**
 * This defines the known SIP extensions.
 */
public enum SipExtensions {

    _100REL, //PRACK method
    _199,    //199 response code (Early Dialog Terminated)
    ANSWERMODE, //Answer-Mode and Priv-Answer-Mode header fields
    EARLY_SESSION, //Early-Session disposition type for SIP
    EVENTLIST,
    FROM_CHANGE, //UAC can request that the user name part of the From header field not be changed
    GIN,
    GRUU,   //Globally Routable UA URI
    HISTINFO,    //SIP History-Info header field
    ICE,      //Interactive Connectivity Establishment (ICE)
    JOIN,   //Support for Joining SIP Dialogs
    MULTIPLE_REFER, //Multiple REFER
    NOREFERSUB,  //Refer subscription suppression negotiation for SIP
    OUTBOUND,  //Outbound
    PATH,  //SIP Extension Header Field for Registering Non-Adjacent Contacts
    POLICY,
    PRECONDITION,  //Integration of Resource Management and SIP
    PREF,  //Caller preferences
    PRIVACY,  // SIP Privacy Mechanism
    RECIPIENT_LIST_INVITE, // Recipient-List-Invite
    RECIPIENT_LIST_MESSAGE, // Recipient-List-Message
    RECIPIENT_LIST_SUBSCRIBE, // Recipient-List-Subscribe
    REPLACES, //Replaces header field
    RESOURCE_PRIORITY,  //SIP Resource Priority Header Field
    SDP_ANAT,
    SEC_AGREE,  //security-agree tag
    TDIALOG,  //Target-Dialog header field
    TIMER,  //SIP session timers
    NULL;  //null value for when there is no known SIP extension

    /**
     * Converts the given extension string to its corresponding enumerator
     *
     * @param extensionName The extension to convert to an enumerator
     * @return A corresponding enumerator for the given extension string
     */
    public static SipExtensions toEnumerator(String extensionName) {
        // Stays null when valueOf rejects the string, which is what sends control into the
        // fallback below.
        SipExtensions result = null;

        try {
            // Dashes become underscores before the lookup, so "early-session" gives EARLY_SESSION.
            // trim is called before any check, so the name must be non-null.
            result = SipExtensions.valueOf(extensionName.trim().replace('-', '_').toUpperCase());
        } catch (IllegalArgumentException e) {
            // not a plain enumerator name, handled below
        }

        // Tags that start with a digit cannot match a constant name, so "100rel" and "199" are
        // matched literally here, and anything else ends as NULL.
        if (result == null) {
            if (extensionName.trim().equals("100rel")) {
                result = _100REL;
            } else if (extensionName.trim().equals("199")) {
                result = _199;
            } else {
                result = NULL;
            }
        }

        return result;
    }

    /**
     * Returns a string representation of the extension using a more literal
     * name, such as using dashes instead of underscores
     */
    @Override
    public String toString() {
        String result;

        // The two digit tags and NULL are spelled by hand, and NULL yields a Java null rather than
        // text.
        switch (this) {
            case _100REL:
                result = "100rel";
                break;
            case _199:
                result = "199";
                break;
            case NULL:
                result = null;
                break;
            default:
                // Other constants become lowercase with dashes, so SEC_AGREE gives "sec-agree",
                // which toEnumerator maps back to SEC_AGREE.
                result = super.toString().toLowerCase().replace('_', '-');
                break;
        }

        return result;
    }
}
