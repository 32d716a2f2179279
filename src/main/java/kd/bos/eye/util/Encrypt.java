/*
 * Encrypts and decrypts password strings with AES/CBC and stores the ciphertext as Base64 text. It
 * also decodes groups of hex bytes. Both AES methods check the key length first and use the same
 * key string as both the cipher key and the IV.
 */
package kd.bos.eye.util;

import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.StringUtils;

import org.apache.commons.codec.binary.Base64;

/**
 * 工具类，主要用于密码得AES加密、解密
 * 
 *
 */
public class Encrypt {

    /**
     * 加解密是所使用的统一算法
     */
    private static final String ALGORITHMSTR = "AES/CBC/PKCS5Padding";


    /**
     * 转换为字符并返回
     * @return
     */
    public static String decryptAscii(String password){
        StringBuilder pwd = new StringBuilder();
        // Input is a set of groups separated by '=', and each group is a comma-separated list of
        // hex bytes; each group is decoded as UTF-8 and appended in order.
        for (String pwdString: password.split("=")) {
            String[] pwdArr = pwdString.split(",");
            byte[] bytes = new byte[pwdArr.length];
            for (int i = 0; i < pwdArr.length; i++) {
                // Values above 7f wrap to negative bytes, for example "ff" parses to 255 and
                // becomes -1; a token that is not hex throws NumberFormatException.
                bytes[i] = (byte) Integer.parseInt(pwdArr[i], 16);
            }
            try {
                pwd.append(new String(bytes, "utf-8"));
            } catch (Exception ex) {
                // If decoding fails, the text built from earlier groups is returned and the later
                // groups are dropped.
                return pwd.toString();
            }
        }
        return pwd.toString();

    }
    /**
     * 解密过程
     * @param password 密码密文
     * @param key IV
     * @return 破解后密码原字符
     * @throws Exception
     */
    public static String decryptAes(String password, String key)throws Exception {
        // Ciphertext is expected as Base64 text, the form that encryptAes produces.
        byte[] bytes = StringUtils.isEmpty(password) ? null : Base64.decodeBase64(password.getBytes());
        Cipher cipher = Cipher.getInstance(ALGORITHMSTR);
        //密钥向量
        checkIv(key);
        byte[] keyBytes = key.getBytes("UTF-8");
        IvParameterSpec iv = new IvParameterSpec(keyBytes);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), iv);
        byte[] decryptBytes = cipher.doFinal(bytes);
        // Plaintext bytes are turned into a String with the platform default charset.
        return new String(decryptBytes);
    }


    /**
     * 加密过程
     * @param password 密码原字符
     * @param key IV
     * @return 密码密文
     * @throws Exception 加密过程异常
     */
    public static String encryptAes(String password, String key)throws Exception {
        byte[] bytes = StringUtils.isEmpty(password) ? null : password.getBytes();
        Cipher cipher = Cipher.getInstance(ALGORITHMSTR);
        checkIv(key);
        byte[] keyBytes = key.getBytes("UTF-8");
        IvParameterSpec iv = new IvParameterSpec(keyBytes);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), iv);
        byte[] encryptBytes = cipher.doFinal(bytes);
        // Ciphertext is returned Base64-encoded so that decryptAes can take it back.
        return new String(Base64.encodeBase64(encryptBytes));
    }


    private static void checkIv(String key)
    {
        List<Integer> list = Arrays.asList(new Integer[] {Integer.valueOf(16), Integer.valueOf(24), Integer.valueOf(32) });
        // Accepts only a non-null key of 16, 24 or 32 characters; any other length throws
        // KDException.
        if ((key != null) && (list.contains(Integer.valueOf(key.length())))) {
            return;
        }
        throw new KDException(BosErrorCode.bOS, new Object[] { "Illegal IV length! The length of IV must be 16 or 24 or 32" });
    }

}
