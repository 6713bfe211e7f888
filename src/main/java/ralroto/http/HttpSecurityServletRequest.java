/*
 * Wraps the container's request once the filter has decided, and carries the provider (or null)
 * and whether sign-on applied; only getRemoteUser behaves differently from the container's
 * request.
 */
package ralroto.http;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import ralroto.security.SecurityProvider;

/**
 * A request that HttpSecurityService passes on, with the provider that signed its user on.
 */
public class HttpSecurityServletRequest extends HttpServletRequestWrapper {

  SecurityProvider provider;

  /**
   * False for a request that went on without sign-on (an excluded path or a logout).
   */
  boolean isProtected;

  HttpSecurityServletRequest( HttpServletRequest request, SecurityProvider provider, boolean isProtected ) {
    super( request );
    this.provider = provider;
    this.isProtected = isProtected;
  }

  public SecurityProvider getSecurityProvider() {
    return provider;
  }

  @Override
  public String getRemoteUser() {
    // The signed-on account name, or the container's own value when there is no provider, as on
    // excluded and logout paths.
    return provider != null ? provider.getAccountName() : super.getRemoteUser();
  }
}
