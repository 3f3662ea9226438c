/*
 * Draws a choice element with a radio or checkbox icon beside its label text for EXCLUSIVE and
 * MULTIPLE types, while other types lay out and paint as a plain label. The icons come from four
 * static images shared by all instances, created on the first layout that needs them and drawn
 * once with the color of whichever item creates them. layout reserves an icon column and narrows
 * the label's widths by it, then paintItem draws the icon on the left, or on the right for
 * right-to-left text, before handing the shifted area to the label painter. setSelected and toggle
 * only swap which icon is current.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChoiceItem2 extends LabelItem {

    private static Image radioSelectedImage;
    private static Image radioImage;
    private static Image checkedImage;
    private static Image uncheckedImage;

    private boolean isCheckbox;
    private Image selectedIcon;
    private Image unselectedIcon;
    public boolean selected;
    private Image currentIcon;
    private int iconWidth;
    private int iconOffsetY;
    private boolean hasIcon; 
    private int type;
    private int color;
    private boolean iconless;

    public ChoiceItem2(String text, Image image, int type, ItemInfo style) {
        super(text, image, style);

        hasIcon = (type == Choice.EXCLUSIVE || type == Choice.MULTIPLE);

        this.type = type;
        this.isCheckbox = (type == Choice.MULTIPLE);
    }

    /**
     * Gives the style name for the choice type; any type other than the three checked becomes
     * popup.
     */
    public String getTypeName() {
        if (type == Choice.EXCLUSIVE) {
            return "radiobox";
        }
        if (type == Choice.MULTIPLE) {
            return "checkbox";
        }
        if (type == Choice.IMPLICIT) {
            return "listitem";
        }
        return "popup";
    }

    /**
     * The icon column is the wider icon plus iconMargin, and the label gets the width left over.
     * Example: 12-pixel icons and an iconMargin of 4 make a 16-pixel column, so widths of 200
     * leave 184 for the label.
     */
    public void layout(int firstLineWidth, int lineWidth) {
        if (!hasIcon) {
            super.layout(firstLineWidth, lineWidth);
            return;
        }

        if (selectedIcon == null) {
            selectedIcon = createSelectedIcon();
        }
        if (unselectedIcon == null && !iconless) {
            unselectedIcon = createUnselectedIcon();
        }

        int iconMaxWidth = selectedIcon.getWidth();
        if (!iconless && unselectedIcon.getWidth() > iconMaxWidth) {
            iconMaxWidth = unselectedIcon.getWidth();
        }
        iconMaxWidth += iconMargin;
        iconWidth = iconMaxWidth;

        int iconMaxHeight = selectedIcon.getHeight();
        if (!iconless && unselectedIcon.getHeight() > iconMaxHeight) {
            iconMaxHeight = unselectedIcon.getHeight();
        }
        super.layout(firstLineWidth - iconMaxWidth, lineWidth - iconMaxWidth);

        contentWidth += iconMaxWidth;

        // When the icon is taller, the text is moved down by the difference: a 12-pixel icon
        // beside 10-pixel text gives iconOffsetY 2 and contentHeight 12.
        if (contentHeight < iconMaxHeight) {
            iconOffsetY = iconMaxHeight - contentHeight;
            contentHeight = iconMaxHeight;
        } else {
            iconOffsetY = 0;
        }

        if (selected) {
            currentIcon = selectedIcon;
        } else {
            currentIcon = unselectedIcon;
        }
    }

    private Image createSelectedIcon() {
        if (isCheckbox) {
            if (checkedImage == null) {
                // Checkbox: a 12 by 12 double frame, and the checked image adds an X from corner
                // to corner.
                checkedImage = Image.createImage(12, 12);
                Graphics g = checkedImage.getGraphics();
                g.setColor(color);
                g.drawRect(0, 0, 11, 11);
                g.drawRect(1, 1, 9, 9);
                g.drawLine(0, 0, 11, 11);
                g.drawLine(11, 0, 0, 11); 
            }
            return checkedImage;
        }
        if (radioSelectedImage == null) {
            // Radio: an 11 by 11 square in color with a white disc of diameter 9; the selected
            // image adds a 5-pixel dot in the middle.
            radioSelectedImage = Image.createImage(11, 11);
            Graphics g = radioSelectedImage.getGraphics();
            g.setColor(color);
            g.fillRect(0, 0, 12, 12);
            g.setColor(0xffffff);
            g.fillArc(1, 1, 9, 9, 0, 360);
            g.setColor(color);
            g.fillArc(3, 3, 5, 5, 0, 360);
        }
        return radioSelectedImage;
    }

    private Image createUnselectedIcon() {
        if (isCheckbox) {
            if (uncheckedImage == null) {
                uncheckedImage = Image.createImage(12, 12);
                Graphics g = uncheckedImage.getGraphics();
                g.setColor(color);
                g.drawRect(0, 0, 11, 11);
                g.drawRect(1, 1, 9, 9);
            }
            return uncheckedImage;
        }
        if (radioImage == null) {
            radioImage = Image.createImage(11, 11);
            Graphics g = radioImage.getGraphics();
            g.setColor(color);
            g.fillRect(0, 0, 12, 12);
            g.setColor(0xffffff);
            g.fillArc(1, 1, 9, 9, 0, 360);
        }
        return radioImage;
    }

    public void paintItem(int x, int y, int leftBorder, int rightBorder, Graphics g) {
        if (hasIcon) {
            if (rightToLeft) {
                if (currentIcon != null) {
                    // The icon is centered vertically on the item height; the label area then
                    // shrinks by iconWidth on the icon's side.
                    g.drawImage(currentIcon, rightBorder, y + contentHeight / 2, Graphics.VCENTER | Graphics.RIGHT);
                }
                x -= iconWidth;
                rightBorder -= iconWidth;
            } else {
                if (currentIcon != null) {
                    g.drawImage(currentIcon, x, y + contentHeight / 2, Graphics.VCENTER | Graphics.LEFT);
                }
                x += iconWidth;
                leftBorder += iconWidth;
            }
            // The label text follows the iconOffsetY shift worked out in layout.
            y += iconOffsetY;
        }
        super.paintItem(x, y, leftBorder, rightBorder, g);
    }

    public void applyStyle(ItemInfo style) {
        super.applyStyle(style);
        if (hasIcon) {
        }
    }

    /**
     * Only swaps the icon reference. Before the first layout both icons are null, so nothing
     * is drawn.
     */
    public void setSelected(boolean sel) {
        selected = sel;
        if (sel) {
            currentIcon = selectedIcon;
        } else {
            currentIcon = unselectedIcon;
        }
    }

    public void toggle() {
        setSelected(!selected);
    }

}
