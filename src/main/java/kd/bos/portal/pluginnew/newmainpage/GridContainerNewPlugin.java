/*
 * Portal grid container plugin that adds nothing to its inherited behaviour.
 */
package kd.bos.portal.pluginnew.newmainpage;

import kd.bos.portal.pluginnew.common.GridContainerAbstract;

public class GridContainerNewPlugin extends GridContainerAbstract {
}
