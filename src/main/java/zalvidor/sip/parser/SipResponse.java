/*
 * Models a SIP response as a numeric status code plus a reason phrase, renders them as the status
 * start line, and parses such a line back into the two fields. A static table supplies a default
 * phrase for each known code. setStatusCode always replaces the phrase with that default, so a
 * custom phrase must be set after the code, never before. setStartLine relies on this order, so
 * the phrase carried in a received line wins over the table value. Byte input given to the
 * byte-array constructor goes straight to the SipMessage constructor.
 */
package zalvidor.sip.parser;

import zalvidor.generic.exceptions.SyntaxParseException;

public class SipResponse
  extends SipMessage
{
  /**
   * Holds any int, with no range check. It stays 0 until a constructor or setter assigns it.
   */
  private int _statusCode;
  private String _reasonPhrase;

  /**
   * Pure lookup with no side effects, also used by setStatusCode to fill in the phrase. A code not
   * listed, for example 299, falls to the default branch and yields an empty phrase.
   */
  public static String reasonPhrase(int statusCode)
  {
    String reasonPhrase;
    switch (statusCode)
    {
      case 100:
        reasonPhrase = "Trying";
        break;
      case 180:
        reasonPhrase = "Ringing";
        break;
      case 181:
        reasonPhrase = "Call Is Being Forwarded";
        break;
      case 182:
        reasonPhrase = "Queued";
        break;
      case 183:
        reasonPhrase = "Session Progress";
        break;
      case 199:
        reasonPhrase = "Early Dialog Terminated";
        break;
      // Only 200, 202 and 204 are known in the 2xx range; other success codes get no phrase.
      case 200:
        reasonPhrase = "OK";
        break;
      case 202:
        reasonPhrase = "Accepted";
        break;
      case 204:
        reasonPhrase = "No Notification";
        break;
      case 300:
        reasonPhrase = "Multiple Choices";
        break;
      case 301:
        reasonPhrase = "Moved Permanently";
        break;
      case 302:
        reasonPhrase = "Moved Temporarily";
        break;
      case 305:
        reasonPhrase = "Use Proxy";
        break;
      case 380:
        reasonPhrase = "Alternative Service";
        break;
      case 400:
        reasonPhrase = "Bad Request";
        break;
      case 401:
        reasonPhrase = "Unauthorized";
        break;
      case 402:
        reasonPhrase = "Payment Required";
        break;
      case 403:
        reasonPhrase = "Forbidden";
        break;
      case 404:
        reasonPhrase = "Not Found";
        break;
      case 405:
        reasonPhrase = "Method Not Allowed";
        break;
      case 406:
        reasonPhrase = "Not Acceptable";
        break;
      case 407:
        reasonPhrase = "Proxy Authentication Required";
        break;
      case 408:
        reasonPhrase = "Request Timeout";
        break;
      case 410:
        reasonPhrase = "Gone";
        break;
      case 412:
        reasonPhrase = "Conditional Request Failed";
        break;
      case 413:
        reasonPhrase = "Request Entity Too Large";
        break;
      case 414:
        reasonPhrase = "Request-URI Too Long";
        break;
      case 415:
        reasonPhrase = "Unsupported Media Type";
        break;
      case 416:
        reasonPhrase = "Unsupported URI Scheme";
        break;
      case 417:
        reasonPhrase = "Unknown Resource-Priority";
        break;
      case 420:
        reasonPhrase = "Bad Extension";
        break;
      case 421:
        reasonPhrase = "Extension Required";
        break;
      case 422:
        reasonPhrase = "Session Interval Too Small";
        break;
      case 423:
        reasonPhrase = "Interval Too Brief";
        break;
      case 428:
        reasonPhrase = "Use Identity Header";
        break;
      case 429:
        reasonPhrase = "Provide Referrer Identity";
        break;
      case 430:
        reasonPhrase = "Flow Failed";
        break;
      case 433:
        reasonPhrase = "Anonymity Disallowed";
        break;
      case 436:
        reasonPhrase = "Bad Identity-Info";
        break;
      case 437:
        reasonPhrase = "Unsupported Certificate";
        break;
      case 438:
        reasonPhrase = "Invalid Identity Header";
        break;
      case 439:
        reasonPhrase = "First Hop Lacks Outbound Support";
        break;
      case 440:
        reasonPhrase = "Max-Breadth Exceeded";
        break;
      case 469:
        reasonPhrase = "Bad Info Package";
        break;
      case 470:
        reasonPhrase = "Consent Needed";
        break;
      case 480:
        reasonPhrase = "Temporarily Unavailable";
        break;
      case 481:
        reasonPhrase = "Call/Transaction Does Not Exist";
        break;
      case 482:
        reasonPhrase = "Loop Detected";
        break;
      case 483:
        reasonPhrase = "Too Many Hops";
        break;
      case 484:
        reasonPhrase = "Address Incomplete";
        break;
      case 485:
        reasonPhrase = "Ambiguous";
        break;
      case 486:
        reasonPhrase = "Busy Here";
        break;
      case 487:
        reasonPhrase = "Request Terminated";
        break;
      case 488:
        reasonPhrase = "Not Acceptable Here";
        break;
      case 489:
        reasonPhrase = "Bad Event";
        break;
      case 491:
        reasonPhrase = "Request Pending";
        break;
      case 493:
        reasonPhrase = "Undecipherable";
        break;
      case 494:
        reasonPhrase = "Security Agreement Required";
        break;
      case 500:
        reasonPhrase = "Server Internal Error";
        break;
      case 501:
        reasonPhrase = "Not Implemented";
        break;
      case 502:
        reasonPhrase = "Bad Gateway";
        break;
      case 503:
        reasonPhrase = "Service Unavailable";
        break;
      case 504:
        reasonPhrase = "Server Time-out";
        break;
      case 505:
        reasonPhrase = "Version Not Supported";
        break;
      case 513:
        reasonPhrase = "Message Too Large";
        break;
      case 580:
        reasonPhrase = "Precondition Failure";
        break;
      case 600:
        reasonPhrase = "Busy Everywhere";
        break;
      case 603:
        reasonPhrase = "Decline";
        break;
      case 604:
        reasonPhrase = "Does Not Exist Anywhere";
        break;
      // 406 and 606 share the phrase "Not Acceptable", so the mapping cannot be reversed from
      // phrase to code.
      case 606:
        reasonPhrase = "Not Acceptable";
        break;
      default:
        reasonPhrase = "";
    }

    return reasonPhrase;
  }

  /**
   * Stores both values exactly as given, with no table lookup. Any phrase may therefore be paired
   * with any code, and a null phrase renders as "null" in startLine.
   */
  public SipResponse(int statusCode, String reasonPhrase)
  {
    _statusCode = statusCode;
    _reasonPhrase = reasonPhrase;
  }

  /**
   * This constructor assigns neither field, so they keep 0 and null unless they are set while the
   * superclass handles the bytes.
   */
  public SipResponse(byte[] messageByteStream)
    throws SyntaxParseException
  {
    super(messageByteStream);
  }

  public String reasonPhrase()
  {
    return _reasonPhrase;
  }

  public void setReasonPhrase(String newValue)
  {
    _reasonPhrase = newValue;
  }

  public int statusCode()
  {
    return _statusCode;
  }

  /**
   * Setting the code also overwrites the phrase. For example, setStatusCode(486) leaves "Busy
   * Here", and an earlier setReasonPhrase call is lost.
   */
  public void setStatusCode(int newValue)
  {
    _statusCode = newValue;
    setReasonPhrase(reasonPhrase(newValue));
  }

  public void setStatusCode(String newValue)
    throws SyntaxParseException
  {
    // Text such as "abc" or " 200" is not a status code.
    try {
      setStatusCode(Integer.parseInt(newValue));
    } catch (NumberFormatException e) {
      throw new SyntaxParseException("Status code is not a number: " + newValue);
    }
  }

  @Override
  public String startLine()
  {
    // Joins version, code and phrase with single spaces; for example, 180 with "Ringing" gives
    // "SIP/2.0 180 Ringing".
    return "SIP/2.0 " + _statusCode + " " + _reasonPhrase;
  }

  @Override
  public void setStartLine(String startLineString)
    throws SyntaxParseException
  {
    // Limit 3 keeps every space after the second separator inside the phrase. "SIP/2.0 481
    // Call/Transaction Does Not Exist" gives the tokens "SIP/2.0", "481" and the full phrase. The
    // first token is not checked.
    String[] tokens = startLineString.split("\\s", 3);
    // A line without a phrase, such as "SIP/2.0 200", yields only two tokens and is rejected.
    if (tokens.length != 3) {
      throw new SyntaxParseException("Start Line is not a Status Line");
    }
    // The code is set first, which installs the table phrase; the next line then replaces it with
    // the phrase actually received.
    setStatusCode(tokens[1]);
    setReasonPhrase(tokens[2]);
  }
}
