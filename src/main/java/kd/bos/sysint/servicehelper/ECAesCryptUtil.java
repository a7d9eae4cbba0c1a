package kd.bos.sysint.servicehelper;

import com.alibaba.fastjson.JSON;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.AESUtilsEncrypter;
import kd.bos.login.utils.BeanUtils;
import kd.bos.login.utils.StringUtils;

import org.apache.commons.codec.binary.Base64;

/**
 * Encrypts and decrypts strings with an AES encrypter bean fetched by name from BeanUtils,
 * converting text and keys to UTF-8 bytes and carrying ciphertext as Base64. encryptData puts a
 * JSON envelope and URL encoding around encrypt. On failure, encryptData gives an empty string,
 * encrypt throws a KDException and decrypt gives null.
 */
public class ECAesCryptUtil {
    private static final String UTF_8 = "UTF-8";
    private static Log logger = LogFactory.getLog(ECAesCryptUtil.class);

    /**
     * AES加密，结果做URL编码
     * 
     * @param key 加密key
     * @param nonce 时间戳
     * @param data 需要加密的数据
     */
    public static String encryptData(String key, String nonce, Object data) {
        // The serialized object always carries the nonce, a constant version "1.0" and the
        // caller's data under those three keys.
        Map<String, Object> biz = new HashMap<>();
        biz.put("nonce", nonce);
        biz.put("version", "1.0");
        biz.put("data", data);

        try {
            String result = encrypt(JSON.toJSONString(biz), key);
            // A null from encrypt, which it returns for empty data or key, is turned into an empty
            // string, as is any KDException it throws.
            if (result == null) {
                return "";
            }
            // URL encoding escapes the Base64 characters '+', '/' and '=' as %2B, %2F and %3D.
            return URLEncoder.encode(result, UTF_8);
        } catch (Exception e) {
            logger.error("AES加密失败", e);
            return "";
        }
    }

    /**
     * AES加密
     * @param dataString 需要加密的数据
     * @param keyString 密钥
     * @return 字符串
     */
    public static String encrypt(String dataString, String keyString) {
        try {
            if (StringUtils.isEmpty(dataString) || StringUtils.isEmpty(keyString)) {
                return null;
            }

            byte[] data = dataString.getBytes(UTF_8);
            byte[] key = keyString.getBytes(UTF_8);
            AESUtilsEncrypter aesUtilsEncrypter = (AESUtilsEncrypter)BeanUtils.getBean("kd.bos.sysint.servicehelper.AESUtilsEncrypterImpl");
            return Base64.encodeBase64String(aesUtilsEncrypter.encrypt(data, key));
        } catch (Exception e) {
            logger.error(e);
            throw new KDException(LoginErrorCode.loginBizException, new Object[] {e.getMessage()});
        }
    }

    /**
     * AES解密
     * 
     * @param keyString 解密key
     * @param dataString 解密字符串
     */
    public static String decrypt(String keyString, String dataString) {
        try {
            // The parameter order is key then Base64 data, unlike encrypt. Empty input, bad Base64
            // or a failed decryption all yield null.
            if (StringUtils.isEmpty(dataString) || StringUtils.isEmpty(keyString)) {

                return null;
            }
            byte[] data = Base64.decodeBase64(dataString);
            byte[] key = keyString.getBytes(UTF_8);
            AESUtilsEncrypter aesUtilsEncrypter = (AESUtilsEncrypter)BeanUtils.getBean("kd.bos.sysint.servicehelper.AESUtilsEncrypterImpl");
            return new String(aesUtilsEncrypter.decrypt(data, key), UTF_8);
        } catch (Exception er) {
            logger.error("AES解密失败", er);
            return null;
        }
    }
}
