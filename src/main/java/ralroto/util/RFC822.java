/*
 * Turns one header line into a name byte array and a value byte array.
 */
package ralroto.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Parses RFC 822 style header lines.
 */
public class RFC822 {

  /**
   * Splits "Name: value" at the first colon. The line holds one char per byte, so the bytes come
   * back unchanged; the name is trimmed and the value loses its surrounding white space.
   */
  public static byte[][] parseHeader( String line ) throws IOException {
    int ci = line.indexOf( ':' );
    // A missing colon gives -1 and a leading one gives 0, and both are rejected; "Host: a:b"
    // splits into Host and a:b, since only the first colon counts.
    if( ci <= 0 )
      throw new IOException( "Invalid header: " + line );
    // ISO-8859-1 maps each char from 0 to 255 to the byte of the same value.
    return new byte[][] {
      line.substring( 0, ci ).trim().getBytes( StandardCharsets.ISO_8859_1 ),
      line.substring( ci + 1 ).trim().getBytes( StandardCharsets.ISO_8859_1 )
    };
  }
}
