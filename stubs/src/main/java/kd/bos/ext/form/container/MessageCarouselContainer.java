// Stand-in carousel of messages: its items come with the client action "u" (shown as its state "data"); a click on an item is an item click with the item's rowKey.
package kd.bos.ext.form.container;

import kd.bos.form.control.Toolbar;

public class MessageCarouselContainer extends Toolbar {
}
