/*
 * Keeps RSA key pairs in a static concurrent map keyed by user name, and they live for as long as
 * the JVM runs. getBase64PublicKeyByUserName must run for a user name before getDecryptPassword
 * can decrypt for it. Later calls reuse the same pair, and nothing here removes or replaces pairs.
 * encryptPSWWihtSHA256 does not use these keys; it only hashes.
 */
package kd.bos.eye.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * 登录密码传输加密：每个用户名一对 RSA 密钥，前端用公钥加密，后端用私钥解密
 */
public class MonitorLoginUtils {

    private static final Map<String, KeyPair> KEY_PAIRS = new ConcurrentHashMap<>();

    /**
     * 用户名对应的公钥（X.509，base64），没有则新建密钥对
     */
    public static String getBase64PublicKeyByUserName(String userName) {
        // computeIfAbsent on ConcurrentHashMap runs the generator at most once for each user name,
        // so concurrent first callers all get the same pair. A null user name throws
        // NullPointerException, both here and in get.
        KeyPair keyPair = KEY_PAIRS.computeIfAbsent(userName, k -> {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                return generator.generateKeyPair();
            } catch (NoSuchAlgorithmException e) {
                // The checked exception is wrapped because the mapping lambda cannot throw it.
                throw new IllegalStateException(e);
            }
        });
        return Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
    }

    /**
     * 用用户名对应的私钥解密前端加密（RSA/PKCS1，base64）的密码
     */
    public static String getDecryptPassword(String userName, String base64Cipher) {
        KeyPair keyPair = KEY_PAIRS.get(userName);
        if (keyPair == null) {
            // This comes before any decryption, so asking for a password before the public key was
            // fetched always fails this way.
            throw new KDException(BosErrorCode.bOS, "no key pair for user " + userName + ", get the public key first");
        }
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
            // Invalid base64 throws IllegalArgumentException, which GeneralSecurityException does
            // not cover, so it reaches the caller unwrapped. With a 2048-bit key the decoded
            // ciphertext must be 256 bytes.
            return new String(cipher.doFinal(Base64.getDecoder().decode(base64Cipher)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new KDException(BosErrorCode.bOS, "decrypt password error", e);
        }
    }

    /**
     * 历史密码格式：SHA-256 十六进制
     */
    public static String encryptPSWWihtSHA256(String password) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                // %02x prints a negative byte in the byte's width, e.g. (byte) -1 gives "ff" and
                // 10 gives "0a", so the result is always 64 lowercase hex characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
