/*
 * Holds an ordered list of headers whose names are strings and whose values are raw bytes,
 * converted to and from text as US-ASCII. Lookups scan the list in order, compare names without
 * regard to case, and return the first match. Some lookups also require the value to match in full
 * or on a prefix. read fills the list from lines up to the first empty line, and write emits each
 * named header as name, colon, space, value and CRLF.
 */
package ralroto.http;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ralroto.util.Base64;
import ralroto.util.RFC822;

/**
 * A simplified header list that keeps header values as bytes so that
 * binary header data is handled properly.
 */
class HeaderList extends ArrayList<HeaderList.Header> {

  //
  // HeaderList.Header implementation
  //

  class Header {

    String key; // ASCII
    byte[] val; // binary

    Header(String key, byte[] val) {
      this.key = key;
      this.val = val;
    }

    Header(String key, String val) {
      // A null string value is stored as an empty array.
      this(key,toAsciiBytes(val)); // ASCII
    }

    public String toString() {
      String ret = toAsciiString(val); // ASCII
      if (key != null) {
        // Only Authorization and WWW-Authenticate values longer than 20 characters are cut, so
        // credentials are not logged in full.
        if (("Authorization".equalsIgnoreCase(key) || "WWW-Authenticate".equalsIgnoreCase(key)) && ret.length() > 20) {
          ret = ret.substring(0,20)+"..."; // truncated for logging purposes
        }
        ret = key+": "+ret;
      }
      return ret;
    }

  }
  
  //
  // HeaderList implementation
  //

  static byte[] toAsciiBytes(String str) {
    // US-ASCII is a charset every Java platform must support, so the catch never runs and null is
    // not returned in practice.
    try { return str == null ? new byte[0] : str.getBytes("US-ASCII"); }
    catch (UnsupportedEncodingException uee) { /* impossible */ }
    return null;
  }
    
  static String toAsciiString(byte[] bytes, int off, int len) {
    try { return new String(bytes,off,len,"US-ASCII"); }
    catch (UnsupportedEncodingException uee) { /* impossible */ }
    return null;
  }
    
  static String toAsciiString(byte[] bytes) {
    return toAsciiString(bytes,0,bytes.length);
  }
    
  void append(String key, String val) {
    add(new Header(key,val));
  }

  void append(String key, byte[] val) {
    add(new Header(key,val));
  }

  void set(String key, String val) {
    // Only the first header with that name, in any case, gets the new value; when none matches, a
    // new header is added at the end.
    Header header = getHeader(key);
    if (header == null) {
      add(new Header(key,val));
    }
    else {
      header.val = toAsciiBytes(val);
    }
  }

  void remove(String name) {
    Header header = getHeader(name);
    // Removes only the first header that matches; other headers with the same name stay.
    remove(header);
  }

  // Header get

  Header getHeader(String name) {
    Iterator iter = iterator();
    while (iter.hasNext()) {
      Header header = (Header)iter.next();
      if (header.key != null && header.key.equalsIgnoreCase(name)) {
        return header;
      }
    }
    return null;
  }

  Header getHeader(String key, byte[] val, int len, boolean ignoreCase) {
    Iterator iter = iterator();
    while (iter.hasNext()) {
      Header header = (Header)iter.next();
      if (header.key != null && header.key.equalsIgnoreCase(key)) {
        int hlen = len;
        // A len of -1 asks for a whole-value match, which is tried only when both values have the
        // same length; otherwise the header is skipped.
        if (hlen == -1 && header.val.length == val.length) {
          hlen = header.val.length;
        }
        // With a given len, only that many leading bytes are compared, and the header value must
        // be at least that long, so a prefix of 6 matches Basic followed by a space on a longer
        // value.
        if (hlen != -1 && hlen <= header.val.length) {
          // Debug-quality: not binary-safe
          String hval = toAsciiString(header.val,0,hlen);
          String sval = toAsciiString(val,0,hlen);
          if (hval.regionMatches(ignoreCase,0,sval,0,hlen)) {
            return header;
          }
        }
      }
    }
    return null;
  }

  Header getHeader(String key, String val, int vlen, boolean ignoreCase) {
    Iterator iter = iterator();
    while (iter.hasNext()) {
      Header header = (Header)iter.next();
      if (header.key != null && header.key.equalsIgnoreCase(key)) {
        int hlen = vlen;
        // Same rules as the byte overload, but the expected value is a string, so it is not
        // converted.
        if (hlen == -1 && header.val.length == val.length()) {
          hlen = header.val.length;
        }
        if (hlen != -1 && hlen <= header.val.length) {
          String hval = toAsciiString(header.val,0,hlen);
          if (hval.regionMatches(ignoreCase,0,val,0,hlen)) {
            return header;
          }
        }
      }
    }
    return null;
  }

  // Header get: byte[]

  byte[] getHeaderBytes(String name) {
    Header header = getHeader(name);
    if (header != null) return header.val;
    return null;
  }

  byte[] getHeaderBytesBase64(String name, String prefix, boolean ignoreCase) {
    // With a prefix, the header is found by a prefix match of the prefix's length, and decoding
    // starts right after it.
    int off = prefix == null ? 0 : prefix.length();
    Header header;
    if (prefix == null) {
      header = getHeader(name);
    }
    else {
      header = getHeader(name,prefix,off,ignoreCase);
    }
    if (header != null) {
      while (header.val.length > off && header.val[off] == ' ') off++;
      if (header.val.length > off) {
        String val = toAsciiString(header.val,off,header.val.length-off);
        return Base64.decode(val);
      }
      // A header that holds only the prefix and spaces gives an empty array; a missing header
      // gives null.
      return new byte[0];
    }
    return null;
  }

  // Header get: String

  String getHeaderString(String name) {
    Header header = getHeader(name);
    if (header != null) return toAsciiString(header.val);
    return null;
  }
  
  String getHeaderString(String key, String val, int len, boolean ignoreCase) {
    Iterator iter = iterator();
    while (iter.hasNext()) {
      Header header = (Header)iter.next();
      if (header.key != null && header.key.equalsIgnoreCase(key)) {
        String sval = toAsciiString(header.val);
        int hlen = len;
        if (hlen == -1 && sval.length() == val.length()) {
          hlen = sval.length();
        }
        // Compares the whole decoded value; for len -1 a match also needs equal lengths, and the
        // full value is returned, not just the matched part.
        if (hlen != -1 && sval.regionMatches(ignoreCase,0,val,0,hlen)) {
          return sval;
        }
      }
    }
    return null;
  }
  
  String getHeaderString(String key, String val, boolean ignoreCase) {
    return getHeaderString(key,val,-1,ignoreCase);
  }
  
  String getHeaderString(int n) {
    // An index past the end gives null rather than an exception.
    Header header = n < size() ? get(n) : null;
    if (header != null) return toAsciiString(header.val);
    return null;
  }

  String getHeaderKeyString(int n) {
    Header header = n < size() ? get(n) : null;
    if (header != null) return header.key;
    return null;
  }

  Map getHeaderMap() {
    HashMap map = new HashMap();
    Iterator iter = iterator();
    while (iter.hasNext()) {
      Header header = (Header)iter.next();
      // Values with the same name are collected in list order under one key, and headers with a
      // null name are grouped under the null key.
      ArrayList list = (ArrayList)map.get(header.key);
      if (list == null) {
        list = new ArrayList(1);
        map.put(header.key,list);
      }
      list.add(toAsciiString(header.val));
    }
    return Collections.unmodifiableMap(map);

  }
  
  void write(HttpOutputStream out) throws IOException {
    Iterator iter = iterator();
    while (iter.hasNext()) {
      Header header = (Header)iter.next();
      // Headers without a name are not written.
      if (header.key == null) continue;
      out.write(header.key.getBytes("US-ASCII"));
      out.write(':');
      out.write(' ');
      out.write(header.val);
      out.write('\r');
      out.write('\n');
    }
  }

  void read(HttpInputStream in) throws IOException {
    String line;
    // Stops at end of input or at the blank line that ends a header block, which is not kept.
    while ((line = in.readLine()) != null && !line.equals("")) {
      byte[][] header = RFC822.parseHeader(line);
      // parseHeader supplies the name bytes and the value bytes as the first two elements, and the
      // value bytes are stored unconverted.
      append(new String(header[0],"US-ASCII"),header[1]);
    }
  }

  public Object clone() {
    HeaderList copy = new HeaderList();
    for (Header header : this) {
      copy.add(header);
    }
    return copy;
  }
  
  public String toString() {
    // An empty list gives null rather than an empty string.
    String ret = null;
    Iterator iter = iterator();
    while (iter.hasNext()) {
      Header header = (Header)iter.next();
      if (ret == null) ret = "";
      else ret += ", ";
      ret += header.toString();
    }
    return ret;
  }

}
