/*
 * Wraps a UTF-8 text in password-based AES-GCM and writes it out as a few labelled text lines, and
 * turns such lines back into the text. encrypt draws a fresh salt and IV, derives the key through
 * key(), and emits the header, a kdf description, then Base64 salt, iv and data lines. decrypt
 * picks up only the salt=, iv= and data= lines, derives the key again with the same fixed
 * iteration count, and reverses the cipher. No state is kept between calls, and any failure in
 * decrypt becomes null rather than an exception.
 */
package com.velnovio.browser;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based encryption for the backup file, built on javax.crypto:
 * PBKDF2-HMAC-SHA256 stretches your password into a 256-bit key, which
 * AES-256-GCM then uses to encrypt and authenticate the backup. GCM's
 * authentication tag means a wrong password, or a tampered-with file, fails
 * cleanly on restore instead of silently producing garbage.
 *
 * The encrypted file keeps a small plain-text header so the app can recognise
 * it as an encrypted backup without needing the password first; everything
 * else is the ciphertext.
 */
public final class BackupCrypto {

    /** Identifies an encrypted backup file, checked before asking for a password. */
    public static final String HEADER = "VELNOVIO-BROWSER-ENCRYPTED-BACKUP v1";

    /** Deliberately slow key stretching so an offline guess stays expensive. */
    private static final int ITERATIONS = 210_000;

    private BackupCrypto() {
    }

    /** True if the text starts with the encrypted-backup header. */
    public static boolean isEncrypted(String text) {
        // Leading whitespace is trimmed first, so a file that begins with blank lines still
        // counts; null is treated as not encrypted.
        return text != null && text.trim().startsWith(HEADER);
    }

    /** Encrypt {@code plaintext} under {@code password}, returning the file text. */
    public static String encrypt(String plaintext, char[] password) throws Exception {
        // A new 16-byte salt and 12-byte IV are drawn on every call, so encrypting the same text
        // twice with the same password gives different files; GCM needs an IV that never repeats
        // under one key.
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[16];
        byte[] iv = new byte[12];
        random.nextBytes(salt);
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // 128 is the tag length in bits; decrypt passes the same value, or tag checking fails.
        cipher.init(Cipher.ENCRYPT_MODE, key(password, salt), new GCMParameterSpec(128, iv));
        // doFinal appends the 16-byte tag to the ciphertext, so data= holds ciphertext plus tag; a
        // 10-byte UTF-8 plaintext becomes 26 bytes.
        byte[] ciphertext = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
        Base64.Encoder encoder = Base64.getEncoder();
        StringBuilder out = new StringBuilder();
        out.append(HEADER).append('\n');
        // decrypt never reads this line and always uses ITERATIONS, so changing that constant
        // stops files written with the old count from decrypting.
        out.append("kdf=PBKDF2-HMAC-SHA256 iterations=").append(ITERATIONS).append('\n');
        out.append("salt=").append(encoder.encodeToString(salt)).append('\n');
        out.append("iv=").append(encoder.encodeToString(iv)).append('\n');
        out.append("data=").append(encoder.encodeToString(ciphertext)).append('\n');
        return out.toString();
    }

    /**
     * Decrypt an encrypted backup. Returns the plaintext, or null if the
     * password is wrong or the file has been altered (GCM's tag catches both).
     */
    public static String decrypt(String text, char[] password) {
        try {
            // Line order does not matter, and a key that appears twice keeps its last value; the
            // header and any other unprefixed lines are ignored.
            String[] lines = text.split("\n");
            String saltB64 = null;
            String ivB64 = null;
            String dataB64 = null;
            for (String raw : lines) {
                String line = raw.trim();
                if (line.startsWith("salt=")) {
                    saltB64 = line.substring("salt=".length());
                } else if (line.startsWith("iv=")) {
                    ivB64 = line.substring("iv=".length());
                } else if (line.startsWith("data=")) {
                    dataB64 = line.substring("data=".length());
                }
            }
            // A missing field returns null before any key is derived, the same result a wrong
            // password gives, so callers cannot tell the two apart.
            if (saltB64 == null || ivB64 == null || dataB64 == null) {
                return null;
            }
            Base64.Decoder decoder = Base64.getDecoder();
            // Malformed Base64 throws IllegalArgumentException, which the catch below also turns
            // into null.
            byte[] salt = decoder.decode(saltB64);
            byte[] iv = decoder.decode(ivB64);
            byte[] ciphertext = decoder.decode(dataB64);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(password, salt), new GCMParameterSpec(128, iv));
            // A tag that does not verify makes doFinal throw, so no partial plaintext is ever
            // returned.
            byte[] plain = cipher.doFinal(ciphertext);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;   // wrong password or corrupted
        }
    }

    private static SecretKeySpec key(char[] password, byte[] salt) throws Exception {
        // 256 is the derived key length in bits, giving an AES-256 key; the same password and salt
        // always give the same key, which is what lets decrypt rebuild it from the stored salt.
        PBEKeySpec spec = new PBEKeySpec(password, salt, ITERATIONS, 256);
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        byte[] bytes = factory.generateSecret(spec).getEncoded();
        return new SecretKeySpec(bytes, "AES");
    }
}
