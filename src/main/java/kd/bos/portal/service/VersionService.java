/*
 * Reads product version rows from t_bas_industry_version in the meta database for cosmic_bos and
 * products whose number starts with constellation_. getVersionCount counts every cosmic_bos row
 * plus at most one constellation row. getVersionInfos returns up to two Version objects: the first
 * cosmic_bos row and the remaining row with the greatest version.
 */
package kd.bos.portal.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.service.bo.Version;

/**
 * @Description: 版本信息Service类
 */
public class VersionService {

    private static Log logger = LogFactory.getLog(VersionService.class);
    /**
     * bos产品号
     */
    public static final String COSMIC_BOS = "cosmic_bos";
    /**
     * 业务产品号
     */
    public static final String COSMIC_BIZ = "cosmic_biz";
    /**
     * constellation 产品号前缀
     */
    public static final String CCS_PREFIX = "constellation_";

    /**
     * 统计版本数：cosmic_bos 每条计一次，constellation_ 前缀的产品只计一次
     */
    public static int getVersionCount(){
        String sql = "select fproductnumber from t_bas_industry_version where fproductnumber = 'cosmic_bos' or fproductnumber like 'constellation_%';";
        return DB.query(DBRoute.meta,sql,resultSet -> {
            // Example: rows cosmic_bos, constellation_a, constellation_b, cosmic_bos give 3,
            // because each cosmic_bos row adds one and only the first constellation_ row adds one.
            int i = 0;
            boolean isCcsFirstCount = true;
            while (resultSet.next()){
                String fproductnumber = resultSet.getString("fproductnumber");
                // In SQL LIKE the underscore matches any single character, so rows the query
                // returns are counted here only if they really start with "constellation_".
                if (fproductnumber.startsWith(CCS_PREFIX) && isCcsFirstCount){
                    isCcsFirstCount = false;
                    i++;
                }else if (fproductnumber.equals(COSMIC_BOS)){
                    i++;
                }
            }
            return i;
        });
    }

    public static List<Version> getVersionInfos(){
        String sql = "select fid, fproductnumber, fversion, fupgradetime from t_bas_industry_version where fproductnumber = 'cosmic_bos' or fproductnumber like 'constellation_%';";
        List<Version> versions = new ArrayList<>();
        try {
            List<Version> allVersion = (List<Version>) DB.query(DBRoute.meta, sql, resultSet -> {
                // getRow only sets the list's starting capacity; the list grows as rows are read.
                List<Version> result = new ArrayList<>(resultSet.getRow());
                while (resultSet.next()) {
                    Version version = new Version();
                    version.setId(resultSet.getString("fid"));
                    version.setVersion(resultSet.getString("fversion"));
                    version.setProductNumber(resultSet.getString("fproductnumber"));
                    version.setUpgradeTime(resultSet.getDate("fupgradetime"));
                    result.add(version);
                }
                return result;
            });
            // Only the first cosmic_bos row found is kept.
            for (Version version : allVersion){
                if (COSMIC_BOS.equals(version.getProductNumber())){
                    versions.add(version);
                    break;
                }
            }
            // The chosen bos entry is removed before the maximum is taken over the remaining rows,
            // which are compared by getVersion.
            allVersion.removeAll(versions);
            allVersion.stream().max(Comparator.comparing(Version::getVersion)).ifPresent(versions::add);
            return versions;
        }catch (Exception e){
            // On any failure the error is logged and the list built so far is returned, which may
            // be empty.
            logger.error("查询发布版本信息异常...", e);
        }
        return versions;
    }
}
