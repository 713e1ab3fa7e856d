/*
 * Contract shared by client and server transactions: id, original request, last response,
 * connection, side and completion flag. It also stores an opaque application object alongside the
 * transaction.
 */
package zalvidor.interfaces;

import zalvidor.sip.parser.SipRequest;
import zalvidor.sip.parser.SipResponse;

public interface SipTransactionInterface {

  public String id();

  public SipResponse lastResponse();

  public SipRequest originalRequest();

  public SipConnectionInterface sipConnection();

  public boolean isServerTransaction();

  public boolean isCompleted();

  public Object applicationData();

  public void setApplicationData(Object obj);

}
