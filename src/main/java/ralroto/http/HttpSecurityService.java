/*
 * Guards each request. Logout and excluded paths pass through unprotected, and a session already
 * holding a provider passes as that user. Any other request must complete an NTLM handshake over
 * several requests. Between CHALLENGE and AUTHENTICATE the provider waits in handshakes, keyed by
 * client address and port. Each new handshake gets its own NtlmSecurityProvider, built from a copy
 * of the filter settings plus the certificate's channel bindings hash on TLS requests. A completed
 * provider goes into the HTTP session. Any failure goes to onException and then to the fallback or
 * a 403.
 */
package ralroto.http;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import ralroto.ntlm.NtlmSecurityProvider;
import ralroto.security.Properties;
import ralroto.security.SecurityProvider;
import ralroto.security.SecurityProviderException;
import ralroto.security.X509;
import ralroto.util.Base64;
import ralroto.util.CacheMap;
import ralroto.util.Csv;
import ralroto.util.LogStream;

/**
 * A servlet filter that signs the user on with NTLM. The handshake of a connection is kept by its
 * connection id; once complete, the session keeps the provider under ralroto.provider.state and
 * the request goes on as an HttpSecurityServletRequest. Settings (the filter's init-params):
 * excludes (wildcard paths after the context path that need no sign-on), logout.path,
 * fallback.location (where a refused sign-on goes, else 403), ntlm.logon.classname (the domain
 * controller), domain.dns.name, and the bindings.cert.* sources of the service's certificate.
 */
public class HttpSecurityService implements Filter {

  String name;
  ServletContext servletContext;
  Properties serviceProperties;
  String[] serviceExcludes;
  String logoutPath;
  String serviceFallback;
  byte[] channelBindings;
  /**
   * Providers waiting for the client's AUTHENTICATE, keyed by getConnectionId; an entry is removed
   * as soon as the next token from that connection arrives.
   */
  CacheMap<String,SecurityProvider> handshakes = new CacheMap<String,SecurityProvider>( "HttpSecurityService: handshakes", 120, 60 );

  @Override
  public void init( FilterConfig config ) throws ServletException {
    // Copies every init-param into a map, so the container path and direct calls to init(name,
    // context, props) end in the same setup.
    Map props = new HashMap();
    Enumeration<String> names = config.getInitParameterNames();
    while( names.hasMoreElements() ) {
      String key = names.nextElement();
      props.put( key, config.getInitParameter( key ));
    }
    try {
      init( config.getFilterName(), config.getServletContext(), props );
    } catch( SecurityProviderException spe ) {
      throw new ServletException( spe.getMessage(), spe );
    }
  }

  public void init( String name, ServletContext servletContext, Map props ) throws SecurityProviderException {
    this.name = name;
    this.servletContext = servletContext;
    onPropertiesUpdate( props );
  }

  protected void onPropertiesUpdate( Map props ) throws SecurityProviderException {
    serviceProperties = new Properties( props );
    serviceExcludes = null;
    try {
      String ex = (String)props.get( "excludes" );
      // A blank or absent excludes leaves serviceExcludes null, which doFilter treats as no
      // exclusions.
      if( ex != null && ex.trim().length() > 0 )
        serviceExcludes = Csv.parseRow( ex, ',', 5 );
    } catch( IOException ioe ) {
      throw new SecurityProviderException( 0, ioe.getMessage(), ioe );
    }
    logoutPath = (String)props.get( "logout.path" );
    serviceFallback = (String)props.get( "fallback.location" );
    // Cleared so that the next TLS handshake works out the certificate hash again under the new
    // settings.
    channelBindings = null;
  }

  @Override
  public void destroy() {
  }

  /**
   * Told of a refused sign-on before the request is sent to the fallback location.
   */
  protected void onException( SecurityProviderException spe, HttpServletRequest req, HttpServletResponse rsp, SecurityProvider sp ) throws SecurityProviderException {
    if( LogStream.level >= 2 )
      LogStream.getInstance().println( "HttpSecurityService: " + getConnectionId( req ) + ": " + spe.getMessage() );
    // Disposes the provider of the failed handshake, when one was made.
    if( sp != null )
      sp.dispose();
  }

  /**
   * The client's address and port: an NTLM handshake belongs to one connection.
   */
  protected String getConnectionId( HttpServletRequest req ) throws SecurityProviderException {
    if( req.getRemoteAddr() == null )
      throw new SecurityProviderException( 0, "Remote address unknown" );
    return req.getRemoteAddr() + ":" + req.getRemotePort();
  }

  /**
   * The request path with the context path in front of it.
   */
  protected String getRequestPath( HttpServletRequest req ) {
    // Both the excludes test and the logout test go through this, so an override changes both.
    return req.getRequestURI();
  }

  /**
   * The index of the first pattern that matches str, or -1. A '*' matches any run of characters.
   */
  protected int matchWildcard( String[] patterns, String str ) {
    for( int pi = 0; pi < patterns.length; pi++ ) {
      StringBuilder regex = new StringBuilder();
      for( String part: patterns[pi].split( "\\*", -1 )) {
        if( regex.length() > 0 )
          regex.append( ".*" );
        regex.append( java.util.regex.Pattern.quote( part ));
      }
      // matches needs the whole string to match, so a pattern with no '*' is an exact path.
      if( str.matches( regex.toString() ))
        return pi;
    }
    return -1;
  }

  /**
   * True for the logout path; the session's sign-on is dropped.
   */
  protected boolean isLogout( HttpServletRequest req ) throws ServletException {
    // The logout path is compared with the full URI including the context path, exactly and with
    // no wildcards.
    if( logoutPath == null || !getRequestPath( req ).equals( req.getContextPath() + logoutPath ))
      return false;
    HttpSession ssn = req.getSession( false );
    if( ssn != null )
      ssn.removeAttribute( "ralroto.provider.state" );
    return true;
  }

  @Override
  public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain ) throws IOException, ServletException {
    HttpServletRequest req = (HttpServletRequest)request;
    HttpServletResponse rsp = (HttpServletResponse)response;
    // The path after the context path, the form in which the excludes patterns are written.
    String rpath = getRequestPath( req ).substring( req.getContextPath().length() );
    if( isLogout( req ) || (serviceExcludes != null && matchWildcard( serviceExcludes, rpath ) >= 0) ) {
      chain.doFilter( new HttpSecurityServletRequest( req, null, false ), response );
      return;
    }
    HttpSession ssn = req.getSession( false );
    // A session created elsewhere without the attribute counts as not signed on.
    SecurityProvider sp = ssn == null ? null : (SecurityProvider)ssn.getAttribute( "ralroto.provider.state" );
    if( sp != null ) {
      chain.doFilter( new HttpSecurityServletRequest( req, sp, true ), response );
      return;
    }
    String auth = req.getHeader( "Authorization" );
    // With no NTLM token yet, the answer is 401 with a bare "NTLM" header, which starts the
    // handshake; any other scheme, such as Basic, gets the same answer.
    if( auth == null || !auth.regionMatches( true, 0, "NTLM ", 0, 5 )) {
      rsp.setHeader( "WWW-Authenticate", "NTLM" );
      rsp.sendError( 401 );
      return;
    }
    String connectionId = null;
    try {
      connectionId = getConnectionId( req );
      byte[] token = Base64.decode( auth.substring( 5 ).trim() );
      // Byte 8 is the NTLM message type. A NEGOTIATE (1) always starts a fresh provider and drops
      // any half-done one for this connection; any other token resumes the waiting provider. A
      // token of 8 bytes or fewer also takes the lookup path and is then refused by the provider's
      // own checks.
      sp = token.length > 8 && token[8] == 1 ? null : handshakes.get( connectionId );
      // Removed whatever happens next: after a success it is put back only if another round is
      // needed, and after a failure it is gone.
      handshakes.remove( connectionId );
      if( sp == null ) {
        Properties props = new Properties( serviceProperties );
        // On TLS requests the acceptor gets the hash of this server's certificate, and
        // acceptSecContext then requires the client's AUTHENTICATE to carry the same value.
        if( req.isSecure() )
          props.put( "channelBindings", getChannelBindings( req ));
        sp = new NtlmSecurityProvider( props );
      }
      // A non-null result is a CHALLENGE to send back; null means the AUTHENTICATE was accepted.
      token = sp.acceptSecContext( token, 0, token.length );
      if( token != null ) {
        handshakes.put( connectionId, sp );
        rsp.setHeader( "WWW-Authenticate", "NTLM " + Base64.encode( token ));
        rsp.sendError( 401 );
        return;
      }
    } catch( SecurityProviderException spe ) {
      try {
        // An exception from onException is only logged, so the fallback response is still sent.
        onException( spe, req, rsp, sp );
      } catch( SecurityProviderException spe2 ) {
        if( LogStream.level >= 1 )
          spe2.printStackTrace( LogStream.getInstance() );
      }
      if( serviceFallback != null )
        rsp.sendRedirect( serviceFallback );
      else
        rsp.sendError( 403 );
      return;
    }
    // Creates the session if needed; later requests in it skip the handshake until logout or until
    // the session ends.
    req.getSession( true ).setAttribute( "ralroto.provider.state", sp );
    chain.doFilter( new HttpSecurityServletRequest( req, sp, true ), response );
  }

  /**
   * The channel bindings hash of the service's own certificate, learned once.
   */
  private synchronized byte[] getChannelBindings( HttpServletRequest req ) throws SecurityProviderException {
    // Worked out once under the instance lock and reset only by onPropertiesUpdate, so all TLS
    // handshakes share one value.
    if( channelBindings == null ) {
      try {
        // A URL for this server, built from the request's scheme and the local address and port,
        // used to fetch the server's own certificate.
        URL url = new URL( req.getScheme(), req.getLocalAddr(), req.getLocalPort(), "/" );
        channelBindings = X509.generateChannelBindingsHash( HttpX509.getServiceCertificate( serviceProperties, serviceProperties, url ));
      } catch( SecurityProviderException spe ) {
        // A SecurityProviderException passes through unchanged; anything else is wrapped in one.
        throw spe;
      } catch( Exception e ) {
        throw new SecurityProviderException( 0, "Failed to make channel bindings", e );
      }
    }
    return channelBindings;
  }
}
