/*
 * A SIP request: a method and a request URI in the start line "METHOD uri SIP/2.0", on top of the
 * headers and body of SipMessage. A new request gets From, To (the request URI), a fresh Call-ID,
 * CSeq 1 with its method, Max-Forwards 70 and Content-Length 0; the Via is left to the sender.
 * The constructors that take other messages copy what an ACK or a CANCEL needs, and response
 * builds a response that copies the Via headers, From, To, Call-ID and CSeq.
 */
package zalvidor.sip.parser;

import zalvidor.generic.exceptions.SyntaxParseException;
import zalvidor.sip.enumerators.SipHeaders;
import zalvidor.sip.enumerators.SipMethods;
import zalvidor.sip.parser.headers.SipHeaderCSeq;
import zalvidor.sip.parser.headers.SipHeaderCallId;
import zalvidor.sip.parser.headers.SipHeaderContentLength;
import zalvidor.sip.parser.headers.SipHeaderFrom;
import zalvidor.sip.parser.headers.SipHeaderMaxForwards;
import zalvidor.sip.parser.headers.SipHeaderTo;

public class SipRequest
  extends SipMessage
{
  /**
   * Set from the start line while SipMessage parses, so neither field is initialised here.
   */
  private SipMethods _method;
  private SipUri _requestUri;

  public SipRequest(byte[] messageByteStream)
    throws SyntaxParseException
  {
    super(messageByteStream);
  }

  /**
   * A From that is not a SipHeaderFrom is read again from its text as one.
   */
  public SipRequest(SipMethods method, SipUri requestUri, SipUriHeader headerFrom)
  {
    _method = method;
    _requestUri = requestUri;
    setHeader(new SipHeaderMaxForwards());
    setHeader(headerFrom instanceof SipHeaderFrom ? headerFrom : new SipHeaderFrom(headerFrom.value()));
    setHeader(new SipHeaderTo(requestUri));
    setHeader(new SipHeaderCallId());
    setHeader(new SipHeaderCSeq(method));
    setHeader(new SipHeaderContentLength());
  }

  /**
   * Same request URI and From as the given request, the rest new.
   */
  public SipRequest(SipMethods method, SipRequest sipRequest)
  {
    this(method, sipRequest.requestUri(), (SipUriHeader)copyHeader(sipRequest.headerFrom()));
  }

  /**
   * For a request answering a final response (the ACK): request URI, From, top Via and Route
   * headers from the original request. SipAckRequest sets Call-ID, To and the CSeq number.
   */
  public SipRequest(SipMethods method, SipResponse finalResponse, SipRequest originalRequest)
  {
    this(method, originalRequest);
    if (originalRequest.hasHeader(SipHeaders.VIA))
      setHeader(copyHeader(originalRequest.headerVia()));
    for (SipHeader route : originalRequest.headers(SipHeaders.ROUTE))
      appendHeader(copyHeader(route));
  }

  public SipRequest(SipRequest sipRequest)
  {
    super(sipRequest);
    _method = sipRequest._method;
    _requestUri = sipRequest._requestUri;
  }

  @Override
  public SipMethods method()
  {
    return _method;
  }

  public SipUri requestUri()
  {
    return _requestUri;
  }

  public void setRequestUri(SipUri newValue)
  {
    _requestUri = newValue;
  }

  /**
   * 70 when there is no Max-Forwards header.
   */
  public int maxForwards()
  {
    SipHeaderMaxForwards maxForwards = (SipHeaderMaxForwards)header(SipHeaders.MAX_FORWARDS);
    return maxForwards != null ? maxForwards.forwards() : 70;
  }

  public SipResponse response(int statusCode)
  {
    return response(statusCode, SipResponse.reasonPhrase(statusCode));
  }

  /**
   * The headers are copies, so a tag later set on the response's To leaves this request alone.
   */
  public SipResponse response(int statusCode, String reasonPhrase)
  {
    SipResponse result = new SipResponse(statusCode, reasonPhrase);
    for (SipHeader via : headers(SipHeaders.VIA))
      result.appendHeader(copyHeader(via));
    SipHeaders[] copied = { SipHeaders.FROM, SipHeaders.TO, SipHeaders.CALL_ID, SipHeaders.CSEQ };
    for (SipHeaders headerId : copied)
      if (hasHeader(headerId))
        result.appendHeader(copyHeader(header(headerId)));
    result.setBody(null);
    return result;
  }

  @Override
  public String startLine()
  {
    return _method + " " + _requestUri + " SIP/2.0";
  }

  @Override
  public void setStartLine(String startLineString)
    throws SyntaxParseException
  {
    // "INVITE sip:u1@h SIP/2.0": the method must be a SipMethods constant.
    String[] tokens = startLineString.trim().split("\\s+");
    if ((tokens.length != 3) || (!tokens[2].equals("SIP/2.0")))
      throw new SyntaxParseException("Start Line is not a Request Line");
    try
    {
      _method = SipMethods.valueOf(tokens[0]);
    }
    catch (IllegalArgumentException e)
    {
      throw new SyntaxParseException("Unknown method " + tokens[0]);
    }
    _requestUri = new SipUri(tokens[1]);
  }
}
