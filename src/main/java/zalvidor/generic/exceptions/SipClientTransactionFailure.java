/*
 * Checked exception for client transaction failures; SipClientTransaction throws it from its
 * constructor when the first send of the request fails, after setting its state to TERMINATED.
 */
package zalvidor.generic.exceptions;

/**
 * Class models a SIP client transaction related exception or failure.<br>
 * 
 */
public class SipClientTransactionFailure extends Exception {

  /**
   * @uml.property  name="serialVersionUID"
   */
  private static final long serialVersionUID = 7088924575807778820L;

  /**
   * General and simple SIP client transaction exception.
   * 
   * @param errorMessage
   *          A string representing the SIP client transaction error.
   */
  public SipClientTransactionFailure(String errorMessage) {
    super(errorMessage);
  }

}
