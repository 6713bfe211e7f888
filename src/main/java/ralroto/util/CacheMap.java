/*
 * Maps each key to a pair of expiry time in milliseconds and value, with every method holding the
 * instance lock. get removes an expired entry it meets. put first removes all expired entries when
 * the sweep time has passed, then stores the new entry.
 */
package ralroto.util;

import java.util.HashMap;
import java.util.Iterator;

/**
 * A map whose entries live ttl seconds. Expired entries are not returned, and every sweep seconds
 * a put removes all of them.
 */
public class CacheMap<K,V> {

  private final String name;
  private final long ttl;
  private final long sweep;
  private long nextSweep;
  private final HashMap<K,Object[]> map = new HashMap<K,Object[]>();

  public CacheMap( String name, int ttl, int sweep ) {
    this.name = name;
    // Seconds become milliseconds in long arithmetic, so ttl 60 gives 60000 and a large int cannot
    // overflow.
    this.ttl = ttl * 1000L;
    this.sweep = sweep * 1000L;
    this.nextSweep = System.currentTimeMillis() + this.sweep;
  }

  @SuppressWarnings( "unchecked" )
  public synchronized V get( K key ) {
    Object[] entry = map.get( key );
    if( entry == null )
      return null;
    // The test is strictly less than now, so an entry stays readable through its last millisecond:
    // stored at 1000 with ttl 60000, it is gone from 61001 on.
    if( (Long)entry[0] < System.currentTimeMillis() ) {
      map.remove( key );
      return null;
    }
    return (V)entry[1];
  }

  public synchronized void put( K key, V value ) {
    long now = System.currentTimeMillis();
    if( now >= nextSweep ) {
      Iterator<Object[]> iter = map.values().iterator();
      while( iter.hasNext() ) {
        if( (Long)iter.next()[0] < now )
          iter.remove();
      }
      nextSweep = now + sweep;
      if( LogStream.level >= 5 )
        LogStream.getInstance().println( name + ": swept, " + map.size() + " entries left" );
    }
    // A put on an existing key replaces its value and restarts its lifetime.
    map.put( key, new Object[] { now + ttl, value } );
  }

  public synchronized void remove( K key ) {
    map.remove( key );
  }
}
