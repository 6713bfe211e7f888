/*
 * Puts a Duo second-factor check in front of requests that the base HTTP security filter has
 * already authenticated. The request reaches InnerFilterChain only when the base filter passes
 * control to the wrapped chain. If the session holds a valid Duo token for the same account, or
 * the fail-open marker, or the path is not Duo-protected, the request goes straight on to the
 * original chain. Otherwise the request is either a Duo callback or a new attempt. A callback is
 * matched through stateMap, its code is exchanged for a token, and the token is stored in the
 * session. A new attempt runs a health check and loop detection, then stores a fresh state and
 * redirects the browser to Duo. Every path that does not continue the chain ends by writing a
 * small HTML page that redirects to Duo, to the entry URL or to the fallback location.
 */
package ralroto.http;

import com.duosecurity.Client;
import com.duosecurity.exception.DuoException;
import com.duosecurity.model.AuthResult;
import com.duosecurity.model.Token;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import ralroto.security.Properties;
import ralroto.security.SecurityProvider;
import ralroto.security.SecurityProviderException;
import ralroto.util.CacheMap;
import ralroto.util.Csv;
import ralroto.util.LogStream;

/**
 * A Duo Security Service Provider for HTTP.
 */
public class DuoHttpSecurityService extends HttpSecurityService {
  /**
   * Used when duo.detectLoopPeriod is not set; it is also the window _detectLoop applies to each
   * new Duo attempt.
   */
  private static final int _DEFAULT_DETECT_LOOP_PERIOD = 60; // seconds

  //
  // State kept between the redirect to Duo and the callback
  //

  /**
   * State kept between the redirect to Duo and the callback.
   */
  static class DuoState {
    /**
     * Account that started the attempt; a callback is accepted only when the current remote user
     * equals it.
     */
    String acctname;
    /**
     * Full GET URL with its query string, or null for other methods, in which case a successful
     * callback ends up redirecting to the context path.
     */
    String entryUrl;

    DuoState(String acctname, String entryUrl) {
      this.acctname = acctname;
      this.entryUrl = entryUrl;
    }

  }

  /**
   * Shared by all requests, so each use is wrapped in synchronized because SimpleDateFormat is not
   * thread-safe.
   */
  private static SimpleDateFormat unixTimestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  //
  // Session Attributes
  //

  /**
   * Session marker stored when the Duo health check failed and the fail mode is OPEN.
   */
  public final static Object DUO_TOKEN_FAILED_OPEN = "DUO_TOKEN_FAILED_OPEN";

  //
  // State Maps
  //

  CacheMap<String,DuoState> stateMap = new CacheMap<String,DuoState>("DuoHttpSecurityService: stateMap", 600, 60);

  //
  // Member properties
  //

  /** Logging stream. */
  LogStream log = null;

  /** Duo properties. */
  Properties duoProperties = null;

  /** Redirect location used when Duo processing fails. */
  String fallbackLocation = null;

  /** Duo Client instance. */
  Client duoClient = null;

  /** Loop detection period in seconds. */
  int detectLoopPeriod = 0;

  /** Excluded request path patterns. */
  String[] excludes = null;

  /** Fail mode. */
  boolean isFailOpen = false;

  /** DISABLED: Duo is disabled on the server. */
  boolean isDisabled = false;

  //
  // SecurityService methods
  //

  /**
   * Load initialization configuration.
   */
  @Override
  public void init(String name, ServletContext servletContext, Map props) throws SecurityProviderException {
    super.init(name, servletContext, props);
  }

  //
  // HttpSecurityService methods
  //

  @Override
  protected void onPropertiesUpdate(Map props) throws SecurityProviderException {
    // The base class runs first and still sees the duo.* entries, because the loop below removes
    // them from props only afterwards.
    super.onPropertiesUpdate(props);

    // Cache the log stream
    log = LogStream.getInstance();

    fallbackLocation = (String)props.get("fallback.location");
    if (fallbackLocation == null) {
      throw new SecurityProviderException(0,"fallback.location property required");
    }

    duoProperties = new Properties();
    Iterator<Map.Entry> iter = props.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry<String,String> me = iter.next();
      String key = me.getKey();
      String value = me.getValue().trim();
      // Each duo.* entry moves into duoProperties with its four-character prefix cut off, so
      // duo.api.host is stored as api.host, and keys ending in Secret go through the encrypted
      // setter.
      if (key.startsWith("duo.")) {
        if (key.endsWith("Secret")) {
          duoProperties.setEncryptedProperty(key.substring(4),value,null);
        }
        else {
          duoProperties.setProperty(key.substring(4),value);
        }
        // Removing through the iterator keeps the iteration valid while props shrinks.
        iter.remove();
      }
    }
    if (LogStream.level >= 3) log.println("DuoHttpSecurityService: "+duoProperties);
    // The secret is read back through the encrypted accessor, the way the duo.* loop stored it.
    String clientSecret = (String)duoProperties.getEncryptedProperty("clientSecret", null);
    if (clientSecret == null) {
      throw new SecurityProviderException(0,"clientSecret property required");
    }
    try {
      duoClient = new Client.Builder(
        (String)duoProperties.getProperty("clientId"),
        clientSecret,
        (String)duoProperties.getProperty("api.host"),
        (String)duoProperties.getProperty("redirect.uri")
      ).build();
    }
    catch (DuoException de) {
      throw new SecurityProviderException(0,"Duo client build failure",de);
    }

    // Reset first so that a reload without duo.excludes drops any patterns from the previous load.
    excludes = null;
    String dex = (String)duoProperties.getProperty("excludes", null);
    if (dex != null && dex.trim().length() > 0) {
      try {
        excludes = Csv.parseRow(dex,',',5);
      }
      catch (IOException ioe) {
        throw new SecurityProviderException(0,ioe.getMessage(),ioe);
      }
    }

    // Default: FAIL-CLOSED
    String failmode = (String)duoProperties.getProperty("failmode", null);
    // Only the value OPEN, in any case and after trimming, enables fail-open; a missing or any
    // other value keeps fail-closed.
    isFailOpen = failmode != null && "OPEN".equalsIgnoreCase(failmode.trim());

    isDisabled = duoProperties.getPropertyAsBoolean("disabled",false);

    detectLoopPeriod = (int)duoProperties.getPropertyAsLong("detectLoopPeriod",_DEFAULT_DETECT_LOOP_PERIOD);
  }

  @Override
  protected void onException(SecurityProviderException spe, HttpServletRequest req, HttpServletResponse rsp, SecurityProvider sp) throws SecurityProviderException {
    // The connection id is read before the base handler runs, which may change request state.
    String connectionId = getConnectionId(req);
    super.onException(spe,req,rsp,sp);
    if (LogStream.level >= 3) {
      log.println("DuoHttpSecurityService: "+connectionId+": "+spe.getMessage());
      if (LogStream.level >= 4) spe.printStackTrace(log);
    }
    // A session is created if none exists, so the message is always stored for a later page to
    // show.
    HttpSession ssn = req.getSession(true);
    ssn.setAttribute("ralroto.message",spe.getMessage());
  }
  
  /**
   * Notify implementations that an exception occurred during Duo processing.
   */
  protected void onDuoException(DuoException de, HttpServletRequest req, HttpServletResponse rsp, SecurityProvider sp) throws SecurityProviderException {
    String connectionId = getConnectionId(req);
    if (LogStream.level >= 3) {
      log.println("DuoHttpSecurityService: "+connectionId+": "+de.getMessage());
      if (LogStream.level >= 4) de.printStackTrace(log);
    }
    HttpSession ssn = req.getSession(true);
    // Same session key as onException, so a page showing ralroto.message covers both kinds of
    // failure.
    ssn.setAttribute("ralroto.message",de.getMessage());
  }
  
  /**
   * Two tables of different prime sizes hold the expiry time in seconds for each hashed account
   * slot; they are shared by all requests and all accounts.
   */
  private int[] _detect0 = new int[17];
  private int[] _detect1 = new int[29];

  /**
   * Throws on the third new attempt for an account inside the period. Example: the hash is 100 and
   * the period is 60, so the slots are 100%17=15 and 100%29=13. At t=1000, _detect0[15] becomes
   * 1060. At t=1010, 1010<1060, so _detect1[13] becomes 1070 and _detect0[15] becomes 1070. At
   * t=1020 both slots are still live, so it throws. Accounts that share both slots count together.
   */
  private void _detectLoop(String acctname) throws DuoException {
    int ctime = (int)(System.currentTimeMillis()/1000);
    // Clearing the sign bit keeps the modulo result non-negative for negative hash codes.
    int hcode = acctname.hashCode()&0x7fffffff;
    int indx0 = hcode%_detect0.length;
    if (ctime < _detect0[indx0]) {
      int indx1 = hcode%_detect1.length;
      if (ctime < _detect1[indx1]) {
        throw new DuoException("Redirect loop detected: detectLoopPeriod="+detectLoopPeriod);
      }
      _detect1[indx1] = ctime + detectLoopPeriod;
    }
    _detect0[indx0] = ctime + detectLoopPeriod;
  }
  
  /**
   * Notify implementations of Duo 2FA result.
   */
  protected String onDuoResult(Token token, boolean isAllow, HttpServletRequest req, HttpServletResponse rsp, SecurityProvider provider, String entryUrl) throws DuoException {
    if (LogStream.level >= 3) {
      log.println("DuoHttpSecurityService: onDuoResult: isAllow="+isAllow+",entryUrl="+entryUrl);
    }

    // Subclasses may return an alternative location; a failed user goes to the fallback
    return isAllow ? entryUrl : fallbackLocation;
  }

  protected boolean isDuoProtected(HttpServletRequest request) throws ServletException {
    // duo.disabled turns off protection for every request, ahead of any exclude matching.
    if (isDisabled) {
      if (LogStream.level >= 3) {
        log.println("DuoHttpSecurityService: Duo is DISABLED: duo.disabled = true");
      }
      return false;
    }

    // Is there are any excludes?
    if (excludes != null) {
      String rpath = getRequestPath(request);
      String cpath = request.getContextPath();
      // When the path lacks the context prefix, no exclude can match and the request stays
      // protected.
      if (!rpath.startsWith(cpath)) {
        if (LogStream.level >= 3) {
          log.println("DuoHttpSecurityService: Request path does not start with context path: "+cpath);
        }
        // Can't continue to match
      }
      else {
        // Excludes match the path relative to the context, so with context /app the request path
        // /app/health is tested as /health.
        rpath = rpath.substring(cpath.length());
        if (LogStream.level >= 5) {
          log.println("DuoHttpSecurityService: Excludes request path ["+rpath+"]");
        }
        int ei = matchWildcard(excludes,rpath);
        if (ei >= 0) {
          if (LogStream.level >= 4) log.println("DuoHttpSecurityService: Protection bypassed by exclude: "+excludes[ei]);
          return false;
        }
        if (LogStream.level >= 5) {
          log.println("DuoHttpSecurityService: Exclude expression did not match");
        }
      }
    }

    return true;
  }

  @Override
  protected boolean isLogout(HttpServletRequest request) throws ServletException {
    boolean ret = super.isLogout(request);
    if (ret) {
      HttpSession ssn = request.getSession(false);
      if (ssn != null) {
        // Dropping the token on logout makes the next login in the same session go through Duo
        // again.
        ssn.removeAttribute("ralroto.duo.token");
      }
    }
    return ret;
  }

  /**
   * Escape a value for use inside a single-quoted JavaScript string.
   */
  private static String escapeJs(String s) {
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '\\': case '\'': case '"': case '<': case '>': case '&': case '\r': case '\n':
          // Each listed character becomes a two-digit hex escape, so a single quote becomes \x27
          // and cannot end the quoted string or close the script block.
          sb.append(String.format("\\x%02x",(int)c));
          break;
        default:
          sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Escape a value for use in HTML text or a quoted attribute.
   */
  private static String escapeHtml(String s) {
    // The ampersand is replaced first so that the entities added by the later replacements are not
    // escaped a second time.
    return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;").replace("'","&#39;");
  }

  //
  // Duo Servlet Filter implementation
  //

  /**
   * Provide a hook for the Filter.doFilter() call.
   */
  class InnerFilterChain implements FilterChain {
    FilterChain inner = null;
    InnerFilterChain(FilterChain inner) {
      this.inner = inner;
    }
    @Override
    public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException {
      // Setup generic stuff
      HttpServletRequest req = (HttpServletRequest)request;
      HttpServletResponse rsp = (HttpServletResponse)response;
      // A session is always created, because both the token and the fail-open marker are kept in
      // it.
      HttpSession ssn = req.getSession(true);
      String connectionId = null;
      try {
        connectionId = getConnectionId(req);
      }
      catch (SecurityProviderException spe) { /* connection id unavailable */ }
      // Fetch the SecurityProvider associated with the user's session
      HttpSecurityServletRequest hssr = null;
      SecurityProvider sp = null;
      String acctname = null;
      if (request instanceof HttpSecurityServletRequest) {
        hssr = (HttpSecurityServletRequest)request;
        sp = hssr.getSecurityProvider();
        acctname = hssr.getRemoteUser();
      }
      // Does the user have a Duo token that is still valid?
      int ctime = (int)(System.currentTimeMillis()/1000);
      if (LogStream.level >= 3) log.println("DuoHttpSecurityService: "+connectionId+": "+acctname);
      // Duo is needed only for requests the base filter marked as protected and that are not
      // excluded; a plain request without the security wrapper always passes through.
      boolean isDuoRequired = hssr != null && (hssr.isProtected && isDuoProtected(req));
      if (isDuoRequired) {
        Object jdt = ssn.getAttribute("ralroto.duo.token");
        // Identity comparison: only the exact marker object stored on fail-open matches.
        if (jdt == DUO_TOKEN_FAILED_OPEN) {
          if (LogStream.level >= 2) log.println("DuoHttpSecurityService: "+connectionId+": DUO_TOKEN_FAILED_OPEN: Skipping Duo");
          isDuoRequired = false;
        }
        else if (jdt != null) {
          Token token = (Token)jdt;
          // A token issued for a different account leaves Duo required but is not removed; it is
          // replaced on the next successful callback.
          if (acctname.equals(token.getPreferred_username())) {
            int exp = token.getExp();
            // exp and ctime are both epoch seconds, so a token stays valid through its exp second
            // and expires after it.
            if (ctime > exp) {
              if (LogStream.level >= 3) log.println("DuoHttpSecurityService: "+connectionId+": Session token expired, re-initiating 2FA");
              ssn.removeAttribute("ralroto.duo.token");
            }
            else {
              isDuoRequired = false;
              if (LogStream.level >= 4) {
                log.println("DuoHttpSecurityService: "+connectionId+
                            String.format(": Session token expires in %.1f hours",(exp-ctime)/60.0f/60.0f));
              }
            }
          }
        }
      }
      // No Duo?
      if (false == isDuoRequired) {
        if (LogStream.level >= 4) log.println("DuoHttpSecurityService: "+connectionId+": calling inner.doFilter()");
        inner.doFilter(request,response);
        return;
      }
      // Not authenticated via Duo?
      String redirectLocation = fallbackLocation;
      // A callback is recognised only when Duo returned both parameters.
      String state = request.getParameter("state");
      String duo_code = request.getParameter("duo_code");
      int step = 1; // Assume a new Duo request
      // A single pass that wraps both steps, so any DuoException from the callback or from the
      // first step reaches the same cleanup.
      do {
        try {
          // Are we processing a callback?
          if (state != null && duo_code != null) {
            DuoState ds = stateMap.get(state);
            // An unknown or expired state, or one created for another account, leaves step at 1,
            // and a new Duo attempt starts in place of the callback.
            if (ds != null && acctname.equals(ds.acctname)) {
              // Removed before the exchange so that each state can be used only once, even if the
              // exchange fails.
              stateMap.remove(state);
              Token token = duoClient.exchangeAuthorizationCodeFor2FAResult(duo_code,acctname);
              if (token == null) {
                throw new DuoException("Token is null");
              }
              // Sanity checks
              int exp = token.getExp();
              if (ctime > exp) {
                throw new DuoException("New token is expired");
              }
              AuthResult auth_result = token.getAuth_result();
              if (auth_result == null) {
                throw new DuoException("auth_result is null");
              }
              if (LogStream.level >= 5) {
                log.println("DuoHttpSecurityService: "+token);
              }
              boolean isAllow = "allow".equalsIgnoreCase(auth_result.getStatus());
              // Called before the allow check, so a subclass sees denials too; a denial then
              // throws, and redirectLocation keeps what this returned.
              redirectLocation = onDuoResult(token,isAllow,req,rsp,sp,ds.entryUrl);
              if (isAllow) {
                ssn.setAttribute("ralroto.duo.token",token);
                if (LogStream.level >= 2) {
                  log.println("DuoHttpSecurityService: "+connectionId+": Duo 2FA successful: "+acctname);
                  if (LogStream.level >= 4) {
                    String ts;
                    synchronized (unixTimestampFormat) {
                      // Converted to milliseconds for Date, with the long multiplication avoiding
                      // int overflow.
                      ts = unixTimestampFormat.format(new Date(exp*1000L));
                    }
                    log.println("DuoHttpSecurityService: "+connectionId+": exp="+ts);
                  }
                }
              }
              else {
                throw new DuoException(connectionId+": Duo 2FA failed: "+acctname);
              }
              // Marks the callback as handled so the new-attempt block below is skipped and the
              // browser goes to redirectLocation.
              step = 2;
            }
          }
          // Nope, we're here for the first time
          if (step == 1) {
            try {
              duoClient.healthCheck();
            }
            catch (DuoException hcde) {
              // Should we fail open or closed?
              if (isFailOpen) {
                if (LogStream.level >= 1) {
                  hcde.printStackTrace(log);
                  if (LogStream.level >= 2) {
                    log.println("DuoHttpSecurityService: "+connectionId+": healthCheck() failed but duo.failmode = OPEN: calling inner.doFilter()");
                  }
                }
                // The marker makes every later protected request in this session skip Duo until
                // the token attribute is removed, for example at logout.
                ssn.setAttribute("ralroto.duo.token",DUO_TOKEN_FAILED_OPEN);
                inner.doFilter(request,response);
                return;
              }
              throw hcde; // fail closed
            }
            // Runs after the health check, so attempts that fail open or closed at the health
            // check are not counted.
            _detectLoop(acctname);
            String entryUrl = null;
            // Only GET requests are remembered for return, since a replayed URL cannot carry a
            // POST body.
            if ("GET".equals(req.getMethod())) {
              entryUrl = req.getRequestURL().toString();
              String queryString = req.getQueryString();
              if (queryString != null) {
                entryUrl += '?'+queryString;
              }
            }
            state = duoClient.generateState();
            redirectLocation = duoClient.createAuthUrl(acctname,state);
            // Binds the state to the account and entry URL so the callback can be matched against
            // it.
            stateMap.put(state,new DuoState(acctname,entryUrl));
          }
        }
        catch (DuoException de) {
          if (LogStream.level >= 1) de.printStackTrace(log);
          // The state can be non-null from the callback parameters or from a new attempt, and
          // removing an absent key is harmless.
          if (state != null) stateMap.remove(state);
          ssn.removeAttribute("ralroto.duo.token");
          // Clearing the provider state along with the Duo token and disposing the provider below
          // make the user authenticate with the base provider again.
          ssn.removeAttribute("ralroto.provider.state");
          // Notify subclasses of the failure
          try {
            onDuoException(de,req,rsp,sp);
          }
          catch (SecurityProviderException spe) {
            if (LogStream.level >= 1) spe.printStackTrace(log);
          }
          finally {
            try { sp.dispose(); } catch (SecurityProviderException spe) { /* ignored */ }
          }
        }
      } while(false);
      // Redirect to Duo, the entry URL or the fallback location
      if (redirectLocation == null) {
        // Covers a null entry URL returned for a non-GET attempt or by a subclass.
        redirectLocation = req.getContextPath();
      }
      if (LogStream.level >= 3) {
        String rl = redirectLocation;
        // Long Duo URLs are cut to 45 characters in the log.
        if (rl.length() > 50) rl = rl.substring(0,45)+"...";
        log.println("DuoHttpSecurityService: R: "+rl);
      }
      response.setContentType("text/html");
      String body = 
        "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\r\n"+
        "<html><head>\r\n"+
        "<script type='text/javascript'>\r\n"+
        "window.location='"+escapeJs(redirectLocation)+"';\r\n"+
        "</script>\r\n"+
        "</head>\r\n"+
        "<p>Redirect: <a href='"+escapeHtml(redirectLocation)+"'>"+escapeHtml(redirectLocation)+"</a></p>\r\n"+
        "</html>\r\n";
      // Encoded with the response's own charset so the declared length matches the bytes written.
      byte[] bytes = body.getBytes(response.getCharacterEncoding());
      response.setContentLength(bytes.length);
      ServletOutputStream os = response.getOutputStream();
      os.write(bytes);
      os.close();
    }
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
    // Wraps the original chain so the Duo check runs whenever the base filter passes the request
    // on.
    super.doFilter(request,response,new InnerFilterChain(chain));
  }

}
