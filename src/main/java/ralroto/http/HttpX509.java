/*
 * Finds the server's X.509 certificate for channel bindings. It tries four sources in a fixed
 * order: a keystore file, a PEM file, a PEM string held in the service properties, and finally a
 * TLS handshake with the URL's host. Each source returns the first certificate whose extended key
 * usage is server authentication, and it fails if none matches. The PEM sources share PemIterator,
 * which strips the text to Base64 characters and walks the begin and end markers. Any failure
 * reaches the caller as a SecurityProviderException.
 */
package ralroto.http;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import ralroto.dns.Dns;
import ralroto.dns.DnsException;
import ralroto.security.Properties;
import ralroto.security.SecurityProviderException;
import ralroto.security.X509;
import ralroto.util.Base64;
import ralroto.util.LogStream;

/** HTTP server X509 certificate.
 */
class HttpX509 {

  /**
   * A value that is present but blank after trimming counts as missing and yields the default.
   */
  private static String getProperty( Map props, String name, String def ) {
    if( props.containsKey( name )) {
      String ret = ((String)props.get( name )).trim();
      if( ret.length() > 0 ) {
        return ret;
      }
    }
    return def;
  }

  /**
   * Returns the number of bytes read when the stream ends. The stream must end before the buffer
   * or length is filled, or an IOException is thrown.
   */
  private static int readFully( InputStream input, byte[] buf, int offset, int length )
    throws IOException
  {
    int start = offset;
    length += start;
    for( ;; ) {
      if( offset >= buf.length || offset >= length ) {
        throw new IOException( "Exceeded buffer space" );
      }
      int count = input.read( buf, offset, length - offset );
      if( count == -1 ) {
        return offset - start;
      }
      offset += count;
    }
  }

  /**
   * The markers have no spaces because filterChars removes spaces before any search, turning
   * "-----BEGIN CERTIFICATE-----" into "-----BEGINCERTIFICATE-----".
   */
  private static class EntryTypes {
    static final byte[][] CERTIFICATE = {
                            "-----BEGINCERTIFICATE-----".getBytes(),
                            "-----ENDCERTIFICATE-----".getBytes()
                                        };
    static final byte[][] PUBLIC_KEY = {
                            "-----BEGINPUBLICKEY-----".getBytes(),
                            "-----ENDPUBLICKEY-----".getBytes()
                                       };
  }
  private static class PemIterator {
    byte[] pem;
    byte[][] type;
    CertificateFactory factory;
    int pi, pend;

    PemIterator( byte[] pem, int pi, int pend, byte[][] type )
      throws CertificateException
    {
      this.pem = pem;
      this.pi = pi;
      // Compacts the buffer in place from index 0 up to pend. The stored end is the compacted
      // length, so every later search runs on filtered bytes.
      this.pend = filterChars( pem, 0, pend );
      this.type = type;
      this.factory = CertificateFactory.getInstance( "X.509" );
    }

    /**
     * Keeps only Base64 characters plus '-' and '=' and shifts them left. Whitespace and line
     * breaks vanish, and the new end index is returned.
     */
    int filterChars( byte[] buf, int from, int to ) {
      byte b;
      int out = from;
      for( ; from < to; from++ ) {
        b = buf[ from ];
        if(( b >= 'A' && b <= 'Z' )
        || ( b >= 'a' && b <= 'z' )
        || ( b >= '0' && b <= '9' )
        || ( b == '+' )
        || ( b == '/' )
        || ( b == '-' )
        || ( b == '=' )) {
          buf[ out++ ] = b;
        }
      }
      return out;
    }

    /**
     * Scans src for mat and returns the index where the match began, or -1. ret tracks the
     * candidate start and is moved past each mismatching byte.
     */
    int indexOf( byte[] src, int srcStart, int srcEnd, byte[] mat, int matStart, int matEnd ) {
      int mstart = matStart;
      int ret = srcStart;
      while( srcStart < srcEnd && matStart < matEnd ) {
        if( src[ srcStart++ ] != mat[ matStart++ ]) {
          ret = srcStart;
          matStart = mstart;
        }
      }
      if( matStart == matEnd ) {
        return ret;
      }
      return -1;
    }

    boolean hasNext() {
      return pi < pend;
    }

    /**
     * Finds the next begin marker, Base64-decodes the text up to the matching end marker, and
     * moves pi past that end marker. For example,
     * "-----BEGINCERTIFICATE-----MII...=-----ENDCERTIFICATE-----" decodes the text between the two
     * markers.
     */
    X509Certificate next()
      throws IOException, CertificateException
    {
      pi = indexOf( pem, pi, pend, type[ 0 ], 0, type[ 0 ].length );
      if( pi < 0 ) {
        throw new IOException( "Invalid PEM format" );
      }
      pi += type[ 0 ].length;
      int cend = indexOf( pem, pi, pend, type[ 1 ], 0, type[ 1 ].length );
      if( cend == -1 ) {
        throw new IOException( "Invalid PEM format" );
      }
      byte[] encoded = Base64.decode( new String( pem, pi, cend - pi ));
      pi = cend + type[ 1 ].length;
      return (X509Certificate)factory.generateCertificate(
             new ByteArrayInputStream( encoded ));
    }
  }

  /**
   * Returns null when no certificate in the text has the requested usage. The caller turns that
   * null into an exception.
   */
  private static X509Certificate getFromPem( String pemText, byte[][] type, String usage )
    throws Exception
  {
    byte[] pem = pemText.getBytes();
    PemIterator iter = new PemIterator( pem, 0, pem.length, type );
    X509Certificate cert;
    while( iter.hasNext() ) {
      cert = iter.next();
      if( X509.isExtKeyUsage( cert, usage )) {
        return cert;
      }
    }
    return null;
  }

  private static X509Certificate getFromPemPath( String path, byte[][] type, String usage )
    throws Exception
  {
    // PEM files are limited to the 16384-byte buffer, and a larger file makes readFully throw.
    byte[] pem = new byte[ 16384 ];
    FileInputStream fis = new FileInputStream( path );
    int pend;
    try {
      pend = readFully( fis, pem, 0, pem.length );
    }
    finally {
      fis.close();
    }
    PemIterator iter = new PemIterator( pem, 0, pend, type );
    X509Certificate cert;
    while( iter.hasNext() ) {
      cert = iter.next();
      if( X509.isExtKeyUsage( cert, usage )) {
        return cert;
      }
    }
    return null;
  }

  private static X509Certificate getCertFromPem( String pem )
    throws Exception
  {
    X509Certificate cert = getFromPem( pem, EntryTypes.CERTIFICATE, "1.3.6.1.5.5.7.3.1" );
    if( cert != null ) {
      return cert;
    }
    throw new SecurityProviderException( 0, "No certificate for ExtKeyUsage.ServerAuth found in PEM string" );
  }

  private static X509Certificate getCertFromPemPath( String path )
    throws Exception
  {
    X509Certificate cert = getFromPemPath( path, EntryTypes.CERTIFICATE, "1.3.6.1.5.5.7.3.1" );
    if( cert != null ) {
      return cert;
    }
    throw new SecurityProviderException( 0, "No certificate for ExtKeyUsage.ServerAuth found in file: " + path );
  }

  private static X509Certificate getCertFromKeystore( Map serviceProperties, String path )
    throws Exception
  {
    LogStream log = LogStream.getInstance();
    // Defaults to a PKCS12 keystore from the SunJSSE provider. With no password, null is passed to
    // load.
    String type = getProperty( serviceProperties, "bindings.cert.keystore.type", "PKCS12" );
    String provider = getProperty( serviceProperties, "bindings.cert.keystore.provider", "SunJSSE" );
    String password = getProperty( serviceProperties, "bindings.cert.keystore.password", null );
    KeyStore ks = KeyStore.getInstance( type, provider );
    FileInputStream fis = new FileInputStream( path );
    try {
      ks.load( fis, password == null ? null : password.toCharArray() );
    }
    finally {
      fis.close();
    }
    Enumeration<String> aliases = ks.aliases();
    while( aliases.hasMoreElements() ) {
      String alias = aliases.nextElement();
      X509Certificate cert = (X509Certificate)ks.getCertificate( alias );
      if( cert == null && LogStream.level >= 3 ) {
        log.println( "Certificate returned is null which may indicate that a password is required" );
      }
      if( X509.isExtKeyUsage( cert, "1.3.6.1.5.5.7.3.1" )) {
        return cert;
      }
    }
    throw new SecurityProviderException( 0, "No certificate for TLS WWW server authentication (OID_TLS_WWW_SERVER_AUTHENTICATION) found in keystore: " + path );
  }

  private static byte[] addrToBytes( String addr ) {
    String octet = "(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";
    Pattern pp = Pattern.compile( "^" + octet + "\\." + octet + "\\." + octet + "\\." + octet + "$" );
    Matcher mp = pp.matcher( addr );
    if( mp.matches()) {
      byte[] ret = new byte[ 4 ];
      try {
        ret[ 0 ] = (byte)Integer.parseInt( mp.group( 1 ));
        ret[ 1 ] = (byte)Integer.parseInt( mp.group( 2 ));
        ret[ 2 ] = (byte)Integer.parseInt( mp.group( 3 ));
        ret[ 3 ] = (byte)Integer.parseInt( mp.group( 4 ));
        return ret;
      }
      catch( NumberFormatException nfe ) { }
    }
    return null; 
  }

  private static X509Certificate getCertFromURL( Properties providerProperties, URL url )
    throws Exception
  {
    LogStream log = LogStream.getInstance();
    if( "https".equals( url.getProtocol()) == false ) {
      throw new SecurityProviderException( 0, "URL is not HTTPS" );
    }
    String host = url.getHost();
    int port = url.getPort();
    // URL.getPort() returns -1 when no port is given, so the HTTPS default of 443 is used.
    if( port == -1 ) {
      port = 443;
    }
    if( LogStream.level >= 4 ) {
      log.println( "HttpX509: getCertFromURL: https://" + host + ':' + port );
    }
    byte[] addr = addrToBytes( host );
    if( addr != null ) {
      /* the host was given as an IPv4 address
       */
      if( LogStream.level >= 4 ) {
        log.println( "HttpX509: getCertFromURL decoded IPv4 address: " + host );
      }
    }
    else {
      try {
        // Host names are resolved through the provider's Dns A-record lookup rather than the
        // system resolver, and the result is parsed back into bytes.
        Dns dns = Dns.getInstance( providerProperties );
        Dns.DnsRecordA arecord = (Dns.DnsRecordA)dns.getRecordByName( host, "A" );
        if( LogStream.level >= 4 ) {
          log.println( "HttpX509: getCertFromURL: " + arecord );
        }
        addr = addrToBytes( arecord.address );
      }
      catch( DnsException de ) {
        throw new SecurityProviderException( 0, "Failed to resolve bindings.cert.url host", de );
      }
    }
    SSLSocketFactory factory = (SSLSocketFactory)DummySSLSocketFactory.getDefault();
    SSLSocket socket = null;
    try {
      InetAddress inetaddr = InetAddress.getByAddress( addr );
      // The socket is opened to the resolved address and port, and the finally block below closes
      // it on every path.
      socket = (SSLSocket)factory.createSocket( inetaddr, port );
      X509Certificate cert = getCertFromSocket( socket );
      if( cert != null ) {
        return cert;
      }
    }
    finally {
      if( socket != null ) {
        try { socket.close(); } catch( IOException ioe ) { }
      }
    }
    throw new SecurityProviderException( 0, "Failed to retrieve TLS certificate from URL: " + url );
  }

  /**
   * Runs the handshake and returns the first peer certificate only if it carries the
   * server-authentication usage. Otherwise it returns null.
   */
  static X509Certificate getCertFromSocket( SSLSocket socket )
     throws Exception
  {
    socket.startHandshake();
    Certificate[] certs = socket.getSession().getPeerCertificates();
    if( certs.length > 0 ) {
      X509Certificate cert = (X509Certificate)certs[ 0 ];
      if( X509.isExtKeyUsage( cert, "1.3.6.1.5.5.7.3.1" )) {
        return cert;
      }
    }
    return null;
  }

  /** Gets the X509 certificate for the server.
   */
  static X509Certificate getServiceCertificate(
    Map serviceProperties,
    Properties providerProperties,
    URL url
  ) throws SecurityProviderException {
    LogStream log = LogStream.getInstance();
    X509Certificate cert = null;
    try {
      String path = null, pem = null;
      // The first configured source wins, in this order: keystore path, PEM path, PEM string, then
      // the URL.
      if(( path = (String)serviceProperties.get( "bindings.cert.keystore.path" )) != null ) {
        if( LogStream.level >= 3 ) {
          log.println( "HttpX509: Loading bindings certificate from keystore: " + path );
        }
        cert = getCertFromKeystore( serviceProperties, path );
      }
      else
      if(( path = (String)serviceProperties.get( "bindings.cert.pem.path" )) != null ) {
        if( LogStream.level >= 3 ) {
          log.println( "HttpX509: Loading bindings certificate from path: " + path );
        }
        cert = getCertFromPemPath( path );
      }
      else
      if(( pem = (String)serviceProperties.get( "bindings.cert.pem" )) != null ) {
        if( LogStream.level >= 3 ) {
          log.println( "HttpX509: Loading bindings certificate from PEM string" );
        }
        cert = getCertFromPem( pem );
      }
      else {
        if( LogStream.level >= 3 ) {
          log.println( "HttpX509: Loading bindings certificate from URL: " + url );
        }
        cert = getCertFromURL( providerProperties, url );
      }
      return cert;
    }
    catch( SecurityProviderException spe ) {
      // SecurityProviderException is passed through unchanged. Any other exception is wrapped,
      // with its toString() as the message.
      throw spe;
    }
    catch( Exception e ) {
      throw new SecurityProviderException( 0, e.toString(), e );
    }
  }
}
