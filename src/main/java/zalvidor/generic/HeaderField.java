/*
 * A message header: a name, and a value made of a core value followed by ";" parameters, as in
 * "Via: SIP/2.0/UDP h:5060;branch=z9hG4bK1". It reads "name: value" and prints "name: value".
 * setValue splits the value at the first ";" and hands the core to setCoreValue, which subclasses
 * override to keep the core in fields of their own (they are called while this constructor runs,
 * so their fields must not be initialised in their declarations); value puts coreValue and the
 * parameters back together. Parameter names are matched ignoring case and keep their order.
 */
package zalvidor.generic;

import java.util.ArrayList;
import java.util.Collection;

import zalvidor.generic.exceptions.SyntaxParseException;

public class HeaderField extends NameValuePair {

  private String _coreValue;
  private ArrayList<NameValuePair> _parameters = new ArrayList<NameValuePair>();

  public HeaderField(String headerName, String headerValue) {
    setSeparator(":");
    setPrintSeparator(": ");
    setName(headerName);
    setValue(headerValue);
  }

  public HeaderField(String headerString) throws SyntaxParseException {
    setSeparator(":");
    setPrintSeparator(": ");
    parse(headerString);
  }

  public String headerName() {
    return name();
  }

  public String coreValue() {
    return _coreValue;
  }

  public void setCoreValue(String newValue) {
    _coreValue = newValue;
  }

  @Override
  public String value() {
    String core = coreValue();
    if (_parameters.isEmpty())
      return core;
    StringBuffer result = new StringBuffer(core != null ? core : "");
    for (NameValuePair parameter : _parameters)
      result.append(";" + parameter);
    return result.toString();
  }

  /**
   * Replaces the core value and all parameters. A null value clears both without calling
   * setCoreValue.
   */
  @Override
  public void setValue(String newValue) {
    _parameters.clear();
    if (newValue == null) {
      _coreValue = null;
      return;
    }
    String[] tokens = newValue.split(";", 2);
    setCoreValue(tokens[0].trim());
    if (tokens.length == 2)
      setParameter(tokens[1]);
  }

  /**
   * Adds or replaces each parameter of a text such as "tag=1;lr"; empty pieces are skipped.
   */
  public void setParameter(String parametersString) {
    for (String parameterString : parametersString.split(";")) {
      String[] tokens = parameterString.split("=", 2);
      String name = tokens[0].trim();
      if (name.length() > 0)
        setParameter(name, tokens.length == 2 ? tokens[1].trim() : null);
    }
  }

  /**
   * A null value gives a parameter printed by its name alone.
   */
  public void setParameter(String parameterName, String parameterValue) {
    NameValuePair parameter = parameterInHeaderField(parameterName);
    if (parameter != null)
      parameter.setValue(parameterValue);
    else
      _parameters.add(new NameValuePair(parameterName, parameterValue));
  }

  public boolean hasParameterInHeaderField(String parameterName) {
    return parameterInHeaderField(parameterName) != null;
  }

  public NameValuePair parameterInHeaderField(String parameterName) {
    for (NameValuePair parameter : _parameters)
      if (parameter.name().equalsIgnoreCase(parameterName))
        return parameter;
    return null;
  }

  public String parameterValueInHeaderField(String parameterName) {
    NameValuePair parameter = parameterInHeaderField(parameterName);
    return parameter != null ? parameter.value() : null;
  }

  public void deleteParameterInHeaderField(String parameterName) {
    NameValuePair parameter = parameterInHeaderField(parameterName);
    if (parameter != null)
      _parameters.remove(parameter);
  }

  public Collection<NameValuePair> allParameters() {
    return _parameters;
  }

}
