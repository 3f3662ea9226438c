package unnamed;

/** What a test does with a phone whose classes live in another class loader (JDK types only). */
public interface Client {
    /** Main menu → Multiplayer → Login (or Create new user) → the arena. */
    void enter(String user, String password, boolean register);

    /** The arena's Logout job run from any screen; waits until the server has ended the session. */
    void logout();

    /** Picks a list entry by its text with the list's Select command. */
    void select(String item);

    /** Fires the current screen's command with this label. */
    void fire(String label);

    /** Presses a key on the current screen; the game canvas takes it at its next frame. */
    void key(int code);

    /** Waits until the current screen's text contains text; returns that text. */
    String waitFor(String text);

    /**
     * The current screen as text: its title, its items' texts one a line, its commands in brackets;
     * for the game canvas its state, the seated players and chat lines, or the game's pile top,
     * hand sizes, turn, phase and status line.
     */
    String screen();
}
