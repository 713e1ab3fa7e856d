/*
 * Extends the generic Uri for SIP and SIPS URIs. It overrides the core-value and query-part hooks
 * so the authority is held as separate user info, host and port fields, and the query part as
 * headers keyed by lower-cased name. Constructors that take parts build an authority string with
 * convert and pass it to the superclass; the string constructor leaves the parsing to the
 * superclass. transport and port derive defaults from parameters, the port and the address form.
 * equals compares parameters, headers, user info, scheme and host-port together.
 */
package zalvidor.sip.parser;

import com.motorola.wsm.android.transport.NetProtocols;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

import zalvidor.generic.Helper;
import zalvidor.generic.NameValuePair;
import zalvidor.generic.Uri;
import zalvidor.generic.exceptions.SyntaxParseException;
import zalvidor.interfaces.NameValuePairInterface;
import zalvidor.sip.enumerators.SipHeaders;
import zalvidor.sip.enumerators.SipParameters;
import zalvidor.sip.enumerators.SipUriSchemes;

public class SipUri
  extends Uri
{
  private String _host;
  /**
   * Null means no explicit port. hostPort then omits it, and port supplies a default.
   */
  private String _port;
  /**
   * May hold "user:password"; userName and userPassword split it at the first colon.
   */
  private String _userInfo;
  /**
   * Keys are lower-cased names. addHeader, hasHeader and header dereference the map directly,
   * while allHeaders and queryPart accept null.
   */
  private HashMap<String, NameValuePair> _headers;
  /**
   * The colon before a port: the last one outside an IPv6 bracket, so "[::1]:5070" splits into
   * "[::1]" and "5070".
   */
  private static final String PORT_SEPARATOR = ":(?=[^\\]]*$)";

  public SipUri(SipUriSchemes uriScheme, String userInfo, String host, String port)
  {
    super(uriScheme, convert(userInfo, host, port));
  }

  public SipUri(SipUriSchemes uriScheme, String userInfo, String hostPort)
  {
    super(uriScheme, convert(userInfo, hostPort));
  }

  public SipUri(SipUriSchemes uriScheme, String hostPort)
  {
    this(uriScheme, null, hostPort);
  }

  public SipUri(String userInfo, String host, String port)
  {
    this(SipUriSchemes.SIP, userInfo, host, port);
  }

  public SipUri(String userInfo, String hostPort)
  {
    this(SipUriSchemes.SIP, userInfo, hostPort);
  }

  public SipUri(String uriString)
    throws SyntaxParseException
  {
    super(uriString);
    // Creates the map only if it is still null, so any headers already stored are kept.
    if (_headers == null) _headers = new HashMap<String, NameValuePair>();
  }

  public boolean hasPort()
  {
    return _port != null;
  }

  public void addHeader(NameValuePair newHeader)
  {
    // Lower-casing the key makes lookups case-insensitive, and a second header of the same name in
    // any case replaces the first.
    _headers.put(newHeader.name().toLowerCase(), newHeader);
  }

  public Collection<NameValuePair> allHeaders()
  {
    // Returns the map's live values view when the map exists; otherwise it returns a new empty
    // set.
    return _headers != null ? _headers.values() : new HashSet<NameValuePair>();
  }

  public void deleteParameter(SipParameters paramaterId)
  {
    if (paramaterId != null) deleteParameterInHeaderField(SipParameters.toString(paramaterId));
  }

  public String authority()
  {
    return coreValue();
  }

  public String uriString()
  {
    return schemeName() + ":" + authority();
  }

  public String aorString()
  {
    // Leaves out the port and all parameters; with no user info it is the scheme and host alone.
    return schemeName() + ":" + (userInfo() != null ? userInfo() + "@" : "") + host();
  }

  @Override
  public String coreValue()
  {
    return userInfo() != null ? userInfo() + "@" + hostPort() : hostPort();
  }

  public boolean hasParameter(SipParameters parameter)
  {
    return parameter != null ? hasParameterInHeaderField(SipParameters.toString(parameter)) : false;
  }

  public boolean hasHeader(SipHeaders headerId)
  {
    // Header keys come from the enum's string form, lower-cased, so they match what addHeader
    // stored.
    return _headers.containsKey(("" + headerId).toLowerCase());
  }

  public boolean hasHeader(String headerName)
  {
    return _headers.containsKey(headerName.toLowerCase());
  }

  public String host()
  {
    return _host;
  }

  public String hostPort()
  {
    return _port != null ? host() + ":" + _port : host();
  }

  public String port()
  {
    // With no explicit port, the default is 5061 when transport resolves to TLS and 5060
    // otherwise. transport reads _port directly rather than calling port, so there is no
    // recursion.
    return _port != null ? _port : transport() == NetProtocols.TLS ? "5061" : "5060";
  }

  public NetProtocols transport()
  {
    // Precedence is: an explicit transport parameter first, then an explicit port of "5061", then
    // inference from the scheme and address form.
    String transportName = parameterValue(SipParameters.TRANSPORT);
    NetProtocols protocols;
    // The parameter value is upper-cased and looked up by enum name; a name with no matching
    // constant, such as SCTP, gives null.
    if ((transportName != null) && (hasParameter(SipParameters.TRANSPORT)))
      try {
        protocols = NetProtocols.valueOf(transportName.toUpperCase());
      } catch (IllegalArgumentException e) {
        protocols = null;
      }
    else if ((_port != null) && (_port.equals("5061")))
      protocols = NetProtocols.TLS;
    else
    {
      // An maddr parameter, when present, replaces the host-port as the address that is tested.
      String target = hostPort();
      if (hasParameter(SipParameters.MADDR)) {
        target = parameterValue(SipParameters.MADDR);
      }
      // When the target is null, or is not an IP address and no port is set, SIP gives UDP and
      // other schemes give TLS. Otherwise SIP gives UDP and other schemes give TCP. For example,
      // "sips:h.example" with no port resolves to TLS.
      protocols = ((target == null) || ((!Helper.validateIpAddress(target) && (_port == null))) ? scheme() == SipUriSchemes.SIP ? NetProtocols.UDP : NetProtocols.TLS : scheme() == SipUriSchemes.SIP ? NetProtocols.UDP : NetProtocols.TCP);
    }

    return protocols;
  }

  public NameValuePair header(String headerName)
  {
    return _headers.get(headerName.toLowerCase());
  }

  public NameValuePair header(SipHeaders headerId)
  {
    return _headers.get(("" + headerId).toLowerCase());
  }

  public String headerValue(SipHeaders headerId)
  {
    return headerValue("" + headerId);
  }

  public String headerValue(String headerName)
  {
    NameValuePair result = header(headerName);
    return result != null ? result.value() : null;
  }

  @Override
  public String queryPart()
  {
    String s;
    if ((_headers != null) && (_headers.size() > 0))
    {
      // Each header is prefixed with "&" and the leading one is cut off by substring(1). The order
      // follows HashMap iteration, not insertion order.
      StringBuffer paramString = new StringBuffer();
      for (NameValuePair param : _headers.values())
      {
        paramString.append("&" + param);
      }

      s = paramString.toString().substring(1);
    }
    else
    {
      // Returns null rather than an empty string when there are no headers.
      s = null;
    }
    return s;
  }

  public NameValuePair parameter(SipParameters parameter)
  {
    return parameter != null ? super.parameterInHeaderField(SipParameters.toString(parameter)) : null;
  }

  public String parameterValue(SipParameters parameter)
  {
    return parameter != null ? parameterValueInHeaderField(SipParameters.toString(parameter)) : null;
  }

  public void setParameter(SipParameters parameter, String parameterValue)
  {
    setParameter(SipParameters.toString(parameter), parameterValue);
  }

  public void setParameter(SipParameters parameter)
  {
    // Sets a parameter that has a name but no value.
    setParameter(parameter, null);
  }

  public SipUriSchemes scheme()
  {
    return SipUriSchemes.toEnumerator(schemeName());
  }

  public String userName()
  {
    // Throws NullPointerException when no user info is set; otherwise returns the text before the
    // first colon.
    return _userInfo.split(":", 2)[0];
  }

  public String userPassword()
  {
    String[] tokens = _userInfo.split(":", 2);
    // With limit 2, "u1:p:q" gives the password "p:q"; with no colon the result is null.
    return tokens.length == 2 ? tokens[1] : null;
  }

  public String userInfo()
  {
    return _userInfo;
  }

  public void setAuthority(String newValue)
  {
    setCoreValue(newValue);
  }

  public void setScheme(SipUriSchemes newValue)
  {
    setSchemeName(SipUriSchemes.toString(newValue));
  }

  public void setUserInfo(String newValue)
  {
    _userInfo = newValue;
  }

  public void setHost(String newValue)
  {
    _host = newValue;
  }

  public void setPort(String newValue)
  {
    _port = newValue;
  }

  public void setHostPort(String newValue)
  {
    // Splits at the colon after the host; with none, the port is cleared.
    String[] tokens = newValue.split(PORT_SEPARATOR, 2);
    _host = tokens[0];
    _port = tokens.length == 2 ? tokens[1] : null;
  }

  @Override
  public int hashCode()
  {
    // Combines only the host, lower-cased as equals compares it, and the user info; the port,
    // scheme, parameters and headers do not affect the hash.
    int hash = _host.toLowerCase().hashCode() + 31;
    return hash * 31 + (_userInfo == null ? 0 : _userInfo.hashCode());
  }

  @Override
  public boolean equals(Object uriToCompare)
  {
    boolean isEqual = false;
    SipUri uri = uriToCompare instanceof SipUri ? (SipUri)uriToCompare : null;
    if (uri != null)
    {
      if (this == uri) return true;
      // A parameter here that has no value, or that the other URI lacks, makes the URIs unequal
      // only if it is user, ttl, method, maddr or transport. Parameters present on both must have
      // values that match ignoring case. For example, "sip:u1@h;transport=udp" differs from
      // "sip:u1@h".
      for (NameValuePairInterface parameter : allParameters())
      {
        String parameterName = parameter.name();
        if ((parameter.value() == null) || (!uri.hasParameterInHeaderField(parameterName)))
        {
          SipParameters parameterId = SipParameters.toEnumerator(parameterName);
          if (parameterId != null) switch (parameterId)
            {

            case USER:
            case TTL:
            case METHOD:
            case MADDR:
            case TRANSPORT:
              return isEqual;
            default:
              break;
            }
        }
        else if (!parameter.value().equalsIgnoreCase(uri.parameterValueInHeaderField(parameterName)))
        {
          return isEqual;
        }
      }

      // The reverse check covers only those five parameters: each one present on the other URI
      // must also be present here.
      for (NameValuePairInterface parameter : uri.allParameters())
      {
        String parameterName = parameter.name();
        SipParameters parameterId = SipParameters.toEnumerator(parameterName);
        if (parameterId != null) switch (parameterId)
          {

          case USER:
          case TTL:
          case METHOD:
          case MADDR:
          case TRANSPORT:
            if (!hasParameter(parameterId)) return false;
          default:
            break;
          }
      }

      // Headers must match in both directions, by name and by value ignoring case; a header on
      // only one side makes the URIs unequal.
      for (NameValuePair header : allHeaders())
      {
        String headerName = header.name();
        if ((uri.hasHeader(headerName)) && (header.value().equalsIgnoreCase(uri.headerValue(headerName))));
        else {
          return isEqual;
        }
      }

      for (NameValuePair header : uri.allHeaders())
      {
        String headerName = header.name();
        if ((hasHeader(headerName)) && (header.value().equalsIgnoreCase(headerValue(headerName))));
        else {
          return isEqual;
        }
      }

      // User info is compared case-sensitively, while the host-port is compared ignoring case. The
      // scheme must also match.
      if (((_userInfo == null) && (uri.userInfo() == null)) || ((_userInfo != null) && (_userInfo.equals(uri.userInfo())))) return (scheme() != uri.scheme()) || (!hostPort().equalsIgnoreCase(uri.hostPort())) ? false : true;
      else
        return isEqual;
    }
    return isEqual;
  }

  @Override
  public void setCoreValue(String newValue)
  {
    // All three parts are cleared first so that nothing from an earlier authority survives a
    // shorter new value.
    _userInfo = null;
    _host = null;
    _port = null;

    // The string is split at the first "@" before the port split, so a colon inside the user info
    // is not mistaken for a port. For example, "u1:pw@h:5070" gives user "u1:pw", host "h" and
    // port "5070".
    String[] tokens = newValue.split("@", 2);
    if (tokens.length == 2)
    {
      setUserInfo(tokens[0].trim());
      tokens[0] = tokens[1];
    }

    tokens = tokens[0].split(PORT_SEPARATOR, 2);
    if (tokens.length == 2)
    {
      setPort(tokens[1].trim());

    }
    setHost(tokens[0].trim());
  }

  @Override
  public void setQueryPart(String newValue)
  {
    // Replaces the map on every call. Each "&" piece becomes one header, and any exception is
    // swallowed, so the pieces parsed before a failure are kept and the rest are dropped.
    _headers = new HashMap<String, NameValuePair>();
    try
    {
      for (String paramString : newValue.split("&"))
      {
        addHeader(new NameValuePair(paramString));
      }
    }
    catch (Exception ignored)
    {
    }
  }

  private static String convert(String userInfo, String hostPort)
  {
    // Only "#" in the user info is escaped, as "%23"; the host and port are used as given.
    return userInfo != null ? userInfo.replaceAll("#", "%23") + "@" + hostPort : hostPort;
  }

  private static String convert(String userInfo, String host, String port)
  {
    if ((userInfo != null) && (port != null))
    {
      host = userInfo.replaceAll("#", "%23") + "@" + host + ":" + port;
    } else if (userInfo != null)
    {
      host = userInfo.replaceAll("#", "%23") + "@" + host;
    } else
    {
      if (port != null)
        host = host + ":" + port;
    }
    return host;
  }
}
