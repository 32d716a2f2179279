/*
 * encrypt draws 16 random salt bytes, written in base64 as 24 characters. It derives a 256-bit key
 * over the password with 10000 iterations, using the user name joined to the salt text as the
 * actual salt. authenticate strips the _NEW suffix, rebuilds the key with the stored iteration
 * count and salt, and compares the result. Because the user name is part of the salt, a stored
 * value verifies only under the same user name it was made with.
 */
package kd.bos.eye.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * 用户密码存储：PBKDF2WithHmacSHA256，格式 PBKDF2:迭代次数:盐:摘要（盐与摘要为 base64，盐前再拼用户名）。
 * 新用户密码带后缀 _NEW，校验时忽略。
 */
public class PBKDF2Util {

    private static final String PREFIX = "PBKDF2:";
    private static final String NEW_USER_SUFFIX = "_NEW";
    private static final int ITERATIONS = 10000;
    private static final SecureRandom RANDOM = new SecureRandom();

    public static boolean isEncryptByPbkdf2(String stored) {
        return stored != null && stored.startsWith(PREFIX);
    }

    public static String encrypt(String password, String userName) {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        String saltText = Base64.getEncoder().encodeToString(salt);
        return PREFIX + ITERATIONS + ":" + saltText + ":" + hash(password, userName, saltText, ITERATIONS);
    }

    public static boolean authenticate(String password, String stored, String userName) {
        if (stored.endsWith(NEW_USER_SUFFIX)) {
            stored = stored.substring(0, stored.length() - NEW_USER_SUFFIX.length());
        }
        // Base64 never contains ':', so after the prefix is removed the split gives exactly three
        // parts: iterations, salt and hash. The prefix is cut blindly, so check the value with
        // isEncryptByPbkdf2 first.
        String[] parts = stored.substring(PREFIX.length()).split(":");
        String expected = hash(password, userName, parts[1], Integer.parseInt(parts[0]));
        // MessageDigest.isEqual takes no longer or shorter depending on where the two byte arrays
        // first differ.
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), parts[2].getBytes(StandardCharsets.UTF_8));
    }

    private static String hash(String password, String userName, String saltText, int iterations) {
        try {
            byte[] salt = (userName + saltText).getBytes(StandardCharsets.UTF_8);
            // The key length is in bits: 256 bits are 32 bytes, which become 44 base64 characters.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, 256);
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return Base64.getEncoder().encodeToString(hash);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
