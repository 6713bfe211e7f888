/*
 * Keeps cookies as a plain list. addAll parses Set-Cookie values into it, and getCookieHeader
 * builds the request Cookie header from it. Only the name, value and Path are kept; every other
 * attribute is dropped. A cookie is identified by its name plus its path, so the same name can be
 * held once under each of several paths.
 */
package ralroto.http;

import java.util.ArrayList;

/**
 * The cookies that responses have set, sent back on requests whose path they match.
 */
class CookieList extends ArrayList<CookieList.Cookie> {

  /**
   * Leaves the attributes out of the header, as a request sends it: "a=1; b=2". Without it each
   * cookie carries its path as "$Path".
   */
  static final int EXCLUDES_REQUEST = 1;

  static class Cookie {
    String name;
    String value;
    String path = "/";
  }

  /**
   * Adds the cookies of one Set-Cookie value; one with the name and path of a cookie already held
   * replaces it.
   */
  void addAll( String setCookie ) throws CookieException {
    // Splits on a comma only when a name= follows it, so a comma inside an attribute value stays
    // with its cookie: "a=1, b=2; Path=/x" gives "a=1" and " b=2; Path=/x".
    for( String def: setCookie.split( ",(?=\\s*[^;,=\\s]+=)" )) {
      String[] attrs = def.split( ";" );
      int ei = attrs[0].indexOf( '=' );
      // A missing '=' or an empty name (ei of 0) rejects the value; cookies already added from
      // earlier parts of the same value stay in the list.
      if( ei <= 0 )
        throw new CookieException( "Invalid cookie: " + def );
      Cookie cookie = new Cookie();
      cookie.name = attrs[0].substring( 0, ei ).trim();
      cookie.value = attrs[0].substring( ei + 1 ).trim();
      for( int ai = 1; ai < attrs.length; ai++ ) {
        String attr = attrs[ai].trim();
        // The attribute name is matched ignoring case; an empty "Path=" keeps the default "/".
        if( attr.regionMatches( true, 0, "Path=", 0, 5 ) && attr.length() > 5 )
          cookie.path = attr.substring( 5 );
      }
      for( int ci = 0; ci < size(); ci++ ) {
        // ci-- steps back after the remove, so the element that shifted into this slot is checked
        // as well.
        if( get( ci ).name.equals( cookie.name ) && get( ci ).path.equals( cookie.path ))
          remove( ci-- );
      }
      add( cookie );
    }
  }

  /**
   * The Cookie header for a request of path, or null when no cookie matches it. A cookie matches
   * its own path and the paths below it (RFC 6265 path-match).
   */
  String getCookieHeader( String path, int flags ) throws CookieException {
    // The query string is dropped before matching.
    int qi = path.indexOf( '?' );
    if( qi >= 0 )
      path = path.substring( 0, qi );
    StringBuilder sb = null;
    for( Cookie cookie: this ) {
      if( !path.startsWith( cookie.path ))
        continue;
      // Rejects a prefix that ends partway through a segment: cookie path /a matches /a and /a/b
      // but not /ab, while /a/ matches anything below it.
      if( path.length() > cookie.path.length() && !cookie.path.endsWith( "/" ) && path.charAt( cookie.path.length() ) != '/' )
        continue;
      if( sb == null )
        sb = new StringBuilder();
      else
        sb.append( "; " );
      sb.append( cookie.name ).append( '=' ).append( cookie.value );
      // Without EXCLUDES_REQUEST two cookies give "a=1; $Path=/; b=2; $Path=/x".
      if( (flags & EXCLUDES_REQUEST) == 0 )
        sb.append( "; $Path=" ).append( cookie.path );
    }
    return sb == null ? null : sb.toString();
  }
}
