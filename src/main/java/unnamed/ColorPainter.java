/*
 * Fills a rectangle in one fixed colour, one pixel wider and taller than w and h.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ColorPainter extends ItemStyle {

  public ColorPainter(int colour) {
    this.color = colour;
  }

  public void paint(int x, int y, int w, int h, Graphics g) {
    g.setColor(color);
    g.fillRect(x, y, w + 1, h + 1);
  }

  private final int color;
}
