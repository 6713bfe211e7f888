/*
 * Runs DuoHttpSecurityService as the filter of a test server, with a DuoServiceStub answering as
 * the Duo service, and drives it with signed-on requests. visit keeps one session cookie in a
 * static field, so the calls within a test depend on their order, and session() always looks at
 * the latest session. Tests that change the shared filter's public fields put them back in
 * finally, because the filter is built once for the whole class.
 */
package ralroto.http;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.servlet.FilterHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.duosecurity.model.Token;

import ralroto.security.SecurityProviderException;
import ralroto.util.Base64;

public class DuoTest {

  static final Map<String,String> PASSWORDS = Map.of( "alice", "Secret123", "bob", "Passw0rd", "carol", "Carol456" );
  static final String FALLBACK = "/app/public/fallback.html";
  static Properties settings;
  static DuoServiceStub duo;
  static FilterHolder holder;
  static DuoHttpSecurityService filter;
  static String cookie;

  @BeforeClass
  public static void start() throws Exception {
    settings = NtlmSignOnTest.settings();
    settings.setProperty( "filter.class", DuoHttpSecurityService.class.getName() );
    // Loop detection is off for every test except the one that sets detectLoopPeriod itself.
    settings.setProperty( "duo.detectLoopPeriod", "0" );
    duo = Start.startDuo( settings );
    holder = Start.start( settings, false );
    filter = (DuoHttpSecurityService)holder.getFilter();
    // The redirect URI needs the port, which is known only after the server starts, so the Duo
    // client is built again afterwards from the updated settings and pointed at the stub's host.
    settings.setProperty( "duo.redirect.uri", "http://127.0.0.1:" + Start.port( holder ) + "/app/" );
    filter.duoClient = Start.duoClient( settings, duo.apiHost );
  }

  @AfterClass
  public static void stop() throws Exception {
    holder.getServletHandler().getServer().stop();
    duo.stop();
  }

  /**
   * Requests path, signing on as acct when the session (the last cookie) has none, and returns the
   * page; a new session's cookie is kept.
   */
  static String visit( String path, String acct, String body ) throws IOException {
    HttpURLConnection conn = HttpClientTest.open( path.startsWith( "http" ) ? path : "http://127.0.0.1:" + Start.port( holder ) + "/app" + path );
    // Signing on as an account starts over with no cookie, so the new session's cookie replaces
    // the old one; the credentials go in request headers, Base64-encoded.
    if( acct != null ) {
      cookie = null;
      conn.setRequestProperty( "ralroto.service.acctname", Base64.encode( acct.getBytes() ));
      conn.setRequestProperty( "ralroto.service.password", Base64.encode( PASSWORDS.get( acct ).getBytes() ));
    } else {
      conn.setRequestProperty( "Cookie", cookie );
    }
    // A body makes the request a POST, as HttpClientTest's echo test shows for this connection
    // class.
    if( body != null ) {
      try( OutputStream out = conn.getOutputStream() ) {
        out.write( body.getBytes() );
      }
    }
    String page = HttpClientTest.body( conn );
    String setCookie = conn.getHeaderField( "Set-Cookie" );
    // Only the name=value part before the first ';' is kept for the next Cookie header.
    if( setCookie != null )
      cookie = setCookie.split( ";" )[0];
    return page;
  }

  /**
   * Follows the redirect page's link to the stand-in Duo service and returns its redirect.
   */
  static String authorize( String page ) throws IOException {
    // 6 is the length of href=' ; the page HTML-escapes the link, so &amp; is turned back into &
    // before use.
    int hi = page.indexOf( "href='" ) + 6;
    String href = page.substring( hi, page.indexOf( "'>", hi )).replace( "&amp;", "&" );
    HttpsURLConnection conn = (HttpsURLConnection)new URL( href ).openConnection();
    // Redirects are not followed, so the 302 can be read; its Location leads back to the app
    // carrying the result.
    conn.setInstanceFollowRedirects( false );
    assertEquals( 302, conn.getResponseCode() );
    return conn.getHeaderField( "Location" );
  }

  static HttpSession session() {
    // For a cookie of the form name=id.suffix, index 1 is the id that the session handler looks
    // up.
    return holder.getServletHandler().getServletContextHandler().getSessionHandler().getSession( cookie.split( "[=.]" )[1] );
  }

  static void assertRedirect( String location, String page ) {
    // The page redirects by script, and inside the script string & appears as \x26, which is how
    // the expected locations spell it.
    assertTrue( page, page.contains( "window.location='" + location ));
  }

  @Test
  public void signOnThenDuoThenEntryUrl() throws Exception {
    // The sign-on succeeds, but the filter answers with a redirect page to the authorize endpoint
    // instead of the content.
    String page = visit( "/page?a=1&b=2", "alice", null );
    assertRedirect( "https://localhost/oauth/v1/authorize?scope=openid\\x26response_type=code", page );
    assertTrue( page.contains( "<a href='https://localhost/oauth/v1/authorize?scope=openid&amp;response_type=code" ));
    String entry = "http://127.0.0.1:" + Start.port( holder ) + "/app/page?a=1\\x26b=2";
    // After the Duo result the browser goes back to the URL it first asked for, query included.
    assertRedirect( entry, visit( authorize( page ), null, null ));
    // The session now holds the token, so a plain visit reaches the content without Duo.
    assertEquals( "GET alice null\n", visit( "/page", null, null ));
    assertNotNull( session().getAttribute( "ralroto.duo.token" ));
    // Logout removes the token from the session that the cookie still names.
    visit( "/logout", null, null );
    assertNull( session().getAttribute( "ralroto.duo.token" ));
    // A request with a body ends at the app root after Duo rather than at its own URL; the closing
    // quote in the expected text makes the match exact.
    page = visit( "/page", "alice", "x=1" );
    assertRedirect( "/app'", visit( authorize( page ), null, null ));
  }

  @Test
  public void expiredTokenOrAnotherAccountsTokenStartsDuoAgain() throws Exception {
    visit( authorize( visit( "/page", "alice", null )), null, null );
    Token token = (Token)session().getAttribute( "ralroto.duo.token" );
    // Setting the token's expiry 10 seconds in the past means the next request must start Duo
    // again.
    token.setExp( (int)(System.currentTimeMillis() / 1000) - 10 );
    assertRedirect( "https://localhost/oauth/v1/authorize", visit( "/page", null, null ));
    // After a fresh sign-on the token is changed to name another account, and such a token is not
    // accepted either.
    visit( authorize( visit( "/page", "alice", null )), null, null );
    ((Token)session().getAttribute( "ralroto.duo.token" )).setPreferred_username( "bob" );
    assertRedirect( "https://localhost/oauth/v1/authorize", visit( "/page", null, null ));
  }

  @Test
  public void denyDropsTheSignOnAndUnknownStateStartsAgain() throws Exception {
    // A deny goes where onDuoResult says, by default the fallback, with the sign-on dropped.
    assertRedirect( FALLBACK + "'", visit( authorize( visit( "/page", "bob", null )), null, null ));
    // A deny leaves a message in the session naming the account and removes the provider state, so
    // the sign-on no longer counts.
    assertTrue( ((String)session().getAttribute( "ralroto.message" )).contains( "Duo 2FA failed: bob" ));
    assertNull( session().getAttribute( "ralroto.provider.state" ));
    visit( "/page", "alice", null );
    // A state the session does not know leads to a new authorize redirect instead of the code
    // being accepted.
    assertRedirect( "https://localhost/oauth/v1/authorize", visit( "/page?state=unknown&duo_code=x", null, null ));
  }

  @Test
  public void failedHealthCheckFailsClosedOrOpen() throws Exception {
    filter.duoClient = Start.duoClient( settings, "127.0.0.2" );
    try {
      // Failing closed sends the user to the fallback page with a message in the session.
      assertRedirect( FALLBACK, visit( "/page", "alice", null ));
      assertNotNull( session().getAttribute( "ralroto.message" ));
      filter.isFailOpen = true;
      // With isFailOpen the request goes through, and the second visit shows that the session kept
      // the sign-on.
      assertEquals( "GET alice null\n", visit( "/page", "alice", null ));
      assertEquals( "GET alice null\n", visit( "/page", null, null ));
    } finally {
      filter.isFailOpen = false;
      filter.duoClient = Start.duoClient( settings, duo.apiHost );
    }
  }

  @Test
  public void excludesAndDisabledBypassDuo() throws Exception {
    // The stylesheet path gets its content without going through Duo, as an excluded path.
    assertEquals( "GET alice null\n", visit( "/css/site.css", "alice", null ));
    filter.isDisabled = true;
    try {
      assertEquals( "GET alice null\n", visit( "/page", "alice", null ));
    } finally {
      filter.isDisabled = false;
    }
  }

  @Test
  public void thirdRedirectWithinDetectLoopPeriodEndsAtFallback() throws Exception {
    filter.detectLoopPeriod = 60;
    try {
      // With a 60-second period, the first two sign-ons in a row are redirected to Duo, and the
      // third is treated as a loop and sent to the fallback.
      assertRedirect( "https://localhost/", visit( "/page", "carol", null ));
      assertRedirect( "https://localhost/", visit( "/page", "carol", null ));
      assertRedirect( FALLBACK, visit( "/page", "carol", null ));
    } finally {
      filter.detectLoopPeriod = 0;
    }
  }

  @Test
  public void initNeedsFallbackClientSecretAndValidExcludes() throws Exception {
    // Each case gives a setting, the value to put in it (null removes it) and the start of the
    // expected error; the unterminated quote comes from Csv.parseRow.
    String[][] cases = { { "fallback.location", null, "fallback.location" }, { "duo.clientSecret", null, "clientSecret" }, { "duo.excludes", "\"/css/*", "Unterminated quote" } };
    for( String[] c: cases ) {
      // A copy, so the shared settings stay unchanged for the other tests.
      Map props = new HashMap( settings );
      if( c[1] == null )
        props.remove( c[0] );
      else
        props.put( c[0], c[1] );
      try {
        new DuoHttpSecurityService().init( "duo", null, props );
        fail( c[0] );
      } catch( SecurityProviderException spe ) {
        assertTrue( spe.getMessage(), spe.getMessage().startsWith( c[2] ));
      }
    }
    // The running filter must not show the client secret when its properties are printed.
    assertFalse( filter.duoProperties.toString().contains( settings.getProperty( "duo.clientSecret" )));
  }
}
