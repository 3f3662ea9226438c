/*
 * Declares a callback for a Command that comes from a Widget.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public interface CommandListener2 {
	void onCommand( Command c, Widget widget );
}
