/*
 * Runs the online scenarios that need two players against the subprocess game server: phone a is
 * an ordinary Phone, phone b a copy in its own class loader, reached only through Client. The
 * server starts before either phone so both route their HTTP to it, and it is destroyed after the
 * class. After each test both phones log out and return to the main menu. Each test registers
 * fresh user names and steps through screens by waiting for text and firing commands or keys.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The online jobs that take two players: phone a here, phone b with its own copy of the classes. */
public class TwoPhonesTest {
    static Process server;
    static Phone a;
    static Client b;

    @BeforeClass
    public static void start() throws Exception {
        // Started first so the phones read its port from the system properties as they are made.
        server = Phone.server();
        a = Phone.atMainMenu();
        b = Phone.another();
    }

    @AfterClass
    public static void stop() {
        server.destroy();
    }

    @After
    public void leave() {
        a.logout();
        b.logout();
    }

    /** Both players registered and seated at one auto-matched table, a first. */
    private void seatBoth(String nameA, String nameB) {
        a.enter(nameA, "secret", true);
        b.enter(nameB, "secret", true);
        a.select("Auto Match");
        a.waitFor("state 3");
        b.select("Auto Match");
        b.waitFor(nameA + " " + nameB);
        a.waitFor(nameA + " " + nameB);
    }

    @Test
    public void chatLinesReachTheOtherPlayerAtTheTable() {
        seatBoth("talker01", "talker02");
        // On the table canvas the '*' key opens the chat entry box.
        a.key('*');
        a.waitFor("New Chat Message");
        ((TextBox) a.current()).setString("hello there");
        a.fire("Send");
        a.waitFor("state 3");
        b.waitFor("talker01: hello there");
    }

    /** "top [card] hands n n turn k" of a phone's game. */
    private static String table(Client c) {
        String s = c.screen();
        // Cuts "top … turn k" out of the game line, dropping the phase and status so the phones
        // can be compared.
        return s.substring(s.indexOf("top "), s.indexOf(" phase"));
    }

    @Test
    public void aTwoPlayerGameDealsAlikeAndReplaysEachMoveOnTheOtherPhone() {
        seatBoth("gamer_01", "gamer_02");
        a.key(-5);
        a.waitFor("phase 2");
        // b shows the same top card, hand sizes and turn as a, so both dealt the same game.
        b.waitFor(table(a));
        for (int moves = 0; moves < 2; moves++) {
            String before = table(a);
            // The engine read here is the one in a's class loader, so currentPlayer and
            // localPlayer are a's view of the game.
            int turn = CardGameEngine.instance.currentPlayer;
            Client mover = turn == CardGameEngine.instance.localPlayer ? a : b;
            Client other = mover == a ? b : a;
            // the game has picked a card (or the draw pile): FIRE plays it, and picks the suit after a J
            for (int keys = 0; table(mover).equals(before) || table(mover).endsWith("turn " + turn); keys++) {
                assertTrue("turn over after 100 keys", keys < 100);
                mover.key(-5);
            }
            other.waitFor(table(mover));
        }
    }

    /** From the arena: Buddy List → Add → the name → Add → the message → Back to the list. */
    private void addBuddy(String name) {
        a.select("Buddy List");
        a.waitFor("[Add,Back,]");
        a.fire("Add");
        a.waitFor("[Add,Cancel,]");
        ((TextBox) a.current()).setString(name);
        a.fire("Add");
        a.waitFor("Added to your buddy list!");
        a.fire("Back");
        a.waitFor("Buddy List\n" + name);
    }

    @Test
    public void buddiesAreAddedListedAndRemoved() {
        b.enter("friend02", "secret", true);
        a.enter("friend01", "secret", true);
        addBuddy("friend02");
        a.fire("Remove");
        a.waitFor("friend02 has been removed from your buddy list.");
        a.fire("Back");
        a.waitFor("[Add,Back,]");
        a.fire("Back");
        a.waitFor("friend01's arena");
    }

    @Test
    public void anInvitationIsDeclinedThenAcceptedFromTheHostsPrivateTable() {
        b.enter("guest_01", "secret", true);
        a.enter("host_001", "secret", true);
        addBuddy("guest_01");
        a.fire("Invite to game");
        a.waitFor("state 3");
        // An invitation seats the host at a private table, named here "PRIVATE DE".
        assertEquals("PRIVATE DE", a.midlet.networkClient.playerTable.lobbyName);
        b.waitFor("host_001 has invited you to play MauMau.");
        b.fire("Decline");
        b.waitFor("guest_01's arena");
        // These keys bring a from the private table back to its buddy list, which the next wait
        // checks.
        a.key(-6);
        a.key(-2);
        a.key(-6);
        a.waitFor("Buddy List\nguest_01");
        a.fire("Invite to game");
        a.waitFor("state 3");
        b.waitFor("host_001 has invited you to play MauMau.");
        b.fire("Accept");
        b.waitFor("host_001 guest_01");
        a.waitFor("host_001 guest_01");
    }
}
