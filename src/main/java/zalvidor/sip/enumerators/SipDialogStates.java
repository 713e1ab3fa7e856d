/*
 * Lists the three dialog states, from early through established to terminated; the constants carry
 * no behaviour.
 */
package zalvidor.sip.enumerators;

public enum SipDialogStates {

    EARLY, //represents a state when a dialog has been initiated but not finished
    ESTABLISHED, //represents a state for a dialog when a final response to the dialog initiating request is received
    TERMINATED //represents a state for a dialog that has ended
}
