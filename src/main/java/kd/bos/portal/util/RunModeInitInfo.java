/*
 * Holds the state used to initialise the card home page menus. It keeps sorted id sets for apps,
 * menus and SQL fetch configs, plus configuration maps grouped under a Boolean result key. The
 * getters return the live collections, so callers fill them in place. The constructor runs one
 * existence query to set the new-system flag, while the init flag stays null until setInit is
 * called.
 */
package kd.bos.portal.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 作为卡片首页初始化菜单的分析对象
 */
public class RunModeInitInfo {

    /**
     * 用户当前租户的 全部的应用 列表
     */
    private Set<String> appIdList = new TreeSet<>();

    /**
     * 用户当前租户的 全部的菜单 列表
     */
    private Set<String> menuIdList = new TreeSet<>();

    /**
     * 用户当前租户的 全部的卡片SQL取数配置 列表
     */
    private Set<String> sqlIdList = new TreeSet<>();

    /**
     * 用户当前所有配置分组后的列表数据，key是进行判断的结果，value是列表数据
     */
    private Map<Boolean, List<DynamicObject>> allConfigMap = new HashMap<>();

    /**
     * 用户当前菜单卡片分组后的Map数据，key是进行判断的结果，value是Map<菜单ID, 配置数据>
     */
    private Map<Boolean, Map<String, DynamicObject>> menuConfigMap = new HashMap<>();

    /**
     * 用户当前应用卡片分组后的Map数据，key是进行判断的结果，value是Map<应用ID, 配置数据>
     */
    private Map<Boolean, Map<String, DynamicObject>> appConfigMap = new HashMap<>();

    /**
     * 用户当前 卡片SQL取数配置 列表分组后的Map数据，key是进行判断的结果，value是Map<应用ID, 配置数据>
     */
    private Map<Boolean, Map<String, DynamicObject>> sqlConfigMap = new HashMap<>();


    /**
     * Null until setInit is called, and isInit returns it as is, so callers may receive null.
     */
    private Boolean isHasInit;

    private Boolean isHasNewSystem;

    public RunModeInitInfo() {
        // The flag is true when any bos_user_isfirstlogin row exists for a user other than id 1.
        QFilter filter = new QFilter("user", "!=", 1L);
        this.isHasNewSystem = QueryServiceHelper.exists("bos_user_isfirstlogin", new QFilter[]{filter});
    }

    /**
     * A null flag reads as false.
     */
    public Boolean isNewSystem() {
        if (null == this.isHasNewSystem) {
            return false;
        }
        return isHasNewSystem;
    }

    /**
     * Returns the live TreeSet, so ids added by callers stay unique and sorted.
     */
    public Set<String> getAppIdList() {
        return appIdList;
    }

    public Set<String> getMenuIdList() {
        return menuIdList;
    }

    public Map<Boolean, List<DynamicObject>> getAllConfigMap() {
        return allConfigMap;
    }

    public Map<Boolean, Map<String, DynamicObject>> getMenuConfigMap() {
        return menuConfigMap;
    }

    public Map<Boolean, Map<String, DynamicObject>> getAppConfigMap() {
        return appConfigMap;
    }

    public Map<Boolean, Map<String, DynamicObject>> getSqlConfigMap() {
        return sqlConfigMap;
    }


    public Set<String> getSqlIdList() {
        return sqlIdList;
    }

    /**
     * Unlike isNewSystem, this has no null guard.
     */
    public Boolean isInit() {
        return isHasInit;
    }

    public void setInit(Boolean isHasInit) {
        this.isHasInit = isHasInit;
    }
}
