/*
 * Marks the page as a custom main page by putting "true" into the page cache during initialize,
 * only when no value is there yet, so an existing value is kept.
 */
package kd.bos.portal.pluginnew;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 自定义门户插件：设置缓存“是否自定义门户”
 */
public class MyCustomMainPagePlugin extends AbstractFormPlugin {

    @Override
    public void initialize() {
        String isCustomMainPage = this.getPageCache().get("pgCache_IsCustomMainPage");
        if(StringUtils.isEmpty(isCustomMainPage)){
            this.getPageCache().put("pgCache_IsCustomMainPage","true");
        }
    }
}
