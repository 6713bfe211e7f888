package ralroto.http;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import ralroto.io.ByteBuffer;
import ralroto.util.LogStream;

/**
* <P>A stream from which an HTTP body may be read, ie. a response's content.
* This stream handles decoding of chunked data, as well as end-of-stream processing, closing of
* socket connections on completion etc.
*/
class HttpInputStream extends FilterInputStream {

/**
* Default buffer size. 
*/
  static final int DEFAULT_BSIZE = 512;

/**
* Mask for the non-negative part of a length.
*/
  static final int REMAINING = Integer.MAX_VALUE;


/**
* Max length of the readLine.  (1M)
*/
  static final int READLINE_MAX = (1<<20)-1;


/**
* Are we chunked?
*/
  boolean isChunked = false;

/**
* Number of chunked bytes left (if chunked), or total bytes left.
*/
  long remaining = -1;

/**
* Total bytes read so far.
*/
  long total = 0;

//The request this is for.
  HttpRequest request;

//single byte stor
  byte[] readByte = new byte[1];

//byte buffer for reading data (optional)
  ByteBuffer buffer = null;

//buffer size
  int bsize = DEFAULT_BSIZE;

/**
* Creates a new http input stream.
*
*  @param in Source input stream.
*/
  HttpInputStream( final InputStream in ) {
    super( in );
  }


/**
* Set chunked flag.
*
*  @param isChunked True if we're chunked.
*/
  void setChunked( final boolean isChunked ) {
    this.isChunked = isChunked;
    // A chunked body starts at 0 so the first read fetches a chunk size; -1 means the length is
    // unknown and data is read until end of stream.
    this.remaining = (isChunked ? 0 : -1);
  }


/**
* Set content size.
*/
  void setRemaining( final long c ) {
    this.remaining = c;
  }


/**
* Set the buffer size.  This only needs to be done for performance in rare situations.
* A value of <= 0 will disable buffering altogether.
*/
  void setBufferSize( final int bsize ) {
    this.bsize = bsize;
  }


/**
* Read next chunk size. If size is zero then the chunk trailer is also read.
*/
  long readChunkSize() throws IOException {

    //read previous separator?
    long ret = 0;
    // Only after some chunk data has been read is a CRLF expected ahead of the next size line, so
    // the first size line is read without one.
    if( total > 0 ) {
      if( _read() != '\r' || _read() != '\n' ) {
        throw new IOException( "Invalid chunk separator" );
      }
    }

    // State 1 needs a first hex digit, 2 takes further digits, 3 skips an extension up to LF, and
    // 0 ends the loop.
    for( int state = 1;state > 0; ) {
      final int b = _read();
      if( b < 0 ) {
        throw new IOException( "Unexpected end-of-stream reading chunk size" );
      }

      switch( state ) {
      case 1:
      case 2:
        final int hval = Character.digit( (char)b, 16 );
        if( hval >= 0 ) {
          if( ret >= 0x0FFFFFFFFFFFFFFFL ) {
            throw new IOException( "Chunk size not supported" );
          }
          ret = (ret << 4) + hval;
          state = 2;
        }
        else if( state == 1 ) {
          throw new IOException( "Invalid chunk size" );
        }
        else {
          state = 3;
        }
        break;

      case 3:
//skip chunk extension until end of line
        break;
      }

      // An LF ends the size line in any state; in state 1 it has already been rejected as a
      // non-hex character.
      if( b == '\n' ) {
        state = 0;
      }
    }

    // A zero-size chunk must be followed directly by CRLF, so any trailer field is rejected.
    if( ret == 0 && (_read() != '\r' || _read() != '\n') ) {
      throw new IOException( "Unexpected trailer" );
    }

    return ret;
  }


/**
* Get the bytebuffer to read from, allocating it if buffering is enabled.
*
*  @return Byte buffer or null if buffering is not used.
*/
  ByteBuffer getByteBuffer() {
    if( bsize > 0 ) {
      if( buffer == null ) {
//null, so allocate
        buffer = new ByteBuffer( new byte[bsize], 0, 0 );
      }
    }
    else {
      // With buffering off, an existing buffer is kept until drained so bytes already taken from
      // the socket are not lost.
      if( buffer != null && buffer.getRemaining() == 0 ) {
//buffering disabled and buffer drained
        buffer = null;
      }
    }

    return buffer;
  }


/**
* Returns the remaining bytes. Always zero.
*
*  @return 0.
*/
  public int available() throws IOException {
    return 0;
  }


/**
* Basic read.
*/
  int _read() throws IOException {
    if( getByteBuffer() == null ) {
      return in.read();
    }

    // Single-byte reads also go through the buffer so bytes are not skipped past it.
    if( _read( readByte, 0, 1 ) < 0 ) {
      return -1;
    }
    return readByte[0] & 0xFF;
  }


/**
* Basice read.
*/
  int _read( final byte[] b ) throws IOException {
    if( getByteBuffer() == null ) {
      return in.read( b );
    }

    return _read( b, 0, b.length );
  }


/**
* Basic read.
*/
  int _read( final byte[] b, final int off, int len ) throws IOException {
    if( getByteBuffer() == null ) {
      return in.read( b, off, len );
    }

//more data?
    int rem = buffer.getRemaining();
    // The buffer is refilled only when empty and a read never spans a refill, so fewer than len
    // bytes may be returned.
    if( rem == 0 ) {
//get new buffer
      buffer.reset();
      if( (rem = buffer.read( in )) < 0 ) {
//error/end
        return -1;
      }
    }

//read
    if( len > rem ) {
      len = rem;
    }

//decodeBytes bytes
    buffer.decodeBytes( b, off, len );

    return len;
  }


/**
* Read one byte of data.<P>
*
* Returns -1 on end-of-file.
*/
  public int read() throws IOException {
    if( read( readByte, 0, 1 ) < 0 ) {
      return -1;
    }
    return readByte[0] & 0xFF;
  }


/**
* Read bytefuls of data into the given buffer.<P>
*
* Returns -1 on end-of-file, otherwise returns the actual number of bytes read.
*/
  public int read( final byte[] b ) throws IOException {
    return read( b, 0, b.length );
  }


/**
* Read bytefuls of data.
*/
  public int read( final byte[] b, final int off, int len ) throws IOException {
    // The current chunk or fixed-length body is used up; a chunked body moves to the next chunk,
    // while a zero size or a non-chunked body completes the request.
    if( remaining == 0 ) {
      if( !isChunked || (remaining = readChunkSize()) == 0 ) {
//mark as complete
        request.requestComplete();
        return -1;
      }
    }

//extract bits we only want
    if( remaining != -1 && (len & REMAINING) > remaining ) {
      // Reads are capped at the bytes left, e.g. remaining 100 and len 512 reads at most 100.
      len = (int)(remaining & REMAINING);
    }

//read
    len = _read( b, off, len );
    // Counters change only when a length is known, so total stays 0 for a body read to end of
    // stream.
    if( len > 0 && remaining != -1 ) {
      remaining -= (len & REMAINING);
      total += (len & REMAINING);
    }

    if( len < 0 && request != null ) {
//mark as complete
      request.requestComplete();
    }

    return len;
  }


/**
* Skip characters. This routine will exit early if the end of file is reached.
*/
  public long skip( long n ) throws IOException {
    // Reads through chunk boundaries, so skip( Integer.MAX_VALUE ) drops the whole body.
//do the skip
    long ret = n;
    final byte[] skipBuffer = new byte[DEFAULT_BSIZE];
    while( n > 0 ) {
      int rn = (int)Math.min( skipBuffer.length, n );
      rn = read( skipBuffer, 0, rn );
      if( rn < 0 ) {
        break;
      }
      n -= rn;
    }

    return ret - n;
  }


/**
* Closes the stream by disconnecting the request's peer connection.
*/
  public void close() throws IOException {
    final LogStream log = LogStream.getInstance();
    if( LogStream.level >= 4 ) {
      log.println( "remaining=" + remaining + ",total=" + total + ",bsize=" + bsize + ",isChunked=" + isChunked + ",request=" + request );
    }

    // The peer connection is dropped instead of closing the source stream, and unread body data is
    // not drained.
    request.getPeer().disconnect();
  }


/**
* Basic readLine.
*/
  String readLine() throws IOException {
//read line from stream
    final StringBuffer sb = new StringBuffer();
    char ch = 0;
    for( int n = 0;; ) {
      // Throws once a line passes READLINE_MAX bytes without an LF.
      if( (n++) > READLINE_MAX ) {
        throw new IOException( "READLINE_MAX exceeded" );
      }
      int b = _read();
      // End of stream in mid-line returns null and drops the partial text.
      if( b == -1 ) {
        return null;
      }

      // Each byte becomes one char as is, and a CR is dropped wherever it appears.
      ch = (char)(b & 0xFF);
      if( ch == '\n' ) {
//eol
        break;
      }
      else if( ch != '\r' ) {
        sb.append( ch );
      }
    }

    return sb.toString();
  }


}
