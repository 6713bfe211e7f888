/*
 * Stand-in for the domain controller that checks NTLM logons, a sign-in service that can't be had
 * here. HttpSecurityService's acceptor calls it when ntlm.logon.classname names this class. It
 * holds its accounts in the properties file named by dc.accounts.path (account=password) and checks
 * the client's NTLMv2 response as a domain controller would, returning the session base key.
 */
package ralroto.ntlm;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import ralroto.security.SecurityProviderException;

public class DomainControllerStub {

  public static byte[] logon( Map props, String domain, String acctname, byte[] serverChallenge, byte[] ntResponse ) throws SecurityProviderException {
    Properties accounts = new Properties();
    try( FileInputStream in = new FileInputStream( (String)props.get( "dc.accounts.path" ))) {
      accounts.load( in );
    } catch( IOException ioe ) {
      throw new SecurityProviderException( 0, "Failed to read dc.accounts.path", ioe );
    }
    String password = accounts.getProperty( acctname.toLowerCase() );
    if( password == null )
      throw new SecurityProviderException( 0, "No such account: " + acctname );
    byte[] ntowf = NtlmSecurityProvider.ntowfv2( password, acctname, domain );
    byte[] proof = NtlmSecurityProvider.hmacMd5( ntowf, serverChallenge, Arrays.copyOfRange( ntResponse, 16, ntResponse.length ));
    if( !MessageDigest.isEqual( proof, Arrays.copyOf( ntResponse, 16 )))
      throw new SecurityProviderException( 0, "Logon failure: " + acctname );
    return NtlmSecurityProvider.hmacMd5( ntowf, proof );
  }
}
