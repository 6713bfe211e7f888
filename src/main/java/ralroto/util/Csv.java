/*
 * Splits a row character by character, keeping one flag for being inside quotes. A separator ends
 * a field only outside quotes, and quote marks are never kept except as a doubled pair.
 */
package ralroto.util;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Comma (or other separator) separated values.
 */
public class Csv {

  /**
   * Splits one row into trimmed fields. A field in double quotes may hold the separator, and "" in
   * it stands for one quote. ncols is the number of fields expected, a size hint only.
   */
  public static String[] parseRow( String row, char sep, int ncols ) throws IOException {
    ArrayList<String> fields = new ArrayList<String>( ncols );
    StringBuilder sb = new StringBuilder();
    boolean quoted = false;
    for( int i = 0; i < row.length(); i++ ) {
      char ch = row.charAt( i );
      if( quoted ) {
        // Inside quotes a doubled quote adds one quote and skips the second; for a, "b,""c""" ,d
        // the fields are a, then b,"c", then d.
        if( ch == '"' && i + 1 < row.length() && row.charAt( i + 1 ) == '"' )
          sb.append( row.charAt( ++i ));
        else if( ch == '"' )
          quoted = false;
        else
          sb.append( ch );
      } else if( ch == '"' ) {
        quoted = true;
      } else if( ch == sep ) {
        fields.add( sb.toString().trim() );
        sb.setLength( 0 );
      } else {
        sb.append( ch );
      }
    }
    if( quoted )
      throw new IOException( "Unterminated quote in row: " + row );
    // The last field is added after the loop, so an empty row gives one empty field and a trailing
    // separator gives an empty last field.
    fields.add( sb.toString().trim() );
    return fields.toArray( new String[fields.size()] );
  }
}
