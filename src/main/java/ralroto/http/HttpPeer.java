/*
 * Drives one HTTP/1.1 connection to a host and runs requests over it, including NTLM sign-on,
 * redirects and chunked uploads. The peer keeps its settings as properties: the filtered caller
 * keys plus http.proto, http.host, http.port, targetSpn and channelBindings, which setURL, connect
 * and the NTLM provider read. sendrecv is a state machine that calls send and recv, which connect
 * on demand. It keeps the state, cookies and Connection: close flag between calls, so a chunked
 * upload can be fed across several calls. connect, disconnect and a same-host redirect call reset,
 * which clears the per-connection state.
 */
package ralroto.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import ralroto.License;
import ralroto.dns.Dns;
import ralroto.io.ByteBuffer;
import ralroto.ntlm.NtlmSecurityProvider;
import ralroto.security.Properties;
import ralroto.security.SecurityProvider;
import ralroto.security.SecurityProviderException;
import ralroto.security.X509;
import ralroto.util.Base64;
import ralroto.util.LogStream;

class HttpPeer extends Properties {

  /**
   * Wraps NumberFormatException in HttpException with the given message, so a bad port, status or
   * length surfaces as an HTTP error.
   */
  static int parseInt( String str, String errmsg ) throws HttpException {
    try {
      return Integer.parseInt( str );
    } catch( NumberFormatException nfe ) {
      throw new HttpException( errmsg, nfe );
    }
  }


  /**
   * The constructor copies only these keys of the caller's map into the peer; other entries are
   * dropped.
   */
  static final String[] HTTP_PEER_KEYS = {
    "domain.dns.name",
    "http.redirect.limit",
    "dns.servers",
    "dns.records.path",
    "dns.cache.ttl",
    "dns.site",
    "dns.jndifactory.classname",
    "service.acctname",
    "service.password",
    "http.tls.sslsocketfactory.classname",
    "ntlmssp.flags",
    "targetSpn",
    "channelBindings",
    "http.proactive.ssp",
    "flags.confidentiality",
    "flags.integrity"
  };

  /**
   * Bits for the flags argument of send and sendrecv: IS_CHUNKED sends the body with
   * Transfer-Encoding: chunked, and IS_LAST marks the final piece, after which the response is
   * read.
   */
  static final int FLAGS_NO_WAIT = 1;
  static final int FLAGS_IS_CHUNKED = 2;
  static final int FLAGS_IS_LAST = 4;

  /**
   * send recognises this instance by identity and writes HttpOutputStream.ZEROLBLB in place of a
   * body; it is the body an NTLM leg of a chunked request carries.
   */
  static final ByteBuffer BB_EMPTY_CHUNK = new ByteBuffer( new byte[0], 0, 0 );

  /**
   * States of sendrecv; the values index stateNames, so the two must stay in the same order.
   */
  private static final int ST_COMPLETE = 0;
  private static final int ST_START = 1;
  private static final int ST_AUTH0 = 2;
  private static final int ST_AUTH1 = 3;
  private static final int ST_AUTH2 = 4;
  private static final int ST_STREAMING = 5;

  private static final String[] stateNames = {
    "ST_COMPLETE",
    "ST_START",
    "ST_AUTH0",
    "ST_AUTH1",
    "ST_AUTH2",
    "ST_STREAMING"
  };

  boolean isAcquired = false;
  Socket socket = null;
  OutputStream outputStream = null;
  InputStream inputStream = null;
  HttpOutputStream httpOutputStream;
  HttpInputStream httpInputStream;
  CookieList cookieList;
  /**
   * Set by recv when the response carries Connection: close; the next send then fails instead of
   * reusing the socket.
   */
  boolean connectionClose;
  /**
   * Negative means the default of five redirects; zero turns any redirect into an
   * HttpRetryException.
   */
  int redirectLimit = -1;
  String proactiveSsp;
  /**
   * Kept between sendrecv calls; ST_STREAMING means a chunked body is still being written.
   */
  int state;
  LogStream log;

  HttpPeer( Map properties, URL url ) throws HttpException {
    super( getFilteredProperties( properties, HTTP_PEER_KEYS ));
    setURL( url, true );
    log = LogStream.getInstance();
    if( !containsKey( "flags.integrity" ))
      put( "flags.integrity", "0" );
    if( !containsKey( "flags.confidentiality" ))
      put( "flags.confidentiality", "0" );
    // A value that is not an integer fails construction with HttpException.
    String hrl = (String)get( "http.redirect.limit" );
    if( hrl != null )
      redirectLimit = parseInt( hrl, "Invalid http.redirec.limit value" );
    // Any non-null value makes reset start at ST_AUTH0, so the first request on each connection
    // already carries an NTLM token.
    proactiveSsp = (String)get( "http.proactive.ssp" );
    reset();
    if( LogStream.level >= 4 )
      log.println( "HttpPeer(" + getURL( null ) + ")" );
  }

  /**
   * Called whenever the connection changes or is reused after a redirect: the cached stream
   * wrappers belong to the old socket, cookies are dropped, and the state returns to its start.
   */
  void reset() {
    httpOutputStream = null;
    httpInputStream = null;
    cookieList = null;
    connectionClose = false;
    state = proactiveSsp != null ? ST_AUTH0 : ST_START;
  }

  private void setURL( URL url, boolean setspn ) {
    String proto = url.getProtocol().toLowerCase();
    String host = url.getHost().toLowerCase();
    boolean isHttps = proto.equals( "https" );
    int port = url.getPort();
    if( port < 0 )
      port = isHttps ? 443 : 80;
    put( "http.proto", proto );
    put( "http.host", host );
    put( "http.port", "" + port );
    if( !setspn )
      return;
    /*
     *  The target SPN follows the host and port, which a redirect may
     *  have changed.
     */
    String targetSpn = "HTTP/" + host;
    if( (isHttps && port != 443) || (!isHttps && port != 80) )
      targetSpn += ":" + port;
    put( "targetSpn", targetSpn );
  }

  private URL getURL( String path ) throws HttpException {
    String proto = ((String)get( "http.proto" )).toLowerCase();
    String host = ((String)get( "http.host" )).toLowerCase();
    int port = parseInt( (String)get( "http.port" ), "Invalid http.port value" );
    String urlstr = proto + "://" + host;
    if( (!proto.equals( "https" ) && port != 80) || (proto.equals( "https" ) && port != 443) )
      urlstr += ":" + port;
    if( path != null ) {
      path = path.trim();
      if( path.length() == 0 )
        path = null;
    }
    if( path != null )
      urlstr += (path.charAt( 0 ) == '/' ? "" : "/") + path;
    else
      urlstr += "/";
    try {
      return new URL( urlstr );
    } catch( MalformedURLException mue ) {
      throw new HttpException( mue.getMessage() );
    }
  }

  /**
   * Opens a socket if none is open, trying each A record address of the host in turn until one
   * connects; the last failure is logged and thrown.
   */
  void connect() throws IOException {
    if( socket != null )
      return;
    String proto = ((String)get( "http.proto" )).toLowerCase();
    String host = ((String)get( "http.host" )).toLowerCase();
    int port = parseInt( (String)get( "http.port" ), "Invalid http.port value" );
    // The address of the previous successful connection steers where the rotation below starts.
    String ipaddress = (String)get( "http.host.ipaddress" );
    Dns dns = Dns.getInstance( this );
    Dns.DnsRecordA rr4[] = (Dns.DnsRecordA[])dns.getRecordsByName( host, "A" );
    IOException ioe = null;
    int si = 0;
    // si becomes the index of the first record whose address differs from the previous one. With
    // records a, b, c and previous address a, the tries go b, c, a; if every record matches, si
    // equals the length and the modulo starts again at a.
    if( ipaddress != null ) {
      remove( "http.host.ipaddress" );
      for( si = 0; si < rr4.length && ipaddress.equals( rr4[si].address ); si++ ) {
      }
    }
    for( int di = 0; di < rr4.length; di++ ) {
      ipaddress = rr4[ (si + di) % rr4.length ].address;
      try {
        if( proto.equals( "http" )) {
          socket = new Socket( ipaddress, port );
        } else if( proto.equals( "https" )) {
          SSLSocketFactory ssf = null;
          // The named class must have a static no-argument getDefault declared on it; reflection
          // errors reach the generic catch below and become IOExceptions.
          String htsc = (String)getProperty( "http.tls.sslsocketfactory.classname", null );
          if( htsc != null ) {
            if( LogStream.level >= 4 )
              log.println( "HttpPeer: Using custom SSLSocketFactory: " + htsc );
            Method m = Class.forName( htsc ).getDeclaredMethod( "getDefault" );
            ssf = (SSLSocketFactory)m.invoke( null );
          }
          if( ssf == null )
            ssf = (SSLSocketFactory)SSLSocketFactory.getDefault();
          // TLS is layered on the connection to the address under the host's name, and the
          // platform's trust manager matches the certificate to that name.
          socket = new Socket( ipaddress, port );
          socket = ssf.createSocket( socket, host, port, true );
          SSLParameters params = ((SSLSocket)socket).getSSLParameters();
          params.setEndpointIdentificationAlgorithm( "HTTPS" );
          ((SSLSocket)socket).setSSLParameters( params );
          if( LogStream.level >= 4 )
            log.printf( "%s %x[%s:%d]%n", get( "targetSpn" ), System.identityHashCode( socket ), ipaddress, port );
          // Channel bindings are computed from the server certificate only when none are set;
          // setRedirect removes them when the host changes, so the new server's certificate is
          // used.
          if( !containsKey( "channelBindings" )) {
            X509Certificate cert = HttpX509.getCertFromSocket( (SSLSocket)socket );
            if( cert != null )
              put( "channelBindings", X509.generateChannelBindingsHash( cert ));
          }
        } else {
          throw new IOException( "Protocol not supported: " + proto );
        }
        outputStream = socket.getOutputStream();
        inputStream = socket.getInputStream();
        // Recording the address lets a later reconnect start with a different one, and reset gives
        // the new socket fresh stream wrappers and state.
        put( "http.host.ipaddress", ipaddress );
        reset();
        return;
      } catch( IOException ioException ) {
        ioe = ioException;
      } catch( Exception e ) {
        ioe = new IOException( e.getMessage() );
        ioe.initCause( e );
      }
      // A socket left by a failed attempt is closed, so a later connect starts afresh.
      disconnect();
    }
    if( LogStream.level >= 1 )
      ioe.printStackTrace( log );
    throw ioe;
  }

  int getLocalPort() {
    return socket == null ? -1 : socket.getLocalPort();
  }

  /**
   * Closes the streams and then the socket, ignoring close errors; the socket is nulled and reset
   * runs in any case, so the next use reconnects.
   */
  void disconnect() {
    if( socket == null )
      return;
    try {
      if( outputStream != null )
        outputStream.close();
      if( inputStream != null )
        inputStream.close();
    } catch( IOException ioe ) {
    } finally {
      try {
        socket.close();
      } catch( IOException ioe ) {
      } finally {
        socket = null;
        reset();
      }
    }
  }

  /**
   * Connects on demand and caches one wrapper per connection; reset drops it.
   */
  HttpOutputStream getHttpOutputStream() throws IOException {
    if( socket == null )
      connect();
    if( httpOutputStream == null )
      httpOutputStream = new HttpOutputStream( outputStream );
    return httpOutputStream;
  }

  HttpInputStream getHttpInputStream() throws IOException {
    if( socket == null )
      connect();
    if( httpInputStream == null )
      httpInputStream = new HttpInputStream( inputStream );
    return httpInputStream;
  }

  /**
   * Writes one request. User-Agent and Connection: keep-alive are added only when absent, Host is
   * always set (the port is left out only for 80), and stored cookies go into Cookie. Chunked
   * sends get Transfer-Encoding, a last non-chunked buffer of 12 bytes gets Content-Length: 12,
   * and a null body gets Content-Length: 0.
   */
  void send( HttpRequest req, ByteBuffer bb, int flags ) throws IOException {
    if( connectionClose )
      throw new IOException( "Server sent Connection: close" );
    if( socket == null )
      connect();
    HeaderList headerList = req.getHeaderList();
    if( headerList.getHeader( "User-Agent" ) == null )
      headerList.set( "User-Agent", "Java/" + System.getProperty( "java.version" ) + " Ralroto/" + License.RALROTO_VERSION_MINOR );
    String host = (String)get( "http.host" );
    int port = parseInt( (String)get( "http.port" ), "Invalid http.port value" );
    headerList.set( "Host", host + (port == 80 ? "" : ":" + port) );
    if( headerList.getHeader( "Connection" ) == null )
      headerList.set( "Connection", "keep-alive" );
    if( cookieList != null ) {
      try {
        String cookie = cookieList.getCookieHeader( req.getPath(), CookieList.EXCLUDES_REQUEST );
        if( cookie != null )
          headerList.append( "Cookie", cookie );
      } catch( CookieException ce ) {
        throw new HttpException( "Failed to build Cookie header", ce );
      }
    }
    if( bb != null ) {
      if( (flags & FLAGS_IS_CHUNKED) == FLAGS_IS_CHUNKED )
        headerList.set( "Transfer-Encoding", "chunked" );
      else if( (flags & FLAGS_IS_LAST) == FLAGS_IS_LAST )
        headerList.set( "Content-Length", "" + bb.getLength() );
    } else {
      headerList.set( "Content-Length", "0" );
    }
    HttpOutputStream out = new HttpOutputStream( outputStream );
    req.write( out );
    if( bb != null ) {
      if( bb == BB_EMPTY_CHUNK )
        out.write( HttpOutputStream.ZEROLBLB, 0, 5 );
      else
        bb.write( out, bb.getIndex(), false );
    }
    out.close();
  }

  /**
   * Reads the status line and headers into req, merges every Set-Cookie into the connection's
   * cookie list, and notes whether the server asked to close.
   */
  void recv( HttpRequest req ) throws IOException {
    req.read( getHttpInputStream() );
    HeaderList hlist = req.getHeaderList();
    for( HeaderList.Header header: hlist ) {
      if( header.key != null && header.key.equalsIgnoreCase( "Set-Cookie" )) {
        try {
          if( cookieList == null )
            cookieList = new CookieList();
          cookieList.addAll( HeaderList.toAsciiString( header.val ));
        } catch( CookieException ce ) {
          throw new HttpException( "Failed to parse Set-Cookie header", ce );
        }
      }
    }
    connectionClose = hlist.getHeaderString( "Connection", "close", true ) != null;
  }

  /**
   * Runs the request until a status of 201 or below, an error, or a chunked piece that is not the
   * last. ST_START sends the request as is, and a 401 offering an empty NTLM challenge starts
   * sign-on. ST_AUTH0 makes the first token without asking; ST_AUTH1 sends a token and answers the
   * server's challenge; ST_AUTH2 replays the full request with the final token. ST_STREAMING
   * writes later chunks. The NTLM provider lives only for this call and is disposed in the finally
   * block.
   */
  void sendrecv( HttpRequest req, ByteBuffer bb, int flags ) throws IOException {
    // rlimit counts down across redirects: setRedirect receives the value from before the
    // decrement and fails once it is 0, so the default of 5 allows five redirects and the sixth
    // fails.
    int rlimit = redirectLimit < 0 ? 5 : redirectLimit;
    boolean followRedirects = rlimit > 0;
    boolean isChunked = (flags & FLAGS_IS_CHUNKED) > 0;
    HeaderList headers = null;
    SecurityProvider provider = null;
    try {
      byte[] token = null;
      for( ;; ) {
        if( LogStream.level >= 4 )
          log.println( "HttpPeer: " + stateNames[ state ] );
        if( state == ST_START ) {
          /*
           *  Send the request and follow any redirects.
           */
          send( req, bb, flags );
          logreq( log, req );
          // The response to an unfinished chunked body is left unread; the caller's next call
          // enters ST_STREAMING with the next piece.
          if( isChunked && (flags & FLAGS_IS_LAST) == 0 ) {
            state = ST_STREAMING;
            return;
          }
          // headers keeps the headers as sent, so a redirect can resend them.
          headers = req.reset( null );
          recv( req );
          logreq( log, req );
          if( req.status == 401 ) {
            token = req.getHeaderList().getHeaderBytesBase64( "WWW-Authenticate", "NTLM", true );
            // An NTLM scheme with an empty token is the server's offer to start; any other 401 is
            // an error.
            if( token != null && token.length == 0 ) {
              Map props = getFilteredProperties( this, NtlmSecurityProvider.KEYS_INIT );
              provider = new NtlmSecurityProvider( props );
              try {
                token = provider.initSecContext( token, 0, token.length );
                if( LogStream.level >= 4 )
                  log.println( "HttpPeer: initSecContext: " + this );
              } catch( SecurityProviderException spe ) {
                throw new IOException( spe.getMessage(), spe );
              }
              // The 401 body is drained so the next response can be read from the same connection.
              req.getInputStream().skip( Integer.MAX_VALUE );
              req.reset( null );  // we don't need to send the headers here
              req.getHeaderList().set( "Authorization", "NTLM " + Base64.encode( token ));
              state = ST_AUTH1;
            } else {
              throw new HttpException( req.status, "WWW-Authenticate header not found or invalid" );
            }
          } else if( req.status == 302 || req.status == 301 ) {
            // setRedirect reconnects if needed, points the request at the new location and
            // restores the saved headers, and the loop then sends again from ST_START.
            setRedirect( req, headers, rlimit--, followRedirects );
            state = ST_START;
          } else if( req.status > 201 ) {
            throw new HttpException( req.status, req.statusMessage );
          } else {
            state = ST_COMPLETE;
            return;
          }
        } else if( state == ST_AUTH0 ) {
          // Proactive sign-on makes the first token from an empty input without waiting for a 401.
          Map props = getFilteredProperties( this, NtlmSecurityProvider.KEYS_INIT );
          provider = new NtlmSecurityProvider( props );
          token = new byte[0];
          try {
            token = provider.initSecContext( token, 0, token.length );
            if( LogStream.level >= 4 )
              log.println( "HttpPeer: initSecContext: " + this );
          } catch( SecurityProviderException spe ) {
            throw new IOException( spe.getMessage(), spe );
          }
          req.getHeaderList().set( "Authorization", "NTLM " + Base64.encode( token ));
          state = ST_AUTH1;
        } else if( state == ST_AUTH1 ) {
          /*
           *  For chunked requests we just send an empty chunk to get the
           *  next token.
           */
          ByteBuffer body = bb;
          // A proactive leg sends no body (Content-Length: 0), while a non-chunked reactive leg
          // sends the full body again.
          if( isChunked )
            body = BB_EMPTY_CHUNK;
          else if( proactiveSsp != null )
            body = null;
          send( req, body, flags );
          logreq( log, req );
          HeaderList sent = req.reset( null );
          // A proactive exchange starts here, so these are the headers its replay resends.
          if( headers == null )
            headers = sent;
          recv( req );
          logreq( log, req );
          if( req.status == 401 ) {
            token = req.getHeaderList().getHeaderBytesBase64( "WWW-Authenticate", "NTLM", true );
            if( token != null && token.length >= 40 ) {  // don't retry on 401 without an NTLM challenge
              try {
                token = provider.initSecContext( token, 0, token.length );
                if( LogStream.level >= 4 )
                  log.println( "HttpPeer: initSecContext: " + this );
              } catch( SecurityProviderException spe ) {
                throw new IOException( spe.getMessage(), spe );
              }
              req.getInputStream().skip( Integer.MAX_VALUE );
              // The headers saved before the handshake come back, with the final token added, for
              // the replay in ST_AUTH2.
              req.reset( headers );
              req.getHeaderList().set( "Authorization", "NTLM " + Base64.encode( token ));
              state = ST_AUTH2;
            } else {
              throw new HttpException( req.status, "WWW-Authenticate header not found or invalid" );
            }
          } else {
            // Any answer to the token other than a further challenge is an error, including a 200.
            throw new HttpException( req.status, req.statusMessage );
          }
        } else if( state == ST_AUTH2 ) {
          /*
           *  This is always the authenticated replay of the request.
           */
          send( req, bb, flags );
          logreq( log, req );
          if( isChunked && (flags & FLAGS_IS_LAST) == 0 ) {
            state = ST_STREAMING;
            return;
          }
          // For a non-chunked body or a last piece the response is read now; a 401 here falls into
          // the error branch.
          req.reset( null );
          recv( req );
          logreq( log, req );
          if( req.status == 302 || req.status == 301 ) {
            // The token is spent; the redirected request goes without it and signs on again.
            headers.remove( "Authorization" );
            setRedirect( req, headers, rlimit--, followRedirects );
            state = ST_START;
          } else if( req.status > 201 ) {
            throw new HttpException( req.status, req.statusMessage );
          } else {
            state = ST_COMPLETE;
            return;
          }
        } else if( state == ST_STREAMING ) {
          /*
           *  Write the next chunk; after the last one read the response.
           */
          bb.write( outputStream, bb.getIndex(), false );

          // Each later piece is written straight to the socket, bypassing send, so no headers are
          // added. Only the final piece goes on to read the response; otherwise the state stays
          // ST_STREAMING.
          if( (flags & FLAGS_IS_LAST) == 0 )
            return;

          req.reset( null );
          recv( req );
          logreq( log, req );

          // The body has already been streamed away and cannot be replayed, so a 401 or redirect
          // is reported as an HttpRetryException carrying the Location, if any, for the caller to
          // retry.
          if( req.status == 401 || req.status == 302 || req.status == 301 ) {
            String msg = req.status + " " + req.statusMessage + ": Cannot auto-retry if chunked streaming started";
            String location = null;
            if( req.status == 302 || req.status == 301 ) {
              location = req.getHeaderList().getHeaderString( "Location" );
              if( location == null )
                throw new HttpException( req.status, "No Location header" );
            } else {
              msg += " (see http.proactive.ssp)";
            }
            throw new HttpRetryException( req.status, msg, location );
          } else if( req.status > 201 ) {
            throw new HttpException( req.status, req.statusMessage );
          }

          state = ST_COMPLETE;
          return;
        } else {
          throw new IOException( "Unexpected state: " + stateNames[state] );
        }
      }
    } finally {
      // Disposal errors are ignored so they do not hide the outcome of the request.
      if( provider != null ) {
        try {
          provider.dispose();
        } catch( SecurityProviderException spe ) {
          /* eat it */
        }
      }
    }
  }

  /**
   * Requires a Location header, and when redirects are off the caller gets an HttpRetryException
   * carrying it. A relative location is resolved against the current URL. If the authority and
   * protocol are the same, the body is drained and the connection kept; otherwise the connection
   * is closed and the channel bindings are dropped. The new path, query and fragment go into req
   * along with the saved headers, and setURL updates targetSpn.
   */
  private void setRedirect( HttpRequest req, HeaderList headers, int rlimit, boolean followRedirects ) throws IOException {
    String location = req.getHeaderList().getHeaderString( "Location" );
    if( location == null )
      throw new HttpException( req.status, "No Location header" );
    if( !followRedirects ) {
      String msg = req.status + " " + req.statusMessage + ": followRedirects == false";
      throw new HttpRetryException( req.status, msg, location );
    }
    if( rlimit-- == 0 )
      throw new HttpException( req.status, "Too many redirects" );
    URL ourl = getURL( req.getPath() );
    URL nurl = new URL( ourl, location );
    if( ourl.getAuthority().equals( nurl.getAuthority() ) &&  // a different host, port or protocol needs a new connection
        ourl.getProtocol().equals( nurl.getProtocol() )) {
      req.getInputStream().skip( Integer.MAX_VALUE );
      reset();
    } else {
      disconnect();  // invalidates httpInputStream
      remove( "channelBindings" );
    }
    String path = nurl.getPath();
    String query = nurl.getQuery();
    String ref = nurl.getRef();
    String npath = path;
    if( query != null )
      npath += "?" + query;
    if( ref != null )
      npath += "#" + ref;
    if( LogStream.level >= 3 )
      log.println( "HttpPeer: " + req.status + " Redirect: " + nurl );
    setURL( nurl, true );
    req.reset( headers );
    req.setPath( npath );
  }

  /**
   * Level 3 logs the status line and method; level 4 adds the headers through toString.
   */
  private void logreq( LogStream log, HttpRequest req ) {
    if( LogStream.level >= 3 ) {
      StringBuilder sb = new StringBuilder();
      sb.append( "HttpPeer: " ).append( stateNames[state] ).append( ": " );
      if( LogStream.level >= 4 )
        sb.append( req.toString() );
      else
        req.appendString( sb );
      log.println( sb.toString() );
    }
  }
}
