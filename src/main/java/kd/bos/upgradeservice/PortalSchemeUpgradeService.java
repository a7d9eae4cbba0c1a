/*
 * Rebuilds three application home-page schemes in the basedata database during an upgrade, but
 * only when a marker row exists. The upgrade entry point first looks in t_bas_new_build_flag for a
 * row with fflag 'portalscheme'. If it finds one, it runs three SQL scripts in a single
 * transaction; if not, it changes nothing and still reports success. Each script rebuilds one page
 * scheme by deleting the old card rows, layout rows and their localized rows, then inserting fresh
 * ones. The outcome goes back to the upgrade framework as an UpgradeResult with a success flag and
 * a log message.
 */
package kd.bos.upgradeservice;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.StringUtils;

/**
 * Upgrade hook implementing IUpgradeService; it keeps no instance state, so every call depends
 * only on the database contents and the constant SQL below.
 */
public class PortalSchemeUpgradeService implements IUpgradeService {
    /**
     * Shared class logger that records the start and end of each run and any query or execution
     * error.
     */
    private static final Log logger = LogFactory.getLog(PortalSchemeUpgradeService.class);

    /**
     * Runs before the upgrade's SQL file; the version, iteration, db key and file name arguments
     * are never read, so the same marker check and scripts apply whatever they hold. Two separate
     * try blocks mean a failed marker lookup cannot stop the result from being built: the first
     * block only decides id, and the second acts on it and fills the result. Because both blocks
     * catch Exception, the method returns normally on every path.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        logger.info("PortalSchemeUpgradeService.start");
        // 执行状态及信息
        UpgradeResult result = new UpgradeResult();
        // Stays null unless the marker row is found, and a null value sends the flow down the
        // branch that runs no scripts.
        String id = null;
        try {
            // 执行前查询标志表中是否存在门户方案升级标志
            String tableName = "t_bas_new_build_flag";
            // Checking that the table exists lets a database without the flag table skip the query
            // entirely; id then stays null and the run ends as a no-op success.
            boolean existTable = DB.exitsTable(DBRoute.basedata, tableName);
            if (existTable) {
                // Only the fid column is selected; what matters is that a matching row exists and
                // its fid is non-empty, not what the fid holds.
                String sql = "SELECT t.fid from t_bas_new_build_flag t where t.fflag='portalscheme'";
                // Query key made from the class name plus a fixed suffix, giving this query a
                // stable label of its own.
                String algoKey = this.getClass().getName() + ".query_t_bas_new_build_flag";
                // Runs against the basedata route, the same route the scripts later write to.
                DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.basedata, sql);
                // Only the first matching row is read, so several 'portalscheme' rows behave the
                // same as one.
                if (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    id = row.getString(0);
                }
            }
        } catch (Exception e) {
            // A failing lookup is logged and swallowed. Since id is assigned only as the last step
            // of the block, it is still null after any exception, and the run proceeds as if no
            // marker existed.
            logger.error("beforeExecuteSqlWithResult select t_bas_new_build_flag error", e);
        }
        try {
            // Defaults to true so that the branch which skips the scripts reports success without
            // touching the database.
            boolean isSuccess = true;
            String msg;
            // A null fid and an empty fid both count as no marker.
            if (StringUtils.isNotEmpty(id)) {
                // 存在升级标志，执行预置sql
                isSuccess = executePresetSql();
                msg = "PortalSchemeUpgradeService data update success";
            } else {
                // 标志表中没有升级标志，不执行
                msg = "PortalSchemeUpgradeService no data execute";
            }
            // 升级操作无异常则设置执行是否成功
            result.setSuccess(isSuccess);
            // 升级时执行脚本内容的日志
            result.setLog(msg);
        } catch (Exception e) {
            // Reached only by exceptions that escape executePresetSql itself, because the SQL
            // calls inside it catch their own failures. The message is copied into both the error
            // info and the log, and success is forced to false.
            logger.error("beforeExecuteSqlWithResult error", e);
            result.setErrorInfo(e.getMessage());
            result.setLog(e.getMessage());
            result.setSuccess(false);
        }
        // Runs on every path, since neither try block rethrows, so each start entry in the log has
        // a matching end entry.
        logger.info("PortalSchemeUpgradeService.end");
        // The result always has success set: true for the no-marker branch, the value returned by
        // executePresetSql when the marker exists, and false when an exception escapes.
        return result;
    }

    /**
     * 执行预置sql
     */
    private boolean executePresetSql() {
        // Runs the system management, configuration tool and basedata scripts, in that order,
        // inside one transaction handle from TX.required(). Try-with-resources closes the handle
        // on every exit, including the early return of false. The method returns true only when
        // all three DB.execute calls finish without throwing.
        try (TXHandle txHandle = TX.required()) {
            // The inner try sits inside the resource block so that markRollback can still be
            // called on the open handle before it closes.
            try {
                // Each script is a single string of many semicolon-separated statements, passed in
                // one call on the basedata route.
                DB.execute(DBRoute.basedata, getSysSchemeSql());
                DB.execute(DBRoute.basedata, getCtsSchemeSql());
                // If this third script fails, the first two have already run in the same
                // transaction, which is why the catch marks the whole handle for rollback instead
                // of simply stopping.
                DB.execute(DBRoute.basedata, getBasedataSchemeSql());
            } catch (Exception sqlException) {
                // Marks the transaction for rollback so that, when the handle closes, the earlier
                // scripts' deletes and inserts are meant to be undone along with the failed one,
                // rather than leaving a half-rebuilt scheme.
                txHandle.markRollback();
                logger.info("PortalSchemeUpgradeService execute error" + sqlException.getMessage());
                // A script failure is reported only through the false return value, not as an
                // exception, so the caller's catch block never sees it and no error info is set.
                return false;
            }

        }
        // Reached only after the handle has closed with no caught SQL failure.
        return true;
    }

    /**
     * Builds the script for the system management home page, main page id 415616588000032768.
     * Statement order matters here. The first DELETE finds localized card rows through a subquery
     * on T_BAS_CARDCONFIG, so it must run before that page's card rows are deleted; otherwise the
     * subquery would match nothing and those localized rows would be left behind. Every INSERT is
     * preceded by a DELETE on the same FPKID or FID, so running the script again produces the same
     * rows instead of a duplicate-key error.
     */
    private String getSysSchemeSql() {
        // 拼装sql
        String sysSchemeSql = "DELETE FROM T_BAS_CARDCONFIG_L WHERE FID IN (SELECT FID FROM T_BAS_CARDCONFIG WHERE FMAINPAGEID = 415616588000032768);\t\n" +
                "DELETE FROM t_bas_cardconfig_l WHERE FPKID = '/ZJUB0C8GCGL';\n" +
                "DELETE FROM t_bas_cardconfig_l WHERE FPKID = '/ZJUB0C8GCGM';\n" +
                "DELETE FROM t_bas_cardconfig_l WHERE FPKID = '1+=62SUF4JR8';\n" +
                "DELETE FROM t_bas_cardconfig_l WHERE FPKID = '1+=62SUF4JR7';\n" +
                "DELETE FROM t_bas_cardconfig_l WHERE FPKID = '2ATA6S8B4X5T';\n" +
                "INSERT INTO t_bas_cardconfig_l(FID,FPKID,FLOCALEID,FCUSTOMNAME,FCARDTITLE) VALUES (1382478719930608640,'2ATA6S8B4X5T','zh_TW',' ','常用功能'); \n" +
                "DELETE FROM t_bas_cardconfig_l WHERE FPKID = '2ATA6S8B4X5U';\n" +
                "INSERT INTO t_bas_cardconfig_l(FID,FPKID,FLOCALEID,FCUSTOMNAME,FCARDTITLE) VALUES (1382478719930608640,'2ATA6S8B4X5U','zh_CN',' ','常用功能'); \n" +
                "DELETE FROM T_BAS_CARDCONFIG WHERE FMAINPAGEID = 415616588000032768;\t\n" +
                "DELETE FROM t_bas_cardconfig WHERE FID = 415616588251666432;\n" +
                "DELETE FROM t_bas_cardconfig WHERE FID = 631581838460071936;\n" +
                "DELETE FROM t_bas_cardconfig WHERE FID = 954975729399921664;\n" +
                "DELETE FROM t_bas_cardconfig WHERE FID = 1382478719930608640;\n" +
                "INSERT INTO t_bas_cardconfig(FID,FTYPE,FCARDID,FMAINPAGEID,FUSERID,FCONFIG) VALUES (1382478719930608640,'bos_card_quicklaunch',415615729795078144,415616588000032768,0,'{\"cardType\":\"bos_card_quicklaunch\",\"config\":{\"18XUWEPD9RQY\":{\"cache_sel_appId\":\"18XSXYEL8//U\",\"cache_sel_menuId\":\"18XUWEPD9RQY\",\"launchType\":\"launchType_menu\"},\"18XUX+8LVNQE\":{\"cache_sel_appId\":\"18XSXYEL8//U\",\"cache_sel_menuId\":\"18XUX+8LVNQE\",\"launchType\":\"launchType_menu\"},\"19/602YO+G2/\":{\"cache_sel_appId\":\"18XSXYEL8//U\",\"cache_sel_menuId\":\"19/602YO+G2/\",\"launchType\":\"launchType_menu\"},\"/SLVBP65AV4P\":{\"cache_sel_appId\":\"18XSXYEL8//U\",\"cache_sel_menuId\":\"/SLVBP65AV4P\",\"launchType\":\"launchType_menu\"},\"0ZXJQRKG7848\":{\"cache_sel_appId\":\"18XSXYEL8//U\",\"cache_sel_menuId\":\"0ZXJQRKG7848\",\"launchType\":\"launchType_menu\"},\"0ZXJUJM42JBX\":{\"cache_sel_appId\":\"18XSXYEL8//U\",\"cache_sel_menuId\":\"0ZXJUJM42JBX\",\"launchType\":\"launchType_menu\"},\"0ZXHMPETU1O1\":{\"cache_sel_appId\":\"18XSXYEL8//U\",\"cache_sel_menuId\":\"0ZXHMPETU1O1\",\"launchType\":\"launchType_menu\"},\"/NJPS+WJ1W41\":{\"cache_sel_appId\":\"18XSXYEL8//U\",\"cache_sel_menuId\":\"/NJPS+WJ1W41\",\"launchType\":\"launchType_menu\"},\"18XV4N9MLVHQ\":{\"cache_sel_appId\":\"18XSXYEL8//U\",\"cache_sel_menuId\":\"18XV4N9MLVHQ\",\"launchType\":\"launchType_menu\"},\"18XV2MM8BK2M\":{\"cache_sel_appId\":\"18XSXYEL8//U\",\"cache_sel_menuId\":\"18XV2MM8BK2M\",\"launchType\":\"launchType_menu\"}}}');\n" +
                "DELETE FROM T_BAS_MAINPAGELAYOUT_L WHERE FID = 415616588000032768;\t\n" +
                "DELETE FROM t_bas_mainpagelayout_l WHERE FPKID = '415616588000032768';\n" +
                "INSERT INTO t_bas_mainpagelayout_l(FID,FPKID,FLOCALEID,FNAME) VALUES (415616588000032768,'415616588000032768','zh_CN','系统管理应用首页默认方案'); \n" +
                "DELETE FROM t_bas_mainpagelayout WHERE FID = 415616588000032768;\n" +
                "INSERT INTO t_bas_mainpagelayout(FID,FCUSTOMABLE,FTYPE,FFORMNUM,FNUMBER,FDISABLETIME,FLAYOUT,FCREATETIME,FISMULTIORG,FENABLE,FMODIFIERID,FISPRESET,FBIZAPPID,FMODIFYTIME,FSCHEMETYPE,FCREATORID,FUSERID,FDISABLERID) VALUES (415616588000032768,'1','app',' ','415616588000032768',NULL,'[{\"w\":12,\"h\":1,\"x\":0,\"y\":0,\"i\":\"415615729795078144\",\"moved\":false,\"static\":false}]',NULL,'1','1',13466739,'1','18XSXYEL8//U',{ts'2022-03-23  00:00:00'},'1',1,1,0);";
        // The script leaves exactly one card on this page: FID 1382478719930608640, with titles in
        // zh_TW and zh_CN. Its FCARDID, 415615729795078144, is the same id that appears as "i" in
        // the layout JSON's only cell (w 12, h 1, x 0, y 0); that shared id is how the layout row
        // places this card.
        return sysSchemeSql;
    }

    /**
     * Builds the configuration tool page script for main page id 422873600144480256, using the
     * same delete-before-insert order as the system script. It creates two quicklaunch cards with
     * consecutive FIDs, 1383435924645360640 and 1383435924645360641. The first card gets titles in
     * zh_TW, en_US and zh_CN; the second gets only zh_TW and zh_CN.
     */
    private String getCtsSchemeSql() {
        // Worked example of how cards and layout line up: card ...640 has FCARDID
        // 415588978691962880 and card ...641 has FCARDID 1383435324633396224. The layout JSON
        // lists those two ids as "i" at y 0 and y 1, both with w 12, so the cards stack in two
        // full-width rows. Inside each card's config, every entry's key repeats its
        // cache_sel_menuId, and every cache_sel_appId equals this layout row's FBIZAPPID, so
        // changing the app id means editing both places.
        String ctsSchemeSql = "DELETE FROM T_BAS_CARDCONFIG_L WHERE FID IN (SELECT FID FROM T_BAS_CARDCONFIG WHERE FMAINPAGEID = 422873600144480256);\t\n" +
                "DELETE FROM t_bas_cardconfig_l WHERE FPKID = '/XM3O3OFHTFJ';\n" +
                "DELETE FROM t_bas_cardconfig_l WHERE FPKID = '/XM3O3OFHTFK';\n" +
                "DELETE FROM t_bas_cardconfig_l WHERE FPKID = '/XM3O3OFHTFL';\n" +
                "DELETE FROM t_bas_cardconfig_l WHERE FPKID = '2AXX0XGNP7ZC';\n" +
                "INSERT INTO t_bas_cardconfig_l(FID,FPKID,FLOCALEID,FCUSTOMNAME,FCARDTITLE) VALUES (1383435924645360640,'2AXX0XGNP7ZC','zh_TW',' ','常用功能'); \n" +
                "DELETE FROM t_bas_cardconfig_l WHERE FPKID = '2AXX0XGNP7ZD';\n" +
                "INSERT INTO t_bas_cardconfig_l(FID,FPKID,FLOCALEID,FCUSTOMNAME,FCARDTITLE) VALUES (1383435924645360640,'2AXX0XGNP7ZD','en_US',' ','Quick Start'); \n" +
                "DELETE FROM t_bas_cardconfig_l WHERE FPKID = '2AXX0XGNP7ZE';\n" +
                "INSERT INTO t_bas_cardconfig_l(FID,FPKID,FLOCALEID,FCUSTOMNAME,FCARDTITLE) VALUES (1383435924645360640,'2AXX0XGNP7ZE','zh_CN',' ','常用功能'); \n" +
                "DELETE FROM t_bas_cardconfig_l WHERE FPKID = '2AXX0XGNP7ZF';\n" +
                "INSERT INTO t_bas_cardconfig_l(FID,FPKID,FLOCALEID,FCUSTOMNAME,FCARDTITLE) VALUES (1383435924645360641,'2AXX0XGNP7ZF','zh_TW',' ','打印配置'); \n" +
                "DELETE FROM t_bas_cardconfig_l WHERE FPKID = '2AXX0XGNP7ZG';\n" +
                "INSERT INTO t_bas_cardconfig_l(FID,FPKID,FLOCALEID,FCUSTOMNAME,FCARDTITLE) VALUES (1383435924645360641,'2AXX0XGNP7ZG','zh_CN',' ','打印配置'); \n" +
                "DELETE FROM T_BAS_CARDCONFIG WHERE FMAINPAGEID = 422873600144480256;\t\n" +
                "DELETE FROM t_bas_cardconfig WHERE FID = 422873601167895552;\n" +
                "DELETE FROM t_bas_cardconfig WHERE FID = 615779150774425600;\n" +
                "DELETE FROM t_bas_cardconfig WHERE FID = 1383435924645360640;\n" +
                "INSERT INTO t_bas_cardconfig(FID,FTYPE,FCARDID,FMAINPAGEID,FUSERID,FCONFIG) VALUES (1383435924645360640,'bos_card_quicklaunch',415588978691962880,422873600144480256,0,'{\"cardType\":\"bos_card_quicklaunch\",\"config\":{\"02HCY9FGXQ/2\":{\"cache_sel_appId\":\"18XR3MJ0W0ET\",\"cache_sel_menuId\":\"02HCY9FGXQ/2\",\"launchType\":\"launchType_menu\"},\"0866+=N09CUU\":{\"cache_sel_appId\":\"18XR3MJ0W0ET\",\"cache_sel_menuId\":\"0866+=N09CUU\",\"launchType\":\"launchType_menu\"},\"18XR6UWIA6VW\":{\"cache_sel_appId\":\"18XR3MJ0W0ET\",\"cache_sel_menuId\":\"18XR6UWIA6VW\",\"launchType\":\"launchType_menu\"},\"/8MF+2XNW7ZP\":{\"cache_sel_appId\":\"18XR3MJ0W0ET\",\"cache_sel_menuId\":\"/8MF+2XNW7ZP\",\"launchType\":\"launchType_menu\"},\"/LVDI76/PYF5\":{\"cache_sel_appId\":\"18XR3MJ0W0ET\",\"cache_sel_menuId\":\"/LVDI76/PYF5\",\"launchType\":\"launchType_menu\"},\"/ZH5SI7XARR2\":{\"cache_sel_appId\":\"18XR3MJ0W0ET\",\"cache_sel_menuId\":\"/ZH5SI7XARR2\",\"launchType\":\"launchType_menu\"}}}'); \n" +
                "DELETE FROM t_bas_cardconfig WHERE FID = 1383435924645360641;\n" +
                "INSERT INTO t_bas_cardconfig(FID,FTYPE,FCARDID,FMAINPAGEID,FUSERID,FCONFIG) VALUES (1383435924645360641,'bos_card_quicklaunch',1383435324633396224,422873600144480256,0,'{\"cardType\":\"bos_card_quicklaunch\",\"config\":{\"1132619663944042496\":{\"cache_sel_appId\":\"18XR3MJ0W0ET\",\"cache_sel_menuId\":\"1132619663944042496\",\"launchType\":\"launchType_menu\"},\"1270833778943622144\":{\"cache_sel_appId\":\"18XR3MJ0W0ET\",\"cache_sel_menuId\":\"1270833778943622144\",\"launchType\":\"launchType_menu\"}}}');\n" +
                "DELETE FROM T_BAS_MAINPAGELAYOUT_L WHERE FID = 422873600144480256;\t\n" +
                "DELETE FROM t_bas_mainpagelayout_l WHERE FPKID = '422873600144480256';\n" +
                "INSERT INTO t_bas_mainpagelayout_l(FID,FPKID,FLOCALEID,FNAME) VALUES (422873600144480256,'422873600144480256','zh_CN','配置工具应用首页默认方案'); \n" +
                "DELETE FROM t_bas_mainpagelayout WHERE FID = 422873600144480256;\n" +
                "INSERT INTO t_bas_mainpagelayout(FID,FCUSTOMABLE,FTYPE,FFORMNUM,FNUMBER,FDISABLETIME,FLAYOUT,FCREATETIME,FISMULTIORG,FENABLE,FMODIFIERID,FISPRESET,FBIZAPPID,FMODIFYTIME,FSCHEMETYPE,FCREATORID,FUSERID,FDISABLERID) VALUES (422873600144480256,'1','app',' ','422873600144480256',NULL,'[{\"w\":12,\"h\":1,\"x\":0,\"y\":0,\"i\":\"415588978691962880\",\"moved\":false,\"static\":false},{\"w\":12,\"h\":1,\"x\":0,\"y\":1,\"i\":\"1383435324633396224\",\"moved\":false,\"static\":false}]',{ts'2019-04-30  00:00:00'},'1','1',13648,'1','18XR3MJ0W0ET',{ts'2022-03-24  00:00:00'},'1',1,1,0); ";
        // Both inserted cards carry FMAINPAGEID 422873600144480256. On a re-run, the page-wide
        // deletes at the top already remove them and their localized rows, and the per-FID deletes
        // find nothing further.
        return ctsSchemeSql;
    }

    /**
     * Builds the basedata page script for main page id 549703764697688064, with five quicklaunch
     * cards, FIDs 1383437253409256448 through ...452, each followed by its localized titles.
     * Before the inserts, it also deletes four card rows by explicit FID (760570741942217728 to
     * ...731). Those rows are removed whatever their FMAINPAGEID is, which the page-wide delete
     * alone would not guarantee.
     */
    private String getBasedataSchemeSql() {
        // The layout JSON places cards by y value, not by insert order: FCARDID 413435325298310144
        // at y 0, 413435347821722624 at y 1, 641170939454725120 at y 2, 1383436828643688448 at y 3
        // and 415728408513815552 at y 4. So the third card inserted, ...450, sits in the last row.
        // Cards ...448, ...449 and ...450 get only a zh_CN title, while ...451 and ...452 get both
        // zh_TW and zh_CN. This layout row's FNUMBER is 'BD-000001', whereas the other two scripts
        // reuse the page id as FNUMBER.
        String basedataSchemeSql = "DELETE FROM T_BAS_CARDCONFIG_L WHERE FID IN (SELECT FID FROM T_BAS_CARDCONFIG WHERE FMAINPAGEID = 549703764697688064);\t\n" +
                "DELETE FROM t_bas_cardconfig_l WHERE FPKID = '0CDTBZU6WO2X';\n" +
                "DELETE FROM t_bas_cardconfig_l WHERE FPKID = '0CDTBZU6WO2W';\n" +
                "DELETE FROM t_bas_cardconfig_l WHERE FPKID = '0CDTBZU6WO2U';\n" +
                "DELETE FROM t_bas_cardconfig_l WHERE FPKID = '0CDTBZU6WO2V';\n" +
                "DELETE FROM t_bas_cardconfig_l WHERE FPKID = '0CDTBZU6WO2T';\n" +
                "DELETE FROM t_bas_cardconfig_l WHERE FPKID = '2AXX=L3/KNRN';\n" +
                "INSERT INTO t_bas_cardconfig_l(FID,FPKID,FLOCALEID,FCUSTOMNAME,FCARDTITLE) VALUES (1383437253409256448,'2AXX=L3/KNRN','zh_CN',' ','主数据'); \n" +
                "DELETE FROM t_bas_cardconfig_l WHERE FPKID = '2AXX=L3/KNRO';\n" +
                "INSERT INTO t_bas_cardconfig_l(FID,FPKID,FLOCALEID,FCUSTOMNAME,FCARDTITLE) VALUES (1383437253409256449,'2AXX=L3/KNRO','zh_CN',' ','公共数据'); \n" +
                "DELETE FROM t_bas_cardconfig_l WHERE FPKID = '2AXX=L3/KNRP';\n" +
                "INSERT INTO t_bas_cardconfig_l(FID,FPKID,FLOCALEID,FCUSTOMNAME,FCARDTITLE) VALUES (1383437253409256450,'2AXX=L3/KNRP','zh_CN',' ','辅助资料'); \n" +
                "DELETE FROM t_bas_cardconfig_l WHERE FPKID = '2AXX=L3/KNRQ';\n" +
                "INSERT INTO t_bas_cardconfig_l(FID,FPKID,FLOCALEID,FCUSTOMNAME,FCARDTITLE) VALUES (1383437253409256451,'2AXX=L3/KNRQ','zh_TW',' ','供應鏈數據'); \n" +
                "DELETE FROM t_bas_cardconfig_l WHERE FPKID = '2AXX=L3/KNRR';\n" +
                "INSERT INTO t_bas_cardconfig_l(FID,FPKID,FLOCALEID,FCUSTOMNAME,FCARDTITLE) VALUES (1383437253409256451,'2AXX=L3/KNRR','zh_CN',' ','供应链数据'); \n" +
                "DELETE FROM t_bas_cardconfig_l WHERE FPKID = '2AXX=L3/KNRS';\n" +
                "INSERT INTO t_bas_cardconfig_l(FID,FPKID,FLOCALEID,FCUSTOMNAME,FCARDTITLE) VALUES (1383437253409256452,'2AXX=L3/KNRS','zh_TW',' ','財務數據'); \n" +
                "DELETE FROM t_bas_cardconfig_l WHERE FPKID = '2AXX=L3/KNRT';\n" +
                "INSERT INTO t_bas_cardconfig_l(FID,FPKID,FLOCALEID,FCUSTOMNAME,FCARDTITLE) VALUES (1383437253409256452,'2AXX=L3/KNRT','zh_CN',' ','财务数据'); \n" +
                "DELETE FROM T_BAS_CARDCONFIG WHERE FMAINPAGEID = 549703764697688064;\t\n" +
                "DELETE FROM t_bas_cardconfig WHERE FID = 760570741942217731;\n" +
                "DELETE FROM t_bas_cardconfig WHERE FID = 760570741942217729;\n" +
                "DELETE FROM t_bas_cardconfig WHERE FID = 760570741942217730;\n" +
                "DELETE FROM t_bas_cardconfig WHERE FID = 760570741942217728;\n" +
                "DELETE FROM t_bas_cardconfig WHERE FID = 1383437253409256448;\n" +
                "INSERT INTO t_bas_cardconfig(FID,FTYPE,FCARDID,FMAINPAGEID,FUSERID,FCONFIG) VALUES (1383437253409256448,'bos_card_quicklaunch',413435325298310144,549703764697688064,0,'{\"cardType\":\"bos_card_quicklaunch\",\"config\":{\"c8960dd10000d4ac\":{\"cache_sel_appId\":\"0efa1992000000ac\",\"cache_sel_menuId\":\"c8960dd10000d4ac\",\"launchType\":\"launchType_menu\"},\"c8960dd10000d1ac\":{\"cache_sel_appId\":\"0efa1992000000ac\",\"cache_sel_menuId\":\"c8960dd10000d1ac\",\"launchType\":\"launchType_menu\"},\"c8960dd10000d8ac\":{\"cache_sel_appId\":\"0efa1992000000ac\",\"cache_sel_menuId\":\"c8960dd10000d8ac\",\"launchType\":\"launchType_menu\"},\"c8960dd10000f6ac\":{\"cache_sel_appId\":\"0efa1992000000ac\",\"cache_sel_menuId\":\"c8960dd10000f6ac\",\"launchType\":\"launchType_menu\"},\"/FUV+NF3E988\":{\"cache_sel_appId\":\"0efa1992000000ac\",\"cache_sel_menuId\":\"/FUV+NF3E988\",\"launchType\":\"launchType_menu\"},\"0ZV349MZ=VPY\":{\"cache_sel_appId\":\"0efa1992000000ac\",\"cache_sel_menuId\":\"0ZV349MZ=VPY\",\"launchType\":\"launchType_menu\"},\"0ZV2OZRM=0Y1\":{\"cache_sel_appId\":\"0efa1992000000ac\",\"cache_sel_menuId\":\"0ZV2OZRM=0Y1\",\"launchType\":\"launchType_menu\"},\"0ZV2URSZRFX4\":{\"cache_sel_appId\":\"0efa1992000000ac\",\"cache_sel_menuId\":\"0ZV2URSZRFX4\",\"launchType\":\"launchType_menu\"},\"0ZV305F00PJD\":{\"cache_sel_appId\":\"0efa1992000000ac\",\"cache_sel_menuId\":\"0ZV305F00PJD\",\"launchType\":\"launchType_menu\"},\"0ZV3D/AXZ86A\":{\"cache_sel_appId\":\"0efa1992000000ac\",\"cache_sel_menuId\":\"0ZV3D/AXZ86A\",\"launchType\":\"launchType_menu\"}}}'); \n" +
                "DELETE FROM t_bas_cardconfig WHERE FID = 1383437253409256449;\n" +
                "INSERT INTO t_bas_cardconfig(FID,FTYPE,FCARDID,FMAINPAGEID,FUSERID,FCONFIG) VALUES (1383437253409256449,'bos_card_quicklaunch',413435347821722624,549703764697688064,0,'{\"cardType\":\"bos_card_quicklaunch\",\"config\":{\"c8960dd10000faac\":{\"cache_sel_appId\":\"0efa1992000000ac\",\"cache_sel_menuId\":\"c8960dd10000faac\",\"launchType\":\"launchType_menu\"},\"c8960dd10000fdac\":{\"cache_sel_appId\":\"0efa1992000000ac\",\"cache_sel_menuId\":\"c8960dd10000fdac\",\"launchType\":\"launchType_menu\"},\"c8960dd1000100ac\":{\"cache_sel_appId\":\"0efa1992000000ac\",\"cache_sel_menuId\":\"c8960dd1000100ac\",\"launchType\":\"launchType_menu\"},\"c8960dd1000103ac\":{\"cache_sel_appId\":\"0efa1992000000ac\",\"cache_sel_menuId\":\"c8960dd1000103ac\",\"launchType\":\"launchType_menu\"},\"c8960dd1000112ac\":{\"cache_sel_appId\":\"0efa1992000000ac\",\"cache_sel_menuId\":\"c8960dd1000112ac\",\"launchType\":\"launchType_menu\"},\"c8960dd1000130ac\":{\"cache_sel_appId\":\"0efa1992000000ac\",\"cache_sel_menuId\":\"c8960dd1000130ac\",\"launchType\":\"launchType_menu\"},\"c8960dd1000133ac\":{\"cache_sel_appId\":\"0efa1992000000ac\",\"cache_sel_menuId\":\"c8960dd1000133ac\",\"launchType\":\"launchType_menu\"},\"c8960dd1000136ac\":{\"cache_sel_appId\":\"0efa1992000000ac\",\"cache_sel_menuId\":\"c8960dd1000136ac\",\"launchType\":\"launchType_menu\"},\"c8960dd1000139ac\":{\"cache_sel_appId\":\"0efa1992000000ac\",\"cache_sel_menuId\":\"c8960dd1000139ac\",\"launchType\":\"launchType_menu\"}}}'); \n" +
                "DELETE FROM t_bas_cardconfig WHERE FID = 1383437253409256450;\n" +
                "INSERT INTO t_bas_cardconfig(FID,FTYPE,FCARDID,FMAINPAGEID,FUSERID,FCONFIG) VALUES (1383437253409256450,'bos_card_quicklaunch',415728408513815552,549703764697688064,0,'{\"cardType\":\"bos_card_quicklaunch\",\"config\":{\"08LH17X5+8N9\":{\"cache_sel_appId\":\"0efa1992000000ac\",\"cache_sel_menuId\":\"08LH17X5+8N9\",\"launchType\":\"launchType_menu\"}}}'); \n" +
                "DELETE FROM t_bas_cardconfig WHERE FID = 1383437253409256451;\n" +
                "INSERT INTO t_bas_cardconfig(FID,FTYPE,FCARDID,FMAINPAGEID,FUSERID,FCONFIG) VALUES (1383437253409256451,'bos_card_quicklaunch',641170939454725120,549703764697688064,0,'{\"cardType\":\"bos_card_quicklaunch\",\"config\":{\"/G9HXN4FM=6D\":{\"cache_sel_appId\":\"0efa1992000000ac\",\"cache_sel_menuId\":\"/G9HXN4FM=6D\",\"launchType\":\"launchType_menu\"},\"/G9I4I=Q4ZKG\":{\"cache_sel_appId\":\"0efa1992000000ac\",\"cache_sel_menuId\":\"/G9I4I=Q4ZKG\",\"launchType\":\"launchType_menu\"},\"/G9I7IG9A/YU\":{\"cache_sel_appId\":\"0efa1992000000ac\",\"cache_sel_menuId\":\"/G9I7IG9A/YU\",\"launchType\":\"launchType_menu\"},\"/G9IBFRQK46F\":{\"cache_sel_appId\":\"0efa1992000000ac\",\"cache_sel_menuId\":\"/G9IBFRQK46F\",\"launchType\":\"launchType_menu\"},\"/G9IEBX8BWV4\":{\"cache_sel_appId\":\"0efa1992000000ac\",\"cache_sel_menuId\":\"/G9IEBX8BWV4\",\"launchType\":\"launchType_menu\"},\"/G9IHE3Y4V9J\":{\"cache_sel_appId\":\"0efa1992000000ac\",\"cache_sel_menuId\":\"/G9IHE3Y4V9J\",\"launchType\":\"launchType_menu\"},\"/G9IL=34=LFQ\":{\"cache_sel_appId\":\"0efa1992000000ac\",\"cache_sel_menuId\":\"/G9IL=34=LFQ\",\"launchType\":\"launchType_menu\"},\"/G9IMW4+3BRI\":{\"cache_sel_appId\":\"0efa1992000000ac\",\"cache_sel_menuId\":\"/G9IMW4+3BRI\",\"launchType\":\"launchType_menu\"},\"/G9IOE8BGHE0\":{\"cache_sel_appId\":\"0efa1992000000ac\",\"cache_sel_menuId\":\"/G9IOE8BGHE0\",\"launchType\":\"launchType_menu\"},\"/G9JK/GY=CP+\":{\"cache_sel_appId\":\"0efa1992000000ac\",\"cache_sel_menuId\":\"/G9JK/GY=CP+\",\"launchType\":\"launchType_menu\"},\"/LTDH834EAQG\":{\"cache_sel_appId\":\"0efa1992000000ac\",\"cache_sel_menuId\":\"/LTDH834EAQG\",\"launchType\":\"launchType_menu\"},\"/RMO2OF1PLOT\":{\"cache_sel_appId\":\"0efa1992000000ac\",\"cache_sel_menuId\":\"/RMO2OF1PLOT\",\"launchType\":\"launchType_menu\"},\"0VE+PNA=+0GA\":{\"cache_sel_appId\":\"0efa1992000000ac\",\"cache_sel_menuId\":\"0VE+PNA=+0GA\",\"launchType\":\"launchType_menu\"},\"0VE+R4QC+5FF\":{\"cache_sel_appId\":\"0efa1992000000ac\",\"cache_sel_menuId\":\"0VE+R4QC+5FF\",\"launchType\":\"launchType_menu\"},\"0VE+SQJ/PASB\":{\"cache_sel_appId\":\"0efa1992000000ac\",\"cache_sel_menuId\":\"0VE+SQJ/PASB\",\"launchType\":\"launchType_menu\"},\"0VE/458T3KH9\":{\"cache_sel_appId\":\"0efa1992000000ac\",\"cache_sel_menuId\":\"0VE/458T3KH9\",\"launchType\":\"launchType_menu\"},\"0VE/79U1JH+J\":{\"cache_sel_appId\":\"0efa1992000000ac\",\"cache_sel_menuId\":\"0VE/79U1JH+J\",\"launchType\":\"launchType_menu\"}}}'); \n" +
                "DELETE FROM t_bas_cardconfig WHERE FID = 1383437253409256452;\n" +
                "INSERT INTO t_bas_cardconfig(FID,FTYPE,FCARDID,FMAINPAGEID,FUSERID,FCONFIG) VALUES (1383437253409256452,'bos_card_quicklaunch',1383436828643688448,549703764697688064,0,'{\"cardType\":\"bos_card_quicklaunch\",\"config\":{\"0CRXDP4+TPC0\":{\"cache_sel_appId\":\"0efa1992000000ac\",\"cache_sel_menuId\":\"0CRXDP4+TPC0\",\"launchType\":\"launchType_menu\"}}}');\n" +
                "DELETE FROM T_BAS_MAINPAGELAYOUT_L WHERE FID = 549703764697688064;\t\n" +
                "DELETE FROM t_bas_mainpagelayout_l WHERE FPKID = '549703764697688064';\n" +
                "INSERT INTO t_bas_mainpagelayout_l(FID,FPKID,FLOCALEID,FNAME) VALUES (549703764697688064,'549703764697688064','zh_CN','基础资料应用首页默认方案'); \n" +
                "DELETE FROM t_bas_mainpagelayout WHERE FID = 549703764697688064;\n" +
                "INSERT INTO t_bas_mainpagelayout(FID,FCUSTOMABLE,FTYPE,FFORMNUM,FNUMBER,FDISABLETIME,FLAYOUT,FCREATETIME,FISMULTIORG,FENABLE,FMODIFIERID,FISPRESET,FBIZAPPID,FMODIFYTIME,FSCHEMETYPE,FCREATORID,FUSERID,FDISABLERID) VALUES (549703764697688064,'1','app',' ','BD-000001',NULL,'[{\"w\":12,\"h\":1,\"x\":0,\"y\":0,\"i\":\"413435325298310144\",\"moved\":false,\"static\":false},{\"w\":12,\"h\":1,\"x\":0,\"y\":1,\"i\":\"413435347821722624\",\"moved\":false,\"static\":false},{\"w\":12,\"h\":1,\"x\":0,\"y\":4,\"i\":\"415728408513815552\",\"moved\":false,\"static\":false},{\"w\":12,\"h\":1,\"x\":0,\"y\":2,\"i\":\"641170939454725120\",\"moved\":false,\"static\":false},{\"w\":12,\"h\":1,\"x\":0,\"y\":3,\"i\":\"1383436828643688448\",\"moved\":false,\"static\":false}]',{ts'2018-08-08  00:00:00'},'1','1',403700558952663057,'1','0efa1992000000ac',{ts'2019-11-16  00:00:00'},'1',1,1,0);";
        // Every card in this script points at the same FMAINPAGEID and uses the same
        // cache_sel_appId as the layout row's FBIZAPPID. On a re-run, the page-wide deletes at the
        // start therefore remove all five cards and their localized rows before the explicit FID
        // deletes run.
        return basedataSchemeSql;
    }
}
