/*
 * States of a SIP transaction. Client INVITE transactions use CALLING, PROCEEDING, CANCELED,
 * ACCEPTED, COMPLETED and TERMINATED; other client transactions TRYING, PROCEEDING, COMPLETED and
 * TERMINATED; server transactions TRYING or PROCEEDING, then ACCEPTED, COMPLETED, CONFIRMED and
 * TERMINATED.
 */
package zalvidor.sip;

public enum SipTransactionStates {
	CALLING,
	TRYING,
	PROCEEDING,
	CANCELED,
	ACCEPTED,
	COMPLETED,
	CONFIRMED,
	TERMINATED
}
