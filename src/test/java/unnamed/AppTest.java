/*
 * Drives the MIDlet's offline screens through a Phone, waiting for text on the current screen and
 * then firing commands or pressing keys as a user would. Some tests build widgets, lists and
 * gauges directly and check their layout or painting without any screen. Every test starts its own
 * Phone and keeps it in the shared field so that the teardown can end that MIDlet's frame loop.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** Start-up, Options, Help and About: the offline screens of the MIDlet. */
public class AppTest {
    /**
     * Every test must assign this before it finishes, because stop dereferences it.
     */
    Phone phone;

    @After
    public void stop() {
        // ends this MIDlet's frame loop before the next test starts another MIDlet
        phone.midlet.gameState.thread = null;
    }

    @Test
    public void startUpAsksForSoundShowsTheSplashAndThenTheMainMenu() {
        phone = new Phone();
        // A fresh MIDlet first asks about sound; answering No leaves sound off and the volume at
        // 0.
        phone.waitFor("Enable sound?");
        phone.fire("No");
        // Matches the game canvas's state line while the splash runs; the key press that follows
        // leaves the splash for the main menu.
        phone.waitFor("state 2\n");
        assertFalse(phone.midlet.soundEnabled);
        assertEquals(0, phone.midlet.volume);
        phone.key(-5);
        String menu = phone.waitFor("Local Game");
        // The menu entries are listed one a line, so this one contains check also fixes their
        // order.
        assertTrue(menu, menu.contains("\nLocal Game\nMultiplayer\nOptions\nHelp\nAbout\n"));
        assertTrue(menu, menu.contains("Exit"));
    }

    @Test
    public void optionsAreSavedInTheRecordStoreAndReadBack() {
        phone = new Phone().toMainMenu("Yes");
        phone.select("Options");
        phone.waitFor("Options\nSound:");
        Form form = (Form) phone.current();
        // toMainMenu answered Yes to sound, which shows here as sound choice 2, with region choice
        // 0.
        assertEquals(2, ((ChoiceItem) form.getItem(0)).selectedIndex);
        assertEquals(0, ((ChoiceItem) form.getItem(1)).selectedIndex);
        // a selector box is laid out wider than high
        Widget sound = form.getItem(0);
        sound.layout(240, 240);
        assertTrue(sound.contentWidth > sound.contentHeight);
        // These three key presses move the sound choice from 2 to 3 and the region choice from 0
        // to 1, as the asserts after Back show.
        phone.key(-4);
        phone.key(-2);
        phone.key(-4);
        phone.fire("Back");
        phone.waitFor("Local Game");
        assertEquals(3, phone.midlet.volume);
        assertEquals(1, phone.midlet.region);
        // The values in memory are overwritten so the asserts pass only if syncSettings restores
        // them from the record store.
        phone.midlet.volume = 1;
        phone.midlet.region = 0;
        // as the end of the splash reads them
        MauMau.syncSettings(false);
        assertEquals(3, phone.midlet.volume);
        assertEquals(1, phone.midlet.region);
        phone.select("Options");
        phone.waitFor("Options\nSound:");
        form = (Form) phone.current();
        // The reopened form is built from the stored values, not from the old form.
        assertEquals(3, ((ChoiceItem) form.getItem(0)).selectedIndex);
        assertEquals(1, ((ChoiceItem) form.getItem(1)).selectedIndex);
    }

    @Test
    public void helpPagesAndAboutShowTheirTexts() {
        phone = Phone.atMainMenu();
        phone.select("Help");
        String[][] pages = {
            {"German Rules", "8 - skips next player", "7 - next player draws 2", "J - changes color"},
            {"Brazilian Rules", "Joker - next player draws 5", "A - skips next player", "Q - flip direction",
                "9 - previous player draws 1 card"},
            {"Playing Online", "You should create a new user or login with an existing one"},
            {"Scores", "J, Q and K - 20 points", "A - 11 points", "Joker (Brazilian) - 50 points", "multiplied by 2"},
        };
        // Each page is opened from the help list and must start with its title line and hold every
        // listed line; Back returns to the help list, whose text contains the Scores entry.
        for (String[] page : pages) {
            phone.select(page[0]);
            String text = phone.waitFor(page[1]);
            assertTrue(text, text.startsWith(page[0] + "\n"));
            for (String line : page) assertTrue(text, text.contains(line));
            phone.fire("Back");
            phone.waitFor("\nScores\n");
        }
        // Back from the help list to the main menu, then the About screen.
        phone.fire("Back");
        phone.select("About");
        assertTrue(phone.waitFor("V. 1.0.0").contains("Developed by"));
        phone.fire("Back");
        phone.waitFor("Local Game");
    }

    @Test
    public void aMenuListShowsATallSelectedItemAndTakesShorterItems() {
        phone = new Phone();
        StringBuffer tall = new StringBuffer();
        for (int i = 0; i < 200; i++) tall.append("word ");
        // The second item is 1000 characters long, far taller than a 220-pixel-wide view can show
        // in one row.
        MenuList list = new MenuList("", new MenuItem[] {new MenuItem(1, "a", null), new MenuItem(2, tall.toString(), null)},
                null, -1, -1, null, null);
        list.keyPressed(6, 0, 0, null);
        // The image is exactly the list's view high, and the pixel read sits four pixels from its
        // right edge on the sixth row.
        Image shown = Image.createImage(220, list.viewHeight);
        list.paint(shown.getGraphics(), 220, list.viewHeight);
        int[] pixel = new int[1];
        shown.getRGB(pixel, 0, 1, 216, 5, 1, 1);
        // the selected row's blue highlight
        assertEquals(0x0000ff, pixel[0] & 0xffffff);
        // After two items are replaced by one, a key press must leave the selection on index 0,
        // the only index left.
        list.updateItems(new MenuItem[] {new MenuItem(3, "b", null)});
        list.keyPressed(6, 0, 0, null);
        assertEquals(0, list.findSelectedIndex());
    }

    @Test
    public void aGaugeWithMaximumZeroLaysOut() {
        phone = new Phone();
        // Maximum and value are both 0, and measure must still return a positive height.
        ProgressGauge gauge = new ProgressGauge("", false, 0, 0);
        assertTrue(gauge.measure(240, 240) > 0);
    }

    @Test
    public void aWidgetTwoDeepInAFormFindsItsStyle() {
        phone = new Phone();
        // measure resolves the style through getOwner, which climbs parent links to the first
        // widget with a screen, two levels up here.
        ItemGroup group = new ItemGroup(false);
        new Form("").addItem(group);
        ProgressGauge gauge = new ProgressGauge("", false, 10, 5);
        group.add(gauge);
        assertTrue(gauge.measure(240, 240) > 0);
    }

    /**
     * At a width of 2 no letter fits; the timeout fails the test if wrapping never ends, and the
     * first line must still take one letter.
     */
    @Test(timeout = 5000)
    public void textWrappedNarrowerThanALetterEnds() {
        phone = new Phone();
        String[] lines = TextUtils.wrapText("an ox", Font.getDefaultFont(), 2, 2);
        assertEquals("a", lines[0]);
    }

    @Test
    public void aCommandReachesTheListenerWhenTheSelectedWidgetHasNoCommands() {
        phone = new Phone();
        // The only command is on the list, not on its selected entry, and dispatchCommand must
        // still hand it to the listener.
        MenuList2 list = new MenuList2("", Choice.MULTIPLE);
        list.append("a", null);
        Command back = new Command("Back", Command.BACK, 1);
        list.addCommand(back);
        final Command[] got = new Command[1];
        list.setCommandListener((c, d) -> got[0] = c);
        list.dispatchCommand(back);
        assertSame(back, got[0]);
    }
}
