/*
 * Makes one request through the library's HttpURLConnection and copies the exchange to standard
 * output. The optional domain goes into a system property before the connection object is made,
 * and the account and password go in as Base64 request properties. Then the header lines, a blank
 * line and the body are printed.
 */
import java.io.InputStream;
import java.net.URL;
import java.util.Base64;

/**
 * The library's short example: fetches a URL with ralroto.http.HttpURLConnection, signing on with
 * NTLM when an account and password are given (the domain, if any, goes in the system property
 * ralroto.domain.dns.name), and prints the status line, the headers and the body.
 *
 * java -cp CLASSPATH example/Fetch.java URL [ACCOUNT PASSWORD [DOMAIN]]
 */
public class Fetch {

  static String b64( String s ) {
    // Encodes with the platform default charset, since getBytes is given none.
    return Base64.getEncoder().encodeToString( s.getBytes() );
  }

  public static void main( String[] args ) throws Exception {
    if( args.length > 3 )
      System.setProperty( "ralroto.domain.dns.name", args[3] );
    ralroto.http.HttpURLConnection conn = new ralroto.http.HttpURLConnection( new URL( args[0] ));
    if( args.length > 2 ) {
      conn.setRequestProperty( "ralroto.service.acctname", b64( args[1] ));
      conn.setRequestProperty( "ralroto.service.password", b64( args[2] ));
    }
    // The returned code is dropped; the call is made before the loop below reads any header field.
    conn.getResponseCode();
    // The loop ends at the first index with no field; a field with a null key, such as the status
    // line, prints on its own.
    for( int i = 0; conn.getHeaderField( i ) != null; i++ ) {
      String key = conn.getHeaderFieldKey( i );
      System.out.println( key == null ? conn.getHeaderField( i ) : key + ": " + conn.getHeaderField( i ));
    }
    System.out.println();
    try( InputStream in = conn.getInputStream() ) {
      in.transferTo( System.out );
    }
    System.out.println();
  }
}
