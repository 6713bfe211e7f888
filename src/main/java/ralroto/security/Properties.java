/*
 * Keeps provider and service settings in a HashMap with typed getters, and can also hold a string
 * encrypted with AES-GCM under a random 16-byte key made once when the class loads.
 * setEncryptedProperty stores the 12-byte IV followed by the ciphertext and its 16-byte tag in one
 * byte[]. getEncryptedProperty splits that array at byte 12, and both methods go through crypt
 * with the shared key.
 */
package ralroto.security;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Properties of a provider or service. Values may be of any type, such as byte[] channel
 * bindings; encrypted values are kept as ciphertext, so that printing the map does not show them.
 */
public class Properties extends HashMap<Object,Object> {

  private static final SecureRandom RANDOM = new SecureRandom();
  /**
   * Filled once by the static block below and never replaced, so only this process can read back
   * what it encrypted; bytes made under another key fail GCM's tag check and surface as a
   * SecurityProviderException.
   */
  private static final byte[] MEMORY_KEY = new byte[16];

  static {
    RANDOM.nextBytes( MEMORY_KEY );
  }

  public Properties() {
  }

  public Properties( Map props ) {
    super( props );
  }

  /**
   * A new map with only the given keys that props holds.
   */
  public static Map getFilteredProperties( Map props, String[] keys ) {
    Properties ret = new Properties();
    for( String key: keys ) {
      // containsKey rather than a null test, so a key that props maps to null is copied as null.
      if( props.containsKey( key ))
        ret.put( key, props.get( key ));
    }
    return ret;
  }

  public Object getProperty( Object key ) {
    return get( key );
  }

  public Object getProperty( Object key, Object def ) {
    Object ret = get( key );
    return ret == null ? def : ret;
  }

  public void setProperty( Object key, Object value ) {
    put( key, value );
  }

  public boolean getPropertyAsBoolean( Object key, boolean def ) {
    Object value = get( key );
    // Only "true" in any case, after trimming, gives true; any other text gives false rather than
    // def.
    return value == null ? def : Boolean.parseBoolean( value.toString().trim() );
  }

  public long getPropertyAsLong( Object key, long def ) {
    Object value = get( key );
    // Text that is not a whole decimal long throws NumberFormatException; def is used only when
    // the value is absent or null.
    return value == null ? def : Long.parseLong( value.toString().trim() );
  }

  /**
   * Stores value encrypted with AES-GCM under a key made for this process; the IV comes from
   * random, or from the library's own SecureRandom when random is null.
   */
  public void setEncryptedProperty( Object key, String value, SecureRandom random ) throws SecurityProviderException {
    try {
      // GCM must not see the same IV twice under one key, so each call draws a new one.
      byte[] iv = new byte[12];
      (random == null ? RANDOM : random).nextBytes( iv );
      byte[] enc = crypt( Cipher.ENCRYPT_MODE, iv, value.getBytes( "UTF-8" ));
      // For example, "abc" encrypts to 3 bytes plus a 16-byte tag, so the stored array is 12 + 19
      // = 31 bytes.
      byte[] ret = new byte[12 + enc.length];
      System.arraycopy( iv, 0, ret, 0, 12 );
      System.arraycopy( enc, 0, ret, 12, enc.length );
      put( key, ret );
    } catch( Exception e ) {
      throw new SecurityProviderException( 0, "Failed to encrypt property: " + key, e );
    }
  }

  public Object getEncryptedProperty( Object key, Object def ) throws SecurityProviderException {
    byte[] enc = (byte[])get( key );
    if( enc == null )
      return def;
    try {
      // The first 12 bytes are the IV and the rest goes whole to GCM, which checks the tag and
      // throws if the bytes were altered.
      byte[] iv = java.util.Arrays.copyOf( enc, 12 );
      return new String( crypt( Cipher.DECRYPT_MODE, iv, java.util.Arrays.copyOfRange( enc, 12, enc.length )), "UTF-8" );
    } catch( Exception e ) {
      throw new SecurityProviderException( 0, "Failed to decrypt property: " + key, e );
    }
  }

  private static byte[] crypt( int mode, byte[] iv, byte[] data ) throws GeneralSecurityException {
    Cipher cipher = Cipher.getInstance( "AES/GCM/NoPadding" );
    // 128 is the tag length in bits; both modes use the same key, so decryption needs the exact IV
    // the encrypt call stored.
    cipher.init( mode, new SecretKeySpec( MEMORY_KEY, "AES" ), new GCMParameterSpec( 128, iv ));
    return cipher.doFinal( data );
  }
}
