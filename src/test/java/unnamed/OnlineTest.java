/*
 * Runs online flows of one shared phone against a server process started once for the class:
 * registering, logging in and out, table seating, scores, account edits and the errors the forms
 * report. Each test logs out afterwards, so the next one starts outside the arena. Accounts stay
 * on the server across tests, so each test uses its own user name, and some register a name first
 * only to log in with it again or to be refused it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The online jobs of one phone, and the errors the client checks, against the stand-in server. */
public class OnlineTest {
    /**
     * The server process, started before the first test and destroyed after the last.
     */
    static Process server;
    static Phone a;

    @BeforeClass
    public static void start() throws Exception {
        server = Phone.server();
        // The one phone all tests share, already past the splash.
        a = Phone.atMainMenu();
    }

    @AfterClass
    public static void stop() {
        server.destroy();
    }

    @After
    public void leave() {
        // Runs after every test, including those that never entered the arena.
        a.logout();
    }

    @Test
    public void registerCreatesTheAccountAndEntersTheArena() {
        a.enter("newuser1", "secret", true);
        assertTrue(MenuController.instance.inArena);
        assertEquals("newuser1", a.midlet.networkClient.userName);
        // serverArgs[1] holds the phone number the server keeps for the account.
        assertEquals("5550100", MenuController.instance.serverArgs[1]);
    }

    @Test
    public void loginWithRememberMeEntersTheArenaAndStoresTheAccount() {
        a.enter("olduser1", "secret", true);
        a.logout();
        a.select("Multiplayer");
        a.select("Login");
        a.waitFor("Password:");
        MenuController menu = MenuController.instance;
        menu.usernameField.setText("olduser1");
        menu.passwordField.setText("secret");
        // Index 0 of the check box is the remember-me choice that makes the login store the
        // account.
        menu.rememberMeBox.setSelectedIndex(0, true);
        a.fire("Login");
        a.waitFor("olduser1's arena");
        // Blanking the credentials in memory makes the asserts pass only if syncSettings reads
        // them back from the record store, with account type 2.
        a.midlet.userName = a.midlet.password = "";
        MauMau.syncSettings(false);
        assertEquals(2, a.midlet.accountType);
        assertEquals("olduser1", a.midlet.userName);
        assertEquals("secret", a.midlet.password);
    }

    @Test
    public void logoutRightAfterRegisteringEndsTheSessionAndForgetsTheAccount() {
        a.select("Multiplayer");
        a.select("Create new user");
        a.waitFor("Register User");
        MenuController.instance.usernameField.setText("leaving1");
        MenuController.instance.passwordField.setText("secret");
        MenuController.instance.phoneField.setText("5550100");
        a.fire("Register");
        // as soon as the arena shows, while the client still asks for the account's details
        a.select("Logout");
        a.waitFor("Local Game");
        // After the main menu shows, the test waits for the session to end and for the phone to go
        // idle, then checks that no late reply pulled it away from the menu.
        a.until(() -> a.midlet.networkClient.sessionData == null);
        a.idle();
        assertTrue(a.screen(), a.screen().contains("Local Game"));
        MauMau.syncSettings(false);
        // Account type -1 and an empty stored password show the account was forgotten.
        assertEquals(-1, a.midlet.accountType);
        assertEquals("", a.midlet.password);
        // no stored account: the choice again, and the client still logs in
        a.enter("leaving1", "secret", false);
    }

    @Test
    public void autoMatchSeatsThePlayerAtATableAndBackLeavesIt() {
        a.enter("matcher1", "secret", true);
        a.select("Auto Match");
        assertTrue(a.waitFor("state 3").contains("matcher1"));
        // Auto Match seats the player in the lobby named for the German rules; key -7 then leads
        // back to the arena and, once idle, the session has no table.
        assertEquals("RANDOM DE", a.midlet.networkClient.playerTable.lobbyName);
        a.key(-7);
        a.waitFor("matcher1's arena");
        a.idle();
        assertNull(a.midlet.networkClient.playerTable);
    }

    @Test
    public void hallOfFameShowsTheScoresOfEachRulesTable() {
        a.enter("scorer12", "secret", true);
        // the request a winner's game over sends
        a.midlet.networkClient.submitScore(new String[] {"DE"}, 46, (byte) 3, new String[] {""}, "{cs0}");
        a.idle();
        a.select("Hall of Fame");
        String scores = a.waitFor("Rules: German");
        assertTrue(scores, scores.contains("1 - scorer12 46"));
        a.fire("Next");
        assertTrue(a.waitFor("Rules: Brazilian").contains("No scores on this table!"));
        a.fire("Back");
        a.waitFor("scorer12's arena");
    }

    @Test
    public void myAccountSavesThePhoneNumberOnTheServer() {
        a.enter("phoner12", "secret", true);
        a.select("My Account");
        a.waitFor("Phone number:");
        // The new number is checked only after a fresh login, so it must come from the server.
        MenuController.instance.phoneField.setText("5550199");
        a.fire("Save");
        a.waitFor("phoner12's arena");
        a.logout();
        a.enter("phoner12", "secret", false);
        assertEquals("5550199", MenuController.instance.serverArgs[1]);
    }

    @Test
    public void wrongPasswordIsRefusedAndLeadsBackToTheLoginForm() {
        a.enter("carol123", "secret", true);
        a.logout();
        a.select("Multiplayer");
        a.select("Login");
        a.waitFor("Password:");
        MenuController.instance.usernameField.setText("carol123");
        MenuController.instance.passwordField.setText("wrong1");
        a.fire("Login");
        // The refusal screen's Back leads to the login form again, not to the menu.
        a.waitFor("Wrong password.");
        a.fire("Back");
        a.waitFor("Password:");
        assertTrue(a.screen().startsWith("Login"));
    }

    @Test
    public void registeringATakenNameIsRefused() {
        a.enter("taken123", "secret", true);
        a.logout();
        a.select("Multiplayer");
        a.select("Create new user");
        a.waitFor("Register User");
        MenuController.instance.usernameField.setText("taken123");
        MenuController.instance.passwordField.setText("other1");
        MenuController.instance.phoneField.setText("5550100");
        a.fire("Register");
        a.waitFor("Username already in use.");
        a.fire("Back");
        a.waitFor("Register User");
    }

    @Test
    public void anExchangeThatDecodesNoReplyEndsWithStatusZero() {
        // mode 5 posts no request table and decodes no reply: here the update check's plain text
        HttpExchange check = new HttpExchange((String) Phone.props.get("wacko-update-url"), null, (byte) 22);
        // send returns the exchange's status, which must be 0 here.
        check.requestMode = 5;
        assertEquals(0, check.send());
    }

    @Test
    public void theRegisterFormRefusesBadInput() {
        a.select("Multiplayer");
        a.waitFor("Create new user");
        // Each row is a user name, a password, a phone number and the message the form must show;
        // the two length rows use 5 and 15 characters against the 6 to 14 allowed.
        String[][] cases = {
            {"", "secret", "5550100", "Username: can't be empty."},
            {"bad name", "secret", "5550100", "Username: Only latin characters and numbers are allowed!"},
            {"short", "secret", "5550100", "Username has to be between 6 and 14 characters."},
            {"waytoolongname1", "secret", "5550100", "Username has to be between 6 and 14 characters."},
            {"goodname", "abc", "5550100", "Password has to be between 4 and 10 characters"},
            {"goodname", "goodname", "5550100", "Password has to be between 4 and 10 characters"},
            {"goodname", "secret", "", "Phone number: can't be empty."},
        };
        // Each case reopens the form, and the two Backs lead from the message to the form and from
        // the form to the Multiplayer menu.
        for (String[] c : cases) {
            a.select("Create new user");
            a.waitFor("Register User");
            MenuController.instance.usernameField.setText(c[0]);
            MenuController.instance.passwordField.setText(c[1]);
            MenuController.instance.phoneField.setText(c[2]);
            a.fire("Register");
            a.waitFor(c[3]);
            a.fire("Back");
            a.waitFor("Register User");
            a.fire("Back");
            a.waitFor("Create new user");
        }
        // None of the refused registrations reached the arena.
        assertTrue(!MenuController.instance.inArena);
    }
}
