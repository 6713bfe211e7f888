/*
 * Gives one shared log stream, made by the first call to getInstance and flushed on every println.
 * Callers check the public level before they build a message; CacheMap, for example, logs its
 * sweeps only at level 5 or above.
 */
package ralroto.util;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * The library's log. The level comes from the system property ralroto.log.level (default 0, nothing
 * logged) and the output goes to the file named by ralroto.log.path, else to System.err.
 */
public class LogStream extends PrintStream {

  public static int level = Integer.getInteger( "ralroto.log.level", 0 );

  private static LogStream instance = null;

  private LogStream( PrintStream out ) {
    super( out, true );
  }

  public static synchronized LogStream getInstance() {
    if( instance == null ) {
      PrintStream out = System.err;
      String path = System.getProperty( "ralroto.log.path" );
      if( path != null ) {
        try {
          out = new PrintStream( new FileOutputStream( path, true ), true );
        } catch( FileNotFoundException fnfe ) {
          // If the file cannot be opened, the stack trace is printed and logging goes to
          // System.err instead.
          fnfe.printStackTrace();
        }
      }
      instance = new LogStream( out );
    }
    return instance;
  }
}
