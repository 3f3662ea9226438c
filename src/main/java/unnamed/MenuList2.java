/*
 * Builds a list screen whose content is a single ChoiceGroup of the given choice type, using a
 * non-continuous base screen so that this group becomes the content. Appends go to the group, and
 * the first element decides how selection is exposed: implicit lists gain a Select command on the
 * soft keys, while other lists make the group the selected widget so its commands join the screen
 * menu and reach its handler.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public class MenuList2 extends BaseScreen {

    private ChoiceGroup items;
    private int listType;
    public static final Command defaultSelectCommand = new Command("Select", Command.ITEM, 10);
    private Command selectCmd = defaultSelectCommand;
    public MenuList2(String title, int listType) {
        this(title, listType, new String[0], null, null);
    }

    public MenuList2(String title, int listType, ItemInfo style) {
        this(title, listType, new String[0], new Image[0], style);
    }

    public MenuList2(String title, int listType, String[] stringElements, Image[] imageElements, ItemInfo style) {
        super(title, style, false);
        // POPUP and any other type are rejected with IllegalArgumentException.
        if (listType == Choice.EXCLUSIVE || listType == Choice.MULTIPLE
                || listType == Choice.IMPLICIT) {
            this.listType = listType;
            items = new ChoiceGroup(null, this.listType, stringElements, imageElements, style, true);
            items.focusPending = true;
            items.screen = this;
            this.content = items;
        } else {
            throw new IllegalArgumentException();
       }
    }

    public String getItemText(int index) {
        return items.getItemText(index);
    }

    public int append(String text, Image image) {
        return append(text, image, null);
    }

    public int append(String text, Image image, ItemInfo style) {
        int i = items.append(text, image, style);
        // Only the first append, at index 0, registers the select command or the widget.
        if (i == 0) {
            if (listType == Choice.IMPLICIT && selectCmd != null) {
                addCommand(selectCmd);
            } else {
                setWidget(items);
            }
        }
        return i;
    }

    public int getSelectedIndex() {
        return items.getSelectedIndex();
    }

    public void setSelectedIndex(int i, boolean selected) {
        items.setSelectedIndex(i, selected);
    }

    public void removeCommand(Command command) {
        // Once the select command is removed, a later first append does not add it back.
        if (command == selectCmd) {
            selectCmd = null;
        }
        super.removeCommand(command);
    }

    public String getTypeName() {
        return "list";
    }
}
