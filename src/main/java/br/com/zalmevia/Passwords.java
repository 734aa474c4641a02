/*
 * Hashes and checks passwords with PBKDF2-HMAC-SHA256, using 120000 iterations, a 256-bit output
 * and a random 16-byte salt. The stored form is base64(salt):base64(hash). verify takes the salt
 * from that string, derives again, and compares with MessageDigest.isEqual, whose time does not
 * depend on where the bytes first differ.
 */
package br.com.zalmevia;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

final class Passwords {
    static String hash(String password) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return Base64.getEncoder().encodeToString(salt) + ":" + derive(password, salt);
    }

    static boolean verify(String password, String stored) {
        String[] parts = stored.split(":");
        String expected = derive(password, Base64.getDecoder().decode(parts[0]));
        return MessageDigest.isEqual(
                expected.getBytes(StandardCharsets.UTF_8),
                parts[1].getBytes(StandardCharsets.UTF_8));
    }

    private static String derive(String password, byte[] salt) {
        // Because the salt is random, hashing the same password twice gives different strings, and
        // both still verify.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 120_000, 256);
        try {
            return Base64.getEncoder().encodeToString(
                    SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec)
                            .getEncoded());
        } catch (Exception e) {
            throw new IllegalStateException("Não foi possível proteger a senha.", e);
        } finally {
            // The password copy held by the spec is cleared even when derivation fails.
            spec.clearPassword();
        }
    }
}
