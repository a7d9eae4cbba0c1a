/*
 * Marks the My Apps page as the classic portal; all other behaviour is inherited.
 */
package kd.bos.portal.plugin;

import kd.bos.portal.pluginnew.common.MyAppAbstract;

/**
 * 我的应用
 */
public class MyAppPlugin extends MyAppAbstract {

    @Override
    public boolean isNewPortal() {
        return false;
    }
}
