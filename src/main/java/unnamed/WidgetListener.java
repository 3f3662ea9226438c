/*
 * Callback interface with one method that receives a Widget.
 */
package unnamed;

public interface WidgetListener {
    public void onWidget(Widget widget);
}
