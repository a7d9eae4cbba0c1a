/*
 * Runs when a theme save operation begins its transaction. Under a distributed lock, it checks
 * whether the first saved entity has the isdefault flag set. If it does, it sets FISDEFAULT to 0
 * on every T_BAS_UITheme row whose number differs from that entity's number. Any exception is
 * logged and swallowed, so the save goes on, and the lock is released in finally.
 */
package kd.bos.base.formplugin;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 类说明：
 * 主题管理保存插件<BR>
 */
public class ThemeCustomSavePlugin extends AbstractOperationServicePlugIn {
    private static final String KEY_HIDE_JSON_KEY = "content";
    private static final String KEY_COLOR_KEY = "color";
    private static final String KEY_JSON_KEY = "jsonedit";
    private static final String KEY_MAINBAR = "toolbarap";
    private static final String BTN_SAVE = "bar_save";
    private static final String KEY_ISDEFAULT_KEY = "isdefault";
    private static final String KEY_ENABLE_KEY = "enable";
    private static final String TBL_NAME = "T_BAS_UITheme";
    private static final String KEY_NUMBER_KEY = "number";
    private static final String KEY_THEME_TYPE = "ispreset";

    private static final Log logger = LogFactory.getLog(ThemeCustomSavePlugin.class);




    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DLock lock = null;
        try {
            // The fixed lock name makes theme saves on all nodes run this block one at a time.
            lock = DLock.create("portal_theme_save_lock");
            // If lock() throws, lock is already non-null, so the finally block still calls unlock.
            lock.lock();
            // Only the entity at index 0 is examined. Any other entities in the same batch do not
            // trigger the default reset.
            if (e.getDataEntities() != null && e.getDataEntities().length > 0) {
                //保存的当前对象
                DynamicObject entity = e.getDataEntities()[0];
                entity.get(this.KEY_HIDE_JSON_KEY);
                Boolean.parseBoolean(entity.get(KEY_THEME_TYPE).toString());
                Object isDefault = entity.get(this.KEY_ISDEFAULT_KEY);
                Object number = entity.get(this.KEY_NUMBER_KEY);
                // This branch runs only when isdefault's text parses as "true", ignoring case. Any
                // other text, or a blank value, leaves the other themes untouched.
                if ((StringUtils.isNotBlank(isDefault)) && (Boolean.parseBoolean(isDefault.toString()))) {
                    this.updateIsNoDefault(number);
                }
            }
        } catch (Exception exception) {
            // The method returns normally after logging, so the surrounding save operation is not
            // aborted.
            logger.error("主题内容保存失败:",exception);
            return;
        }finally{
            if(lock!=null){
                lock.unlock();
            }
        }
    }

    /**
     * 更新除当前主题外所有主题状态
     * @param number 当前主题编码
     */
    private void updateIsNoDefault(Object number) {
        List<SqlParameter> params = new ArrayList<>();
        // The theme number is bound as a CHAR parameter, not concatenated into the SQL.
        params.add(new SqlParameter("FNUMBER", Types.CHAR, number));
        // For example, saving number T01 as the default sets FISDEFAULT = 0 on every row whose
        // FNUMBER is not T01. Rows with a NULL FNUMBER do not match != under SQL comparison rules.
        String strSQL = "update ".concat("T_BAS_UITheme").concat(" set FISDEFAULT = 0 where FNUMBER !=?");
        DB.update(DBRoute.base, strSQL, params.toArray(new SqlParameter[params.size()]));
    }
}
