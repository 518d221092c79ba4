/*
 * Builds and parses the RSA-encrypted premaster secret carried in the key exchange handshake
 * message. The first constructor, on the sending side, generates a fresh secret with a key
 * generator and wraps it under the peer's RSA public key. The second, on the receiving side, reads
 * the encrypted bytes from a ByteSource, decrypts them with the RSA private key and hands the
 * result to selectSecret, which turns it into a SecretKey through generateKey. When the primary
 * provider fails, both paths retry with CryptoProvider's fallback generator or cipher. The version
 * field set along the way decides the wire layout used by getBodyLength and writeBody.
 */
package com.ibm.jsse2;

import ibm.security.internal.spec.TlsRsaPremasterSecretParameterSpec;

import java.io.IOException;
import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLProtocolException;

final class RsaPremasterSecret extends HandshakeMessage {
   /**
    * Decides framing in getBodyLength and writeBody; the receiving path sets it in selectSecret to
    * the client version, or to the negotiated one in the old-version case.
    */
   private ProtocolVersion version;
   SecretKey premasterSecret;
   /**
    * Ciphertext of the premaster secret, held without the 16-bit length prefix that is added on
    * the wire from TLS 1.0 on.
    */
   private byte[] encryptedPremaster;

   RsaPremasterSecret(ProtocolVersion protocolVersion, ProtocolVersion clientVersion, SecureRandom random, PublicKey publicKey) throws IOException {
      // Rejects a public key whose algorithm name differs from strings[8] before any key material
      // is generated.
      if(!publicKey.getAlgorithm().equals(strings[8])) {
         throw new SSLKeyException(strings[15]);
      } else {
         this.version = protocolVersion;
         byte major = clientVersion.major;
         byte minor = clientVersion.minor;
         // From TLS 1.2 on the generator algorithm is strings[13], below it strings[12];
         // generateKey makes the same choice so both sides build matching keys.
         String algorithm = protocolVersion.value >= ProtocolVersion.TLS12.value?strings[13]:strings[12];

         try {
            KeyGenerator generator;
            // TLS 1.1 alone goes straight to the fallback generator; every other version tries the
            // primary provider first.
            if(protocolVersion.value == ProtocolVersion.TLS11.value) {
               generator = CryptoProvider.getFallbackKeyGenerator(algorithm);
            } else {
               generator = CryptoProvider.getKeyGenerator(algorithm);
            }

            // The secret carries the client's offered version, not the negotiated one, which is
            // what selectSecret checks on the receiving side.
            generator.init(new TlsRsaPremasterSecretParameterSpec(major, minor), random);
            this.premasterSecret = generator.generateKey();
            Cipher cipher = CryptoProvider.getCipher(strings[7]);
            cipher.init(Cipher.WRAP_MODE, publicKey, random);
            if(debug != null && Debug.isOn(strings[9])) {
               System.out.println(strings[16] + cipher.getProvider());
            }

            // Wrap mode lets the cipher take the SecretKey object directly instead of its raw
            // bytes.
            this.encryptedPremaster = cipher.wrap(this.premasterSecret);
         } catch (RuntimeException | GeneralSecurityException e) {
            // retry with the fallback provider
            try {
               // If the primary generator already produced a secret and only the cipher step
               // failed, that key is kept and only the wrapping is redone with the fallback
               // cipher.
               if(this.premasterSecret == null) {
                  if(debug != null && Debug.isOn(strings[9])) {
                     System.out.println(strings[11]);
                  }

                  KeyGenerator fallbackGenerator = CryptoProvider.getFallbackKeyGenerator(algorithm);
                  fallbackGenerator.init(new TlsRsaPremasterSecretParameterSpec(major, minor), random);
                  this.premasterSecret = fallbackGenerator.generateKey();
               }

               if(debug != null && Debug.isOn(strings[9])) {
                  System.out.println(strings[10]);
               }

               Cipher fallbackCipher = CryptoProvider.getFallbackCipher(strings[7]);
               fallbackCipher.init(Cipher.WRAP_MODE, publicKey, random);
               if(debug != null && Debug.isOn(strings[9])) {
                  System.out.println(strings[16] + fallbackCipher.getProvider());
               }

               this.encryptedPremaster = fallbackCipher.wrap(this.premasterSecret);
            } catch (Exception fallbackFailure) {
               // The fallback failure is dropped; the exception from the primary attempt becomes
               // the cause.
               throw (SSLKeyException)(new SSLKeyException(strings[14])).initCause(e);
            }
         }

      }
   }

   RsaPremasterSecret(ProtocolVersion protocolVersion, ProtocolVersion clientVersion, SecureRandom random, ByteSource input, int length, PrivateKey privateKey) throws IOException {
      if(!privateKey.getAlgorithm().equalsIgnoreCase(strings[8])) {
         throw new SSLKeyException(strings[2]);
      } else {
         // From TLS 1.0 on the ciphertext has a 16-bit length prefix; earlier versions send it
         // bare, so the caller's length says how many bytes to read and a short read is a protocol
         // error.
         if(protocolVersion.value >= ProtocolVersion.TLS10.value) {
            this.encryptedPremaster = input.getBytes16();
         } else {
            this.encryptedPremaster = new byte[length];
            if(input.read(this.encryptedPremaster) != length) {
               throw new SSLProtocolException(strings[3]);
            }
         }

         byte[] decrypted = null;
         Exception failure = null;

         try {
            Cipher cipher = CryptoProvider.getCipher(strings[7]);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            if(debug != null && Debug.isOn(strings[9])) {
               System.out.println(strings[5] + cipher.getProvider());
            }

            decrypted = cipher.doFinal(this.encryptedPremaster);
         } catch (BadPaddingException e) {
            failure = e;
         } catch (IllegalBlockSizeException e) {
            throw new SSLProtocolException(strings[4]);
         } catch (Exception e) {
            if(debug != null && Debug.isOn(strings[9])) {
               System.out.println(strings[1]);
               e.printStackTrace(System.out);
            }

            // Any other failure, such as a missing cipher, is rethrown unchecked rather than as an
            // SSL exception.
            throw new RuntimeException(strings[6], e);
         }

         this.premasterSecret = this.selectSecret(protocolVersion, clientVersion, random, decrypted, failure);
      }
   }

   /**
    * Picks the 48 bytes that become the premaster secret: the decrypted bytes when they pass the
    * length and version checks, otherwise a fresh random 48 bytes. The random bytes are drawn
    * before any check, so every outcome does the same work up to key generation.
    */
   private SecretKey selectSecret(ProtocolVersion protocolVersion, ProtocolVersion clientVersion, SecureRandom random, byte[] decrypted, Exception failure) {
      // Defaults to the client version; only the old-version case below switches it to the
      // negotiated one.
      this.version = clientVersion;
      if(random == null) {
         random = CryptoProvider.getSecureRandom();
      }

      byte[] randomSecret = new byte[48];
      random.nextBytes(randomSecret);
      // A recorded padding failure, or no decrypted output at all, leads to the random secret in
      // the final branch.
      if(failure == null && decrypted != null) {
         if(decrypted.length != 48) {
            if(debug != null && Debug.isOn(strings[9])) {
               System.out.println(strings[20] + decrypted.length);
            }

            return generateKey(clientVersion, randomSecret, random);
         } else {
            // The first two decrypted bytes must hold the client's offered version. Example:
            // client offered 3.3 and decryption gives 3,1, so the versions differ and, since 3.3
            // is above TLS 1.0, the random secret replaces the decrypted bytes.
            if(clientVersion.major != decrypted[0] || clientVersion.minor != decrypted[1]) {
               // Clients at TLS 1.0 or below may instead carry the negotiated version there; that
               // is accepted and recorded in the version field.
               if(clientVersion.value <= ProtocolVersion.TLS10.value && protocolVersion.major == decrypted[0] && protocolVersion.minor == decrypted[1]) {
                  this.version = protocolVersion;
               } else {
                  if(debug != null && Debug.isOn(strings[9])) {
                     System.out.println(strings[19] + clientVersion + strings[18] + ProtocolVersion.valueOf(decrypted[0], decrypted[1]));
                  }

                  decrypted = randomSecret;
               }
            }

            // Whichever bytes were chosen, the key is built with the client version.
            return generateKey(clientVersion, decrypted, random);
         }
      } else {
         if(debug != null && Debug.isOn(strings[9]) && failure != null) {
            System.out.println(strings[17]);
            failure.printStackTrace(System.out);
         }

         return generateKey(clientVersion, randomSecret, random);
      }
   }

   /**
    * Wraps the chosen bytes in a SecretKey with the same generator choice as the sending
    * constructor: strings[13] from TLS 1.2 on, strings[12] below, and TLS 1.1 straight to the
    * fallback. A rejected parameter spec gets one retry on the fallback generator; a missing
    * algorithm, or a fallback that also fails, becomes a RuntimeException caused by the first
    * exception.
    */
   private static SecretKey generateKey(ProtocolVersion version, byte[] secret, SecureRandom random) {
      if(debug != null && Debug.isOn(strings[9])) {
         System.out.println(strings[21]);
      }

      String algorithm = version.value >= ProtocolVersion.TLS12.value?strings[13]:strings[12];

      try {
         KeyGenerator generator;
         if(version.value == ProtocolVersion.TLS11.value) {
            generator = CryptoProvider.getFallbackKeyGenerator(algorithm);
         } else {
            generator = CryptoProvider.getKeyGenerator(algorithm);
         }

         generator.init(new TlsRsaPremasterSecretParameterSpec(version.major, version.minor, secret), random);
         return generator.generateKey();
      } catch (InvalidAlgorithmParameterException e) {
         try {
            if(debug != null && Debug.isOn(strings[9])) {
               System.out.println(strings[11]);
            }

            KeyGenerator fallbackGenerator = CryptoProvider.getFallbackKeyGenerator(algorithm);
            fallbackGenerator.init(new TlsRsaPremasterSecretParameterSpec(version.major, version.minor, secret), random);
            return fallbackGenerator.generateKey();
         } catch (Exception fallbackFailure) {
            if(debug != null && Debug.isOn(strings[9])) {
               System.out.println(strings[22]);
               e.printStackTrace(System.out);
            }

            throw new RuntimeException(strings[6], e);
         }
      } catch (NoSuchAlgorithmException e) {
         if(debug != null && Debug.isOn(strings[9])) {
            System.out.println(strings[22]);
            e.printStackTrace(System.out);
         }

         throw new RuntimeException(strings[6], e);
      }
   }

   @Override
   int getType() {
      // 16 is the TLS handshake type number of the client key exchange message.
      return 16;
   }

   @Override
   int getBodyLength() {
      // From TLS 1.0 on the body adds 2 length bytes, so a 256-byte ciphertext gives 258; older
      // versions give 256.
      return this.version.value >= ProtocolVersion.TLS10.value?this.encryptedPremaster.length + 2:this.encryptedPremaster.length;
   }

   @Override
   void writeBody(HandshakeOutput output) throws IOException {
      // Must agree with getBodyLength: a 16-bit length prefix from TLS 1.0 on, the raw bytes
      // before.
      if(this.version.value >= ProtocolVersion.TLS10.value) {
         output.putBytes16(this.encryptedPremaster);
      } else {
         output.write(this.encryptedPremaster);
      }

   }

   @Override
   void printTo(PrintStream stream) throws IOException {
      stream.println(strings[0] + this.version);
   }

   /**
    * Message and name strings used above, filled by the static block through decode; each index is
    * fixed by its position in that array.
    */
   private static final String[] strings;

   static {
      String[] encoded = {
         "", "", "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "", ""
      };
      String[] decoded = new String[encoded.length];
      for(int i = 0; i < encoded.length; i++) {
         decoded[i] = decode(encoded[i]);
      }
      strings = decoded;
   }

   // XOR-decodes an obfuscated string constant
   private static String decode(String s) {
      // Each char is XORed with a key chosen by its index modulo 5, so index 6 uses key 7; the
      // result is interned.
      char[] chars = s.toCharArray();
      int i = 0;
      while (i < chars.length) {
         int key;
         switch(i % 5) {
         case 0:
            key = 89;
            break;
         case 1:
            key = 7;
            break;
         case 2:
            key = 100;
            break;
         case 3:
            key = 124;
            break;
         default:
            key = 91;
         }

         chars[i] = (char)(chars[i] ^ key);
         i++;
      }

      return new String(chars).intern();
   }
}
