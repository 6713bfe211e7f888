/*
 * Defines a two-sided token exchange: each call takes the bytes the other side last sent, given as
 * array, offset and length, and returns the bytes to send back. The exchange repeats until
 * acceptSecContext returns null, and only after that does getAccountName give the account.
 */
package ralroto.security;

/**
 * One side of a security context: the initiator (a client) calls initSecContext, the acceptor (a
 * service) acceptSecContext, each with the other side's last token, until the context is complete.
 */
public interface SecurityProvider {

  /**
   * Returns the next token to send to the acceptor.
   */
  byte[] initSecContext( byte[] token, int off, int len ) throws SecurityProviderException;

  /**
   * Returns the next token to send to the initiator, or null once the context is complete.
   */
  byte[] acceptSecContext( byte[] token, int off, int len ) throws SecurityProviderException;

  /**
   * The account the acceptor has authenticated, or null while the context is not complete.
   */
  String getAccountName();

  void dispose() throws SecurityProviderException;
}
