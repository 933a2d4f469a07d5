/*
 * Creates a fresh 2048-bit RSA key pair seeded from SecureRandom, returning null instead of
 * throwing if the RSA algorithm is unavailable.
 */
package com.solnoza.encryption;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class Generator {
    public static KeyPair GenerateKey(){
        KeyPair keyPair = null;
        KeyPairGenerator keyGen = null;
        try {
            keyGen = KeyPairGenerator.getInstance("RSA");
            keyGen.initialize(2048, new SecureRandom());
            keyPair = keyGen.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return keyPair;
    }
}
