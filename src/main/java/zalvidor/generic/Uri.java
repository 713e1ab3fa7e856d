/*
 * A URI read as scheme ":" core value, ";" parameters and an optional "?" query part, for example
 * "sip:u1:pw@h:5070;transport=tcp?subject=x". It is a HeaderField whose name is the scheme, printed
 * with ":" between scheme and value. setValue cuts the query part off first (setQueryPart is called
 * only when there is one) and leaves the rest to HeaderField; subclasses override setCoreValue and
 * setQueryPart to keep the parts in fields of their own.
 */
package zalvidor.generic;

import zalvidor.generic.exceptions.SyntaxParseException;

public class Uri extends HeaderField {

  private String _queryPart;

  /**
   * The scheme constant is written in lower case, so SIP gives "sip".
   */
  public Uri(Enum<?> scheme, String coreValue) {
    super(scheme.toString().toLowerCase(), coreValue);
    setPrintSeparator(":");
  }

  public Uri(String uriString) throws SyntaxParseException {
    super(uriString);
    setPrintSeparator(":");
  }

  public String schemeName() {
    return name();
  }

  public void setSchemeName(String newValue) {
    setName(newValue);
  }

  public String queryPart() {
    return _queryPart;
  }

  public void setQueryPart(String newValue) {
    _queryPart = newValue;
  }

  @Override
  public String value() {
    String query = queryPart();
    return query != null ? super.value() + "?" + query : super.value();
  }

  @Override
  public void setValue(String newValue) {
    if (newValue != null) {
      String[] tokens = newValue.split("\\?", 2);
      if (tokens.length == 2)
        setQueryPart(tokens[1]);
      newValue = tokens[0];
    }
    super.setValue(newValue);
  }

  /**
   * Text without a scheme, or with nothing after it, is not a URI.
   */
  @Override
  public void parse(String stringToParse) throws SyntaxParseException {
    String text = stringToParse != null ? stringToParse.trim() : "";
    int colon = text.indexOf(':');
    if ((colon <= 0) || (text.length() <= colon + 1))
      throw new SyntaxParseException("Not a URI: " + stringToParse);
    super.parse(stringToParse);
  }

}
