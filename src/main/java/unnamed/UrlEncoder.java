/*
 * Encodes a string for URLs: letters, digits and hyphen stay, a space becomes "+", every other
 * character becomes "%" plus two hex digits.
 */
package unnamed;

public final class UrlEncoder
{
  private static String unreservedChars;
  
  public static String encode(String str)
  {
    String encoded = "";
    for (int i = 0; i < str.length(); i++)
    {
      char ch = str.charAt(i);
      if (unreservedChars.indexOf(ch) != -1)
      {
        encoded += ch;
      }
      else if (ch == ' ')
      {
        encoded += "+";
      }
      else
      {
        // Pads, then keeps the last two digits: newline (0xA) gives "0A", so "%0A".
        String code = "0" + Integer.toHexString((int)ch).toUpperCase();
        encoded += "%" + code.substring(code.length() - 2);
      }
    }
    return encoded;
  }
  
  static
  {
    // Set the unreserved characters
    unreservedChars = "abcdefghijklmnopqrstuvwxyz" +
                      "ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
                      "0123456789" +
                      "-" ;
  }
}
