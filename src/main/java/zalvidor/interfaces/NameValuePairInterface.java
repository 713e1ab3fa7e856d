/*
 * Contract for a name-value element that reads itself from text through parse and writes itself
 * back through toString. Besides the name and value it keeps two separator strings apart, one of
 * them named for printing. parse declares a plain Exception, so callers must handle any failure it
 * raises.
 */
package zalvidor.interfaces;

public interface NameValuePairInterface {

  /**
   * @return
   * @uml.property  name="printSeparator"
   */
  public String printSeparator();

  /**
   * @param newValue
   * @uml.property  name="printSeparator"
   */
  public void setPrintSeparator(String newValue);

  /**
   * @return
   * @uml.property  name="separator"
   */
  public String separator();

  /**
   * @param newValue
   * @uml.property  name="separator"
   */
  public void setSeparator(String newValue);

  /**
   * @return
   * @uml.property  name="name"
   */
  public String name();

  /**
   * @param newValue
   * @uml.property  name="name"
   */
  public void setName(String newValue);

  /**
   * @return
   * @uml.property  name="value"
   */
  public String value();

  /**
   * @param newValue
   * @uml.property  name="value"
   */
  public void setValue(String newValue);

  public void parse(String stringToParse) throws Exception;

  /**
   * Renders a name-value object as a string.
   */
  public String toString();

}
