/*
 * Checks both directions of the app's key exchange against plain JCA code acting as the server.
 * The first test wraps a fresh AES key with ServerDataEncryptionManager, unwraps it with the
 * matching private key, and decrypts an app-encrypted value with the aes helper. It then encrypts
 * a reply key to the device's public key, unwraps it with ClientDataEncryptionManager, and
 * decrypts a helper-encrypted value with AESEncryption. The second test pins down what happens
 * when the reply key cannot be unwrapped.
 */
package com.solnoza.encryption;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The app's side against a server written with plain JCA, as the contract describes it. */
@RunWith(RobolectricTestRunner.class)
public class EncryptionTest {
    // the private half of the key in ServerDataEncryptionManager (PKCS#8, Base64)
    private static final String SERVER_PRIVATE_KEY = "MIIEugIBADANBgkqhkiG9w0BAQEFAASCBKQwggSgAgEAAoIBAQCXbfdXwttgnliJkGZDO0YR/2nkhpBowvh3LCKeYX8D3DOPox3JVvqk4jQBqzZKskY+pf/vtIwZT895PPL2xOI7+s4rdnn0oD8Tnt/6rWkSQug0MUt385EEUHFdikNV6ELWJAFBXO1RkEzbGhmIMtanDZECP5j4lfYGCF2SvPiNDbE8UFK6VNrIUh6gaOY9nlPaMwcr/YIIwuwa7k1nn1paEsKo3l/HA4iQyive9ggveA8hv3cPWxLCGL7ILnLdynYC5+8V0CmpX/M1CUxislJor9TuKbYg9FsHDUl1pJMc7OIdPWNom+1RxStH6qUanIr2whZabY1GFTlArcCMCfgPUlFAYJRQwq7mbv6SYHon7pQ1BzvYfS9uo9o5b2M448+NJLYp8JxewsUbaqHM5V96Q1DZzti2g+XDIKGWaWOASQUXcawPMXfS60Cr+SAjivvHJo2YufDdUQ/b0Nduq9k3JjRn8NOpX4BCJggR/5AlTiVNo9BmFUnKtwzab1U0pSb7NdUgFOXucqS0NrNXLbPIZQKIfMPi2ZVapkZJM2j4bIoBR5Wrpxwh9cOhRe7Ld0evaK2HuKefB3dlsfio7onQF9n/3NqmqI7lUFB6s8ORYp6+hFc1ZgFx5dPdn0nDgXh97/XCCqSAA2LwzuhgeeoGJBBN4P1dCm6/bHAcVeqiroyxE998m5YEnQWPy42+4ZcoIHtCoS8I4ePUjfvba/kZV0XpBPLu6lzxvhvGVtQdA3HdH6ruBFj058ItAJxRJllKXT7NPy/r5LLD4al05zMgF1kt86yDycEtFOwbvanzlq2jhzz0lbDHbupLLmk2KL13q254AdtnQ9eHLXc3TFBNWF/5Vy4Oa1b7ywRKgWPVubh0m/GeJ6BoB8yGHXZ8kZrghZKgyzFezfA8fv9kfmmSwqIJ75JVlaxyZMiI0XB+dSJqe0fWghTf+PNKFvMQxaxXeGRem3OJ9wzVpDmEtGP8feY1XTpzzer65qtLtPjGKv14uMWTu0gF8cu7J6vHkxaSn4UusnvHxUp9aVIKNd0OxMRDk0BA1t/YcuJIeIaBxGfCm7xMyH6cBZgXNrCOduL/56JdcfUepSY7dwHg+9/n5b5L+R7JR7nK2wp3hCMPQr+JGEwEvWOXlomveE5G/DTUfwgkPSTGbO3ten9SctuSQ+l7COkJOezBpEFKGSI9CbSpCd403cWZ4S4k3qR9ccEr0BRAcTYulAZE9ZwcqlDoHFZh0nFQ51E9ZfUJbFMcWUspXN1PH30gvcgtGHmHuVrpEFDl7YTWksBxbI3gr2t0F6p9IuBgfThht60cDgEg2pLnO28LCvW1U5/jM75R+T7qAc8mgmiYbq2ll4gjszHTTvzvPwBykIoJZMVW8cVPkvnXJmcvClIRqNxvQwe79Ciz9wI4E415QuJQnqAXVRROEQT9KrqPJg5No8gs3p3P09Og2sYOUPqYSBrVFztW9tEEkVkTnNEsBzGzSyuu1B92GGjL32FoQZCemOpvcRiKnVOC81RE5LUnTKrMdXGQqeOtG2cd6Z8wHo6MXG4nTAFbByP4NoQqbK8=";

    @Test
    public void requestAndReplyKeysAndFieldsDecryptOnTheOtherSide() throws Exception {
        // This is the app's request key; the string from getKey is what gets RSA-wrapped, and it
        // must come back unchanged on the server side.
        AESEncryption k1 = new AESEncryption();
        String wrapped = new ServerDataEncryptionManager().Encrypt(k1.getKey());
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // SERVER_PRIVATE_KEY is Base64 text of a PKCS#8 encoding, so it is decoded before
        // KeyFactory can rebuild the private key.
        rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.decode(SERVER_PRIVATE_KEY, Base64.DEFAULT))));
        // The unwrapped bytes are read as UTF-8 text, and aes() then uses that text's UTF-8 bytes
        // as the AES key, so the app must wrap its key string in the same encoding.
        String serverK1 = new String(rsa.doFinal(Base64.decode(wrapped, Base64.DEFAULT)), "UTF-8");
        // The app's ciphertext must put the IV in the first 16 decoded bytes, because that is
        // where the helper reads it.
        assertEquals("device-1", aes(Cipher.DECRYPT_MODE, serverK1, k1.Encrypt("device-1")));

        // the device key pair as Utility.registerDevice keeps it and sends it (modulus, exponent)
        KeyPair device = Generator.GenerateKey();
        // NO_WRAP gives single-line Base64 of the PKCS#8 encoding, which is the form RSADecrypt
        // takes as its private key.
        String privateKey = Base64.encodeToString(device.getPrivate().getEncoded(), Base64.NO_WRAP);
        RSAPublicKey publicKey = (RSAPublicKey) device.getPublic();
        // The public key is rebuilt from its modulus and exponent alone, as a server holding only
        // those two numbers would do it. The cipher from the first half is reused by calling init
        // again.
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                publicKey.getModulus(), publicKey.getPublicExponent())));
        // Sixteen ASCII characters give 16 UTF-8 bytes, which is a valid AES-128 key for the
        // helper.
        String k2 = "0123456789abcdef";
        String reply = Base64.encodeToString(rsa.doFinal(k2.getBytes("UTF-8")), Base64.NO_WRAP);
        // A null context is passed here, and the result must be the reply key text itself.
        String key = ClientDataEncryptionManager.RSADecrypt(reply, privateKey, null);
        assertEquals(k2, key);
        // "42" is 2 bytes and PKCS5 pads it to one 16-byte block, so the helper returns 32 bytes
        // (IV plus one block) that AESEncryption must split the same way.
        assertEquals("42", new AESEncryption(key).Decrypt(aes(Cipher.ENCRYPT_MODE, k2, "42")));
    }

    @Test
    public void aKeyThatDoesNotDecryptLetsPlainValuesThrough() {
        // This key pair never wrapped anything, so decrypting with it cannot succeed.
        String privateKey = Base64.encodeToString(Generator.GenerateKey().getPrivate().getEncoded(), Base64.NO_WRAP);
        // An empty reply cannot be RSA-decrypted, and the expected outcome is a null key rather
        // than an exception.
        String key = ClientDataEncryptionManager.RSADecrypt("", privateKey, null);
        assertNull(key);
        // With a null key, AESEncryption is expected to return its input unchanged, so values that
        // arrive unencrypted still come through.
        assertEquals("Funny", new AESEncryption(key).Decrypt("Funny"));
    }

    /** AES as a server does it: Base64(IV || AES-CBC(value)). */
    private static String aes(int mode, String key, String value) throws Exception {
        // Both modes use the same transformation; PKCS5 padding rounds every plaintext up to whole
        // 16-byte blocks.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        SecretKeySpec spec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
        if (mode == Cipher.DECRYPT_MODE) {
            byte[] all = Base64.decode(value, Base64.DEFAULT);
            // In decrypt mode the IV comes from the first 16 decoded bytes; an input shorter than
            // 16 bytes makes IvParameterSpec throw.
            cipher.init(mode, spec, new IvParameterSpec(all, 0, 16));
            // The ciphertext is everything after the IV; for a 32-byte input the cipher gets
            // offset 16 and length 16, a single block.
            return new String(cipher.doFinal(all, 16, all.length - 16), "UTF-8");
        }
        byte[] iv = new byte[16];
        cipher.init(mode, spec, new IvParameterSpec(iv));
        byte[] data = cipher.doFinal(value.getBytes("UTF-8"));
        byte[] all = new byte[16 + data.length];
        // The ciphertext goes after the first 16 bytes, which stay as allocated and so match iv,
        // giving the IV || ciphertext layout that the decrypt branch reads.
        System.arraycopy(data, 0, all, 16, data.length);
        return Base64.encodeToString(all, Base64.NO_WRAP);
    }
}
