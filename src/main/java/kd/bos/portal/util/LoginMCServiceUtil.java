/*
 * Stores and reads tenant-scoped key-value data in the management centre, creating a new
 * LoginMCService for each call and keying every entry by the current request's tenant id.
 */
package kd.bos.portal.util;

import kd.bos.context.RequestContext;
import kd.bos.dc.mc.LoginMCService;
import kd.bos.exception.KDException;

public class LoginMCServiceUtil {
    public static LoginMCService getMcService(){
        return LoginMCService.create();
    }

    /**
     * mc存入信息
     * @param key
     * @param value
     */
    public static void saveMcData(String key,String value){
        // Any failure is rethrown as a KDException that keeps only the original message.
        try {
            getMcService().setMCData(RequestContext.get().getTenantId(),key,value);
        }catch (Exception e){
            throw new KDException(e.getMessage());
        }
    }

    /**
     * 根据key值获取mc数据
     * @param key
     */
    public static String getMcData(String key){
        // Uses the same wrapping as saveMcData; LoginConfigUtils falls back to this read when no
        // login configuration value is found.
        try {
            return getMcService().getMCData(RequestContext.get().getTenantId(),key);
        }catch (Exception e){
            throw new KDException(e.getMessage());
        }
    }
}
