/*
 * Represents a header whose value is a SIP URI, optionally preceded by a display name and followed
 * by header parameters, in the form display<uri>;params. setValue splits such text into the
 * display name, a parsed SipUri and a parameter string passed to SipHeader. value rebuilds the
 * core value from the current display name and URI on each call, so changes made through setUri or
 * setUserInfo appear in the output.
 */
package zalvidor.sip.parser;

import com.motorola.wsm.android.tools.Log;

import zalvidor.sip.enumerators.SipHeaders;

public class SipUriHeader
  extends SipHeader
{
  private String _displayName;
  private SipUri _sipUri;

  public SipUriHeader(SipHeaders headerId, String displayName, SipUri uri)
  {
    // The display name is placed directly before "<" with no separator added.
    super(headerId, displayName + "<" + uri + ">");
  }

  public SipUriHeader(SipHeaders headerId, SipUri uri)
  {
    this(headerId, "", uri);
  }

  public SipUriHeader(SipHeaders headerId, String headerValue)
  {
    super(headerId, headerValue);
  }

  public String authority()
  {
    return uri().authority();
  }

  public String displayName()
  {
    return _displayName;
  }

  public String userInfo()
  {
    return uri().userInfo();
  }

  public String host()
  {
    return uri().host();
  }

  public String port()
  {
    return uri().port();
  }

  public SipUri uri()
  {
    return _sipUri;
  }

  public void setDisplayName(String displayName)
  {
    _displayName = displayName;
  }

  public void setUri(SipUri uri)
  {
    _sipUri = uri;
  }

  public void setUserInfo(String newValue)
  {
    _sipUri.setUserInfo(newValue);
  }

  @Override
  public String value()
  {
    // Rebuilding the core value here keeps the rendered value in step with later changes to the
    // URI object.
    super.setCoreValue(displayName() + "<" + uri() + ">");
    return super.value();
  }

  @Override
  public void setValue(String headerValue)
  {
    try
    {
      // The display name is reset first so that a value without one does not keep an earlier name.
      setDisplayName("");

      // For example, "Desk <sip:u1@h>;tag=1" gives the display name "Desk", the URI "sip:u1@h" and
      // the parameters "tag=1".
      String[] tokens = headerValue.split("<", 2);
      if (tokens.length == 2)
      {
        if (tokens[0].trim().length() > 0) setDisplayName(tokens[0].trim());
        tokens = tokens[1].split(">", 2);
        if (tokens.length != 2)
        {
          Log.sip.err("No closing angle bracket found in value for header " + name());
        }

        setUri(new SipUri(tokens[0]));

        tokens = tokens[1].split(";", 2);
      }
      else
      {
        // With no angle brackets, everything after the first ";" is treated as header parameters,
        // not URI parameters.
        tokens = tokens[0].split(";", 2);
        setUri(new SipUri(tokens[0]));
      }

      if (tokens.length == 2) super.setParameter(tokens[1]); 
    }
    catch (Exception e)
    {
      // Failures are only logged. Fields already assigned before the failure, including the
      // cleared display name, stay as they are.
      Log.sip.err("SipUriHeader setValue() failed - " + headerValue); }
  }
}
