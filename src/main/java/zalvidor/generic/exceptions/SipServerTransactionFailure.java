/*
 * Checked exception that carries a failure message for server transactions.
 * SipServerTransactionInterface declares it on sendResponse, so anyone sending a response through
 * a server transaction must handle it.
 */
package zalvidor.generic.exceptions;

/**
 * Class models a SIP server transaction related exception or class.<br>
 * 
 */
public class SipServerTransactionFailure extends Exception {

  /**
   * @uml.property  name="serialVersionUID"
   */
  private static final long serialVersionUID = 2361681201980032906L;

  /**
   * Simple SIP server transaction exception class.
   * 
   * @param errorMessage
   *          A string representing the SIP transaction failure reason.
   */
  public SipServerTransactionFailure(String errorMessage) {
    super(errorMessage);
  }

}
