package com.solnoza.encryption;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Encrypts for the server: the per-request AES key goes out RSA-encrypted with the server's
 * public key, so only the server can read the request's other fields.
 */
public class ServerDataEncryptionManager {
    // RSA 2048, X.509 DER, Base64
    private static final String SERVER_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAl233V8LbYJ5YiZBmQztGEf9p5IaQaMMpNkC0sQQvVtQlE5Z+gFqoaOLjyJMiQ3nAvqM/2rCImUtOu0RB+7BgdvsfXJbbu7QfWMsv/YQKlmGofUE8e+9AUgjSqLLTB+1mA1TlTSg9laE77FGnBQqab0yRhzent6ckkyAtALUWjDpluzwA9VUogFbvHoCQOn7VJl52svxVRs272u3tMcuLHWK05fbvzxtqRMKZ5eGqo6SdoI9b0Tq0mWRd0Trjn7Jhh9/tlt064VPyt0U7HK6SmmvQHS7WLNC8kDSLus1h4/Fibh1SYbfuGZE8R/GlIIl8O4MBHaVNRCzLiZY0yz6skQIDAQAB";

    public String Encrypt(String plain) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(SERVER_PUBLIC_KEY, Base64.DEFAULT)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return Base64.encodeToString(cipher.doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
