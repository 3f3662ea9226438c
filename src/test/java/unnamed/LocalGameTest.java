package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.Test;

/** A local game from the main menu to its end and out again. */
public class LocalGameTest {
    @Test
    public void aLocalGameIsPlayedToItsEndAndLeft() throws Exception {
        final Phone phone = Phone.atMainMenu();
        // the MIDlet's random source, seeded: the same deal, and so the same (short) game, every run
        Field random = MauMau.class.getDeclaredField("random");
        random.setAccessible(true);
        ((Random) random.get(null)).setSeed(6);
        phone.select("Local Game");
        phone.select("2 Players");
        phone.waitFor("state 5");
        phone.key(-4);
        phone.key(-6);
        phone.waitFor("phase 2");
        final CardGameEngine game = CardGameEngine.instance;
        assertEquals(2, game.players.length);
        assertEquals(1, game.players[0].portraitIndex);
        assertEquals("Peter", game.players[1].name);
        // Peter, the computer, plays his turns; on ours the game has picked a card (or the draw
        // pile) and we press FIRE, also to pick the suit after a J
        long end = System.currentTimeMillis() + 60000;
        while (game.phase != 3) {
            assertTrue("game over in a minute", System.currentTimeMillis() < end);
            if (game.currentPlayer == game.localPlayer) phone.key(-5);
            else phone.until(() -> game.currentPlayer == game.localPlayer || game.phase == 3, 60);
        }
        // finishedPlayer indexes the winner, whose hand is empty.
        Player2 winner = game.players[game.finishedPlayer];
        assertEquals(0, winner.getHandSize());
        assertTrue(winner.score > 0);
        phone.waitFor("End of game!");
        phone.key(-6);
        phone.waitFor("Dealing cards...");
        // Starting the next deal resets finishedPlayer to -1.
        assertEquals(-1, game.finishedPlayer);
        phone.key(-7);
        phone.waitFor("This will terminate the current game. Are you sure?");
        phone.fire("Yes");
        phone.waitFor("Local Game");
    }
}
