/*
 * Resolves a host name to IPv4 address records, using one source per instance: a records file if
 * configured, else JNDI DNS queries to the configured servers, else the platform resolver.
 * Dotted-quad names come back as themselves with no lookup. Answers are shared by all instances
 * through a static cache, guarded by its own lock and expiring by wall-clock time. The cache key
 * is built from the source settings and the name. A lookup that fails throws before the cache is
 * reached, so failures are never cached.
 */
package ralroto.dns;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;

import ralroto.util.LogStream;

/**
 * Looks up A records: from the file named by dns.records.path (lines "name A address"), else from
 * the servers in dns.servers through JNDI's DNS provider (or the factory named by
 * dns.jndifactory.classname), else from the system resolver. Answers are kept dns.cache.ttl
 * seconds (default 0, not kept).
 */
public class Dns {

  public static class DnsRecord {
    public String name;
  }

  public static class DnsRecordA extends DnsRecord {
    public String address;

    DnsRecordA( String name, String address ) {
      this.name = name;
      this.address = address;
    }

    public String toString() {
      return name + " A " + address;
    }
  }

  /**
   * Shared by every instance; maps "servers|path|name" to {expiry in millis as a Long, the
   * DnsRecordA[]}. Entries are only replaced by put, never removed.
   */
  private static final HashMap<String,Object[]> cache = new HashMap<String,Object[]>();

  String servers;
  String recordsPath;
  String factory;
  long ttl;

  private Dns( Map props ) {
    servers = (String)props.get( "dns.servers" );
    recordsPath = (String)props.get( "dns.records.path" );
    factory = (String)props.get( "dns.jndifactory.classname" );
    String ttlstr = (String)props.get( "dns.cache.ttl" );
    // The setting is in seconds and is stored in milliseconds: "30" gives 30000. A value that is
    // not a number throws NumberFormatException from the constructor.
    ttl = ttlstr == null ? 0 : Long.parseLong( ttlstr.trim() ) * 1000L;
  }

  public static Dns getInstance( Map props ) {
    return new Dns( props );
  }

  public DnsRecord getRecordByName( String name, String type ) throws DnsException {
    // getRecordsByName throws rather than return an empty array, so index 0 always exists.
    return getRecordsByName( name, type )[0];
  }

  /**
   * Never returns an empty array: a name without records throws DnsException.
   */
  public DnsRecord[] getRecordsByName( String name, String type ) throws DnsException {
    if( !"A".equals( type ))
      throw new DnsException( "Record type not supported: " + type );
    // Lower-cased so the cache key and the returned record names do not depend on the caller's
    // case.
    name = name.toLowerCase();
    // Four dot-separated groups of one to three digits are returned as their own A record without
    // any lookup or caching; the pattern checks only the shape, not the value of each group.
    if( name.matches( "[0-9]{1,3}(\\.[0-9]{1,3}){3}" ))
      return new DnsRecordA[] { new DnsRecordA( name, name ) };
    // servers and recordsPath are part of the key so that instances with different sources do not
    // share answers; a null setting appears in the key as the text "null".
    String key = servers + "|" + recordsPath + "|" + name;
    synchronized( cache ) {
      Object[] entry = cache.get( key );
      // An entry is used only while its expiry time is still ahead of now.
      if( entry != null && (Long)entry[0] > System.currentTimeMillis() )
        return (DnsRecordA[])entry[1];
    }
    ArrayList<DnsRecordA> list = new ArrayList<DnsRecordA>();
    try {
      // Only one source is tried: a records path wins over servers, which win over the system
      // resolver, with no fallback from one to the next.
      if( recordsPath != null ) {
        BufferedReader in = new BufferedReader( new FileReader( recordsPath ));
        try {
          for( String line; (line = in.readLine()) != null; ) {
            // A line counts only with exactly three whitespace-separated fields, a name equal to
            // the lookup name ignoring case, and the type written as upper-case A. The record
            // keeps the lower-cased lookup name, not the file's spelling.
            String[] rr = line.trim().split( "\\s+" );
            if( rr.length == 3 && rr[0].equalsIgnoreCase( name ) && rr[1].equals( "A" ))
              list.add( new DnsRecordA( name, rr[2] ));
          }
        } finally {
          in.close();
        }
      } else if( servers != null ) {
        Hashtable<String,String> env = new Hashtable<String,String>();
        env.put( "java.naming.factory.initial", factory != null ? factory : "com.sun.jndi.dns.DnsContextFactory" );
        env.put( "java.naming.provider.url", "dns://" + servers.trim().replaceAll( "[\\s,]+", " dns://" ));
        InitialDirContext ctx = new InitialDirContext( env );
        try {
          // Asks only for the A attribute; a name with no A records gives a null attribute and
          // leaves the list empty.
          Attribute attr = ctx.getAttributes( name, new String[] { "A" } ).get( "A" );
          if( attr != null ) {
            NamingEnumeration<?> values = attr.getAll();
            while( values.hasMore() )
              list.add( new DnsRecordA( name, values.next().toString() ));
          }
        } finally {
          ctx.close();
        }
      } else {
        for( InetAddress addr: InetAddress.getAllByName( name )) {
          // Keeps only 4-byte (IPv4) addresses; IPv6 results from the resolver are skipped.
          if( addr.getAddress().length == 4 )
            list.add( new DnsRecordA( name, addr.getHostAddress() ));
        }
      }
    } catch( UnknownHostException | NamingException e ) {
      // An unknown name or a naming failure is only logged here, at level 3 and above, and the
      // empty list then becomes the DnsException below. An unreadable records file is thrown at
      // once, with its cause.
      if( LogStream.level >= 3 )
        LogStream.getInstance().println( "Dns: " + name + ": " + e );
    } catch( IOException ioe ) {
      throw new DnsException( "Failed to read " + recordsPath, ioe );
    }
    if( list.isEmpty() )
      throw new DnsException( "No A record for: " + name );
    DnsRecordA[] ret = list.toArray( new DnsRecordA[list.size()] );
    // With the default ttl of 0, nothing is cached.
    if( ttl > 0 ) {
      synchronized( cache ) {
        cache.put( key, new Object[] { System.currentTimeMillis() + ttl, ret } );
      }
    }
    return ret;
  }
}
