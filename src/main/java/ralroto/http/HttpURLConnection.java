/*
 * Implements a java.net.HttpURLConnection on top of HttpPeer and HttpRequest. connect() builds the
 * peer from a property map, and getInputStream() or getOutputStream() then create a single
 * HttpRequest that shares this connection's HeaderList. Request properties are split by prefix:
 * keys starting with "ralroto." go into the peer property map, and all other keys become HTTP
 * headers. They must be set before connecting. The header getters trigger a GET through
 * getInputStream(), and disconnect() clears the peer, the streams and the request so that a new
 * exchange can start.
 */
package ralroto.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import ralroto.util.Base64;
import ralroto.util.Encdec;

/** HTTP client URL connection.
 */
public class HttpURLConnection extends java.net.HttpURLConnection implements HttpCallback {

  HttpPeer peer;

  /**
   * Parses hex text in blocks of 16 characters, and each block becomes one 8-byte big-endian value
   * written with Encdec. For a 16-byte dst, the input must be exactly 32 hex characters: blocks
   * complete at i=15 and i=31, filling dst[0..7] and dst[8..15]. Any other length, or any non-hex
   * character, ends in an IOException.
   */
  private static byte[] hexCharsToBytes( char[] src, byte[] dst )
    throws IOException
  {
    int ch, i, di, noff = 16;
    long u64 = 0;
    for( i = 0, di = 0; i < src.length && di < dst.length; i++ ) {
      ch = src[i];
      u64 <<= 4;
      if( ch >= '0' && ch <= '9' ) {
        u64 |= ch - '0';
      }
      else if( ch >= 'A' && ch <= 'F' ) {
        u64 |= 10 + ch - 'A';
      }
      else if( ch >= 'a' && ch <= 'f' ) {
        u64 |= 10 + ch - 'a';
      }
      else {
        throw new IOException( "Invalid hex char" );
      }
      // noff marks the index just past the current 16-character block, so a block is flushed every
      // 16 characters.
      if( (i + 1) == noff ) {
        noff += 16;
        Encdec.enc_uint64be( u64, dst, di );
        di += 8;
        u64 = 0;
      }
    }
    // Succeeds only when every character was consumed and dst was filled exactly.
    if( i == src.length && di == dst.length ) {
      return dst;
    }
    throw new IOException( "Invalid hex string size" );
  }
  HeaderList headers = null;
  HttpRequest request = null;
  private Map props = null;
  private InputStream inputStream = null;
  private OutputStream outputStream = null;

  /** Create an HttpURLConnection for the specified URL. */
  public HttpURLConnection( URL url ) {
    super( url );
  }

  /** Returns the value for the header field specified by name, or null 
   * if it does not exist. */
  public String getHeaderField( String name ) {
    // Reading any header sends the GET request first if it has not been sent yet. Failures,
    // including a non-GET method with no request yet, are swallowed and reported as null.
    try {
      getInputStream();
      if( request == null ) {
        return null;
      }
      return request.getHeaderList().getHeaderString( name );
    }
    catch( IOException ioe ) { }
    return null;
  }

  /** Get header fields. */
  public Map getHeaderFields() {
    try {
      getInputStream();
      if( request == null ) {
        return null;
      }
      return request.getHeaderList().getHeaderMap();
    }
    catch( IOException ioe ) { }
    return null;
  }

  /** Returns the value for the header field at index. */
  public String getHeaderField( int index ) {
    try {
      getInputStream();
      if( request == null ) {
        return null;
      }
      return request.getHeaderList().getHeaderString( index );
    }
    catch( IOException ioe ) { }
    return null;
  }

  /** Returns the key for the header field at index. */
  public String getHeaderFieldKey( int index ) {
    try {
      getInputStream();
      if( request == null ) {
        return null;
      }
      return request.getHeaderList().getHeaderKeyString( index );
    }
    catch( IOException ioe ) { }
    return null;
  }

  /**
   * Nothing happens on completion, because the streams are taken from the request directly in
   * getInputStream() and getOutputStream().
   */
  public void requestComplete( HttpPeer peer, HttpRequest request )
    throws IOException
  {
  }

  private Map getProps() {
    if( props == null ) {
      props = new HashMap();
    }
    return props;
  }

  /** Opens a communications link to the resource referenced by this URL, 
   * if such a connection has not already been established. */
  public void connect() throws IOException {
    // A second call is a no-op while a peer exists, so the properties are read only once per
    // connection.
    if( peer != null ) {
      return;
    }
    getProps();
    if( !getFollowRedirects() ) {
      // When redirects are not followed, the peer gets a redirect limit of zero.
      props.put( "http.redirect.limit", "0" );
    }
    // The domain name comes from the ralroto property, with the NTLM domain system property as the
    // fallback.
    String dname = System.getProperty( "ralroto.domain.dns.name" );
    if( dname == null ) {
      dname =  System.getProperty( "http.auth.ntlm.domain" );
    }
    if( dname != null ) {
      props.put( "domain.dns.name", dname );
    }
    peer = new HttpPeer( props, url );
    connected = true;
  }

  /** Indicates that other requests to the server are unlikely in the near 
   * future. */
  public void disconnect() {
    if( peer == null ) {
      return;
    }
    // The headers list is kept, but the request and both streams are cleared, so the next stream
    // call builds a new request on a new peer.
    peer.disconnect();
    peer = null;
    connected = false;
    inputStream = null;
    outputStream = null;
    request = null;
  }

  /** Indicates if this connection is going through a proxy. */
  public boolean usingProxy() {
    return false;
  }

  HeaderList getHeaderList() {
    if( headers == null ) {
      headers = new HeaderList();
    }
    return headers;
  }

  /**
   * After connect() this throws IllegalStateException, so both peer properties and headers must be
   * set before the first stream or header access.
   */
  private void setRequestProperty0( String key, String value, boolean overwrite ) {
    if( connected ) {
      throw new IllegalStateException( "Already connected" );
    }
    if( key.startsWith( "ralroto." )) {
      Map props = getProps();
      // Strips the 8-character "ralroto." prefix. The overwrite check below then uses the stripped
      // key.
      key = key.substring( 8 ).trim();
      if( overwrite == false ) {
        if( props.containsKey( key )) {
          return;
        }
      }
      // channelBindings is Base64 text holding 32 hex characters, stored as 16 raw bytes. If
      // parsing fails, it falls through and is stored as a plain string like any other property.
      if( "channelBindings".equals( key )) {
        try {
          String str = new String( Base64.decode( value ));
          props.put( "channelBindings", hexCharsToBytes( str.toCharArray(), new byte[ 16 ] ));
          return;
        }
        catch( IOException ioe ) { }
      }
      try {
        // Property values are Base64-encoded UTF-8 and are trimmed. An empty key or value is
        // silently dropped.
        value = new String( Base64.decode( value ), "UTF-8" ).trim();
        if( key.length() > 0 && value.length() > 0 ) {
          props.put( key, value );
        }
      }
      catch( UnsupportedEncodingException uee ) { }
      return;
    }
    HeaderList hlist = getHeaderList();
    if( overwrite == false ) {
      if( hlist.getHeader( key ) != null ) {
        return;
      }
    }
    hlist.append( key, value );
  }

  /** Adds a general request property specified by a 
   * key-value pair.  This method will not overwrite 
   * existing values associated with the same key. */
  public void addRequestProperty( String key, String value ) {
    setRequestProperty0( key, value, false );
  }

  /** Sets a general request property specified by a 
   * key-value pair. */
  public void setRequestProperty( String key, String value ) {
    setRequestProperty0( key, value, true );
  }

  /** Returns an input stream that reads from this open connection. */
  public InputStream getInputStream() throws IOException {
    if( inputStream == null ) {
      if( request == null ) {
        // Only GET may open a request here. For POST, getOutputStream() must be called first, and
        // its request is then reused by the branch below.
        if( method.equals( "GET" ) == false ) {
          throw new IOException( "Invalid call for method " + method );
        }
        if( peer == null ) {
          connect();
        }
        String query, path = url.getPath();
        if(( query = url.getQuery()) != null ) {
          path += '?' + query;
        }
        HttpRequest req = new HttpRequest( method, path );
        req.setPeer( peer );
        req.setRequestCompleteCallback( this );
        req.setHeaderList( getHeaderList() );
        try {
          peer.sendrecv( req, null, HttpPeer.FLAGS_IS_LAST );
        }
        finally {
          // The stream is captured even when sendrecv throws, while request is assigned only after
          // sendrecv returns.
          inputStream = req.getInputStream();
        }
        request = req;
      }
      // Reached when getOutputStream() already created the request, so the response stream comes
      // from that request.
      if( inputStream == null ) {
        inputStream = request.getInputStream();
      }
    }
    return inputStream;
  }

  /** Returns an output stream that writes to this connection. */
  public OutputStream getOutputStream() throws IOException {
    if( outputStream == null ) {
      if( request == null ) {
        if( peer == null ) {
          connect();
        }
        // Asking for an output stream turns a GET into a POST. Other methods are kept as they are.
        if( method.equals( "GET" )) {
          method = "POST";
        }
        String query, path = url.getPath();
        if(( query = url.getQuery()) != null ) {
          path += '?' + query;
        }
        HttpRequest req = new HttpRequest( method, path );
        req.setPeer( peer );
        req.setRequestCompleteCallback( this );
        req.setHeaderList( getHeaderList() );
        // headers is non-null here because getHeaderList() was just called. A form content type is
        // added only when the caller set none.
        if( method.equals( "POST" ) && headers.getHeader( "Content-Type" ) == null ) {
          headers.set( "Content-Type", "application/x-www-form-urlencoded" );
        }
        request = req;
      }
      HttpOutputStream out = (HttpOutputStream)request.getOutputStream();
      // chunkLength comes from setChunkedStreamingMode and is -1 by default, so chunking is
      // enabled only when the caller asked for it.
      if( chunkLength > 0 ) {
       out.setChunked( true );
       out.chunkMax = chunkLength;
      }
      outputStream = out;
    }
    return outputStream;
  }
}
