/*
 * Encrypts and decrypts whole byte arrays with AES in ECB mode with PKCS5 padding. Both directions
 * go through one private helper, which differs only in the cipher mode it passes.
 */
package kd.bos.sysint.servicehelper;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.login.utils.AESUtilsEncrypter;

/**
 * AES加解密实现（AES/ECB/PKCS5Padding），密钥为签章服务分配的key的字节；ECAesCryptUtil、AesCryptUtil按类名查找。
 */
public class AESUtilsEncrypterImpl implements AESUtilsEncrypter {
    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    @Override
    public byte[] encrypt(byte[] data, byte[] key) throws Exception {
        return doFinal(Cipher.ENCRYPT_MODE, data, key);
    }

    @Override
    public byte[] decrypt(byte[] data, byte[] key) throws Exception {
        return doFinal(Cipher.DECRYPT_MODE, data, key);
    }

    /**
     * Builds a new Cipher on every call, so no cipher state is shared between callers. The key
     * bytes must form a valid AES key length, or init throws and the exception reaches the caller.
     */
    private byte[] doFinal(int mode, byte[] data, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(key, ALGORITHM));
        return cipher.doFinal(data);
    }
}
