/*
 * A checked exception that carries only a message.
 */
package ralroto.http;

/**
 * A Set-Cookie value that cannot be parsed.
 */
class CookieException extends Exception {

  CookieException( String msg ) {
    super( msg );
  }
}
