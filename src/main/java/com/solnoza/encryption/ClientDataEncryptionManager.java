package com.solnoza.encryption;

import android.content.Context;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Decrypts what the server sent for this device: the AES key of a reply, RSA-encrypted with the
 * device's public key.
 */
public class ClientDataEncryptionManager {
    /**
     * privateKey is the device's PKCS#8 key in Base64, as Utility.registerDevice stores it.
     * Returns null when the value cannot be decrypted; AESEncryption then passes values through.
     */
    public static String RSADecrypt(String encrypted, String privateKey, Context context) {
        try {
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT)), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
