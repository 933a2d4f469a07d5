/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, keyed by the raw bytes of
 * a string key. Encrypt puts a fresh random 16-byte IV in front of the ciphertext and
 * Base64-encodes the result, and Decrypt expects that same layout. Neither method throws: on
 * failure Encrypt returns an empty string and Decrypt returns its input unchanged.
 */
package com.solnoza.encryption;

import android.util.Base64;

import com.solnoza.infrastructure.Utility;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESEncryption {
    private final int IV_LENGTH = 16;
    private final int KEY_LENGTH = 16;
    private String Key;

    public AESEncryption(String key) {
        Key = key;
    }

    /**
     * Passes KEY_LENGTH to Utility.GenerateRandom for the key. Read it back with getKey to decrypt
     * later through the other constructor.
     */
    public AESEncryption() {
        Key = Utility.GenerateRandom(KEY_LENGTH);
    }

    public String Encrypt(String value) {
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // AES accepts only a key whose bytes number 16, 24 or 32. For any other length init
            // fails, and the catch below returns an empty string.
            SecretKeySpec key = new SecretKeySpec(Key.getBytes(), "AES");

            SecureRandom random = new SecureRandom();
            byte iv[] = new byte[IV_LENGTH];
            // A new IV on each call means the same text encrypted twice gives different output.
            random.nextBytes(iv);

            cipher.init(Cipher.ENCRYPT_MODE, key ,new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(value.getBytes());

            // The output is the IV followed by the ciphertext. For example, a 20-byte plaintext
            // pads to 32 bytes, so the output is 16 + 32 = 48 bytes before Base64.
            byte[] output = new byte[iv.length + encrypted.length];

            System.arraycopy(iv, 0, output, 0, iv.length);
            System.arraycopy(encrypted, 0, output , iv.length , encrypted.length);

            return new String(Base64.encode(output, Base64.DEFAULT));
        } catch (Exception e) {
            return "";
        }
    }

    public String Decrypt(String encrypted) {
        Cipher cipher = null;
        try {
            byte[] fullData = Base64.decode(encrypted, Base64.DEFAULT);
            // If the decoded data is shorter than one IV, the input is returned as is. Invalid
            // Base64 throws, is caught below, and also returns the input.
            if (fullData == null || fullData.length < IV_LENGTH)
                return encrypted;
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec aesKey = new SecretKeySpec(Key.getBytes(), "AES");

            byte[] iv = new byte[IV_LENGTH];
            System.arraycopy(fullData, 0, iv, 0, iv.length);


            cipher.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(iv));

            // The whole buffer including the IV is decrypted; the first block is dropped afterwards
            byte[] finalData = cipher.doFinal(fullData);
            // Dropping the first block works because CBC XORs each decrypted block with the
            // ciphertext block before it. The stored IV is that block for the real ciphertext's
            // first block, so everything after it decodes correctly.
            return new String(Arrays.copyOfRange(finalData, IV_LENGTH, finalData.length ));

        }catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Every failure ends here and returns the input unchanged, so a failed decryption looks
        // the same as text that was never encrypted.
        return encrypted;
    }

    public String getKey() {
        return Key;
    }
}
