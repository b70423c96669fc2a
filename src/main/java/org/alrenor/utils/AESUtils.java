/*
 * Encrypts strings and decrypts byte arrays with AES/ECB/PKCS7Padding through the Bouncy Castle
 * provider, and turns any password into a 16-byte key with deriveKey. Both public methods build
 * the key the same way. If anything throws, they log it and return null, so callers must check for
 * null. Decrypt needs the same password that was used to encrypt.
 */
package org.alrenor.utils;

import android.util.Log;

import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class AESUtils {

    /**
     * 使用AES算法加密数据
     * @return 加密后的字节数组，失败时返回null
     */
    public static byte[] encrypt(String src, String pwd) {
        byte[] btBytes = null;

        try{
            // getBytes uses the platform default charset, so encrypt and decrypt only derive the
            // same key when both run under the same charset.
            byte[] keyBytes = deriveKey(pwd.getBytes());
            SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");

            // This runs on every call; a provider that is already installed is not added a second
            // time.
            Security.addProvider(new BouncyCastleProvider());
            //使用AES/ECB/PKCS7Padding方式加密
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");

            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            btBytes = cipher.doFinal(src.getBytes());
        } catch (Throwable e) {
            LogUtils.debug("AESUtils", Log.getStackTraceString(e));
        }

        return btBytes;
    }

    /**
     * 由密码生成16字节的AES密钥
     * @param pwd 密码字节，超过16位时按步长取值，不足16位时用';'填充
     * @return 加密时需要使用的密钥
     */
    private static byte[] deriveKey(byte[] pwd) {
        byte[] newKey = null;
        // A longer password is sampled with mod = length / 16 and index = i*mod + i%mod. For 40
        // bytes, mod is 2 and i = 15 reads index 31. The largest index is always below 16*mod,
        // which never exceeds the length.
        if(pwd.length > 16) {
            int mod = pwd.length / 16;  //取key的步长
            newKey = new byte[16];
            for(int i = 0; i < 16; i++) {
                int ind = i * mod + i%mod;   //循环取key
                newKey[i] = pwd[ind];
            }
        } else {  //长度不足16的用';'补齐到16位
            // A password of 16 bytes or fewer is copied as is and padded with ';'. For example,
            // "abc" becomes abc followed by 13 ';' bytes.
            int i = 0;
            newKey = new byte[16];
            for(; i < pwd.length; i++)
                newKey[i] = pwd[i];
            for(; i < 16; i++)
                newKey[i] = ';';
        }
        return newKey;
    }

    /**
     * 使用AES算法解密
     * @return 解密后的byte[]，失败时返回null
     */
    public static byte[] decrypt(byte[] encrypt, String pwd) {
        byte[] btBytes = null;

        try{
            byte[] keyBytes = deriveKey(pwd.getBytes());
            SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");

            Security.addProvider(new BouncyCastleProvider());
            //使用AES/ECB/PKCS7Padding方式解密
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");

            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            btBytes = cipher.doFinal(encrypt);
        } catch (Throwable e) {
            LogUtils.debug("AESUtils", Log.getStackTraceString(e));
        }

        return btBytes;
    }
}
