/*
 * Counts current sessions whose user id is positive, whose expiry time is after now and whose
 * client is web or mobile, in the base database.
 */
package kd.bos.smc.user.dao;

import java.sql.ResultSet;
import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class OnlineUserDao {

    public static Long  getCountFromDB() {
        String count_sql = "select count(*) from t_bas_sessions where fuserid > 0 AND fexpiredtime > ? and (fclient = 'web' or fclient = 'mobile')";
        Object[] params = new Object[]{new Date()};
        Integer query = DB.query(DBRoute.base, count_sql, params, (ResultSet resultSet) -> {
            if (resultSet.next()) {
              return  resultSet.getInt(1);
            }
            // An empty result set counts as zero, so a non-null Long is always returned.
            return 0;
        });
        return Long.valueOf(query);
    }
}
