/*
 * Carries a numeric code along with the usual message and cause; Properties passes 0 when it wraps
 * an encryption failure, and getCode returns the code unchanged.
 */
package ralroto.security;

/**
 * A failure of a security provider or service, with a code (0 when there is none to give).
 */
public class SecurityProviderException extends Exception {

  int code;

  public SecurityProviderException( int code, String msg ) {
    super( msg );
    this.code = code;
  }

  public SecurityProviderException( int code, String msg, Throwable cause ) {
    super( msg, cause );
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
