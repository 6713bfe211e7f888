/*
 * Tracks a window into a byte array. start is where the window begins; index (the cursor) and
 * length (the high-water mark of data) count from start, and base remembers the start that reset
 * goes back to. Writes grow the array as needed and copy the whole old array, so bytes before
 * start survive; reads never grow it. Callers move the window with setStart and shift between
 * messages or around framing bytes.
 */
package ralroto.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A growable byte array with a movable start. The index (the read or write position) and the
 * length (the bytes written) both count from the start.
 */
public class ByteBuffer {

  byte[] buf;
  /**
   * The start that reset restores; set by the constructor and by setStart, not by shift.
   */
  int base;
  int start;
  int index;
  int length;

  public ByteBuffer( byte[] buf, int start, int length ) {
    this.buf = buf;
    this.base = start;
    this.start = start;
    this.length = length;
  }

  public byte[] getBuffer() {
    return buf;
  }

  public int getStart() {
    return start;
  }

  /**
   * The index becomes the start, and the place that reset returns to.
   */
  public void setStart() {
    start += index;
    // Bytes already passed by the index drop out of the window: with length 10 and index 4, the
    // start moves 4 further and length becomes 6, never below 0.
    length = Math.max( 0, length - index );
    index = 0;
    base = start;
  }

  public int getIndex() {
    return index;
  }

  public void setIndex( int index ) {
    // Moving the index past the end of the array grows the array; length is left as it was.
    ensureCapacity( index );
    this.index = index;
  }

  public int getLength() {
    return length;
  }

  public int getRemaining() {
    return length - index;
  }

  /**
   * Back to the start set last, with no data.
   */
  public void reset() {
    start = base;
    index = 0;
    length = 0;
  }

  /**
   * Moves the start by n while the end of the data stays where it is, e.g. back over a chunk
   * size written in front of the data.
   */
  public void shift( int n, boolean moveEnd ) {
    // With moveEnd false, index and length change by -n so that both still point at the same bytes
    // in the array. E.g. shift(-5, false) opens 5 bytes in front of the data for a prefix and adds
    // 5 to length.
    start += n;
    if( !moveEnd ) {
      index -= n;
      length -= n;
    }
  }

  private void ensureCapacity( int n ) {
    if( start + n > buf.length ) {
      // At least doubles the array, so repeated small writes stay cheap, while one large write
      // grows it to exactly what it needs.
      byte[] nbuf = new byte[Math.max( start + n, buf.length * 2 )];
      System.arraycopy( buf, 0, nbuf, 0, buf.length );
      buf = nbuf;
    }
  }

  /**
   * Appends len bytes at the index.
   */
  public void encodeBytes( byte[] b, int off, int len ) {
    ensureCapacity( index + len );
    System.arraycopy( b, off, buf, start + index, len );
    index += len;
    if( index > length )
      length = index;
  }

  /**
   * Takes len bytes from the index.
   */
  public void decodeBytes( byte[] b, int off, int len ) {
    // Only copies; the array never grows here, so a read past the end of the array throws
    // IndexOutOfBoundsException.
    System.arraycopy( buf, start + index, b, off, len );
    index += len;
  }

  /**
   * Fills the space after the data from in; returns the count read, or -1 at end of stream.
   */
  public int read( InputStream in ) throws IOException {
    // Growing by one byte first means the read is always offered at least one byte of room, so a
    // zero-length read cannot happen.
    ensureCapacity( length + 1 );
    int n = in.read( buf, start + length, buf.length - start - length );
    // The count is added only when positive, so -1 at end of stream leaves length unchanged.
    if( n > 0 )
      length += n;
    return n;
  }

  /**
   * Writes len bytes from the start.
   */
  public void write( OutputStream out, int len, boolean flush ) throws IOException {
    // Writes from start, not from the index; the caller says how many bytes of the window to send.
    out.write( buf, start, len );
    if( flush )
      out.flush();
  }
}
