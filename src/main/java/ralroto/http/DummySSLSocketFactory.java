/*
 * Wraps a platform TLS socket factory whose trust manager accepts every certificate chain, and
 * forwards every cipher-suite and socket call to it. Each getDefault call builds a new TLS context
 * and instance, so the factories it returns share no state. The static getDefault mirrors
 * SocketFactory.getDefault, so the class can stand where code asks a factory class for its
 * default.
 */
package ralroto.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * An SSLSocketFactory that accepts any server certificate, for reading a server's own
 * certificate and for servers with a self-signed one. It checks nothing.
 */
public class DummySSLSocketFactory extends SSLSocketFactory {

  /**
   * The platform factory from the context built in the constructor; every override forwards to it.
   */
  private final SSLSocketFactory factory;

  private DummySSLSocketFactory() throws Exception {
    // The init call below leaves the key managers and the random source null, so the platform
    // defaults apply to both.
    SSLContext ctx = SSLContext.getInstance( "TLS" );
    // An extended trust manager, so that the platform adds no host name check of its own either.
    ctx.init( null, new TrustManager[] { new X509ExtendedTrustManager() {
      // Every check method returns without throwing, and that is how a trust manager accepts a
      // chain.
      public void checkClientTrusted( X509Certificate[] chain, String authType ) {
      }
      public void checkServerTrusted( X509Certificate[] chain, String authType ) {
      }
      public void checkClientTrusted( X509Certificate[] chain, String authType, Socket socket ) {
      }
      public void checkServerTrusted( X509Certificate[] chain, String authType, Socket socket ) {
      }
      public void checkClientTrusted( X509Certificate[] chain, String authType, SSLEngine engine ) {
      }
      public void checkServerTrusted( X509Certificate[] chain, String authType, SSLEngine engine ) {
      }
      public X509Certificate[] getAcceptedIssuers() {
        // An empty array, so no issuer is named as accepted.
        return new X509Certificate[0];
      }
    } }, null );
    factory = ctx.getSocketFactory();
  }

  /**
   * Returns a new instance on each call. A failure to set up the TLS context becomes an unchecked
   * IllegalStateException, because this signature declares no checked exception.
   */
  public static SocketFactory getDefault() {
    try {
      return new DummySSLSocketFactory();
    } catch( Exception e ) {
      throw new IllegalStateException( e );
    }
  }

  public String[] getDefaultCipherSuites() {
    return factory.getDefaultCipherSuites();
  }

  public String[] getSupportedCipherSuites() {
    return factory.getSupportedCipherSuites();
  }

  /**
   * Layers TLS over a socket that is already connected; autoClose decides whether closing the TLS
   * socket also closes s.
   */
  public Socket createSocket( Socket s, String host, int port, boolean autoClose ) throws IOException {
    return factory.createSocket( s, host, port, autoClose );
  }

  public Socket createSocket( String host, int port ) throws IOException {
    return factory.createSocket( host, port );
  }

  public Socket createSocket( String host, int port, InetAddress localHost, int localPort ) throws IOException {
    return factory.createSocket( host, port, localHost, localPort );
  }

  public Socket createSocket( InetAddress host, int port ) throws IOException {
    return factory.createSocket( host, port );
  }

  public Socket createSocket( InetAddress address, int port, InetAddress localAddress, int localPort ) throws IOException {
    return factory.createSocket( address, port, localAddress, localPort );
  }
}
