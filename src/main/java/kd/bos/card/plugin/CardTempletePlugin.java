/*
 * A card plugin that adds nothing of its own and inherits all behavior from GridCardPlugin.
 */
package kd.bos.card.plugin;

import kd.bos.portal.pluginnew.GridCardPlugin;

public class CardTempletePlugin extends GridCardPlugin {

}
