/*
 * Reads and writes the data-collection transfer table t_bas_data_collect_temp. Rows are inserted
 * with group id 0 and are fetched in batches as unsent. handleGroupData then stamps a non-zero
 * group id on them, after which they are fetched as sent. removeByProjectId deletes a whole group
 * by that id, and removeAllExpiredData deletes aged rows during a nightly window. Each statement
 * shares the column order from getQueryColumnString, so inserts, selects and row mapping stay
 * aligned.
 */
package kd.bos.data.collect.service;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.data.collect.model.DataCollectEntity;
import kd.bos.data.collect.model.DataCollectSave;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.session.service.DBUtils;
import kd.bos.util.StringUtils;

public class DataCollectionDBService {

    private static Log log = LogFactory.getLog(DataCollectionDBService.class);

    /**
     * 将一条数据采集记录写入中转表
     * @param dataCollect
     * @return
     */
    public static boolean saveData(DataCollectSave dataCollect) {
        // A null record inserts nothing and still reports success.
        boolean isSucceed = true;
        if (dataCollect != null) {

            String sql = new StringBuilder("insert into t_bas_data_collect_temp( ")
                    .append(getQueryColumnString())
                    .append(" ) values (")
                    .append("?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?" + ")").toString();

            // The 17 slots match the 17 placeholders and the 17 columns of getQueryColumnString,
            // and they are filled in that same order. Adding a column means changing all three
            // together.
            Object[] params = new Object[17];

            int i = 0;
            // A missing id is replaced by a newly generated long, and the same value is reused for
            // the event-id slot below.
            Long idValue =
                    dataCollect.getId() == null ? Long.valueOf(ID.genLongId()) : dataCollect.getId();

            params[(i++)] = idValue;
            params[(i++)] = dataCollect.getAccountId();
            params[(i++)] = DBUtils.getNonNullString(dataCollect.getAppId());
            params[(i++)] = DBUtils.getNonNullString(dataCollect.getBillformId());
            params[(i++)] = dataCollect.getCreatTime();
            params[(i++)] = DBUtils.getNonNullString(dataCollect.getClientIp());
            params[(i++)] = DBUtils.getNonNullString(SerializationUtils.toJsonString(dataCollect.getCusData()));
            // The event-id column receives the record id as text, so id 123 is stored as "123".
            params[(i++)] = DBUtils.getNonNullString(String.valueOf(idValue));
            params[(i++)] = DBUtils.getNonNullString(dataCollect.getEventName());
            params[(i++)] = DBUtils.getNonNullString(dataCollect.getFormId());
            // A null group id becomes 0, and that is the value getAllUnsentDataByBatch selects on,
            // so new rows start out as unsent.
            params[(i++)] = dataCollect.getGroupId() == null ? Long.valueOf(0L) : dataCollect.getGroupId();
            // An empty instance number falls back to getInstanceCode, which can itself return "".
            params[(i++)] = DBUtils.getNonNullString(StringUtils.isEmpty(dataCollect.getInstanceNum()) ? getInstanceCode() : dataCollect.getInstanceNum());
            params[(i++)] = DBUtils.getNonNullString(dataCollect.getProjectId());
            params[(i++)] = dataCollect.getSendTime();
            params[(i++)] = DBUtils.getNonNullString(dataCollect.getStoreId());
            params[(i++)] = DBUtils.getNonNullString(dataCollect.getTenantId());
            params[(i++)] = dataCollect.getUserId();


            // The target account comes from the current request context, not from the record's own
            // account id.
            Account account = AccountUtils.getCorrectAccount(RequestContext.get().getAccountId(),
                    RequestContext.get().getTenantId());
            isSucceed = DBUtils.execute(account, DBRoute.basedata, sql, params);

        }
        return isSucceed;
    }


    /**
     * 获取激活码,取产品信息中的第一个值
     * @return
     */
    private static String getInstanceCode() {
        // Returns "" when the license product map is null or empty.
        String instanceCode = "";
        Map<String, String> map = LicenseServiceHelper.getProductInfo();
        if (map != null && map.size() > 0) {
            Iterator iterator = map.entrySet().iterator();
            Map.Entry<String, String> entry;
            // Because instanceCode starts empty, the first entry's value is always taken and the
            // loop breaks at once. The result therefore depends on the map's iteration order.
            while (iterator.hasNext()) {
                entry = (Map.Entry) iterator.next();
                if (kd.bos.dataentity.utils.StringUtils.isEmpty(instanceCode)) {
                    instanceCode = entry.getValue();
                    break;
                }
            }
        }
        return instanceCode;
    }

    /**
     * 分批获取未发送的数据
     *  GROUPID == 0
     * @return
     */
    public static List<DataCollectSave> getAllUnsentDataByBatch(Account account, int batchSize) {
        // batchSize is written straight into a "top N" clause. For example, batchSize 500 with
        // group id 0 gives "select top 500 <columns> from t_bas_data_collect_temp where <groupid>
        // = 0".
        String columns = getQueryColumnString();
        StringBuilder sql =
                new StringBuilder("select ").append("top ").append(batchSize).append(" ").append(columns).append(" from t_bas_data_collect_temp ")
                .append("where ").append(DBUtils.getColumn(DataCollectEntity.GROUPID)).append(" = 0");

        return getAllDataByBatchBySQl(account, batchSize, sql);
    }


    /**
     * Mirror of getAllUnsentDataByBatch that picks rows which already carry a non-zero group id,
     * i.e. rows grouped by handleGroupData.
     */
    public static List<DataCollectSave> getAllSentDataByBatch(Account account, int batchSize) {
        String columns = getQueryColumnString();
        StringBuilder sql =
                new StringBuilder("select ").append("top ").append(batchSize).append(" ").append(columns).append(" from t_bas_data_collect_temp ")
                        .append("where ").append(DBUtils.getColumn(DataCollectEntity.GROUPID)).append(" != 0");

        return getAllDataByBatchBySQl(account, batchSize, sql);
    }

    /**
     * Runs the given select and maps each row into a DataCollectSave. The fields are read in the
     * same column order used for inserts, and the JSON DATA column is parsed back into a HashMap.
     */
    private static List<DataCollectSave> getAllDataByBatchBySQl(Account account, int batchSize, StringBuilder sql) {
        List<DataCollectSave> dataList = new ArrayList();
        ResultSetHandler rsh = rs -> {
            while (rs.next()) {
                DataCollectSave dataCollect = new DataCollectSave();
                dataCollect.setId(rs.getLong(DBUtils.getColumn(DataCollectEntity.ID)));
                dataCollect.setAccountId(rs.getLong(DBUtils.getColumn(DataCollectEntity.ACCOUNTID)));
                dataCollect.setAppId(rs.getString(DBUtils.getColumn(DataCollectEntity.APPID)));
                dataCollect.setBillformId(rs.getString(DBUtils.getColumn(DataCollectEntity.BILLFORMID)));
                dataCollect.setCreatTime(rs.getTimestamp(DBUtils.getColumn(DataCollectEntity.CREATETIME)));
                dataCollect.setClientIp(rs.getString(DBUtils.getColumn(DataCollectEntity.CLIENTIP)));
                dataCollect.setCusData(SerializationUtils.fromJsonString(rs.getString(DBUtils.getColumn(DataCollectEntity.DATA)), HashMap.class));
                dataCollect.setEventId(rs.getString(DBUtils.getColumn(DataCollectEntity.EVENTID)));
                dataCollect.setEventName(rs.getString(DBUtils.getColumn(DataCollectEntity.EVENTNAME)));
                dataCollect.setFormId(rs.getString(DBUtils.getColumn(DataCollectEntity.FORMID)));
                dataCollect.setGroupId(rs.getLong(DBUtils.getColumn(DataCollectEntity.GROUPID)));
                dataCollect.setInstanceNum(rs.getString(DBUtils.getColumn(DataCollectEntity.INSTANCENUM)));
                dataCollect.setProjectId(rs.getString(DBUtils.getColumn(DataCollectEntity.PROJECTID)));
                dataCollect.setSendTime(rs.getTimestamp(DBUtils.getColumn(DataCollectEntity.SENDTIME)));
                dataCollect.setStoreId(rs.getString(DBUtils.getColumn(DataCollectEntity.STOREID)));
                dataCollect.setTenantId(rs.getString(DBUtils.getColumn(DataCollectEntity.TENANTID)));
                dataCollect.setUserId(rs.getLong(DBUtils.getColumn(DataCollectEntity.USERID)));
                dataList.add(dataCollect);
            }
            return dataList;
        };
        List<DataCollectSave> list = null;
        try {
            // The select has no placeholders, so the parameter array is empty.
            Object[] params = new Object[0];
            // Any exception from the query is swallowed and list stays null, so callers receive
            // null rather than an empty list on failure.
            list = (List<DataCollectSave>) DBUtils.query(account, DBRoute.basedata, sql.toString(), params, rsh);
        } catch (Exception e) {

        }
        return list;
    }



    /**
     * 根据GroupID删除数据
     * @param account
     * @param groupId
     * @return
     */
    public static boolean removeByProjectId(Account account, Long groupId) {
        // A null groupId deletes nothing and still returns true. Otherwise every row in that group
        // is removed in one statement.
        boolean isSucceed = true;
        if (groupId != null) {
            String sql = new StringBuilder("delete from t_bas_data_collect_temp where ")
                    .append(DBUtils.getColumn(DataCollectEntity.GROUPID)).append(" = ?").toString();
            Object[] params = new Object[1];
            params[0] = groupId;
            isSucceed = DBUtils.execute(account, DBRoute.basedata, sql, params);
        }
        return isSucceed;
    }


    /**
     * 删除所有过期数据.
     *  —— 3天以前的数据
     *  只在01:01 - 01:19 之间执行
     * @return
     */
    public static boolean removeAllExpiredData(Account account) {
        boolean isSucceed = true;
        LocalDateTime nowTime = LocalDateTime.now();
        // The HHMM number makes the window check a plain integer range. 01:05 gives 105 and
        // passes, while 01:00 gives 100 and 01:20 gives 120, and both fail. Outside the window the
        // method deletes nothing and returns true.
        int currentTime = getCurrentTimeNumber(nowTime);
        if (currentTime > 100 && currentTime < 120) {
            String sql = new StringBuilder("delete from t_bas_data_collect_temp where ")
                    .append(DBUtils.getColumn(DataCollectEntity.CREATETIME)).append(" < ?").toString();
            Object[] params = new Object[1];
            // The cutoff is the same local clock time three days earlier. Run at 01:05, it deletes
            // rows created before 01:05 three days back, with the time read in the JVM's default
            // zone.
            params[0] = nowTime.minusDays(3);//3天前
            isSucceed = DBUtils.execute(account, DBRoute.basedata, sql, params);
        }
        return isSucceed;
    }

    /**
     * Packs the hour and minute into one integer, e.g. 13:07 becomes 1307.
     */
    private static int getCurrentTimeNumber(LocalDateTime nowTime) {
        int hours = nowTime.getHour();
        int minutes = nowTime.getMinute();
        return hours * 100 + minutes;
    }

    /**
     * 修改小batch的groupId
     * @param account
     * @param ids
     * @param groupId
     * @return
     */
    public static boolean handleGroupData(Account account, List<Long> ids, Long groupId) {
        // Nothing is updated, and true is returned, if groupId is null or ids is null or empty.
        boolean isSucceed = true;
        if (groupId != null && ids != null && ids.size() > 0) {
            StringBuilder builder = new StringBuilder();
            builder.append("update   t_bas_data_collect_temp ")
                    .append(" set ").append(DBUtils.getColumn(DataCollectEntity.GROUPID)).append("=? ")
                    .append(" where ").append(DBUtils.getColumn(DataCollectEntity.ID)).append(" in ");
            builder.append("(");
            // The ids are written literally into the IN list, and only groupId is bound as a
            // parameter. For example, ids [5, 9] with groupId 42 gives "... set <groupid>=? where
            // <id> in (5,9)" bound with 42.
            for (int i=0;i<ids.size();i++) {
                if(i==0){
                    builder.append(ids.get(i));
                }else{
                    builder.append(",").append(ids.get(i));
                }
            }
            builder.append(")");
            String sql = builder.toString();
            Object[] params= new Object[1];
            params[0] = groupId;
            isSucceed = DBUtils.execute(account,DBRoute.basedata,sql,params);
        }
        return isSucceed;
    }

    /**
     * 获取所有查询列
     * @return
     */
    private static String getQueryColumnString() {
        // This order is the single source for the insert column list, the placeholder positions in
        // saveData and the fields read back in getAllDataByBatchBySQl.
        StringBuilder colums = new StringBuilder();
        colums.append(DBUtils.getColumn(DataCollectEntity.ID));
        colums.append(",").append(DBUtils.getColumn(DataCollectEntity.ACCOUNTID));
        colums.append(",").append(DBUtils.getColumn(DataCollectEntity.APPID));
        colums.append(",").append(DBUtils.getColumn(DataCollectEntity.BILLFORMID));
        colums.append(",").append(DBUtils.getColumn(DataCollectEntity.CREATETIME));
        colums.append(",").append(DBUtils.getColumn(DataCollectEntity.CLIENTIP));
        colums.append(",").append(DBUtils.getColumn(DataCollectEntity.DATA));
        colums.append(",").append(DBUtils.getColumn(DataCollectEntity.EVENTID));
        colums.append(",").append(DBUtils.getColumn(DataCollectEntity.EVENTNAME));
        colums.append(",").append(DBUtils.getColumn(DataCollectEntity.FORMID));
        colums.append(",").append(DBUtils.getColumn(DataCollectEntity.GROUPID));
        colums.append(",").append(DBUtils.getColumn(DataCollectEntity.INSTANCENUM));
        colums.append(",").append(DBUtils.getColumn(DataCollectEntity.PROJECTID));
        colums.append(",").append(DBUtils.getColumn(DataCollectEntity.SENDTIME));
        colums.append(",").append(DBUtils.getColumn(DataCollectEntity.STOREID));
        colums.append(",").append(DBUtils.getColumn(DataCollectEntity.TENANTID));
        colums.append(",").append(DBUtils.getColumn(DataCollectEntity.USERID));
        return colums.toString();
    }

    /**
     * Returns the UTF-8 bytes of content. Null or empty content yields an empty array, and an
     * exception is logged and yields null.
     */
    private static byte[] getBytes(String content) {
        String defaultString="";
        try {
            if(StringUtils.isNotEmpty(content)){
                return content.getBytes(StandardCharsets.UTF_8);
            }else{
                return defaultString.getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            log.error(e);
            return null;
        }

    }

}
