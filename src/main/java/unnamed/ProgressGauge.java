/*
 * Draws a Gauge-like progress bar as a form widget, optionally with its number beside it. A
 * definite gauge clamps its value to 0..maxValue and renders a bar in proportion into the
 * offscreen image barBuffer. An indefinite one (maxValue -1) takes the Gauge CONTINUOUS and
 * INCREMENTAL constants and draws an idle, scrolling or stepping pattern. layout must run first,
 * because it sizes the bar, sets maxValue for indefinite gauges and builds the buffer; after that,
 * setValue and update re-render and paintItem only copies the image out.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ProgressGauge extends Widget {
    private int value;
    private String labelText;
    private int maxValue;
    private boolean interactive;
    private int fillColor = 0xff;
    private int fillStyle = 1;
    private int barOffset = 6;
    private int barWidth = 3;
    private int barBackgroundColor = 0xffffff;
    private javax.microedition.lcdui.Image fillImage;
    private Image barBuffer;
    private boolean indefinite;
    /**
     * Animation step: a pixel offset for scrolling continuous gauges, and a count of filled steps
     * for incremental ones.
     */
    private int animationPos;
    private Gauge nativeGauge;
    private boolean showLabel = true;
    private boolean labelOnLeft = true;
    private int labelColor;
    private Font labelFont;
    /**
     * Pixels reserved for the number, and zero when the label is hidden; the bar's usable width is
     * width minus this.
     */
    private int labelWidth;
    // size of the bar and its number; layout copies it to the content size
    private int width;
    private int height;

    public ProgressGauge(String label, boolean interactive, int maxValue, int initialValue) {
        this(label, interactive, maxValue, initialValue, null);
    }

    /**
     * The argument rules follow lcdui Gauge. An interactive gauge needs 0 <= initialValue <=
     * maxValue. A non-interactive one may instead pass maxValue -1 together with one of the four
     * CONTINUOUS or INCREMENTAL constants. Any other combination throws IllegalArgumentException;
     * for example, maxValue 10 with initialValue 11.
     */
    public ProgressGauge(String label, boolean interactive, int maxValue, int initialValue, ItemInfo style) {
        super(label, 0, 0, style);
        if (interactive) {
            if (maxValue < 0) throw new IllegalArgumentException();
            if (initialValue < 0 || initialValue > maxValue)
                throw new IllegalArgumentException();
        } else {
            if (maxValue == -1) {
                indefinite = true;
                this.maxValue = 20;
                if (initialValue == Gauge.CONTINUOUS_IDLE || initialValue == Gauge.CONTINUOUS_RUNNING
                        || initialValue == Gauge.INCREMENTAL_IDLE || initialValue == Gauge.INCREMENTAL_UPDATING) {
                } else {
                    throw new IllegalArgumentException();
                }
            } else {
                if (maxValue < 0) throw new IllegalArgumentException();
                if (initialValue < 0 || initialValue > maxValue)
                    throw new IllegalArgumentException();
            }
        }
        this.interactive = interactive;
        if (interactive) {
            kind = 3;
        }
        // Stores the argument itself, so an indefinite gauge holds -1 here until layout sets its
        // step count.
        this.maxValue = maxValue;
        this.indefinite = maxValue == -1;
        setValue(initialValue);
    }

    /**
     * Clearing the old registration first means a switch from running to any other state stops the
     * animation, while running to running registers again. Definite values are clamped: with
     * maxValue 10, 15 becomes 10 and -3 becomes 0. Indefinite values must be one of the four Gauge
     * constants, or IllegalArgumentException is thrown.
     */
    public void setValue(int newValue) {
        if (indefinite) {
            if (value == Gauge.CONTINUOUS_RUNNING) {
                BaseScreen screen = getOwner();
                if (screen != null) {
                    screen.extraWidget = null;
                }
            }
            if (newValue == Gauge.CONTINUOUS_IDLE) {
                animationPos = 0;
            } else if (newValue == Gauge.CONTINUOUS_RUNNING) {
                BaseScreen screen = getOwner();
                if (screen != null) {
                    screen.extraWidget = this;
                }
            } else if (newValue == Gauge.INCREMENTAL_IDLE) {
                animationPos = 0;
            } else if (newValue == Gauge.INCREMENTAL_UPDATING) {
                animationPos++;
                if (animationPos > maxValue) animationPos = 0;
            } else {
                throw new IllegalArgumentException();
            }
        } else {
            if (newValue < 0) {
                newValue = 0;
            } else if (newValue > maxValue) {
                newValue = maxValue;
            }
        }
        this.value = newValue;
        labelText = "" + newValue;
        // Re-rendering waits for layout: renderIndefinite draws into the barBuffer that layout
        // creates, and renderBar needs the width and height that layout computes.
        if (layoutValid) {
            if (indefinite) {
                renderIndefinite();
            } else {
                renderBar();
            }
        }
        if (nativeGauge != null) nativeGauge.setValue(newValue);
        if (layoutValid) repaint();
    }

    private void renderBar() {
        // Truncates to a whole percent before scaling, e.g. value 3, maxValue 10, width 100,
        // labelWidth 20 gives 30% of 80 = 24 pixels. A maxValue of 0 gives an empty bar.
        int barPixels = (maxValue == 0 ? 0 : value * 100 / maxValue) * (width - labelWidth) / 100;
        // Image.createImage rejects a zero width, so an empty bar still gets one pixel column.
        if (barPixels == 0) barPixels = 1;
        barBuffer = Image.createImage(barPixels, height);
        Graphics graphics = barBuffer.getGraphics();
        if (fillImage != null) {
            int imageWidth = fillImage.getWidth();
            for (int offset = 0; offset < barPixels; offset += imageWidth) {
                graphics.drawImage(fillImage, offset, 0, 0x14);
            }
        } else if (fillStyle == 1) {
            graphics.setColor(fillColor);
            graphics.fillRect(0, 0, barPixels, height);
            graphics.setColor(barBackgroundColor);
            for (int pos = barOffset; pos < barPixels; pos += barWidth + barOffset) {
                graphics.fillRect(pos, 0, barWidth, height);
            }
        } else {
            graphics.setColor(fillColor);
            graphics.fillRect(0, 0, barPixels, height);
        }
    }

    /**
     * Uses the full width because layout turns the label off for indefinite gauges, so labelWidth
     * is 0 and barBuffer spans width.
     */
    private void renderIndefinite() {
        Graphics graphics = barBuffer.getGraphics();
        if (value == Gauge.CONTINUOUS_IDLE || value == Gauge.INCREMENTAL_IDLE) {
            graphics.setColor(barBackgroundColor);
            graphics.fillRect(0, 0, width, height);
            return;
        }
        if (value == Gauge.CONTINUOUS_RUNNING) {
            if (fillImage != null) {
                graphics.setColor(fillColor);
                graphics.fillRect(0, 0, width, height);
                graphics.drawImage(fillImage, animationPos, 0, 0x14);
            } else {
                graphics.setColor(fillColor);
                graphics.fillRect(0, 0, width, height);
                graphics.setColor(barBackgroundColor);
                int step = barOffset + barWidth;
                // Starting one step left of animationPos lets a stripe slide in from the left
                // edge. With step 9 and animationPos 2, stripes are drawn at -7, 2, 11 and so on.
                for (int pos = animationPos - step; pos < width; pos += step) {
                    graphics.fillRect(pos, 0, barWidth, height);
                }
            }
            return;
        }
        // Incremental progress as a whole percent of maxValue; for example, animationPos 5 of 20
        // on a 100-pixel bar fills 25 pixels.
        int fill = (animationPos * 100 / maxValue) * width / 100;
        if (fillImage != null) {
            graphics.setColor(fillColor);
            graphics.fillRect(0, 0, width, height);
            int imageWidth = fillImage.getWidth();
            for (int offset = 0; offset < fill; offset += imageWidth) {
                graphics.drawImage(fillImage, offset, 0, 0x14);
            }
        } else {
            graphics.setColor(barBackgroundColor);
            graphics.fillRect(0, 0, width, height);
            graphics.setColor(fillColor);
            int step = barOffset + barWidth;
            for (int pos = 0; pos < fill; pos += step) {
                graphics.fillRect(pos, 0, barOffset, height);
            }
        }
    }

    /**
     * Copies the prebuilt bar image. With the label on the left, the number is drawn at x and the
     * bar moves right by labelWidth; otherwise the number is right-aligned at rightX. Anchor 0x14
     * is TOP|LEFT and 0x18 is TOP|RIGHT.
     */
    public void paintItem(int x, int y, int cellWidth, int rightX, Graphics graphics) {
        if (showLabel && labelOnLeft) {
            graphics.setFont(labelFont);
            graphics.setColor(labelColor);
            graphics.drawString(labelText, x, y, 0x14);
            x += labelWidth;
        }
        graphics.drawImage(barBuffer, x, y, 0x14);
        if (showLabel && !labelOnLeft) {
            graphics.setFont(labelFont);
            graphics.setColor(labelColor);
            graphics.drawString(labelText, rightX, y, 0x18);
        }
    }

    public void layout(int availableWidth, int availableHeight) {
        labelWidth = 0;
        int textHeight = 0;
        if (indefinite) showLabel = false;
        if (showLabel) {
            if (labelFont == null) labelFont = Font.getDefaultFont();
            textHeight = labelFont.getHeight();
            // Sized for the text of maxValue plus labelPadding, so the space stays fixed as the
            // value changes.
            labelWidth = labelFont.stringWidth("" + maxValue) + labelPadding;
        }
        // Height comes from the fill image, else from preferredHeight, else 10 pixels, and is
        // raised to the font height when the label shows.
        if (fillImage != null) {
            height = fillImage.getHeight();
        } else if (preferredHeight > 0) {
            height = preferredHeight;
        } else {
            height = 10;
        }
        if (height < textHeight) height = textHeight;
        // A definite gauge with an image and no fixedWidth is one image wide plus the label; a
        // fixedWidth gets the label added; otherwise the bar takes all of availableWidth.
        if (fillImage != null && !indefinite && fixedWidth == 0) {
            this.width = fillImage.getWidth() + labelWidth;
        } else if (fixedWidth > 0) {
            this.width = fixedWidth + labelWidth;
        } else {
            this.width = availableWidth;
        }
        if (indefinite) {
            // Registers here as well as in setValue, because the constructor's setValue may run
            // before the gauge has an owner screen.
            if (value == Gauge.CONTINUOUS_RUNNING) {
                BaseScreen screen = getOwner();
                if (screen != null) {
                    screen.extraWidget = this;
                } else {
                    System.out.println("unable to register gauge");
                }
            }
            // maxValue becomes the animation's limit. It is the width in pixels for continuous
            // gauges with an image, the number of whole image tiles that fit for incremental ones,
            // and 20 steps without an image.
            if (fillImage != null) {
                if (value == Gauge.CONTINUOUS_IDLE || value == Gauge.CONTINUOUS_RUNNING) {
                    maxValue = this.width;
                } else {
                    maxValue = this.width / fillImage.getWidth();
                }
            } else {
                maxValue = 20;
            }
            barBuffer = Image.createImage(this.width - labelWidth, height);
            renderIndefinite();
        } else {
            renderBar();
        }
        contentWidth = width;
        contentHeight = height;
    }

    public String getTypeName() {
        return "gauge";
    }

    /**
     * Key 18 sets the fill color, and key 21 the fill mode: 0 means striped and any other value
     * means solid. Label visibility, font and color are taken only when maxValue is not -1; layout
     * hides the label of indefinite gauges anyway.
     */
    public void applyStyle(ItemInfo style) {
        super.applyStyle(style);
        Integer colorValue = style.getInteger(18);
        if (colorValue != null) fillColor = colorValue.intValue();
        Integer styleValue = style.getInteger(21);
        if (styleValue != null) {
            if (styleValue.intValue() == 0) {
                fillStyle = 1;
            } else {
                fillStyle = 0;
            }
        }
        if (maxValue != -1) {
            Boolean visibleFlag = style.getBoolean(25);
            if (visibleFlag != null) showLabel = visibleFlag.booleanValue();
            if (style.font != null) labelFont = style.font;
            labelColor = style.color;
        }
    }

    public boolean handleKey(int keyCode, int gameAction) {
        if (!interactive) return false;
        // RIGHT raises the value and LEFT lowers it. Returns true only when the value changed, so
        // a press at either limit is left for others.
        if (gameAction == Canvas.RIGHT) {
            if (value < maxValue) {
                // The field is stepped before setValue, which clamps, re-renders and repaints.
                setValue(++value);
                notifyChanged();
                return true;
            }
            return false;
        } else if (gameAction == Canvas.LEFT) {
            if (value > 0) {
                setValue(--value);
                notifyChanged();
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Advances a running continuous gauge by one pixel and redraws it. Without an image the offset
     * wraps after one stripe period; with an image it wraps past maxValue, the width set by
     * layout. Returns true only when it redrew.
     */
    public boolean update() {
        if (indefinite && value == Gauge.CONTINUOUS_RUNNING && layoutValid) {
            animationPos++;
            if (fillImage == null) {
                if (animationPos > barOffset + barWidth) {
                    animationPos = 0;
                }
            } else {
                if (animationPos > maxValue) {
                    animationPos = 0;
                }
            }
            renderIndefinite();
            return true;
        }
        return false;
    }
}
