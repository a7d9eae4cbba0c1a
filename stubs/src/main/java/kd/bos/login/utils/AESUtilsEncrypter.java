// Stand-in AES encrypter interface of the sign-in utilities; implementations are looked up by class name (BeanUtils).
package kd.bos.login.utils;

public interface AESUtilsEncrypter {
	byte[] encrypt(byte[] data, byte[] key) throws Exception;

	byte[] decrypt(byte[] data, byte[] key) throws Exception;
}
