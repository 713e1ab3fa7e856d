/*
 * Base of SIP requests and responses: a start line (left to the subclasses), an ordered list of
 * headers and a body. create reads a whole message from bytes and gives a SipRequest (a
 * SipInviteRequest, SipAckRequest or SipCancelRequest for those methods) or a SipResponse; bad
 * input raises SyntaxParseException. Known headers are built as their own classes (Via, CSeq,
 * From, To, ...). message() prints the message with Content-Length set to the body's length.
 * The static uniqueValue gives fresh text for tags, Call-IDs and branches; transactionId names
 * the transaction a message belongs to.
 */
package zalvidor.sip.parser;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import zalvidor.generic.exceptions.SyntaxParseException;
import zalvidor.interfaces.SipConnectionInterface;
import zalvidor.sip.enumerators.SipHeaders;
import zalvidor.sip.enumerators.SipMethods;
import zalvidor.sip.parser.headers.SipHeaderCSeq;
import zalvidor.sip.parser.headers.SipHeaderCallId;
import zalvidor.sip.parser.headers.SipHeaderContact;
import zalvidor.sip.parser.headers.SipHeaderContentLength;
import zalvidor.sip.parser.headers.SipHeaderFrom;
import zalvidor.sip.parser.headers.SipHeaderMaxForwards;
import zalvidor.sip.parser.headers.SipHeaderSessionExprires;
import zalvidor.sip.parser.headers.SipHeaderTo;
import zalvidor.sip.parser.headers.SipHeaderVia;
import zalvidor.sip.parser.methods.SipAckRequest;
import zalvidor.sip.parser.methods.SipCancelRequest;
import zalvidor.sip.parser.methods.SipInviteRequest;

public abstract class SipMessage
{
  private static final SecureRandom random = new SecureRandom();
  private static final AtomicInteger counter = new AtomicInteger();

  private ArrayList<SipHeader> _headers = new ArrayList<SipHeader>();
  private byte[] _body = new byte[0];
  private SipConnectionInterface _sipConnection;

  /**
   * Reads the first line to choose the class, then lets that class parse the whole message.
   */
  public static SipMessage create(byte[] messageByteStream)
    throws SyntaxParseException
  {
    String startLine = firstLine(messageByteStream);
    if (startLine.startsWith("SIP/"))
      return new SipResponse(messageByteStream);

    SipMethods method;
    try
    {
      method = SipMethods.valueOf(startLine.split("\\s", 2)[0]);
    }
    catch (IllegalArgumentException e)
    {
      throw new SyntaxParseException("Unknown method in start line: " + startLine);
    }
    switch (method)
    {
      case INVITE:
        return new SipInviteRequest(messageByteStream);
      case ACK:
        return new SipAckRequest(messageByteStream);
      case CANCEL:
        return new SipCancelRequest(messageByteStream);
      default:
        return new SipRequest(messageByteStream);
    }
  }

  /**
   * Fresh hexadecimal text, different on every call.
   */
  public static String uniqueValue()
  {
    return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Integer.toHexString(counter.incrementAndGet());
  }

  protected SipMessage()
  {
  }

  protected SipMessage(byte[] messageByteStream)
    throws SyntaxParseException
  {
    parse(messageByteStream);
  }

  /**
   * Copies the headers (as new objects), the body and the connection of another message.
   */
  protected SipMessage(SipMessage message)
  {
    for (SipHeader header : message._headers)
      _headers.add(copyHeader(header));
    _body = message._body;
    _sipConnection = message._sipConnection;
  }

  public abstract String startLine();

  public abstract void setStartLine(String startLineString)
    throws SyntaxParseException;

  /**
   * The method of the CSeq header; SipRequest gives the method of its start line.
   */
  public SipMethods method()
  {
    SipHeaderCSeq cseq = headerCSeq();
    return cseq != null ? cseq.method() : null;
  }

  /**
   * The top Via branch and the CSeq method, with ACK counted as INVITE so that an ACK finds the
   * INVITE transaction it belongs to, as in "z9hG4bK1f3:INVITE". Null without a Via branch or a
   * CSeq.
   */
  public String transactionId()
  {
    SipHeaderVia via = headerVia();
    SipMethods method = method();
    if ((via == null) || (via.branch() == null) || (method == null))
      return null;
    return via.branch() + ":" + (method == SipMethods.ACK ? SipMethods.INVITE : method);
  }

  public SipConnectionInterface sipConnection()
  {
    return _sipConnection;
  }

  public void setSipConnection(SipConnectionInterface newValue)
  {
    _sipConnection = newValue;
  }

  /**
   * The first header with this name, or null.
   */
  public SipHeader header(SipHeaders headerId)
  {
    for (SipHeader header : _headers)
      if (header.headerId() == headerId)
        return header;
    return null;
  }

  /**
   * Every header with this name, in message order.
   */
  public ArrayList<SipHeader> headers(SipHeaders headerId)
  {
    ArrayList<SipHeader> result = new ArrayList<SipHeader>();
    for (SipHeader header : _headers)
      if (header.headerId() == headerId)
        result.add(header);
    return result;
  }

  public boolean hasHeader(SipHeaders headerId)
  {
    return header(headerId) != null;
  }

  /**
   * Puts the header in place of the first one of its name and drops the others of that name; with
   * none, it is appended.
   */
  public void setHeader(SipHeader newHeader)
  {
    SipHeaders headerId = newHeader.headerId();
    int index = -1;
    for (int i = 0; i < _headers.size(); i++)
    {
      if (_headers.get(i).headerId() == headerId)
      {
        if (index < 0)
        {
          index = i;
          _headers.set(i, newHeader);
        }
        else
          _headers.remove(i--);
      }
    }
    if (index < 0)
      _headers.add(newHeader);
  }

  public void appendHeader(SipHeader newHeader)
  {
    _headers.add(newHeader);
  }

  public void appendHeaders(Collection<SipHeader> newHeaders)
  {
    _headers.addAll(newHeaders);
  }

  public void deleteHeader(SipHeaders headerId)
  {
    for (Iterator<SipHeader> it = _headers.iterator(); it.hasNext();)
      if (it.next().headerId() == headerId)
        it.remove();
  }

  public void deleteTopHeader(SipHeaders headerId)
  {
    SipHeader header = header(headerId);
    if (header != null)
      _headers.remove(header);
  }

  public SipHeaderVia headerVia()
  {
    return (SipHeaderVia)header(SipHeaders.VIA);
  }

  public SipHeaderFrom headerFrom()
  {
    return (SipHeaderFrom)header(SipHeaders.FROM);
  }

  public SipHeaderTo headerTo()
  {
    return (SipHeaderTo)header(SipHeaders.TO);
  }

  public SipHeaderCallId headerCallId()
  {
    return (SipHeaderCallId)header(SipHeaders.CALL_ID);
  }

  public SipHeaderCSeq headerCSeq()
  {
    return (SipHeaderCSeq)header(SipHeaders.CSEQ);
  }

  public SipHeaderContact headerContact()
  {
    return (SipHeaderContact)header(SipHeaders.CONTACT);
  }

  public SipHeaderContentLength headerContentLength()
  {
    return (SipHeaderContentLength)header(SipHeaders.CONTENT_LENGTH);
  }

  /**
   * 0 when there is no CSeq header.
   */
  public int sequenceNumber()
  {
    SipHeaderCSeq cseq = headerCSeq();
    return cseq != null ? cseq.sequenceNumber() : 0;
  }

  /**
   * Without a CSeq header, one is added with the method of this message.
   */
  public void setSequenceNumber(int newValue)
  {
    SipHeaderCSeq cseq = headerCSeq();
    if (cseq != null)
      cseq.setSequenceNumber(newValue);
    else
      setHeader(new SipHeaderCSeq(method(), newValue));
  }

  public byte[] body()
  {
    return _body;
  }

  /**
   * Sets the body and its Content-Length; null gives an empty body. The Content-Type header is
   * left to the caller.
   */
  public void setBody(byte[] newValue)
  {
    _body = newValue != null ? newValue : new byte[0];
    setHeader(new SipHeaderContentLength(_body.length));
  }

  /**
   * The message as sent: start line, headers and body, each line ended by CRLF and an empty line
   * before the body. Content-Length is first made to match the body.
   */
  public byte[] message()
  {
    SipHeaderContentLength contentLength = headerContentLength();
    if ((contentLength == null) || (!Integer.toString(_body.length).equals(contentLength.value())))
      setHeader(new SipHeaderContentLength(_body.length));

    StringBuffer text = new StringBuffer(startLine() + "\r\n");
    for (SipHeader header : _headers)
      text.append(header + "\r\n");
    text.append("\r\n");

    byte[] head = text.toString().getBytes(StandardCharsets.UTF_8);
    byte[] result = new byte[head.length + _body.length];
    System.arraycopy(head, 0, result, 0, head.length);
    System.arraycopy(_body, 0, result, head.length, _body.length);
    return result;
  }

  /**
   * Builds the header class that matches the name (compact names included); other names give a
   * plain SipHeader. Any failure to read the value becomes a SyntaxParseException.
   */
  protected static SipHeader createHeader(String headerName, String headerValue)
    throws SyntaxParseException
  {
    SipHeaders headerId = SipHeaders.toEnumerator(headerName);
    SipHeader result;
    try
    {
      if (headerId == null)
        return new SipHeader(headerName, headerValue);
      switch (headerId)
      {
        case VIA:
          return new SipHeaderVia(headerValue);
        case CSEQ:
          result = new SipHeaderCSeq(headerValue);
          break;
        case CALL_ID:
          result = new SipHeaderCallId(headerValue);
          break;
        case CONTENT_LENGTH:
          result = new SipHeaderContentLength(headerValue);
          ((SipHeaderContentLength)result).length();
          break;
        case MAX_FORWARDS:
          result = new SipHeaderMaxForwards(headerValue);
          ((SipHeaderMaxForwards)result).forwards();
          break;
        case SESSION_EXPIRES:
          result = new SipHeaderSessionExprires(headerValue);
          break;
        case FROM:
          result = new SipHeaderFrom(headerValue);
          break;
        case TO:
          result = new SipHeaderTo(headerValue);
          break;
        case CONTACT:
          result = new SipHeaderContact(headerValue);
          break;
        case ROUTE:
        case RECORD_ROUTE:
          result = new SipUriHeader(headerId, headerValue);
          break;
        default:
          result = new SipHeader(headerName, headerValue);
          break;
      }
    }
    catch (RuntimeException e)
    {
      throw new SyntaxParseException("Bad " + headerName + " header: " + headerValue);
    }
    // SipUriHeader only logs a value it cannot read and leaves the URI unset.
    if ((result instanceof SipUriHeader) && (((SipUriHeader)result).uri() == null))
      throw new SyntaxParseException("Bad " + headerName + " header: " + headerValue);
    return result;
  }

  /**
   * A new header object read from the text of the given one, so that changing the copy leaves the
   * original alone.
   */
  protected static SipHeader copyHeader(SipHeader header)
  {
    try
    {
      return createHeader(header.name(), header.value());
    }
    catch (SyntaxParseException e)
    {
      return header;
    }
  }

  private static String firstLine(byte[] messageByteStream)
    throws SyntaxParseException
  {
    if (messageByteStream == null)
      throw new SyntaxParseException("No message");
    for (String line : new String(messageByteStream, StandardCharsets.UTF_8).split("\r?\n"))
      if (line.trim().length() > 0)
        return line.trim();
    throw new SyntaxParseException("Empty message");
  }

  /**
   * Leading empty lines are skipped and folded header lines joined. The body is the part after
   * the empty line, cut to Content-Length; a body shorter than Content-Length is an error.
   */
  private void parse(byte[] messageByteStream)
    throws SyntaxParseException
  {
    if (messageByteStream == null)
      throw new SyntaxParseException("No message");
    int headEnd = indexOf(messageByteStream, "\r\n\r\n");
    int bodyStart = headEnd + 4;
    if (headEnd < 0)
    {
      headEnd = indexOf(messageByteStream, "\n\n");
      bodyStart = headEnd + 2;
    }
    if (headEnd < 0)
    {
      headEnd = messageByteStream.length;
      bodyStart = headEnd;
    }

    ArrayList<String> lines = new ArrayList<String>();
    for (String line : new String(messageByteStream, 0, headEnd, StandardCharsets.UTF_8).split("\r?\n"))
    {
      if ((lines.isEmpty()) && (line.trim().length() == 0))
        continue;
      if ((!lines.isEmpty()) && (line.startsWith(" ") || line.startsWith("\t")))
        lines.set(lines.size() - 1, lines.get(lines.size() - 1) + " " + line.trim());
      else
        lines.add(line);
    }
    if (lines.isEmpty())
      throw new SyntaxParseException("Empty message");

    setStartLine(lines.get(0).trim());
    for (int i = 1; i < lines.size(); i++)
    {
      String line = lines.get(i);
      int colon = line.indexOf(':');
      if ((colon <= 0) || (line.substring(0, colon).trim().length() == 0))
        throw new SyntaxParseException("Bad header line: " + line);
      appendHeader(createHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim()));
    }

    int bodyLength = messageByteStream.length - bodyStart;
    SipHeaderContentLength contentLength = headerContentLength();
    if (contentLength != null)
    {
      if ((contentLength.length() < 0) || (contentLength.length() > bodyLength))
        throw new SyntaxParseException("Body shorter than Content-Length " + contentLength.length());
      bodyLength = contentLength.length();
    }
    _body = new byte[bodyLength];
    System.arraycopy(messageByteStream, bodyStart, _body, 0, bodyLength);
  }

  private static int indexOf(byte[] data, String pattern)
  {
    byte[] bytes = pattern.getBytes(StandardCharsets.US_ASCII);
    for (int i = 0; i + bytes.length <= data.length; i++)
    {
      int j = 0;
      while ((j < bytes.length) && (data[i + j] == bytes[j]))
        j++;
      if (j == bytes.length)
        return i;
    }
    return -1;
  }
}
