/*
 * Signals a failed lookup; as an IOException it passes through callers that already declare
 * IOException.
 */
package ralroto.dns;

import java.io.IOException;

/**
 * A name that could not be resolved.
 */
public class DnsException extends IOException {

  public DnsException( String msg ) {
    super( msg );
  }

  public DnsException( String msg, Throwable cause ) {
    super( msg, cause );
  }
}
