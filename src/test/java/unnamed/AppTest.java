package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Start-up, Options, Help and About: the offline screens of the MIDlet. */
public class AppTest {
    Phone phone;

    @After
    public void stop() {
        // ends this MIDlet's frame loop before the next test starts another MIDlet
        phone.midlet.gameState.thread = null;
    }

    @Test
    public void startUpAsksForSoundShowsTheSplashAndThenTheMainMenu() {
        phone = new Phone();
        phone.waitFor("Enable sound?");
        phone.fire("No");
        phone.waitFor("state 2\n");
        assertFalse(phone.midlet.soundEnabled);
        assertEquals(0, phone.midlet.volume);
        phone.key(-5);
        String menu = phone.waitFor("Local Game");
        assertTrue(menu, menu.contains("\nLocal Game\nMultiplayer\nOptions\nHelp\nAbout\n"));
        assertTrue(menu, menu.contains("Exit"));
    }

    @Test
    public void optionsAreSavedInTheRecordStoreAndReadBack() {
        phone = new Phone().toMainMenu("Yes");
        phone.select("Options");
        phone.waitFor("Options\nSound:");
        Form form = (Form) phone.current();
        assertEquals(2, ((ChoiceItem) form.getItem(0)).selectedIndex);
        assertEquals(0, ((ChoiceItem) form.getItem(1)).selectedIndex);
        phone.key(-4);
        phone.key(-2);
        phone.key(-4);
        phone.fire("Back");
        phone.waitFor("Local Game");
        assertEquals(3, phone.midlet.volume);
        assertEquals(1, phone.midlet.region);
        phone.midlet.volume = 1;
        phone.midlet.region = 0;
        // as the end of the splash reads them
        MauMau.syncSettings(false);
        assertEquals(3, phone.midlet.volume);
        assertEquals(1, phone.midlet.region);
        phone.select("Options");
        phone.waitFor("Options\nSound:");
        form = (Form) phone.current();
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
        for (String[] page : pages) {
            phone.select(page[0]);
            String text = phone.waitFor(page[1]);
            assertTrue(text, text.startsWith(page[0] + "\n"));
            for (String line : page) assertTrue(text, text.contains(line));
            phone.fire("Back");
            phone.waitFor("\nScores\n");
        }
        phone.fire("Back");
        phone.select("About");
        assertTrue(phone.waitFor("V. 1.0.0").contains("Developed by"));
        phone.fire("Back");
        phone.waitFor("Local Game");
    }
}
