/*
 * Uses GridContainerAbstract's behaviour unchanged, adding no members.
 */
package kd.bos.portal.pluginnew;

import kd.bos.portal.pluginnew.common.GridContainerAbstract;

public class GridContainerPlugin extends GridContainerAbstract {


}
