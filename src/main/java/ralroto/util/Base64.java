/*
 * Wraps the JDK codecs: encode gives standard padded Base64 on one line, and decode uses the MIME
 * decoder, which is what lets it skip characters outside the alphabet.
 */
package ralroto.util;

/**
 * Base64 as the library uses it: decoding skips characters outside the alphabet, such as line
 * breaks.
 */
public class Base64 {

  public static String encode( byte[] data ) {
    return java.util.Base64.getEncoder().encodeToString( data );
  }

  public static byte[] decode( String str ) {
    return java.util.Base64.getMimeDecoder().decode( str );
  }
}
