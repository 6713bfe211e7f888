/*
 * Tests the NTLM provider in three ways. First, its NTLMv2 key, proof and session key are checked
 * against fixed expected values. Second, an initiator and an acceptor run a full negotiate,
 * challenge and authenticate exchange, with the acceptor checking logons through
 * DomainControllerStub. Third, the channel bindings hash is rebuilt from the test keystore's
 * server certificate.
 */
package ralroto.ntlm;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import org.junit.Test;

import ralroto.security.X509;
import ralroto.util.Encdec;

public class NtlmSecurityProviderTest {

  static final HexFormat HEX = HexFormat.of();

  @Test
  public void ntlmv2MatchesMsNlmpSection424() {
    byte[] ntowf = NtlmSecurityProvider.ntowfv2( "Password", "User", "Domain" );
    assertEquals( "0c868a403bfd7a93a3001ef22ef02e3f", HEX.formatHex( ntowf ));
    byte[] targetInfo = HEX.parseHex( "02000c0044006f006d00610069006e0001000c0053006500720076006500720000000000" );
    // Timestamp 0 and the fixed client challenge make the response the same on every run. Its
    // first 16 bytes are the proof, and HMAC-MD5 of the proof under the NTOWF is the session base
    // key, which DomainControllerStub also returns.
    byte[] nt = NtlmSecurityProvider.ntlmv2Response( ntowf, HEX.parseHex( "0123456789abcdef" ), HEX.parseHex( "aaaaaaaaaaaaaaaa" ), 0, targetInfo );
    byte[] proof = Arrays.copyOf( nt, 16 );
    assertEquals( "68cd0ab851e51c96aabc927bebef6a1c", HEX.formatHex( proof ));
    assertEquals( "8de40ccadbc14a82f15cb0ad0de95ca3", HEX.formatHex( NtlmSecurityProvider.hmacMd5( ntowf, proof )));
  }

  @Test
  public void flagsKeyExchangeAndTargetNameThroughAHandshake() throws Exception {
    // Each case gives a setting, its value and the expected bits under mask 0x40000030. With
    // ntlmssp.flags set to 0x00000206, none of those bits is set and neither is the unicode bit.
    String[][] cases = { { "flags.integrity", "1", "40000010" }, { "flags.confidentiality", "1", "40000020" }, { "ntlmssp.flags", "0x00000206", "0" } };
    for( String[] c: cases ) {
      Map client = new HashMap( Map.of( "service.acctname", "alice", "service.password", "Secret123", "targetSpn", "HTTP/host.test", c[0], c[1] ));
      Map service = Map.of( "ntlm.logon.classname", DomainControllerStub.class.getName(), "dc.accounts.path", "stubs/accounts.properties" );
      NtlmSecurityProvider initiator = new NtlmSecurityProvider( client ), acceptor = new NtlmSecurityProvider( service );
      // Empty input yields the first message, and each side then answers the other's token. The
      // third token is the authenticate message, which holds its flags at byte 60.
      byte[] token = initiator.initSecContext( new byte[0], 0, 0 );
      token = acceptor.acceptSecContext( token, 0, token.length );
      token = initiator.initSecContext( token, 0, token.length );
      int flags = Encdec.dec_uint32le( token, 60 );
      assertEquals( Integer.parseInt( c[2], 16 ), flags & 0x40000030 );
      boolean unicode = (flags & 1) != 0;
      assertEquals( !c[0].equals( "ntlmssp.flags" ), unicode );
      // The target name appears in UTF-16LE even when the unicode flag is off.
      assertTrue( new String( token, StandardCharsets.UTF_16LE ).contains( "HTTP/host.test" ));
      // null from the acceptor ends the exchange, after which both sides must hold the same
      // session key.
      assertNull( acceptor.acceptSecContext( token, 0, token.length ));
      assertEquals( "alice", acceptor.getAccountName() );
      assertArrayEquals( initiator.sessionKey, acceptor.sessionKey );
    }
  }

  @Test
  public void channelBindingsHashIsRfc5929TlsServerEndPoint() throws Exception {
    X509Certificate cert = (X509Certificate)ralroto.http.Start.keyStore().getCertificate( "server" );
    byte[] hash = MessageDigest.getInstance( "SHA-256" ).digest( cert.getEncoded() );
    // The buffer holds 16 bytes left as allocated, a little-endian length of 53, then the 21-byte
    // prefix and the 32-byte SHA-256 of the DER certificate. Its 73 bytes must hash under MD5 to
    // the provider's value.
    ByteBuffer cb = ByteBuffer.allocate( 20 + 21 + 32 ).order( ByteOrder.LITTLE_ENDIAN );
    cb.position( 16 );
    cb.putInt( 21 + 32 ).put( "tls-server-end-point:".getBytes( StandardCharsets.US_ASCII )).put( hash );
    assertArrayEquals( MessageDigest.getInstance( "MD5" ).digest( cb.array() ), X509.generateChannelBindingsHash( cert ));
  }
}
