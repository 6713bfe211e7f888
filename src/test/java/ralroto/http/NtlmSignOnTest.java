/*
 * Runs the sign-on filter end to end. start builds two Jetty servers from stubs/start.properties
 * with HttpSecurityService as the filter: a plain one that also serves Hop, and a TLS one. The
 * tests send their requests through the package's HttpURLConnection, using HttpClientTest. open
 * picks the server from the path, alice adds Base64 credentials, and post writes a body,
 * optionally chunked. All tests share both servers, which are stopped once at the end, so a test
 * that changes filter state must put it back.
 */
package ralroto.http;

import static org.junit.Assert.*;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.SSLHandshakeException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.FilterHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ralroto.util.Base64;

public class NtlmSignOnTest {

  /**
   * Holders for the plain and TLS servers. open, port lookup and the tests reach each server and
   * its filter through these.
   */
  static FilterHolder http, https;

  /**
   * Reads the base file afresh on each call, so each server gets its own copy. Port 0 lets Jetty
   * take a free port, which Start.port reads back later.
   */
  static Properties settings() throws IOException {
    Properties settings = new Properties();
    try( FileInputStream in = new FileInputStream( "stubs/start.properties" )) {
      settings.load( in );
    }
    settings.setProperty( "filter.class", HttpSecurityService.class.getName() );
    settings.setProperty( "port", "0" );
    return settings;
  }

  /**
   * Redirects n times, then streams its page (chunked).
   */
  public static class Hop extends HttpServlet {
    @Override
    protected void service( HttpServletRequest req, HttpServletResponse rsp ) throws IOException {
      // Redirects relatively, so hop?n=2 goes to hop?n=1, then to hop?n=0, which writes the page.
      // A request without n makes parseInt throw.
      int n = Integer.parseInt( req.getParameter( "n" ));
      if( n > 0 ) {
        rsp.sendRedirect( "hop?n=" + (n - 1) );
        return;
      }
      rsp.getOutputStream().print( "hop " + req.getRemoteUser() );
      // Committing the response here sends the first part before the length is known, so the page
      // goes out in pieces and the client must join both.
      rsp.flushBuffer();
      rsp.getOutputStream().print( " end" );
    }
  }

  @BeforeClass
  public static void start() throws Exception {
    http = Start.start( settings(), false );
    // Hop is added only to the plain server, so its paths must not start with s.
    http.getServletHandler().addServletWithMapping( Hop.class, "/hop" );
    https = Start.start( settings(), true );
  }

  @AfterClass
  public static void stop() throws Exception {
    http.getServletHandler().getServer().stop();
    https.getServletHandler().getServer().stop();
  }

  static HttpURLConnection open( String path, String... props ) throws IOException {
    FilterHolder server = path.startsWith( "s" ) ? https : http;
    String url = (server == https ? "https" : "http") + "://127.0.0.1:" + Start.port( server ) + "/app" + path.substring( server == https ? 1 : 0 );
    return HttpClientTest.open( url, props );
  }

  static HttpURLConnection alice( String path, String... props ) throws IOException {
    HttpURLConnection conn = open( path, props );
    // The credentials are added after open, so any props the caller passed stay alongside them.
    conn.setRequestProperty( "ralroto.service.acctname", Base64.encode( "alice".getBytes() ));
    conn.setRequestProperty( "ralroto.service.password", Base64.encode( "Secret123".getBytes() ));
    return conn;
  }

  static String post( HttpURLConnection conn, int chunkLength, String body ) throws IOException {
    // A positive chunkLength streams the body in chunks of that size. Zero leaves the connection's
    // default mode.
    if( chunkLength > 0 )
      conn.setChunkedStreamingMode( chunkLength );
    try( OutputStream out = conn.getOutputStream() ) {
      out.write( body.getBytes() );
    }
    return HttpClientTest.body( conn );
  }

  @Test
  public void signOnGetPostAndChunkedPost() throws Exception {
    HttpURLConnection conn = alice( "/page" );
    assertEquals( "GET alice null\n", HttpClientTest.body( conn ));
    // Keeps only name=value of the Set-Cookie header, dropping its attributes, so it can be sent
    // back as a Cookie header.
    String cookie = conn.getHeaderField( "Set-Cookie" ).split( ";" )[0];
    // No credentials are sent this time, so the session cookie alone must sign alice on.
    assertEquals( "GET alice null\n", HttpClientTest.body( open( "/page", "Cookie", cookie )));
    assertEquals( "POST alice application/x-www-form-urlencoded\nx=1", post( alice( "/page" ), 0, "x=1" ));
    String data = "0123456789".repeat( 100 );
    // With http.proactive.ssp the sign-on goes with the first request. The 1000-character body,
    // sent in 64-byte chunks, must then reach the page once and intact.
    assertEquals( "POST alice application/x-www-form-urlencoded\n" + data, post( alice( "/page", "http.proactive.ssp", "1" ), 64, data ));
    assertEquals( "GET alice null\n", HttpClientTest.body( alice( "/page", "http.proactive.ssp", "1" )));
    // Without proactive sign-on, the chunked send meets a 401 and the streamed body is not sent
    // again. The client raises HttpRetryException carrying that code.
    try {
      post( alice( "/page" ), 64, data );
      fail();
    } catch( HttpRetryException hre ) {
      assertEquals( 401, hre.responseCode() );
    }
  }

  @Test
  public void streamedPageAfterSignOn() throws Exception {
    assertEquals( "hop alice end", HttpClientTest.body( alice( "/hop?n=0" )));
  }

  @Test
  public void redirectAfterSignOnSignsOnAgain() throws Exception {
    // n=1 adds one redirect. The second request must sign on again for the page to see alice.
    assertEquals( "hop alice end", HttpClientTest.body( alice( "/hop?n=1" )));
  }

  @Test
  public void wrongPasswordEndsAtTheFallbackOnce() throws Exception {
    // A wrong password ends at the fallback page with no user. The connection's final request path
    // shows where the request ended.
    HttpURLConnection conn = open( "/page", "service.acctname", "alice", "service.password", "wrong" );
    assertEquals( "GET null null\n", HttpClientTest.body( conn ));
    assertEquals( "/app/public/fallback.html", conn.request.getPath() );
    HttpSecurityService filter = (HttpSecurityService)http.getFilter();
    // With no fallback set, the failed sign-on surfaces as HttpException 403. The finally block
    // puts the path back because the other tests share this filter.
    filter.serviceFallback = null;
    try {
      open( "/page", "service.acctname", "alice", "service.password", "wrong" ).getResponseCode();
      fail();
    } catch( HttpException he ) {
      assertEquals( 403, he.getCode() );
    } finally {
      filter.serviceFallback = "/app/public/fallback.html";
    }
  }

  @Test
  public void excludesAndLogoutGoOnUnprotected() throws Exception {
    // Paths under /public pass through without sign-on.
    assertEquals( "GET null null\n", HttpClientTest.body( open( "/public/x" )));
    HttpURLConnection conn = alice( "/page" );
    assertEquals( "GET alice null\n", HttpClientTest.body( conn ));
    String cookie = conn.getHeaderField( "Set-Cookie" ).split( ";" )[0];
    // Logout with the session cookie reaches the page with no user. Afterwards the same cookie no
    // longer signs on and leads to the fallback.
    assertEquals( "GET null null\n", HttpClientTest.body( open( "/logout", "Cookie", cookie )));
    conn = open( "/page", "Cookie", cookie );
    assertEquals( "GET null null\n", HttpClientTest.body( conn ));
    assertEquals( "/app/public/fallback.html", conn.request.getPath() );
  }

  @Test
  public void httpsChannelBindingsMatchOrRefuse() throws Exception {
    assertEquals( "GET alice null\n", HttpClientTest.body( alice( "s/page" )));
    String factory = DummySSLSocketFactory.class.getName();
    // Naming DummySSLSocketFactory as the socket factory must still end with alice signed on.
    assertEquals( "GET alice null\n", HttpClientTest.body( alice( "s/page", "http.tls.sslsocketfactory.classname", factory )));
    // These bindings differ from those of the server certificate, so no user is signed on.
    HttpURLConnection conn = alice( "s/page", "http.tls.sslsocketfactory.classname", factory, "channelBindings", "00000000000000000000000000000000" );
    assertEquals( "GET null null\n", HttpClientTest.body( conn ));
    // peer records which protocol the connection used.
    assertEquals( "https", conn.peer.get( "http.proto" ));
    // A name that the certificate does not hold is refused, and again on a later connect.
    Path records = Files.createTempFile( "records", ".txt" );
    Files.write( records, "other.test A 127.0.0.1\n".getBytes() );
    conn = HttpClientTest.open( "https://other.test:" + Start.port( https ) + "/app/page", "dns.records.path", records.toString() );
    try {
      conn.getResponseCode();
      fail();
    } catch( SSLHandshakeException she ) {
    }
    try {
      conn.peer.connect();
      fail();
    } catch( SSLHandshakeException she ) {
    }
  }

  @Test
  public void serviceCertificateFromEachSource() throws Exception {
    X509Certificate cert = (X509Certificate)Start.keyStore().getCertificate( "server" );
    // Wraps the DER encoding in PEM markers as a single Base64 line.
    String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.encode( cert.getEncoded() ) + "\n-----END CERTIFICATE-----\n";
    Path pemPath = Files.createTempFile( "cert", ".pem" );
    Files.write( pemPath, pem.getBytes() );
    // The fourth map sets nothing, which leaves url, the TLS server, as the only source. All four
    // sources must yield the keystore's certificate.
    Map[] sources = { new HashMap(), new HashMap(), new HashMap(), new HashMap() };
    sources[0].put( "bindings.cert.keystore.path", Start.KEYSTORE );
    sources[0].put( "bindings.cert.keystore.password", Start.PASSWORD );
    sources[1].put( "bindings.cert.pem.path", pemPath.toString() );
    sources[2].put( "bindings.cert.pem", pem );
    URL url = new URL( "https://127.0.0.1:" + Start.port( https ) + "/" );
    for( Map source: sources )
      assertEquals( cert, HttpX509.getServiceCertificate( source, new ralroto.security.Properties( source ), url ));
  }
}
