package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Avatar picker drawn by MainCanvas in state 5. LEFT and RIGHT cycle the four portraits, Select
 * keeps the shown one as MenuController.avatarIndex: offline it then starts the local game with the
 * player count chosen in the list menu, online it saves the avatar with the account.
 */
public class TableScreen {
    /**
     * Indexed by the portrait index, so the index must stay from 0 to 3.
     */
    private static final String[] names = { "Peter", "Jenny", "Bruce", "Sarah" };

    private boolean online;

    private byte index;

    private boolean selected;

    private Image portrait;

    public TableScreen(boolean online) {
        this.online = online;
        // Loads the arrow and background images that paint uses.
        CardGameEngine.loadImages();
    }

    /**
     * Shows portrait index; selected frames it.
     */
    public void select(byte index, boolean selected) {
        this.index = index;
        this.selected = selected;
        try {
            portrait = MauMau.loadImage(new StringBuffer().append("/w").append(index).append(".png").toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void paint(Graphics g) {
        CardGameEngine.switchBackground((byte) 0);
        g.drawImage(Drawable.image, 0, 0, 20);
        int x = MauMau.screenWidth / 2;
        // Centred vertically in the area above the soft keys.
        int y = (MauMau.screenHeight - MauMau.softKeyBaseline) / 2;
        TextLayout text = MauMau.whiteFont.layout("Select your avatar");
        text.draw(x - text.getWidth() / 2, 8, g);
        // portrait is set only by select, which must run before the first paint.
        int width = portrait.getWidth();
        int height = portrait.getHeight();
        // Anchor 3 is HCENTER|VCENTER, 10 RIGHT|VCENTER and 6 LEFT|VCENTER.
        g.drawImage(portrait, x, y, 3);
        if (selected) {
            g.setColor(0xFFFF00);
            // The frame lies 2 px outside the portrait on every side.
            g.drawRect(x - width / 2 - 2, y - height / 2 - 2, width + 3, height + 3);
        }
        // The arrows sit 6 px outside the portrait's sides, vertically centred on it.
        g.drawImage(CardGameEngine.leftArrowImage, x - width / 2 - 6, y, 10);
        g.drawImage(CardGameEngine.rightArrowImage, x + width / 2 + 6, y, 6);
        text = MauMau.whiteFont.layout(names[index]);
        text.draw(x - text.getWidth() / 2, y + height / 2 + 6, g);
        MauMau.drawSoftKeys(g, "Select", "Back", 0x8000FF);
    }

    public void handleKey(int key) {
        // Back leaves without storing the avatar index.
        if (key == MauMau.rightSoftKey) {
            if (online) MenuController.instance.showArenaMenu(true);
            else MenuController.instance.showListMenu(true);
        } else if (key == MauMau.leftSoftKey) {
            confirm();
        } else {
            switch (MauMau.instance.gameState.getGameAction(key)) {
                case Canvas.LEFT:
                    // (index + 3) % 4 steps back with a wrap: 0 goes to 3.
                    select((byte) ((index + 3) % 4), true);
                    break;
                case Canvas.RIGHT:
                    select((byte) ((index + 1) % 4), true);
                    break;
                case Canvas.FIRE:
                    // FIRE confirms like the Select soft key.
                    confirm();
            }
        }
    }

    /**
     * Offline the list menu's first entry (2 players) maps to game code 98 and the second to 99.
     * Online the server answers the saved account with onFinish, which returns to the arena.
     */
    private void confirm() {
        MenuController menu = MenuController.instance;
        menu.avatarIndex = index;
        if (online) {
            // Only entry 0 changes, carrying the index as text; the other account fields are sent
            // as they are.
            menu.serverArgs[0] = String.valueOf(index);
            menu.showMessage("Connecting...", 4);
            MauMau.instance.networkClient.saveAccountFields(menu.serverArgs);
        } else {
            // Entry 0 of the list menu gives 98; any other entry gives 99.
            menu.startGameMode(menu.listMenu.getSelectedIndex() == 0 ? 98 : 99);
        }
    }
}
