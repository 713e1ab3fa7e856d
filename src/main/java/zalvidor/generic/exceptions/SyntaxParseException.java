/*
 * Checked exception that carries only a message saying why parsing failed. It adds no fields
 * beyond the message passed to Exception.
 */
package zalvidor.generic.exceptions;

/**
 * Parsing exception class.
 * 
 *
 */
public class SyntaxParseException extends Exception {

  /**
   * @uml.property  name="serialVersionUID"
   */
  private static final long serialVersionUID = -8924901998910453579L;

  /**
   * This is a general syntax and parsing exception class.
   * 
   * @param errorMessage
   *          A string explaining parsing error.
   */
  public SyntaxParseException(String errorMessage) {
    super(errorMessage);
  }

}
