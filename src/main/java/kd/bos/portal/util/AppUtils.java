/*
 * Holds two static helpers. deleteKd removes a file or a whole directory tree depth-first and logs
 * each successful delete. addLog records an operation log entry for the current request, attached
 * to the business app numbered "devportal" when that app is found.
 */
package kd.bos.portal.util;

import java.io.File;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;

public class AppUtils {
    public static final Log logger = LogFactory.getLog(AppUtils.class);
    public static final String IS_DELETE = "is delete";

    public static void deleteKd(File file) {
        // A path that is not a directory takes this branch, including one that does not exist. In
        // that case delete returns false and nothing is logged.
        if (!file.isDirectory()) {
            boolean fileDelete = file.delete();
            if (fileDelete) {
                logger.info(file + IS_DELETE);
            }
        } else if (file.isDirectory()) {
            File[] fileList = file.listFiles();
            // Children are removed before their parent because File.delete fails on a non-empty
            // directory. A child that fails to delete is not logged, and the loop still continues,
            // but the parent's final delete then fails too.
            for (int i = 0; i < fileList.length; i++) {
                File delfile = fileList[i];
                if (!delfile.isDirectory()) {
                    boolean isDelFile = delfile.delete();
                    if (isDelFile) {
                        logger.info(delfile + IS_DELETE);
                    }
                } else if (delfile.isDirectory()) {
                    deleteKd(fileList[i]);
                }
            }
            boolean fileDelete = file.delete();
            if (fileDelete) {
                logger.info(file + IS_DELETE);
            }
        }
    }

    public static void addLog(String id, String opName, String opDescription) {
        try {
            new LogServiceHelper();
            AppLogInfo info = new AppLogInfo();
            // The context user id is converted with Long.valueOf. Text that is not numeric throws
            // NumberFormatException, which the catch below absorbs.
            info.setUserID(Long.valueOf(RequestContext.get().getUserId()));
            // When no "devportal" business app is found, the log entry is written without a
            // business app id.
            DynamicObject bizApp = BusinessDataServiceHelper.loadSingleFromCache("bos_devportal_bizapp",
                    new QFilter[]{new QFilter("number", "=", "devportal")});
            if (bizApp != null) {
                info.setBizAppID(bizApp.getString("id"));
            }
            info.setBizObjID(id);
            info.setOrgID(RequestContext.get().getOrgId());
            info.setOpTime(TimeServiceHelper.now());
            info.setClientType(RequestContext.get().getClient());
            info.setClientIP(RequestContext.get().getLoginIP());
            info.setOpName(opName);
            info.setOpDescription(opDescription);
            LogServiceHelper.addLog(info);
        } catch (Exception e) {
            // Any failure is logged at error level and swallowed, so callers never see an
            // exception and that log entry is simply lost.
            logger.error(e.getMessage());
        }
    }

}
