/*
 * Supplies, as a privileged action, the value of one system property whose name is built by decode
 * when the class loads. SessionContextImpl runs it through AccessController.doPrivileged to read
 * its session cache size.
 */
package com.ibm.jsse2;

import java.security.PrivilegedAction;

class CacheSizeProperty implements PrivilegedAction<String> {
   final SessionContextImpl owner;
   private static final String property;

   static {
      property = decode("");
   }

   CacheSizeProperty(SessionContextImpl owner) {
      this.owner = owner;
   }

   public String run() {
      return System.getProperty(property);
   }

   // XOR-decodes an obfuscated string constant
   private static String decode(String s) {
      char[] chars = s.toCharArray();
      int i = 0;
      while (i < chars.length) {
         int key;
         // The key repeats every five chars, so index 7 takes key 99 (7 % 5 = 2).
         switch(i % 5) {
         case 0:
            key = 105;
            break;
         case 1:
            key = 39;
            break;
         case 2:
            key = 99;
            break;
         case 3:
            key = 100;
            break;
         default:
            key = 107;
         }

         chars[i] = (char)(chars[i] ^ key);
         i++;
      }

      return new String(chars).intern();
   }
}
