/*
 * Checks a certificate's extended key usage and builds a channel-binding hash from a server
 * certificate. The certificate is hashed, that hash is wrapped with its prefix in a binding
 * structure, and the structure is hashed again with MD5.
 */
package ralroto.security;

import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import ralroto.util.Encdec;

/**
 * X.509 certificate checks and the TLS channel bindings made from a server certificate.
 */
public class X509 {

  /**
   * True when cert is not null and its ExtendedKeyUsage lists oid.
   */
  public static boolean isExtKeyUsage( X509Certificate cert, String oid ) throws CertificateException {
    if( cert == null )
      return false;
    List<String> usages = cert.getExtendedKeyUsage();
    return usages != null && usages.contains( oid );
  }

  /**
   * The MD5 hash of the gss_channel_bindings struct (no addresses) whose application data is
   * "tls-server-end-point:" and the hash of the certificate (RFC 5929): the hash of its signature
   * algorithm, SHA-256 in place of MD5 or SHA-1.
   */
  public static byte[] generateChannelBindingsHash( X509Certificate cert ) throws Exception {
    String alg = cert.getSigAlgName().toUpperCase();
    // Only names starting with SHA384 or SHA512 change the hash; every other signature algorithm,
    // such as SHA256withRSA or SHA1withRSA, uses SHA-256.
    String halg = "SHA-256";
    if( alg.startsWith( "SHA384" ))
      halg = "SHA-384";
    else if( alg.startsWith( "SHA512" ))
      halg = "SHA-512";
    byte[] hash = MessageDigest.getInstance( halg ).digest( cert.getEncoded() );
    byte[] prefix = "tls-server-end-point:".getBytes( "US-ASCII" );
    // The first 16 bytes stay zero as the empty address fields; for a SHA-256 hash the data is 21
    // + 32 = 53 bytes, so the array is 73 bytes.
    byte[] cb = new byte[20 + prefix.length + hash.length];
    // The application data length goes little-endian at offset 16, just before the data itself.
    Encdec.enc_uint32le( prefix.length + hash.length, cb, 16 );
    System.arraycopy( prefix, 0, cb, 20, prefix.length );
    System.arraycopy( hash, 0, cb, 20 + prefix.length, hash.length );
    // The result is always 16 bytes, whatever hash was used inside.
    return MessageDigest.getInstance( "MD5" ).digest( cb );
  }
}
