/*
 * Writes and reads fixed-width integers at an offset in the caller's array. The wider
 * little-endian forms are built from two calls on the narrower form, low half first, and only
 * Java's own array checks guard the bounds.
 */
package ralroto.util;

/**
 * Encodes and decodes integers in byte arrays, big- and little-endian.
 */
public class Encdec {

  public static void enc_uint64be( long l, byte[] dst, int di ) {
    for( int i = 7; i >= 0; i-- ) {
      // Fills from the last byte backwards, so 0x0102 ends as 01 02 in the final two of the eight
      // bytes.
      dst[di + i] = (byte)l;
      l >>>= 8;
    }
  }

  public static void enc_uint16le( int s, byte[] dst, int di ) {
    dst[di] = (byte)s;
    dst[di + 1] = (byte)(s >> 8);
  }

  public static void enc_uint32le( int i, byte[] dst, int di ) {
    enc_uint16le( i, dst, di );
    enc_uint16le( i >> 16, dst, di + 2 );
  }

  public static void enc_uint64le( long l, byte[] dst, int di ) {
    enc_uint32le( (int)l, dst, di );
    enc_uint32le( (int)(l >> 32), dst, di + 4 );
  }

  public static int dec_uint16le( byte[] src, int si ) {
    return (src[si] & 0xFF) | ((src[si + 1] & 0xFF) << 8);
  }

  public static int dec_uint32le( byte[] src, int si ) {
    // The result is an int, so a value with the top bit set comes back negative.
    return dec_uint16le( src, si ) | (dec_uint16le( src, si + 2 ) << 16);
  }
}
