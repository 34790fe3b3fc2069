/*
 * Wraps JCE ciphers for two schemes. AES encoding makes a fresh random key or takes a given one,
 * encrypts the string's bytes with AES/ECB/PKCS5Padding and returns hex. PBE encoding derives a
 * key from a password with PBEWITHMD5andDES, a random 8-byte salt and 100 iterations. The result
 * holders carry what decoding needs, so AESDecode and PBEDecode can take them back directly.
 */
package cn.synoza.common.utils;

import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

public class EncryptionUtils {

    private static final int ITERATION_COUNT = 100;
    private static final String PBE_KEY = "PBE_KEY_PLACEHOLDER";

    public static final String AES_KEY = "AES_KEY_PLACEHOLDER";

    /**
     * AES加密
     *
     */
    public static AESResult AESEncode(String seed) throws Exception {
        KeyGenerator kgen;
        kgen = KeyGenerator.getInstance("AES");
        // The key length is the provider's default for AES, since only a random source is given.
        kgen.init(new SecureRandom());
        SecretKey secretKey = kgen.generateKey();
        byte[] byteKey = secretKey.getEncoded();
        return new AESResult(byteKey, AESEncode(byteKey, seed));
    }

    /**
     * With PKCS5 padding the cipher text grows to the next multiple of 16 bytes: a 5-byte string
     * gives 16 bytes, so 32 hex characters, and a 16-byte string gives 32 bytes.
     */
    public static String AESEncode(byte[] byteKey, String seed) throws Exception {
        Key key = new SecretKeySpec(byteKey, "AES");
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, key);
        // getBytes here and new String when decoding both use the platform default charset.
        byte[] result = c.doFinal(seed.getBytes());
        return Hex.encodeHexString(result);
    }

    public static String AESDecode(AESResult result) throws Exception {
        return AESDecode(result.key, result.code);
    }

    public static String AESDecode(byte[] byteKey, String code) throws Exception {
        Key key = new SecretKeySpec(byteKey, "AES");
        byte[] passwordByte = Hex.decodeHex(code.toCharArray());

        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, key);
        byte[] result = c.doFinal(passwordByte);
        return new String(result);
    }

    public static PBEResult PBEEncode(String seed, String key) throws Exception {
        SecureRandom sr = new SecureRandom();
        // The salt is kept in the result; decoding with a different salt or password fails or
        // yields other text.
        byte[] salt = sr.generateSeed(8);

        Key pbeKey = getKey(key);
        // Decoding must use the same iteration count, which both methods take from
        // ITERATION_COUNT.
        PBEParameterSpec pbps = new PBEParameterSpec(salt, ITERATION_COUNT);

        Cipher c = Cipher.getInstance("PBEWITHMD5andDES");
        c.init(Cipher.ENCRYPT_MODE, pbeKey, pbps);
        byte[] result = c.doFinal(seed.getBytes());
        return new PBEResult(key, Hex.encodeHexString(result), salt);
    }

    public static PBEResult PBEEncode(String seed) throws Exception {
        return PBEEncode(seed, PBE_KEY);
    }

    public static String PBEDecode(String key, byte[] salt, String code) throws Exception {
        byte[] byteCode = Hex.decodeHex(code.toCharArray());
        Key pbeKey = getKey(key);
        PBEParameterSpec pbps = new PBEParameterSpec(salt, ITERATION_COUNT);
        Cipher c = Cipher.getInstance("PBEWITHMD5andDES");
        c.init(Cipher.DECRYPT_MODE, pbeKey, pbps);
        byte[] result = c.doFinal(byteCode);
        return new String(result);
    }

    public static String PBEDecode(PBEResult pbeResult) throws Exception {
        return PBEDecode(pbeResult.key, pbeResult.salt, pbeResult.code);
    }

    /**
     * Only the password characters go into the key spec; the salt and iterations are applied
     * through the parameter spec at cipher init.
     */
    private static Key getKey(String key) throws Exception {
        PBEKeySpec pbeKeySpec = new PBEKeySpec(key.toCharArray());
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWITHMD5andDES");
        return factory.generateSecret(pbeKeySpec);
    }

    public static class AESResult {

        byte[] key;
        String code;

        public AESResult(byte[] key, String code) {
            this.key = key;
            this.code = code;
        }

    }

    public static class PBEResult {

        String key;
        String code;
        byte[] salt;

        public PBEResult(String key, String code, byte[] salt) {
            this.key = key;
            this.code = code;
            this.salt = salt;
        }

    }

}
