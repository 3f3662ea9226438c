/*
 * Holds one menu entry's numeric id, label and optional icon, and passes labels through
 * TextUtils.plain for display.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class MenuItem {
	public int id;

	public String text;

	public Image icon = null;

	public MenuItem() {
	}

	public MenuItem(int n, String string, Image image) {
		this.id = n;
		this.text = string;
		this.icon = image;
	}

	public static String translate(String string) {
		return TextUtils.plain(string);
	}
}
