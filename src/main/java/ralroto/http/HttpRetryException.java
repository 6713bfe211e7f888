/*
 * Lets package code build java.net.HttpRetryException with the status first.
 */
package ralroto.http;

public class HttpRetryException extends java.net.HttpRetryException {

  HttpRetryException( int code, String message, String location ) {
    super( message, code, location );
  }

}
