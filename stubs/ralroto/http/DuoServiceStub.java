/*
 * Stand-in for the Duo service, a sign-in service that can't be had here: a small HTTPS server on
 * loopback answering the three endpoints that duo-universal-sdk calls. It checks the client's
 * signed JWTs with the client secret and answers from the request: allow, or deny for the
 * accounts it is told to deny. The SDK takes an API host without a port, so it listens on
 * localhost:443 (the machines run as root).
 */
package ralroto.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class DuoServiceStub {

  final String clientId;
  final Algorithm algorithm;
  final Set<String> denied;
  final HttpsServer server;
  final String apiHost;
  final Map<String,DecodedJWT> codes = new ConcurrentHashMap<String,DecodedJWT>();
  /** Seconds an id_token lives. */
  int tokenTtl = 3600;

  public DuoServiceStub( String clientId, String clientSecret, Set<String> denied, SSLContext ssl ) throws IOException {
    this.clientId = clientId;
    this.algorithm = Algorithm.HMAC512( clientSecret );
    this.denied = denied;
    server = HttpsServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 443 ), 0 );
    server.setHttpsConfigurator( new HttpsConfigurator( ssl ));
    server.createContext( "/oauth/v1/", this::handle );
    server.start();
    apiHost = "localhost";
  }

  void handle( HttpExchange ex ) throws IOException {
    try {
      String path = ex.getRequestURI().getPath();
      // Unlike Duo, which shows its prompt here and redirects back only after the user answers,
      // this stub redirects at once with a fresh code and the request's state.
      if( path.equals( "/oauth/v1/authorize" )) {
        DecodedJWT req = JWT.require( algorithm ).withClaim( "client_id", clientId ).build().verify( form( ex.getRequestURI().getRawQuery() ).get( "request" ));
        String code = UUID.randomUUID().toString();
        codes.put( code, req );
        ex.getResponseHeaders().set( "Location", req.getClaim( "redirect_uri" ).asString() + "?duo_code=" + code +
            "&state=" + URLEncoder.encode( req.getClaim( "state" ).asString(), "UTF-8" ));
        ex.sendResponseHeaders( 302, -1 );
        return;
      }
      Map<String,String> params = form( new String( ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 ));
      JWT.require( algorithm ).withIssuer( clientId ).withAudience( "https://" + apiHost + path ).build().verify( params.get( "client_assertion" ));
      long now = System.currentTimeMillis() / 1000;
      if( path.equals( "/oauth/v1/health_check" )) {
        reply( ex, 200, "{\"stat\":\"OK\",\"response\":{\"timestamp\":" + now + "}}" );
        return;
      }
      DecodedJWT req = codes.remove( String.valueOf( params.get( "code" )));
      if( req == null ) {
        reply( ex, 400, "{\"stat\":\"FAIL\",\"message\":\"invalid_grant\"}" );
        return;
      }
      String user = req.getClaim( "duo_uname" ).asString();
      Map<String,Object> result = new HashMap<String,Object>();
      result.put( "status", denied.contains( user ) ? "deny" : "allow" );
      result.put( "result", denied.contains( user ) ? "deny" : "allow" );
      String idToken = JWT.create().withIssuer( "https://" + apiHost + "/oauth/v1/token" ).withAudience( clientId )
          .withClaim( "preferred_username", user ).withClaim( "nonce", req.getClaim( "nonce" ).asString() )
          .withIssuedAt( new Date( now * 1000 )).withExpiresAt( new Date( (now + tokenTtl) * 1000 ))
          .withClaim( "auth_result", result ).sign( algorithm );
      reply( ex, 200, "{\"id_token\":\"" + idToken + "\",\"access_token\":\"" + UUID.randomUUID() +
          "\",\"token_type\":\"Bearer\",\"expires_in\":" + tokenTtl + "}" );
    } catch( Exception e ) {
      reply( ex, 401, "{\"stat\":\"FAIL\",\"message\":\"" + e.getClass().getSimpleName() + "\"}" );
    }
  }

  static Map<String,String> form( String query ) throws IOException {
    Map<String,String> ret = new HashMap<String,String>();
    for( String pair: query == null ? new String[0] : query.split( "&" )) {
      int ei = pair.indexOf( '=' );
      if( ei > 0 )
        ret.put( URLDecoder.decode( pair.substring( 0, ei ), "UTF-8" ), URLDecoder.decode( pair.substring( ei + 1 ), "UTF-8" ));
    }
    return ret;
  }

  static void reply( HttpExchange ex, int status, String json ) throws IOException {
    byte[] body = json.getBytes( StandardCharsets.UTF_8 );
    ex.getResponseHeaders().set( "Content-Type", "application/json" );
    ex.sendResponseHeaders( status, body.length );
    try( OutputStream out = ex.getResponseBody() ) {
      out.write( body );
    }
  }

  public void stop() {
    server.stop( 0 );
  }
}
