/*
 * Small checks shared by the parsers. validateIpAddress tells a dotted IPv4 address (four numbers
 * 0 to 255, no port) from a host name.
 */
package zalvidor.generic;

public class Helper {

  public static boolean validateIpAddress(String ipAddress) {
    if (ipAddress == null)
      return false;
    String[] tokens = ipAddress.split("\\.", -1);
    if (tokens.length != 4)
      return false;
    for (String token : tokens) {
      if ((token.length() == 0) || (token.length() > 3))
        return false;
      for (int i = 0; i < token.length(); i++)
        if ((token.charAt(i) < '0') || (token.charAt(i) > '9'))
          return false;
      if (Integer.parseInt(token) > 255)
        return false;
    }
    return true;
  }

}
