package ralroto.http;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

import ralroto.io.ByteBuffer;
import ralroto.util.LogStream;

/**
* <P>A stream into which an HTTP body may be written, ie. a response's content.
* This stream handles chunked data, as well as flushing etc.
*/
class HttpOutputStream extends FilterOutputStream {

/**
* Default buffer size. 
*/
  static final int DEFAULT_BSIZE = 512;

/**
* ASCII characters of hex digits, '0'-'F'. 
*/
  static final byte[] HEXDIGITS = "0123456789ABCDEF".getBytes();

/**
* Last-chunk sequence: '0', crlf, crlf. 
*/
  static final byte[] ZEROLBLB = "0\r\n\r\n".getBytes();

/**
* Buffer used for writing data, null once a non-chunked body has been flushed.
* This is either chunk-encoded, or a simple buffer of data.
*/
  ByteBuffer buffer;

//single byte for write( int )
  byte[] writeByte = new byte[2];

//are we chunking data?
  boolean isChunked;

//max chunk size
  int chunkMax = 0xFFF;

//parent request
  HttpRequest request = null;

/**
* Constructs the http output stream.
*
*  @param out Source output stream.
*/
  HttpOutputStream( final OutputStream out ) {
    super( out );

    buffer = new ByteBuffer( new byte[DEFAULT_BSIZE], 0, 0 );
    isChunked = false;
  }


/**
* Set chunked flag.
*
*  @param isChunked True if we're chunked.
*/
  void setChunked( final boolean isChunked ) throws IOException {
    this.isChunked = isChunked;
    if( isChunked ) {
      // Switching to chunked is allowed only before any byte is buffered and before a non-chunked
      // flush drops the buffer.
      if( buffer == null || buffer.getIndex() > 0 ) {
//data already written, cannot switch
        throw new IOException( "Cannot set chunked after writing data" );
      }

      // Bytes in front of the data start are kept free so the hex size and CRLF can be written
      // ahead of the chunk without copying.
      buffer.setIndex( 8 );
      buffer.setStart();
    }
    else {
//need  a buffer
      buffer = new ByteBuffer( new byte[DEFAULT_BSIZE], 0, 0 );
    }
  }


/**
* Write a byte to the buffer.
*/
  public void write( final int b ) throws IOException {
    writeByte[0] = (byte)b;
    write( writeByte, 0, 1 );
  }


/**
* Write a byteful of data to the buffer.<P>
*/
  public void write( final byte[] b ) throws IOException {
    write( b, 0, b.length );
  }


/**
* Write a byteful of data to the buffer.<P>
*/
  public void write( final byte[] b, int off, int len ) throws IOException {
    if( buffer != null ) {
//an intermediate buffer
      if( !isChunked ) {
//simple, fast write
        buffer.encodeBytes( b, off, len );
      }
      else {
//encode a chunk-sized blocks
        while( len > 0 ) {
          // Fills up to chunkMax and flushes each full chunk, e.g. index 4000 and a 200-byte write
          // puts 95 bytes in this chunk and 105 in the next.
          final int n = Math.min( len, chunkMax - buffer.getIndex() );
          buffer.encodeBytes( b, off, n );
          off += n;
          len -= n;

          if( buffer.getIndex() == chunkMax ) {
            flush( false );
          }
        }
      }
    }
    else {
//just write, unencoded
      out.write( b, off, len );
    }
  }


/**
* Write a line to the stream.
*/
  void writeLine( final String line ) throws IOException {
    write( line.getBytes( StandardCharsets.UTF_8 ) );
    // Bytes 1 and 2 of ZEROLBLB are the CRLF.
    write( ZEROLBLB, 1, 2 );
  }


/**
* Prepare the buffer for writing out.
* This encodes the chunk envelope, sets the index and start of buffer to the correct locations
* for writing. It leaves the buffer ready for adding something after the chunk encoding data.
*
*   @param isLast True if this is the last chunk.
*/
  void encodeChunkEnvelope( final boolean isLast ) throws IOException {
    final int n = buffer.getIndex();
    // No envelope for an empty, non-last chunk, since a zero size would end the body.
    if( n > 0 || isLast ) {
//there's something to write!
      int si = 8;
      if( n > 0 ) {
//encode chunk length
        final byte[] cbuf = buffer.getBuffer();
        cbuf[--si] = '\n';
        cbuf[--si] = '\r';
        // Digits are written right to left ending at index 8, e.g. n = 300 (0x12C) puts "12C\r\n"
        // in bytes 3 to 7.
        for( int t = n;; ) {
          // The reserved bytes hold at most 6 hex digits.
          if( si == 0 ) {
            throw new IOException( "Chunk size not supported" );
          }

          cbuf[--si] = HEXDIGITS[t & 0xF];
          t >>= 4;
          if( t <= 0 ) {
            break;
          }
        }

//terminate chunk data with crlf
        buffer.encodeBytes( ZEROLBLB, 1, 2 );
      }

      if( isLast ) {
//and chunk trailer
        buffer.encodeBytes( ZEROLBLB, 0, 5 );
      }

//shift start and index of buffer
      buffer.shift( si - buffer.getStart(), false );
    }
  }


/**
* Flush the buffer of bytes out to destination socket.
*
*  @see #flush()
*/
  public void flush( final boolean isLast ) throws IOException {
    if( buffer != null ) {
//an intermediate buffer, so write it out
      if( isChunked ) {
//encode envelope and adjust buffer to appropriate positions
        encodeChunkEnvelope( isLast );
      }

      if( request != null ) {
//write out to peer
        int flags = 0;
        if( isChunked ) {
//chunking
          flags |= HttpPeer.FLAGS_IS_CHUNKED;
        }
        if( isLast || !isChunked ) {
//not-chunking, or isLast
          flags |= HttpPeer.FLAGS_IS_LAST;
        }
        request.getPeer().sendrecv( request, buffer, flags );
      }
      else {
//just write out
        buffer.write( out, buffer.getIndex(), false );
      }

      // A non-chunked body is flushed once; after that the buffer is dropped and writes go
      // straight out.
      if( !isChunked ) {
//no buffering
        buffer = null;
      }

      if( buffer != null ) {
//need to reset buffer
        buffer.reset();
        buffer.setIndex( 0 );
      }
    }

//flush the underlying stream
    out.flush();
  }


/**
* Flush the buffer. If chunking, no terminating block is written.
*
*  @see #flush( boolean )
*/
  public void flush() throws IOException {
    // A plain flush never ends a chunked body.
    flush( false );
  }


/**
* Finish up the stream.
*/
  public void close() throws IOException {
//write any remaining bytes
    try {
      // Writes the terminating chunk; a SocketException is only logged so that close does not fail
      // once the peer is gone, but other IOExceptions still propagate.
      flush( true );
    }
    catch( SocketException se ) {
      final LogStream log = LogStream.getInstance();
      if( LogStream.level >= 5 ) {
        se.printStackTrace( log );
      }
      else if( LogStream.level >= 4 ) {
        log.println( "HttpOutputStream: " + se.getMessage() );
      }
    }
  }


}
