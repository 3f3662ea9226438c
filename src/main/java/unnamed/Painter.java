/*
 * Abstract base for objects that paint into a rectangle; layer defaults to 1.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Painter {

  public abstract void paint(int x, int y, int w, int h, Graphics g);

  public int layer;

  public Painter() {
    layer = 1;
  }
}
