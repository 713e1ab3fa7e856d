/*
 * A name and a value joined by a separator, such as "tag=1". parse splits text at the first
 * separator (a missing separator gives a null value, as for the flag parameter "lr"); toString
 * prints the name, the print separator and the value, or the name alone when the value is null.
 * Both separators are "=" unless set otherwise. The constructors set the name and value
 * through the overridable setters, so subclasses may fill their own fields there.
 */
package zalvidor.generic;

import java.util.regex.Pattern;

import zalvidor.generic.exceptions.SyntaxParseException;
import zalvidor.interfaces.NameValuePairInterface;

public class NameValuePair implements NameValuePairInterface {

  private String _name;
  private String _value;
  private String _separator = "=";
  private String _printSeparator = "=";

  public NameValuePair(String name, String value) {
    setName(name);
    setValue(value);
  }

  public NameValuePair(String nameValueString) throws SyntaxParseException {
    parse(nameValueString);
  }

  /**
   * For subclasses that set their separators before the name and value.
   */
  protected NameValuePair() {
  }

  public String printSeparator() {
    return _printSeparator;
  }

  public void setPrintSeparator(String newValue) {
    _printSeparator = newValue;
  }

  public String separator() {
    return _separator;
  }

  public void setSeparator(String newValue) {
    _separator = newValue;
  }

  public String name() {
    return _name;
  }

  public void setName(String newValue) {
    _name = newValue;
  }

  public String value() {
    return _value;
  }

  public void setValue(String newValue) {
    _value = newValue;
  }

  /**
   * Name and value are trimmed; text with an empty name is rejected.
   */
  public void parse(String stringToParse) throws SyntaxParseException {
    if (stringToParse == null)
      throw new SyntaxParseException("Nothing to parse");
    String[] tokens = stringToParse.split(Pattern.quote(separator()), 2);
    String name = tokens[0].trim();
    if (name.length() == 0)
      throw new SyntaxParseException("No name in '" + stringToParse + "'");
    setName(name);
    setValue(tokens.length == 2 ? tokens[1].trim() : null);
  }

  @Override
  public String toString() {
    String value = value();
    return value != null ? name() + printSeparator() + value : name();
  }

}
