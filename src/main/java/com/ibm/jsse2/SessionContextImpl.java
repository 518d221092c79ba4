/*
 * Keeps resumable TLS sessions in two soft-memory caches, one keyed by SessionId and one by a
 * lowercased host:port string, both created with the same capacity and timeout. putSession adds to
 * both and removeSession drops from both, while each lookup and the id enumeration pass through
 * isExpired, which invalidates a session whose age has reached the timeout. Capacity comes from a
 * system property read with privilege during construction, and the setters push a new size or
 * timeout into both caches together.
 */
package com.ibm.jsse2;

import com.ibm.security.util.Cache;

import java.security.AccessController;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

final class SessionContextImpl implements SSLSessionContext {
   private Cache sessionCache;
   private Cache sessionsByHost;
   /**
    * Field initializers run before the constructor body, so this value and the one-day (86400
    * second) timeout are both set when the caches are built.
    */
   private int cacheSize = this.getCacheSizeProperty();
   private int timeout = 86400;
   private static final Debug debug;

   SessionContextImpl() {
      this.sessionCache = Cache.newSoftMemoryCache(this.cacheSize, this.timeout);
      this.sessionsByHost = Cache.newSoftMemoryCache(this.cacheSize, this.timeout);
   }

   public SSLSession getSession(byte[] id) {
      if(id == null) {
         throw new NullPointerException(strings[2]);
      } else {
         // A new SessionId is built from the raw bytes for the lookup; an expired hit is
         // invalidated by isExpired and reported as absent.
         SessionImpl session = (SessionImpl)this.sessionCache.get(new SessionId(id));
         return this.isExpired(session)?null:session;
      }
   }

   public Enumeration<byte[]> getIds() {
      IdCollector collector = new IdCollector();
      this.sessionCache.accept(collector);
      return collector.elements();
   }

   /**
    * Zero is accepted and, per isExpired, means sessions here never expire; both caches get the
    * same value so they age entries alike.
    */
   public void setSessionTimeout(int seconds) throws IllegalArgumentException {
      if(seconds < 0) {
         throw new IllegalArgumentException();
      } else {
         // An unchanged value skips the cache calls and the debug output.
         if(this.timeout != seconds) {
            this.sessionCache.setTimeout(seconds);
            this.sessionsByHost.setTimeout(seconds);
            this.timeout = seconds;
            if(debug != null && Debug.isOn(strings[0])) {
               System.out.println(strings[3] + seconds + strings[4]);
            }
         }

      }
   }

   public int getSessionTimeout() {
      return this.timeout;
   }

   /**
    * Negative sizes are rejected; both caches get the new capacity together.
    */
   public void setSessionCacheSize(int size) throws IllegalArgumentException {
      if(size < 0) {
         throw new IllegalArgumentException();
      } else {
         if(this.cacheSize != size) {
            this.sessionCache.setCapacity(size);
            this.sessionsByHost.setCapacity(size);
            this.cacheSize = size;
            if(debug != null && Debug.isOn(strings[0])) {
               System.out.println(strings[1] + this.cacheSize);
            }
         }

      }
   }

   public int getSessionCacheSize() {
      return this.cacheSize;
   }

   SessionImpl getSessionById(byte[] id) {
      return (SessionImpl)this.getSession(id);
   }

   SessionImpl getSessionByHost(String host, int port) {
      // Only the pair of null host and port -1 short-circuits; any other combination, even a null
      // host, is turned into a key and looked up.
      if(host == null && port == -1) {
         return null;
      } else {
         SessionImpl session = (SessionImpl)this.sessionsByHost.get(this.hostKey(host, port));
         return this.isExpired(session)?null:session;
      }
   }

   private String hostKey(String host, int port) {
      // Locale.ENGLISH keeps lowercasing independent of the default locale; host "Example.COM"
      // with port 443 gives "example.com:443".
      return (host + ":" + String.valueOf(port)).toLowerCase(Locale.ENGLISH);
   }

   void putSession(SessionImpl session) {
      this.sessionCache.put(session.getSessionId(), session);
      // Sessions without a peer host or port are stored by id only, so getSessionByHost cannot
      // find them.
      if(session.getPeerHost() != null && session.getPeerPort() != -1) {
         this.sessionsByHost.put(this.hostKey(session.getPeerHost(), session.getPeerPort()), session);
      }

      session.setContext(this);
   }

   /**
    * The id cache is read first because the host key is derived from the stored session's peer
    * host and port.
    */
   void removeSession(SessionId id) {
      SessionImpl session = (SessionImpl)this.sessionCache.get(id);
      if(session != null) {
         this.sessionCache.remove(id);
         this.sessionsByHost.remove(this.hostKey(session.getPeerHost(), session.getPeerPort()));
      }

   }

   /**
    * A missing property gives 100, a value that fails to parse leaves 0, and negatives are clamped
    * to 0; so "250" gives 250 and "-5" gives 0.
    */
   private int getCacheSizeProperty() {
      int size = 0;

      try {
         String value = AccessController.doPrivileged(new CacheSizeProperty(this));
         size = value != null?Integer.parseInt(value):100;
      } catch (Exception e) {
         ;
      }

      return size > 0?size:0;
   }

   boolean isExpired(SSLSession session) {
      if(this.timeout == 0) {
         return false;
      } else if(session != null && this.timeout * 1000L + session.getCreationTime() <= System.currentTimeMillis()) {
         session.invalidate();
         return true;
      } else {
         return false;
      }
   }

   private static final String[] strings;

   static {
      String[] encoded = {
         "", "", "", "", ""
      };
      String[] decoded = new String[encoded.length];
      for(int i = 0; i < encoded.length; i++) {
         decoded[i] = decode(toChars(encoded[i]));
      }
      strings = decoded;
      // debug stays null unless Debug.getInstance returns a handle; the logging sites above check
      // for null first.
      debug = Debug.getInstance(decode(toChars("")));
   }

   // first step of decoding an obfuscated string constant; short strings get an extra XOR on their first char
   private static char[] toChars(String s) {
      // Arrays of any length other than one come back unchanged; a single char is XORed with 0x4c
      // here before decode applies its own key.
      char[] chars = s.toCharArray();
      int length;
      do {
         length = chars.length;
         if(length != 1) {
            return chars;
         }
      } while(length == 0);

      chars[0] ^= 0x4c;
      return chars;
   }

   // XOR-decodes an obfuscated string constant
   private static String decode(char[] chars) {
      int i = 0;
      while (i < chars.length) {
         int key;
         switch(i % 5) {
         case 0:
            key = 6;
            break;
         case 1:
            key = 29;
            break;
         case 2:
            key = 16;
            break;
         case 3:
            key = 17;
            break;
         default:
            key = 76;
         }

         chars[i] = (char)(chars[i] ^ key);
         i++;
      }

      return new String(chars).intern();
   }

   /**
    * Visitor handed to Cache.accept: visit sees the id cache's map, keeps copies of the ids of
    * live sessions and lets isExpired invalidate the rest.
    */
   final class IdCollector implements Cache.CacheVisitor {
      Vector<byte[]> ids = null;

      public void visit(Map<Object, Object> map) {
         // Each visit replaces the previous result.
         this.ids = new Vector<>(map.size());
         for(Object key : map.keySet()) {
            SessionImpl session = (SessionImpl)map.get(key);
            if(!SessionContextImpl.this.isExpired(session)) {
               this.ids.addElement(((SessionId)key).copyBytes());
            }
         }

      }

      public Enumeration<byte[]> elements() {
         // If the cache never called visit, an empty enumeration is returned instead of null.
         return this.ids != null?this.ids.elements():new Vector<byte[]>().elements();
      }
   }
}
