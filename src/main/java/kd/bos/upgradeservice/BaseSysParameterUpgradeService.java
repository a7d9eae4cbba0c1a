/*
 * Runs before an upgrade's SQL script and sets showcontent to ",1,2,3,4,5,6," inside the JSON
 * fdata of the 'public/common' row of t_bas_sysparameter. It reads the row from the basedata
 * route, parses fdata, changes that one key while keeping the others, and writes the JSON back by
 * fid. When no row exists or fdata is empty nothing is written, yet success is still reported. Any
 * exception is logged and returned as a failed UpgradeResult instead of propagating.
 */
package kd.bos.upgradeservice;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.StringUtils;

public class BaseSysParameterUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(BaseSysParameterUpgradeService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        logger.info("BaseSysParameterUpgradeService.start");

        UpgradeResult upgradeResult = new UpgradeResult();

        try {

            String sql = "SELECT t.fid,t.fsubsystem,fdata from t_bas_sysparameter t where FSUBSYSTEM = 'public/common' ";

            String algoKey = this.getClass().getName() + ".query_t_bas_sysparameter";

            DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.basedata, sql);

            String id = "";
            String fdata = "";

            // Only the first returned row is read; any further rows stay unchanged.
            if (dataSet.hasNext()) {
                Row row = dataSet.next();
                id = row.getString(0);
                // Index 2 is fdata by the select order: fid 0, fsubsystem 1, fdata 2.
                fdata = row.getString(2);
            }
            if (StringUtils.isNotEmpty(id) && StringUtils.isNotEmpty(fdata)) {

                JSONObject jsonObject = JSONObject.parseObject(fdata);
                // put replaces an existing showcontent value; all other keys in fdata are kept.
                jsonObject.put("showcontent", ",1,2,3,4,5,6,");
                fdata = jsonObject.toJSONString();
                String sql_update =
                    "update t_bas_sysparameter set fdata = ? where fid = ? and FSUBSYSTEM = 'public/common' ";

                // The subsystem condition is repeated so only the public/common row with this fid
                // changes.
                DB.execute(DBRoute.basedata, sql_update, new Object[] { fdata, id });
            }

            upgradeResult.setSuccess(true);

            upgradeResult.setLog("BaseSysParameterUpgradeService data update success");

        } catch (Exception e) {
            logger.error("beforeExecuteSqlWithResult", e);
            // The exception message is copied into both errorInfo and the log.
            upgradeResult.setErrorInfo(e.getMessage());
            upgradeResult.setLog(e.getMessage());
            upgradeResult.setSuccess(false);
        }

        logger.info("BaseSysParameterUpgradeService.end");

        return upgradeResult;
    }
}
