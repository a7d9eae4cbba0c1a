// Stand-in listener of the portal's widget container designer (no events the project handles).
package kd.bos.form.widget.events;

public interface WidgetContainerDesignerListener {
}
