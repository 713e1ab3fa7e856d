/*
 * Callbacks that a dialog's owner implements to learn of state changes, of requests and responses
 * arriving through the dialog, and of requests that timed out. Each callback names the dialog
 * involved.
 */
package zalvidor.interfaces;

import zalvidor.sip.enumerators.SipDialogStates;
import zalvidor.sip.parser.SipRequest;
import zalvidor.sip.parser.SipResponse;

public interface SipDialogListenerInterface {

  public void onDialogStateChanged(SipDialogStates newState, SipDialogInterface sipDialog);

  public void onRequestFromDialog(SipRequest sipRequest, SipDialogInterface sipDialog);

  public void onRequestTimeOut(SipRequest sipRequest, SipDialogInterface sipDialog);

  public void onResponseFromDialog(SipResponse sipResponse, SipDialogInterface sipDialog);

}
