/*
 * The start: runs the filters in Jetty, the host that loads them, on a loopback port, with the
 * stand-in domain controller and the stand-in Duo service. The filter and its init-params come
 * from stubs/start.properties, each key=value argument overriding one. Jetty serves Page behind
 * the filter. The Duo SDK pins Duo's own CA certificates, so the filter's duoClient is replaced
 * after init by a Client that pins the stand-in's certificate (stubs/keystore.p12).
 */
package ralroto.http;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;

import com.duosecurity.Client;

import ralroto.util.Base64;

public class Start {

  public static final String KEYSTORE = "stubs/keystore.p12";
  public static final String PASSWORD = "changeit";

  static {
    // A default JVM trusts its bundled CA list. This instead sets the process-wide trust store to
    // the stub keystore, so default client connections in this JVM trust only its certificates.
    System.setProperty( "javax.net.ssl.trustStore", KEYSTORE );
    System.setProperty( "javax.net.ssl.trustStorePassword", PASSWORD );
    System.setProperty( "javax.net.ssl.trustStoreType", "PKCS12" );
  }

  /**
   * The protected page: the method, the signed-on user, the content type and the request's body.
   */
  public static class Page extends HttpServlet {
    @Override
    protected void service( HttpServletRequest req, HttpServletResponse rsp ) throws IOException {
      rsp.setContentType( "text/plain" );
      rsp.getOutputStream().print( req.getMethod() + " " + req.getRemoteUser() + " " + req.getContentType() + "\n" );
      req.getInputStream().transferTo( rsp.getOutputStream() );
    }
  }

  public static KeyStore keyStore() throws Exception {
    KeyStore ks = KeyStore.getInstance( "PKCS12" );
    try( FileInputStream in = new FileInputStream( KEYSTORE )) {
      ks.load( in, PASSWORD.toCharArray() );
    }
    return ks;
  }

  static SSLContext sslContext() throws Exception {
    KeyManagerFactory kmf = KeyManagerFactory.getInstance( "SunX509" );
    kmf.init( keyStore(), PASSWORD.toCharArray() );
    SSLContext ssl = SSLContext.getInstance( "TLS" );
    ssl.init( kmf.getKeyManagers(), null, null );
    return ssl;
  }

  /**
   * Starts Jetty on 127.0.0.1 (port 0 takes a free one) with the filter that settings name.
   */
  @SuppressWarnings( "unchecked" )
  static FilterHolder start( Properties settings, boolean https ) throws Exception {
    Server server = new Server();
    ServerConnector connector = new ServerConnector( server );
    if( https ) {
      SslContextFactory.Server scf = new SslContextFactory.Server();
      scf.setKeyStorePath( KEYSTORE );
      scf.setKeyStorePassword( PASSWORD );
      connector = new ServerConnector( server, scf );
    }
    connector.setHost( "127.0.0.1" );
    connector.setPort( Integer.parseInt( settings.getProperty( "port", "0" )));
    server.addConnector( connector );
    ServletContextHandler context = new ServletContextHandler( ServletContextHandler.SESSIONS );
    context.setContextPath( settings.getProperty( "context.path", "/app" ));
    FilterHolder filter = new FilterHolder( (Class<? extends Filter>)Class.forName( settings.getProperty( "filter.class" )));
    for( String key: settings.stringPropertyNames() )
      filter.setInitParameter( key, settings.getProperty( key ));
    context.addFilter( filter, "/*", EnumSet.of( DispatcherType.REQUEST ));
    // Page answers every path under the context, so /public/x, /logout and the fallback page all
    // echo just as the protected page does.
    context.addServlet( Page.class, "/*" );
    server.setHandler( context );
    server.start();
    return filter;
  }

  static int port( FilterHolder filter ) {
    return ((ServerConnector)filter.getServletHandler().getServer().getConnectors()[0]).getLocalPort();
  }

  /**
   * Starts the stand-in Duo service for the settings' client id and secret.
   */
  static DuoServiceStub startDuo( Properties settings ) throws Exception {
    HashSet<String> denied = new HashSet<String>();
    for( String acct: settings.getProperty( "duo.stub.deny", "" ).split( "," ))
      denied.add( acct.trim() );
    DuoServiceStub duo = new DuoServiceStub( settings.getProperty( "duo.clientId" ), settings.getProperty( "duo.clientSecret" ), denied, sslContext() );
    settings.setProperty( "duo.api.host", duo.apiHost );
    return duo;
  }

  /**
   * A Duo client for apiHost that pins the stand-in's certificate.
   */
  static Client duoClient( Properties settings, String apiHost ) throws Exception {
    byte[] spki = keyStore().getCertificate( "server" ).getPublicKey().getEncoded();
    String pin = "sha256/" + Base64.encode( MessageDigest.getInstance( "SHA-256" ).digest( spki ));
    return new Client.Builder( settings.getProperty( "duo.clientId" ), settings.getProperty( "duo.clientSecret" ),
        apiHost, settings.getProperty( "duo.redirect.uri" )).setCACerts( new String[] { pin } ).build();
  }

  public static void main( String[] args ) throws Exception {
    Properties settings = new Properties();
    try( FileInputStream in = new FileInputStream( "stubs/start.properties" )) {
      settings.load( in );
    }
    for( String arg: args )
      settings.setProperty( arg.substring( 0, arg.indexOf( '=' )), arg.substring( arg.indexOf( '=' ) + 1 ));
    DuoServiceStub duo = startDuo( settings );
    FilterHolder filter = start( settings, false );
    if( filter.getFilter() instanceof DuoHttpSecurityService )
      ((DuoHttpSecurityService)filter.getFilter()).duoClient = duoClient( settings, duo.apiHost );
    System.out.println( "Serving http://127.0.0.1:" + port( filter ) + settings.getProperty( "context.path", "/app" ) + "/ (Duo stand-in at https://" + duo.apiHost + ")" );
    filter.getServletHandler().getServer().join();
  }
}
