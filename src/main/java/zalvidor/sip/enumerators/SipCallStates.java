/*
 * Lists the stages a call moves through, from acceptance to end.
 */
package zalvidor.sip.enumerators;

public enum SipCallStates {

    ACCEPTED,
    ACTIVE,
    SUSPENDING,
    SUSPENDED,
    RESUMING,
    ENDED
}
