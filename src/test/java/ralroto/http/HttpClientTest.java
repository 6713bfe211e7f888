package ralroto.http;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ralroto.dns.DnsException;
import ralroto.ntlm.NtlmSecurityProvider;
import ralroto.util.Base64;

public class HttpClientTest {

  static Server server;
  static int port;
  /**
   * One entry per request served; tests clear it before counting distinct ports.
   */
  static List<Integer> remotePorts = new ArrayList<Integer>();

  public static class Servlet extends HttpServlet {
    @Override
    protected void service( HttpServletRequest req, HttpServletResponse rsp ) throws IOException {
      // HttpServlet.service may only throw IOException or ServletException, so the NTLM provider's
      // exception is wrapped.
      try {
        serve( req, rsp );
      } catch( ralroto.security.SecurityProviderException spe ) {
        throw new IOException( spe );
      }
    }

    void serve( HttpServletRequest req, HttpServletResponse rsp ) throws IOException, ralroto.security.SecurityProviderException {
      String uri = req.getRequestURI(), auth = req.getHeader( "Authorization" );
      remotePorts.add( req.getRemotePort() );
      if( uri.equals( "/chunked" )) {
        for( String part: new String[] { "abc", "def", "ghi" } ) {
          // Flushing each part commits the response before its length is known, so it goes out
          // chunked.
          rsp.getOutputStream().print( part );
          rsp.flushBuffer();
        }
      } else if( uri.equals( "/close" )) {
        // With Connection: close and a flush before the end, no Content-Length is sent, and the
        // body ends when the connection closes.
        rsp.setHeader( "Connection", "close" );
        rsp.getOutputStream().print( "b" );
        rsp.flushBuffer();
        rsp.getOutputStream().print( "ye" );
      } else if( uri.equals( "/echo" )) {
        // The echo starts with the method, the content type and Transfer-Encoding, each printed as
        // null when absent, followed by the request body byte for byte.
        rsp.getOutputStream().print( req.getMethod() + " " + req.getContentType() + " " + req.getHeader( "Transfer-Encoding" ) + " " );
        req.getInputStream().transferTo( rsp.getOutputStream() );
      } else if( uri.equals( "/redirect" )) {
        // Each step redirects to n - 1 with q kept, so n=5 takes five redirects to reach the q=z
        // answer.
        int n = Integer.parseInt( req.getParameter( "n" ));
        if( n > 0 ) {
          rsp.setStatus( 302 );
          rsp.setHeader( "Location", "/redirect?n=" + (n - 1) + "&q=" + req.getParameter( "q" ));
          // 3000 bytes of body in two flushes, which the client must read through before it can
          // reuse the connection for the redirect.
          for( int i = 0; i < 2; i++ ) {
            rsp.getOutputStream().print( "x".repeat( 1500 ));
            rsp.flushBuffer();
          }
        } else
          rsp.getOutputStream().print( "q=" + req.getParameter( "q" ));
      } else if( uri.equals( "/elsewhere" )) {
        rsp.sendRedirect( "http://localhost:" + port + "/len" );
      } else if( uri.equals( "/missing" )) {
        rsp.sendError( 404 );
      } else if( uri.equals( "/cookie" ) && auth == null ) {
        // The cookie path /cook does not path-match /cookie, so only a=1 should come back.
        rsp.addHeader( "Set-Cookie", "a=1; Path=/" );
        rsp.addHeader( "Set-Cookie", "b=2; Path=/cook" );
        rsp.setHeader( "WWW-Authenticate", "NTLM" );
        rsp.setStatus( 401 );
      } else if( uri.equals( "/cookie" ) && req.getHeader( "Cookie" ).equals( "a=1" )) {
        // substring(5) drops the "NTLM " prefix.
        byte[] token = Base64.decode( auth.substring( 5 ));
        token = new NtlmSecurityProvider( new HashMap() ).acceptSecContext( token, 0, token.length );
        rsp.addHeader( "Set-Cookie", "a=3; Path=/" );
        rsp.setHeader( "WWW-Authenticate", "NTLM " + Base64.encode( token ));
        rsp.setStatus( 401 );
      } else {
        // Every other path, such as /len, answers hello, which is five bytes.
        rsp.getOutputStream().print( uri.equals( "/cookie" ) ? req.getHeader( "Cookie" ) : "hello" );
      }
    }
  }

  @BeforeClass
  public static void start() throws Exception {
    server = new Server();
    ServerConnector connector = new ServerConnector( server );
    connector.setHost( "127.0.0.1" );
    server.addConnector( connector );
    ServletContextHandler context = new ServletContextHandler();
    context.addServlet( Servlet.class, "/*" );
    server.setHandler( context );
    server.start();
    port = connector.getLocalPort();
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
  }

  static HttpURLConnection open( String url, String... props ) throws IOException {
    // A path starting with / is made absolute against the test server.
    HttpURLConnection conn = new HttpURLConnection( new URL( url.startsWith( "/" ) ? "http://127.0.0.1:" + port + url : url ));
    for( int pi = 0; pi < props.length; pi += 2 ) {
      // Arguments come in name/value pairs: Cookie is set as given, and any other name becomes
      // ralroto.<name> with a Base64 value, the form in which the connection takes settings such
      // as http.redirect.limit.
      boolean header = props[pi].equals( "Cookie" );
      conn.setRequestProperty( header ? "Cookie" : "ralroto." + props[pi], header ? props[pi + 1] : Base64.encode( props[pi + 1].getBytes() ));
    }
    return conn;
  }

  static String body( java.net.HttpURLConnection conn ) throws IOException {
    try( InputStream in = conn.getInputStream() ) {
      return new String( in.readAllBytes() );
    }
  }

  @Test
  public void getWithContentLengthChunkedAndClose() throws Exception {
    HttpURLConnection conn = open( "/len" );
    assertEquals( 200, conn.getResponseCode() );
    assertEquals( "5", conn.getHeaderField( "Content-Length" ));
    // Header index 0 is the status line, and an index past the last header gives null.
    assertEquals( "HTTP/1.1 200 OK", conn.getHeaderField( 0 ));
    assertEquals( "Content-Length", conn.getHeaderFieldKey( 2 ));
    assertNull( conn.getHeaderField( 99 ));
    assertEquals( Arrays.asList( "5" ), conn.getHeaderFields().get( "Content-Length" ));
    assertEquals( "hello", body( conn ));
    conn = open( "/chunked" );
    assertEquals( "chunked", conn.getHeaderField( "Transfer-Encoding" ));
    assertEquals( "abcdefghi", body( conn ));
    conn = open( "/close" );
    assertNull( conn.getHeaderField( "Content-Length" ));
    assertEquals( "bye", body( conn ));
  }

  @Test
  public void postWholeAndChunked() throws Exception {
    HttpURLConnection conn = open( "/echo" );
    try( OutputStream out = conn.getOutputStream() ) {
      // Writing a body makes the request a POST with the form content type, and a body sent whole
      // has no Transfer-Encoding.
      out.write( "x=1".getBytes() );
    }
    assertEquals( "POST application/x-www-form-urlencoded null x=1", body( conn ));
    byte[] data = new byte[10000];
    // Bytes 0 to 255 repeated, so a lost, doubled or reordered chunk shows in the compare.
    for( int i = 0; i < data.length; i++ )
      data[i] = (byte)i;
    conn = open( "/echo" );
    // 10000 bytes in 4096-byte chunks, written in two calls of 5000 that cross chunk edges.
    conn.setChunkedStreamingMode( 4096 );
    try( OutputStream out = conn.getOutputStream() ) {
      out.write( data, 0, 5000 );
      out.write( data, 5000, 5000 );
    }
    byte[] echoed = conn.getInputStream().readAllBytes();
    String head = "POST application/x-www-form-urlencoded chunked ";
    assertEquals( head, new String( echoed, 0, head.length() ));
    assertArrayEquals( data, Arrays.copyOfRange( echoed, head.length(), echoed.length ));
  }

  @Test
  public void redirects() throws Exception {
    remotePorts.clear();
    assertEquals( "q=z", body( open( "/redirect?n=5&q=z" )));
    // All five redirects and the final answer came over one connection.
    assertEquals( 1, remotePorts.stream().distinct().count() );
    remotePorts.clear();
    assertEquals( "hello", body( open( "/elsewhere" )));
    // The redirect to the other host needed a second connection.
    assertEquals( 2, remotePorts.stream().distinct().count() );
    try {
      // Six redirects exceed the default limit, which lets five through.
      open( "/redirect?n=6&q=z" ).getResponseCode();
      fail();
    } catch( HttpException he ) {
      assertTrue( he.getMessage(), he.getMessage().contains( "Too many redirects" ));
    }
    assertEquals( "q=z", body( open( "/redirect?n=7&q=z", "http.redirect.limit", "7" )));
    // This switch is JVM-wide and the library's connection honors it, so it is restored in finally
    // for the other tests.
    java.net.HttpURLConnection.setFollowRedirects( false );
    try {
      open( "/redirect?n=1&q=z" ).getResponseCode();
      fail();
    } catch( HttpRetryException hre ) {
      assertEquals( 302, hre.responseCode() );
      assertTrue( hre.getLocation().endsWith( "/redirect?n=0&q=z" ));
    } finally {
      java.net.HttpURLConnection.setFollowRedirects( true );
    }
    HttpURLConnection conn = open( "/redirect?n=1&q=z" );
    // A body streamed in 16-byte chunks is not kept to send again, so the 302 reply surfaces from
    // close as HttpRetryException instead of being followed.
    conn.setChunkedStreamingMode( 16 );
    OutputStream out = conn.getOutputStream();
    out.write( new byte[40] );
    try {
      out.close();
      fail();
    } catch( HttpRetryException hre ) {
      assertEquals( 302, hre.responseCode() );
    }
  }

  @Test
  public void errorStatusAndConnectionClose() throws Exception {
    try {
      // An error status makes getResponseCode throw an HttpException carrying the code.
      open( "/missing" ).getResponseCode();
      fail();
    } catch( HttpException he ) {
      assertEquals( 404, he.getCode() );
    }
    HttpURLConnection conn = open( "/close" );
    conn.getResponseCode();
    // The peer remembers the server's Connection: close and refuses any further request on that
    // connection.
    assertTrue( conn.peer.connectionClose );
    try {
      conn.peer.send( new HttpRequest( "GET", "/len" ), null, HttpPeer.FLAGS_IS_LAST );
      fail();
    } catch( IOException ioe ) {
      assertEquals( "Server sent Connection: close", ioe.getMessage() );
    }
  }

  @Test
  public void cookiesGoBackByPathWithinTheExchange() throws Exception {
    // Three requests in one exchange: the 401 sets two cookies, the NTLM round sends only the
    // cookie whose path matches and gets a=3, and the last request sends a=3, which the servlet
    // echoes.
    assertEquals( "a=3", body( open( "/cookie" )));
  }

  @Test
  public void dnsRecordsFileSystemResolverAndMissingName() throws Exception {
    Path records = Files.createTempFile( "records", ".txt" );
    Files.write( records, "two.test A 127.0.0.2\ntwo.test A 127.0.0.1\n".getBytes() );
    assertEquals( "hello", body( open( "http://two.test:" + port + "/len", "dns.records.path", records.toString() )));
    assertEquals( "hello", body( open( "http://localhost:" + port + "/len" )));
    try {
      // A name missing from the records file throws a DnsException that names it.
      open( "http://none.test:" + port + "/len", "dns.records.path", records.toString() ).getResponseCode();
      fail();
    } catch( DnsException de ) {
      assertTrue( de.getMessage().contains( "none.test" ));
    }
  }

  @Test
  public void dnsServersThroughJndiAreCached() throws Exception {
    // A UDP responder on loopback answers every query by echoing it with fixed bytes appended and
    // a few header bytes set, and counts the queries.
    DatagramSocket udp = new DatagramSocket( 0, InetAddress.getLoopbackAddress() );
    int[] queries = { 0 };
    Thread responder = new Thread( () -> {
      try {
        for( ;; ) {
          DatagramPacket query = new DatagramPacket( new byte[512], 512 );
          udp.receive( query );
          queries[0]++;
          ByteArrayOutputStream answer = new ByteArrayOutputStream();
          answer.write( query.getData(), 0, query.getLength() );
          answer.write( new byte[] { (byte)0xC0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 127, 0, 0, 1 } );
          byte[] rsp = answer.toByteArray();
          rsp[2] = (byte)0x81;
          rsp[3] = (byte)0x80;
          rsp[7] = 1;
          udp.send( new DatagramPacket( rsp, rsp.length, query.getSocketAddress() ));
        }
      } catch( IOException closed ) {
      }
    } );
    responder.start();
    try {
      // Two requests with a 60-second cache TTL must cost only one DNS query.
      for( int i = 0; i < 2; i++ )
        assertEquals( "hello", body( open( "http://jndi.test:" + port + "/len", "dns.servers", "127.0.0.1:" + udp.getLocalPort(), "dns.cache.ttl", "60" )));
      assertEquals( 1, queries[0] );
    } finally {
      // Closing the socket makes receive throw, which ends the responder thread.
      udp.close();
    }
  }

  @Test
  public void headerValuesMatchWholeAndCredentialsAreCutInLogs() {
    HeaderList list = new HeaderList();
    list.append( "Connection", "other" );
    list.append( "Connection", "closed" );
    // close matches neither other nor closed, since header values match whole.
    assertNull( list.getHeaderString( "Connection", "close", true ));
    assertNull( list.getHeader( "Connection", "close", -1, true ));
    assertNull( list.getHeader( "Connection", "close".getBytes(), -1, true ));
    // A lower-case authorization header is still recognized, and its token is cut from toString.
    list.append( "authorization", "NTLM " + "A".repeat( 40 ));
    assertFalse( list.toString(), list.toString().contains( "A".repeat( 40 )));
  }

  @Test
  public void chunkEncodingAroundChunkMax() throws Exception {
    for( int size: new int[] { 15, 16, 17, 33 } ) {
      ByteArrayOutputStream wire = new ByteArrayOutputStream();
      HttpOutputStream out = new HttpOutputStream( wire );
      out.setChunked( true );
      // Chunks hold at most 16 bytes; the sizes fall just below, at, just above and past twice
      // that limit.
      out.chunkMax = 16;
      byte[] data = new byte[size];
      Arrays.fill( data, (byte)'x' );
      out.write( data );
      out.close();
      // 17 bytes give a 0x10-byte chunk, then a 1-byte chunk, then the zero-length last chunk.
      if( size == 17 )
        assertEquals( "10\r\nxxxxxxxxxxxxxxxx\r\n1\r\nx\r\n0\r\n\r\n", wire.toString() );
      HttpInputStream in = new HttpInputStream( new ByteArrayInputStream( wire.toByteArray() ));
      in.request = new HttpRequest( "GET", "/" );
      in.setChunked( true );
      assertArrayEquals( data, in.readAllBytes() );
    }
    // zz is not a hex size, so the first read fails.
    HttpInputStream in = new HttpInputStream( new ByteArrayInputStream( "zz\r\nabc".getBytes() ));
    in.setChunked( true );
    try {
      in.read();
      fail();
    } catch( IOException ioe ) {
      assertEquals( "Invalid chunk size", ioe.getMessage() );
    }
  }
}
