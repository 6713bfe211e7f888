/*
 * Holds one HTTP exchange: the request line and headers to send and, after read, the status and
 * response headers in the same object. reset swaps the header list and returns the old one, which
 * HttpPeer uses to save headers across a sign-on or redirect. The body streams are the peer's
 * cached streams, set up for each response from its headers.
 */
package ralroto.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class HttpRequest {

  String version;
  String method;
  String path;
  HeaderList headers = null;
  HttpPeer peer = null;
  int status;
  String statusMessage;
  HttpCallback requestCompleteCallback = null;

  HttpRequest( String method, String path ) {
    this.method = method;
    setPath( path );
    reset( null );
  }

  /**
   * Trimmed, and a null or blank path becomes "/".
   */
  void setPath( String path ) {
    if( path != null ) {
      path = path.trim();
      if( path.length() == 0 )
        path = null;
    }
    this.path = (path == null) ? "/" : path;
  }

  String getPath() {
    return path;
  }

  void setPeer( HttpPeer peer ) {
    this.peer = peer;
  }

  HttpPeer getPeer() {
    return peer;
  }

  void setHeaderList( HeaderList headers ) {
    this.headers = headers;
  }

  HeaderList getHeaderList() {
    return headers;
  }

  /**
   * Returns the header list it replaces and installs nhdrs, or an empty list when nhdrs is null;
   * status -1 marks that no response has been read yet, which appendString tests.
   */
  HeaderList reset( HeaderList nhdrs ) {
    HeaderList rhdrs = this.headers;
    this.version = "HTTP/1.1";
    if( nhdrs == null )
      nhdrs = new HeaderList();
    this.headers = nhdrs;
    this.status = -1;
    this.statusMessage = null;
    return rhdrs;
  }

  void setRequestCompleteCallback( HttpCallback requestCompleteCallback ) {
    this.requestCompleteCallback = requestCompleteCallback;
  }

  void requestComplete() throws IOException {
    if( peer != null && requestCompleteCallback != null )
      requestCompleteCallback.requestComplete( peer, this );
  }

  void write( HttpOutputStream out ) throws IOException {
    out.writeLine( method + ' ' + path + ' ' + version );
    headers.write( out );
    out.writeLine( "" );
  }

  /**
   * Parses the status line by its first two spaces: "HTTP/1.1 404 Not Found" gives version
   * "HTTP/1.1", status 404 and message "Not Found". Both spaces are required. The status line is
   * kept as the first header, with a null key, which recv skips.
   */
  void read( HttpInputStream in ) throws IOException {
    String command = in.readLine();
    if( command == null )
      throw new IOException( "The input stream has closed" );
    int se, ve = command.indexOf( ' ' );
    if( ve > 0 ) {
      this.version = command.substring( 0, ve++ );
      if( (se = command.indexOf( ' ', ve )) > ve ) {
        this.status = HttpPeer.parseInt( command.substring( ve, se++ ), "Invalid HTTP status code" );
        if( command.length() > se )
          this.statusMessage = command.substring( se );
        this.headers = new HeaderList();
        this.headers.append( null, command );
        this.headers.read( in );
        return;
      }
    }
    throw new HttpException( "Invalid HTTP response" );
  }

  OutputStream getOutputStream() throws IOException {
    if( peer == null )
      throw new IOException( "HttpPeer must be set before OutputStream can be retrieved" );
    HttpOutputStream out = peer.getHttpOutputStream();
    out.request = this;
    return out;
  }

  InputStream getInputStream() throws IOException {
    if( peer == null )
      throw new IOException( "HttpPeer must be set before InputStream can be retrieved" );
    HttpInputStream in = peer.getHttpInputStream();
    in.request = this;
    // The connection's stream is shared, so each response's body starts afresh.
    in.total = 0;
    in.setChunked( false );
    // Content-Length takes precedence over chunked; with neither, no limit or chunking is set.
    String value = getHeaderList().getHeaderString( "Content-Length" );
    if( value != null ) {
      int contentLength = HttpPeer.parseInt( value, "Invalid Content-Length value" );
      in.setRemaining( contentLength );
    } else if( getHeaderList().getHeaderString( "Transfer-Encoding", "chunked", true ) != null ) {
      in.setChunked( true );
    }
    return in;
  }

  StringBuilder appendString( StringBuilder sb ) {
    if( sb == null )
      sb = new StringBuilder();
    // A positive status means a response has been read, so it leads and the request goes in
    // parentheses.
    if( status > 0 ) {
      sb.append( version ).append( ' ' ).append( status );
      if( statusMessage != null )
        sb.append( ' ' ).append( statusMessage );
      sb.append( " (" );
      sb.append( method );
      sb.append( ' ' ).append( path );
      sb.append( ')' );
    } else {
      sb.append( method );
      sb.append( ' ' ).append( path );
    }
    return sb;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    appendString( sb );
    sb.append( " [" ).append( headers ).append( ']' );
    return sb.toString();
  }
}
