/*
 * Runs before an upgrade's SQL script and patches card configurations of one main page in
 * t_bas_cardconfig, replacing each occurrence of a fixed token in fconfig with another fixed
 * token. Rows are read from the basedata route, and each row whose config contains the token is
 * updated by fid at once and its id collected. The collected ids go into the success log as JSON,
 * so the log lists which rows changed. Any exception is logged and yields a failed result carrying
 * its message.
 */
package kd.bos.upgradeservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 升级服务
 */
public class CtsSchemeUpgradeService implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(CtsSchemeUpgradeService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        logger.info("CtsSchemeUpgradeService.start");
        UpgradeResult upgradeResult = new UpgradeResult();
        try {
            // The main page id is fixed, so only cards of that page are examined.
            String sql = "select fid,fconfig from t_bas_cardconfig  where FMAINPAGEID = 422873600144480256;";

            String algoKey = this.getClass().getName() + ".query_t_bas_cardconfig";

            DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.basedata, sql);

            // Ids of rewritten rows, reported in the success log.
            List<String> updateIds = new ArrayList<>();

            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String fconfig = row.getString(1);
                // Null configs and configs without the token are skipped and not written.
                if (fconfig != null && fconfig.contains("/8MF+2XNW7ZP")) {
                    String id = row.getString(0);
                    // String.replace substitutes every non-overlapping occurrence in one pass; the
                    // loop repeats until none remains.
                    while (fconfig.contains("/8MF+2XNW7ZP")) {
                        fconfig = fconfig.replace("/8MF+2XNW7ZP", "/8N1Z9UMOC=U");
                    }
                    String sql_update = "update t_bas_cardconfig set fconfig = ? where fid = ?";
                    // Each matching row is written at once, while the data set is still being
                    // read.
                    DB.execute(DBRoute.basedata, sql_update, new Object[] { fconfig, id });
                    updateIds.add(id);
                }
            }
            upgradeResult.setSuccess(true);
            // For example, two matching rows produce a JSON array of their two ids in the log, and
            // no match gives an empty array.
            upgradeResult.setLog("CtsSchemeUpgradeService data update success, updateIds:" + SerializationUtils.toJsonString(updateIds));
        } catch (Exception e) {
            logger.error("beforeExecuteSqlWithResult error", e);
            upgradeResult.setErrorInfo(e.getMessage());
            upgradeResult.setLog(e.getMessage());
            upgradeResult.setSuccess(false);
        }
        logger.info("CtsSchemeUpgradeService.end");
        return upgradeResult;
    }
}
