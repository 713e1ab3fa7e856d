/*
 * Lists the SIP request methods and maps a numeric identifier to a method by its declared
 * position.
 */
package zalvidor.sip.enumerators;

/**
 * The known SIP methods.
 */
public enum SipMethods {

    ACK,
    BYE,
    CANCEL,
    INVITE;

    /**
     * Finds the method whose ordinal matches the given identifier.
     *
     * @param methodId The ordinal of the wanted method
     * @return The method with the given ordinal, or null if the given ID is
     * not valid
     */
    public static SipMethods valueOf(int methodId) {
        SipMethods result = null;

        // Linear search by ordinal, so 3 gives INVITE and any id outside 0 to 3 gives null;
        // reordering the constants changes the mapping.
        for (SipMethods method : SipMethods.values()) {
            if (method.ordinal() == methodId) {
                result = method;
                break;
            }
        }

        return result;
    }
}
