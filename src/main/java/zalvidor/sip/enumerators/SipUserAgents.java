/*
 * Lists the user agent kinds and maps a numeric identifier to one by its declared position.
 */
package zalvidor.sip.enumerators;

public enum SipUserAgents {

    MS,
    EXTERNAL,
    INTERNAL;
    
    /**
     * Converts the given numeric identifier to the user agent type with that
     * ordinal.
     *
     * @param id The ordinal of the wanted user agent type
     * @return The user agent type with the given ordinal, or null if the
     * given ID is not valid
     */
    public static SipUserAgents valueOf(int id) {
        SipUserAgents result = null;
        
        // Ids follow declaration order: 0 gives MS, 1 gives EXTERNAL and 2 gives INTERNAL, and
        // anything else gives null.
        for (SipUserAgents userAgent : SipUserAgents.values()) {
            if (userAgent.ordinal() == id) {
                result = userAgent;
                break;
            }
        }
        
        return result;
    }
}
