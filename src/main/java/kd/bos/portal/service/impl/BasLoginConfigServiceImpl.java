/*
 * Stores and reads login configuration values in the t_bas_login_config table on the basedata
 * route, keyed by locale and key. saveOrUpdate looks the pair up through get, then inserts through
 * save or changes the existing row through update. save and update both stamp the current request
 * user and the current time: save fills the creator columns and update fills the modifier columns.
 */
package kd.bos.portal.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.portal.model.BasLoginConfigParam;
import kd.bos.portal.service.IBasLoginConfigService;
import kd.bos.util.StringUtils;

public class BasLoginConfigServiceImpl implements IBasLoginConfigService {
    @Override
    public void save(BasLoginConfigParam basLoginConfigParam) {
        // Each insert gets a freshly generated long id, and nothing here checks whether a row for
        // the same locale and key already exists. Callers that want one row per pair go through
        // saveOrUpdate.
        String sql = "INSERT INTO t_bas_login_config (fid,fkey,fvalue,fis_syn_common,flocaleid,fcreatorid,fcreatetime) VALUES  (?,?,?,?,?,?,?)";
        Object[] params = new Object[]{
                ID.genLongId(),
                basLoginConfigParam.getKey(),
                basLoginConfigParam.getValue(),
                basLoginConfigParam.getIsSynCommon(),
                basLoginConfigParam.getLocaleid(),
                RequestContext.get().getCurrUserId(),
                new Date()
        };
        DB.execute(DBRoute.basedata, sql, params);
    }

    @Override
    public void update(BasLoginConfigParam basLoginConfigParam) {
        // Rows are matched by locale and key, not by fid, so every row with that pair is changed.
        // When no row matches, nothing is written.
        String sql = "update t_bas_login_config set fvalue = ?,fis_syn_common = ?,fmodifierid = ?,fmodifytime = ? where flocaleid = ? and fkey = ? ";
        Object[] params = new Object[]{
                basLoginConfigParam.getValue(),
                basLoginConfigParam.getIsSynCommon(),
                RequestContext.get().getCurrUserId(),
                new Date(),
                basLoginConfigParam.getLocaleid(),
                basLoginConfigParam.getKey()
        };
        DB.execute(DBRoute.basedata, sql, params);
    }

    @Override
    public BasLoginConfigParam get(BasLoginConfigParam basLoginConfigParam) {
        String sql = "select fid,fkey,fvalue,fis_syn_common,flocaleid from t_bas_login_config  where flocaleid = ? and fkey = ? ";
        List<String> list = new ArrayList<>(2);
        list.add(basLoginConfigParam.getLocaleid());
        list.add(basLoginConfigParam.getKey());
        // The sync flag filter is added only when the flag is non-empty, so a null or "" flag
        // matches rows whatever their flag. The parameter list follows placeholder order: locale,
        // key, then the optional flag.
        if (StringUtils.isNotEmpty(basLoginConfigParam.getIsSynCommon())) {
            sql = sql + " and fis_syn_common = ? ";
            list.add(basLoginConfigParam.getIsSynCommon());
        }
        BasLoginConfigParam result = DB.query(DBRoute.basedata, sql, list.toArray(), rs -> {
            BasLoginConfigParam loginConfigParam = new BasLoginConfigParam();
            // Every row overwrites the same object, so with several matches the last row read
            // wins. With no match, the object comes back with no fields set, and saveOrUpdate
            // relies on its id being null.
            while (rs.next()) {
                loginConfigParam.setId(rs.getLong(1));
                loginConfigParam.setKey(rs.getString(2));
                loginConfigParam.setValue(rs.getString(3));
                loginConfigParam.setIsSynCommon(rs.getString(4));
                loginConfigParam.setLocaleid(rs.getString(5));
            }
            return loginConfigParam;
        });
        return result;
    }

    @Override
    public void saveOrUpdate(BasLoginConfigParam basLoginConfigParam) {
        // The lookup carries only key and locale, so the existence check ignores the sync flag.
        // For example, a stored row flagged "1" and an incoming value flagged "0" still take the
        // update path.
        BasLoginConfigParam queryParam = new BasLoginConfigParam();
        queryParam.setKey(basLoginConfigParam.getKey());
        queryParam.setLocaleid(basLoginConfigParam.getLocaleid());
        //判断是否存在
        BasLoginConfigParam loginConfigParam = this.get(queryParam);
        // A null id means get found no row for this locale and key.
        if (loginConfigParam.getId() == null) {
            //新建
            this.save(basLoginConfigParam);
        } else {
            //编辑
            this.update(basLoginConfigParam);
        }
    }
}
