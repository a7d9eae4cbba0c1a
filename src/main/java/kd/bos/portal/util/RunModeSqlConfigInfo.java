/*
 * Holds one SQL configuration entry (key, router key, execute type and SQL text) as a mutable
 * bean. Its toString prints all four fields on one line.
 */
package kd.bos.portal.util;

public class RunModeSqlConfigInfo {
    private String key;
    private String routerKey;
    private Integer executeType;
    private String sql;

    // Getters and Setters
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getRouterKey() {
        return routerKey;
    }

    public void setRouterKey(String routerKey) {
        this.routerKey = routerKey;
    }

    public Integer getExecuteType() {
        return executeType;
    }

    public void setExecuteType(Integer executeType) {
        // A null argument is stored as 0, so once this setter has run the getter never returns
        // null. Before any call the field is still null.
        if (executeType == null) {
            executeType = 0;
        }
        this.executeType = executeType;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    @Override
    public String toString() {
        return "key:"+this.key+" routerKey:"+this.routerKey+" executeType:"+this.executeType+" sql:"+this.sql;
    }
}
