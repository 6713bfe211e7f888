/*
 * Runs one NTLM authentication as a three-message state machine. The initiator builds a NEGOTIATE,
 * then turns the server's CHALLENGE into an AUTHENTICATE that carries an NTLMv2 response derived
 * from the password. The acceptor answers a NEGOTIATE with a CHALLENGE holding a fresh random
 * server challenge. It then checks the AUTHENTICATE's channel bindings and leaves the verification
 * to the logon class. Both sides end with a session key, sent under RC4 when key exchange and
 * signing or sealing are negotiated. Settings come from the inherited property map, which is also
 * the Map passed to logon.
 */
package ralroto.ntlm;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.MD4Digest;

import ralroto.security.Properties;
import ralroto.security.SecurityProvider;
import ralroto.security.SecurityProviderException;
import ralroto.util.Encdec;
import ralroto.util.LogStream;

/**
 * NTLM (MS-NLMP) with NTLMv2 responses. As initiator it answers a CHALLENGE for the account
 * service.acctname, service.password and domain.dns.name. As acceptor it sends the CHALLENGE and
 * hands the logon to the domain controller class named by ntlm.logon.classname, whose static
 * method logon(Map props, String domain, String acctname, byte[] serverChallenge, byte[]
 * ntResponse) returns the session base key or throws SecurityProviderException.
 */
public class NtlmSecurityProvider extends Properties implements SecurityProvider {

  /**
   * Setting names the initiator side reads.
   */
  public static final String[] KEYS_INIT = {
    "domain.dns.name",
    "service.acctname",
    "service.password",
    "ntlmssp.flags",
    "targetSpn",
    "channelBindings",
    "flags.confidentiality",
    "flags.integrity"
  };

  static final int NTLMSSP_NEGOTIATE_UNICODE = 0x00000001;
  static final int NTLMSSP_NEGOTIATE_OEM = 0x00000002;
  static final int NTLMSSP_REQUEST_TARGET = 0x00000004;
  static final int NTLMSSP_NEGOTIATE_SIGN = 0x00000010;
  static final int NTLMSSP_NEGOTIATE_SEAL = 0x00000020;
  static final int NTLMSSP_NEGOTIATE_NTLM = 0x00000200;
  static final int NTLMSSP_NEGOTIATE_ALWAYS_SIGN = 0x00008000;
  static final int NTLMSSP_TARGET_TYPE_DOMAIN = 0x00010000;
  static final int NTLMSSP_NEGOTIATE_EXTENDED_SESSIONSECURITY = 0x00080000;
  static final int NTLMSSP_NEGOTIATE_TARGET_INFO = 0x00800000;
  static final int NTLMSSP_NEGOTIATE_128 = 0x20000000;
  static final int NTLMSSP_NEGOTIATE_KEY_EXCH = 0x40000000;
  static final int NTLMSSP_NEGOTIATE_56 = 0x80000000;

  /**
   * The flags requested when ntlmssp.flags is not set; SIGN, SEAL and KEY_EXCH are added only
   * through the flags.* settings.
   */
  static final int DEFAULT_FLAGS = NTLMSSP_NEGOTIATE_UNICODE | NTLMSSP_NEGOTIATE_OEM | NTLMSSP_REQUEST_TARGET |
      NTLMSSP_NEGOTIATE_NTLM | NTLMSSP_NEGOTIATE_ALWAYS_SIGN | NTLMSSP_NEGOTIATE_EXTENDED_SESSIONSECURITY |
      NTLMSSP_NEGOTIATE_128 | NTLMSSP_NEGOTIATE_56;

  /**
   * Pair ids in the target info list, which ends with an EOL pair of length 0.
   */
  static final int MSV_AV_EOL = 0;
  static final int MSV_AV_NB_COMPUTER_NAME = 1;
  static final int MSV_AV_NB_DOMAIN_NAME = 2;
  static final int MSV_AV_TARGET_NAME = 9;
  static final int MSV_AV_CHANNEL_BINDINGS = 10;

  /**
   * Eight bytes including the trailing NUL; every message begins with them.
   */
  static final byte[] SIGNATURE = "NTLMSSP\0".getBytes( StandardCharsets.US_ASCII );

  private static final SecureRandom RANDOM = new SecureRandom();

  /**
   * The acceptor's MsvAvNbComputerName, looked up once.
   */
  private static final String COMPUTER_NAME = computerName();

  private static String computerName() {
    try {
      // The first label of the local host name, upper-cased, so "a.b.c" gives "A"; any lookup
      // failure gives the fixed name instead.
      return InetAddress.getLocalHost().getHostName().split( "\\." )[0].toUpperCase();
    } catch( Exception e ) {
      return "SERVER";
    }
  }

  /**
   * 0 before the first message; 1 while waiting for the CHALLENGE (initiator) or the AUTHENTICATE
   * (acceptor); 2 once complete.
   */
  int state = 0;
  /**
   * Set from the settings or from the client's NEGOTIATE, then narrowed by the server's CHALLENGE
   * on the initiator side.
   */
  int flags;
  byte[] serverChallenge;
  /**
   * The base key, or the random key sent RC4-encrypted under it when key exchange applies.
   */
  byte[] sessionKey;
  String acctname;

  public NtlmSecurityProvider( Map props ) {
    super( props );
  }

  //
  // Initiator
  //

  public byte[] initSecContext( byte[] token, int off, int len ) throws SecurityProviderException {
    if( state == 0 ) {
      flags = DEFAULT_FLAGS;
      String nf = (String)getProperty( "ntlmssp.flags" );
      if( nf != null )
        flags = Long.decode( nf.trim() ).intValue();
      if( isSet( "flags.integrity" ))
        flags |= NTLMSSP_NEGOTIATE_SIGN | NTLMSSP_NEGOTIATE_KEY_EXCH;
      if( isSet( "flags.confidentiality" ))
        flags |= NTLMSSP_NEGOTIATE_SEAL | NTLMSSP_NEGOTIATE_KEY_EXCH;
      // NEGOTIATE is a 32-byte header whose domain and workstation fields, at 16 and 24, are
      // empty, so the message is only the header; the flags go at 12.
      byte[] msg = message( 1, 32, new int[] { 16, 24 }, new byte[0], new byte[0] );
      Encdec.enc_uint32le( flags, msg, 12 );
      state = 1;
      return msg;
    }
    // Every later call must carry a CHALLENGE; check refuses any other type before the state is
    // tested.
    byte[] msg = check( token, off, len, 2 );
    if( state != 1 )
      throw new SecurityProviderException( 0, "NTLM context is not expecting a CHALLENGE" );
    // Only flags set by both sides survive: the requested flags ANDed with the CHALLENGE's flags
    // at offset 20.
    flags &= Encdec.dec_uint32le( msg, 20 );
    serverChallenge = Arrays.copyOfRange( msg, 24, 32 );
    ByteArrayOutputStream ti = new ByteArrayOutputStream();
    byte[] sti = field( msg, 40 );
    // Copies the server's target info pairs but drops any TargetName and ChannelBindings pairs,
    // which are added back below from local settings; the copy stops at EOL or when fewer than 4
    // bytes remain.
    for( int ai = 0; ai + 4 <= sti.length; ) {
      int id = Encdec.dec_uint16le( sti, ai ), alen = Encdec.dec_uint16le( sti, ai + 2 );
      if( id == MSV_AV_EOL )
        break;
      if( id != MSV_AV_TARGET_NAME && id != MSV_AV_CHANNEL_BINDINGS )
        ti.write( sti, ai, 4 + alen );
      ai += 4 + alen;
    }
    byte[] cbs = (byte[])get( "channelBindings" );
    if( cbs != null )
      avPair( ti, MSV_AV_CHANNEL_BINDINGS, cbs );
    String spn = (String)get( "targetSpn" );
    if( spn != null )
      avPair( ti, MSV_AV_TARGET_NAME, spn.getBytes( StandardCharsets.UTF_16LE ));
    // The list needs a closing EOL, since the server's own EOL was not copied.
    avPair( ti, MSV_AV_EOL, new byte[0] );

    String user = (String)getProperty( "service.acctname", "" );
    String domain = (String)getProperty( "domain.dns.name", "" );
    byte[] ntowf = ntowfv2( (String)getProperty( "service.password", "" ), user, domain );
    byte[] cc = random( 8 );
    // The blob's timestamp: the constant is added in milliseconds, and multiplying by 10000 turns
    // milliseconds into 100-nanosecond units.
    long time = (System.currentTimeMillis() + 11644473600000L) * 10000L;
    byte[] nt = ntlmv2Response( ntowf, serverChallenge, cc, time, ti.toByteArray() );
    // LMv2 response: HMAC-MD5 over the server and client challenges, then the client challenge, 24
    // bytes in all.
    byte[] lm = concat( hmacMd5( ntowf, serverChallenge, cc ), cc );
    // Session base key: HMAC-MD5 keyed with NTOWFv2 over the first 16 bytes of the NT response,
    // its NTProofStr.
    byte[] baseKey = hmacMd5( ntowf, Arrays.copyOf( nt, 16 ));
    byte[] encKey = new byte[0];
    sessionKey = baseKey;
    // Applies only when KEY_EXCH and SIGN or SEAL survived negotiation: a random 16-byte key is
    // chosen and sent RC4-encrypted under the base key. Otherwise the base key stands and the key
    // field stays empty.
    if( (flags & NTLMSSP_NEGOTIATE_KEY_EXCH) != 0 && (flags & (NTLMSSP_NEGOTIATE_SIGN | NTLMSSP_NEGOTIATE_SEAL)) != 0 ) {
      sessionKey = random( 16 );
      encKey = rc4( baseKey, sessionKey );
    }
    // Names use the negotiated charset, so domain "AB" takes 4 bytes with UNICODE and 2 without.
    Charset cs = charset();
    // AUTHENTICATE is a 64-byte header with the LM, NT, domain, user, workstation and
    // encrypted-key fields at 12 to 52; the workstation is sent empty and the flags go at 60.
    msg = message( 3, 64, new int[] { 12, 20, 28, 36, 44, 52 },
        lm, nt, domain.getBytes( cs ), user.getBytes( cs ), new byte[0], encKey );
    Encdec.enc_uint32le( flags, msg, 60 );
    state = 2;
    if( LogStream.level >= 4 )
      LogStream.getInstance().printf( "NtlmSecurityProvider: AUTHENTICATE %s\\%s flags=%08x%n", domain, user, flags );
    return msg;
  }

  /**
   * The names' encoding that the negotiated flags choose.
   */
  private Charset charset() {
    return (flags & NTLMSSP_NEGOTIATE_UNICODE) != 0 ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1;
  }

  private boolean isSet( String key ) {
    String value = (String)getProperty( key, "0" );
    // Only "1" or "true" in any case counts as set; anything else, or no value at all, is off.
    return value.equals( "1" ) || value.equalsIgnoreCase( "true" );
  }

  //
  // Acceptor
  //

  public byte[] acceptSecContext( byte[] token, int off, int len ) throws SecurityProviderException {
    // The first check accepts any type so that the type at offset 8 can be read; the second
    // repeats the check against that type, which also enforces the 64-byte minimum of an
    // AUTHENTICATE.
    int type = Encdec.dec_uint32le( check( token, off, len, 0 ), 8 );
    byte[] msg = check( token, off, len, type );
    // A NEGOTIATE is accepted only as the first message; one that arrives later falls through and
    // is refused as unexpected.
    if( type == 1 && state == 0 ) {
      int cflags = Encdec.dec_uint32le( msg, 12 );
      // Keeps only the client flags this side supports (the defaults plus SIGN, SEAL and KEY_EXCH)
      // minus OEM, and always adds REQUEST_TARGET, NTLM, TARGET_TYPE_DOMAIN and TARGET_INFO.
      flags = (cflags & (DEFAULT_FLAGS | NTLMSSP_NEGOTIATE_SIGN | NTLMSSP_NEGOTIATE_SEAL | NTLMSSP_NEGOTIATE_KEY_EXCH) & ~NTLMSSP_NEGOTIATE_OEM) |
          NTLMSSP_REQUEST_TARGET | NTLMSSP_NEGOTIATE_NTLM | NTLMSSP_TARGET_TYPE_DOMAIN | NTLMSSP_NEGOTIATE_TARGET_INFO;
      // OEM comes back only when the client did not offer UNICODE, so exactly one encoding
      // applies: UNICODE when offered, else OEM.
      if( (cflags & NTLMSSP_NEGOTIATE_UNICODE) == 0 )
        flags |= NTLMSSP_NEGOTIATE_OEM;
      // The first label of the configured domain, upper-cased, so "x.y.z" gives "X"; "WORKGROUP"
      // when no domain is set.
      String domain = ((String)getProperty( "domain.dns.name", "WORKGROUP" )).split( "\\." )[0].toUpperCase();
      ByteArrayOutputStream ti = new ByteArrayOutputStream();
      avPair( ti, MSV_AV_NB_DOMAIN_NAME, domain.getBytes( StandardCharsets.UTF_16LE ));
      avPair( ti, MSV_AV_NB_COMPUTER_NAME, COMPUTER_NAME.getBytes( StandardCharsets.UTF_16LE ));
      avPair( ti, MSV_AV_EOL, new byte[0] );
      // A fresh random challenge for each handshake, kept for the logon call.
      serverChallenge = random( 8 );
      Charset cs = charset();
      // CHALLENGE is a 48-byte header. The target name field at 12 holds the domain in the
      // negotiated charset, and the target info field at 40 holds the UTF-16LE pairs; the flags go
      // at 20 and the challenge at 24.
      msg = message( 2, 48, new int[] { 12, 40 }, domain.getBytes( cs ), ti.toByteArray() );
      Encdec.enc_uint32le( flags, msg, 20 );
      System.arraycopy( serverChallenge, 0, msg, 24, 8 );
      state = 1;
      return msg;
    }
    if( type != 3 || state != 1 )
      throw new SecurityProviderException( 0, "Unexpected NTLM message type " + type );
    Charset cs = charset();
    byte[] nt = field( msg, 20 );
    String domain = new String( field( msg, 28 ), cs );
    String user = new String( field( msg, 36 ), cs );
    // An NTLMv2 response is the 16-byte proof plus a blob of at least 32 bytes, hence the 48-byte
    // minimum; shorter responses are refused.
    if( nt.length < 48 )
      throw new SecurityProviderException( 0, "NTLMv2 response required: " + user );
    byte[] cbs = (byte[])get( "channelBindings" );
    // When this side holds channel bindings, the client's blob must carry an identical
    // ChannelBindings pair; with no such pair ccbs stays null and the compare fails.
    if( cbs != null ) {
      byte[] ccbs = null;
      // The blob's pairs start at 44, after the 16-byte proof and the 28-byte blob header; a pair
      // whose length runs past the end is cut at the end of the response.
      for( int ai = 44; ai + 4 <= nt.length; ) {
        int id = Encdec.dec_uint16le( nt, ai ), alen = Encdec.dec_uint16le( nt, ai + 2 );
        if( id == MSV_AV_EOL )
          break;
        if( id == MSV_AV_CHANNEL_BINDINGS )
          ccbs = Arrays.copyOfRange( nt, ai + 4, Math.min( nt.length, ai + 4 + alen ));
        ai += 4 + alen;
      }
      if( !Arrays.equals( cbs, ccbs ))
        throw new SecurityProviderException( 0, "Channel bindings do not match: " + user );
    }
    String dc = (String)get( "ntlm.logon.classname" );
    if( dc == null )
      throw new SecurityProviderException( 0, "ntlm.logon.classname property required" );
    byte[] baseKey;
    try {
      // Calls the static logon method by reflection, passing this provider as the Map of settings;
      // logon returns the session base key or throws.
      baseKey = (byte[])Class.forName( dc ).getMethod( "logon", Map.class, String.class, String.class, byte[].class, byte[].class )
          .invoke( null, this, domain, user, serverChallenge, nt );
    } catch( InvocationTargetException ite ) {
      // A SecurityProviderException from logon is rethrown with its own message; any other failure
      // inside logon becomes a logon failure, and a missing class or method becomes a call
      // failure.
      if( ite.getCause() instanceof SecurityProviderException )
        throw (SecurityProviderException)ite.getCause();
      throw new SecurityProviderException( 0, "Logon failed: " + user, ite.getCause() );
    } catch( Exception e ) {
      throw new SecurityProviderException( 0, "Failed to call " + dc, e );
    }
    sessionKey = baseKey;
    byte[] encKey = field( msg, 52 );
    // The client's encrypted key is used only when KEY_EXCH is in both the negotiated flags and
    // the AUTHENTICATE's flags at 60, and the field is exactly 16 bytes. RC4 under the base key
    // decrypts it, since applying RC4 is the same in both directions.
    if( (flags & Encdec.dec_uint32le( msg, 60 ) & NTLMSSP_NEGOTIATE_KEY_EXCH) != 0 && encKey.length == 16 )
      sessionKey = rc4( baseKey, encKey );
    acctname = user;
    state = 2;
    if( LogStream.level >= 3 )
      LogStream.getInstance().println( "NtlmSecurityProvider: accepted " + domain + "\\" + user );
    // Null tells the caller that no further token is needed.
    return null;
  }

  public String getAccountName() {
    return acctname;
  }

  public void dispose() throws SecurityProviderException {
    // Only the key material is cleared; the account name stays readable after dispose.
    sessionKey = null;
    serverChallenge = null;
  }

  //
  // Messages
  //

  /**
   * Returns the token as an NTLM message of the given type (0 takes any), or throws.
   */
  private static byte[] check( byte[] token, int off, int len, int type ) throws SecurityProviderException {
    // Requires at least 12 bytes, the signature, the requested type unless 0, and then at least 32
    // bytes, or 64 for an AUTHENTICATE. The returned copy starts at the message itself, so later
    // offsets no longer depend on off.
    if( token == null || len < 12 || !Arrays.equals( SIGNATURE, Arrays.copyOfRange( token, off, off + 8 )) ||
        (type != 0 && Encdec.dec_uint32le( token, off + 8 ) != type) || len < (type == 3 ? 64 : 32) )
      throw new SecurityProviderException( 0, "Invalid NTLM message" );
    return Arrays.copyOfRange( token, off, off + len );
  }

  /**
   * A message of hdrlen header bytes, with each payload after it and its fields (length, maximum
   * length and offset) at the given header offsets.
   */
  private static byte[] message( int type, int hdrlen, int[] fieldOffsets, byte[]... payloads ) {
    // Payloads follow the header back to back in argument order, and each field records the
    // payload's length twice, then its absolute offset. E.g. a NEGOTIATE with two empty payloads
    // is 32 bytes, with both offsets 32.
    int total = hdrlen;
    for( byte[] payload: payloads )
      total += payload.length;
    byte[] msg = new byte[total];
    System.arraycopy( SIGNATURE, 0, msg, 0, 8 );
    Encdec.enc_uint32le( type, msg, 8 );
    int po = hdrlen;
    for( int fi = 0; fi < payloads.length; fi++ ) {
      Encdec.enc_uint16le( payloads[fi].length, msg, fieldOffsets[fi] );
      Encdec.enc_uint16le( payloads[fi].length, msg, fieldOffsets[fi] + 2 );
      Encdec.enc_uint32le( po, msg, fieldOffsets[fi] + 4 );
      System.arraycopy( payloads[fi], 0, msg, po, payloads[fi].length );
      po += payloads[fi].length;
    }
    return msg;
  }

  private static byte[] field( byte[] msg, int fo ) throws SecurityProviderException {
    // Reads the length at fo and the offset at fo+4 and ignores the maximum length; a field
    // reaching outside the message throws rather than being cut.
    int len = Encdec.dec_uint16le( msg, fo ), off = Encdec.dec_uint32le( msg, fo + 4 );
    if( off < 0 || off + len > msg.length )
      throw new SecurityProviderException( 0, "Invalid NTLM message field" );
    return Arrays.copyOfRange( msg, off, off + len );
  }

  private static void avPair( ByteArrayOutputStream out, int id, byte[] value ) {
    // Each pair is a 2-byte id and a 2-byte length, both little-endian, followed by the value.
    byte[] hdr = new byte[4];
    Encdec.enc_uint16le( id, hdr, 0 );
    Encdec.enc_uint16le( value.length, hdr, 2 );
    out.write( hdr, 0, 4 );
    out.write( value, 0, value.length );
  }

  //
  // NTLMv2 computations
  //

  static byte[] ntowfv2( String password, String user, String domain ) {
    // The MD4 of the UTF-16LE password is the NT hash, which then keys HMAC-MD5 over the
    // upper-cased user joined to the domain as given, not upper-cased.
    MD4Digest md4 = new MD4Digest();
    byte[] pw = password.getBytes( StandardCharsets.UTF_16LE );
    byte[] nthash = new byte[16];
    md4.update( pw, 0, pw.length );
    md4.doFinal( nthash, 0 );
    return hmacMd5( nthash, (user.toUpperCase() + domain).getBytes( StandardCharsets.UTF_16LE ));
  }

  /**
   * NTProofStr followed by the client's blob (the NtChallengeResponse).
   */
  static byte[] ntlmv2Response( byte[] ntowf, byte[] serverChallenge, byte[] clientChallenge, long time, byte[] targetInfo ) {
    // The blob: two version bytes of 1, reserved zeros, the timestamp at 8, the client challenge
    // at 16, four zero bytes, the target info from 28, then four zero bytes. E.g. 40 bytes of
    // target info make a 72-byte blob and an 88-byte response.
    byte[] temp = new byte[28 + targetInfo.length + 4];
    temp[0] = temp[1] = 1;
    Encdec.enc_uint64le( time, temp, 8 );
    System.arraycopy( clientChallenge, 0, temp, 16, 8 );
    System.arraycopy( targetInfo, 0, temp, 28, targetInfo.length );
    // The proof is HMAC-MD5 over the server challenge and then the blob, and the response is the
    // proof followed by the blob.
    return concat( hmacMd5( ntowf, serverChallenge, temp ), temp );
  }

  static byte[] hmacMd5( byte[] key, byte[]... data ) {
    try {
      Mac mac = Mac.getInstance( "HmacMD5" );
      mac.init( new SecretKeySpec( key, "HmacMD5" ));
      for( byte[] d: data )
        mac.update( d );
      return mac.doFinal();
    } catch( Exception e ) {
      // Any provider or key failure becomes an unchecked IllegalStateException, so callers declare
      // nothing.
      throw new IllegalStateException( e );
    }
  }

  private static byte[] rc4( byte[] key, byte[] data ) throws SecurityProviderException {
    try {
      Cipher rc4 = Cipher.getInstance( "RC4" );
      rc4.init( Cipher.ENCRYPT_MODE, new SecretKeySpec( key, "RC4" ));
      // A new cipher each call starts a fresh keystream, so encrypting and decrypting the
      // exchanged key are the same operation.
      return rc4.doFinal( data );
    } catch( Exception e ) {
      throw new SecurityProviderException( 0, "RC4 failed", e );
    }
  }

  private static byte[] random( int len ) {
    byte[] ret = new byte[len];
    RANDOM.nextBytes( ret );
    return ret;
  }

  private static byte[] concat( byte[] a, byte[] b ) {
    // a is copied into an array long enough for both, and b is placed after it.
    byte[] ret = Arrays.copyOf( a, a.length + b.length );
    System.arraycopy( b, 0, ret, a.length, b.length );
    return ret;
  }
}
