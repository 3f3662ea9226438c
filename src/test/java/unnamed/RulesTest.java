package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The card rules the local and online games rest on, through the game engine. */
public class RulesTest {
    static Graphics screen;

    @BeforeClass
    public static void start() {
        // Building a phone sets up the emulator device and starts MauMau before game() reads
        // MauMau.instance; sound stays off.
        new Phone().midlet.volume = 0;
        // One off-screen 240x320 canvas serves every deal frame.
        screen = Image.createImage(240, 320).getGraphics();
    }

    /**
     * A dealt game of count players under rules 0 (German) or 1 (Brazilian), seat 0 to play. With
     * hands, each seat gets the given cards instead of its deal, and top lies on the pile.
     */
    static CardGameEngine game(int rules, int count, long seed, String top, String... hands) {
        MauMau.instance.region = (byte) rules;
        CardGameEngine game = new CardGameEngine();
        MenuController.currentGame = game;
        // The same seed gives the same deal, so every test is repeatable.
        game.startGame(seed, 0, count, 0, null, null, null);
        // Phase 4 lasts while the deal animates. Painting frames, with the held card cleared each
        // time, moves the game on to play.
        while (game.phase == 4) {
            // each dealt card flies in for some frames first
            game.table.setHeldCard(null);
            game.paintPhase(screen);
        }
        game.table.setHeldCard(null);
        // Only seats 0 to hands.length - 1 are replaced; the others keep their dealt cards. The
        // draw pile keeps its deal order, so a given card may also sit in the pile.
        for (int seat = 0; seat < hands.length; seat++) {
            game.players[seat].reset();
            for (String card : hands[seat].split(" ")) game.players[seat].addCard(card(card));
        }
        // The top card goes on the pile without leaving any hand.
        if (top != null) game.table.playCard(card(top), 0, 0, false, null);
        return game;
    }

    /** "7h", "10s", "Jc", "Qd", "Ks", "Ah" (suits c h s d), "X" a joker. */
    static Card card(String name) {
        if (name.equals("X")) return Card.create((byte) 13, (byte) 4);
        String rank = name.substring(0, name.length() - 1);
        // Ranks index "A23456789TJQK", with "10" mapped to T first. "10s" gives rank 9 suit 2,
        // "Jc" rank 10 suit 0. The joker's rank 13 and suit 4 lie one past both ranges.
        int r = "A23456789TJQK".indexOf(rank.equals("10") ? "T" : rank);
        // An unknown suit letter gives -1.
        return Card.create((byte) r, (byte) "chsd".indexOf(name.charAt(name.length() - 1)));
    }

    /** Whether the player on turn may play the named card of his hand. */
    static boolean may(CardGameEngine game, String name) {
        return game.canPlayCard(indexOf(game, name));
    }

    static int indexOf(CardGameEngine game, String name) {
        Player2 player = game.players[game.currentPlayer];
        for (int i = 0; i < player.getHandSize(); i++) {
            // card() makes a fresh Card, so cards are compared by name; the first match wins.
            if (player.getCardAt(i).toString().equals(card(name).toString())) return i;
        }
        throw new AssertionError(name + " not in " + player);
    }

    /** The player on turn plays the card; returns the engine's result (2 goes on, 3 ends the turn). */
    static int play(CardGameEngine game, String name) {
        // Move types as these tests use them: 0 plays a hand index, 1 picks a suit after a jack, 2
        // draws, 3 passes a skipped turn.
        return game.applyMove(new GameMove(0, indexOf(game, name)), true, false);
    }

    static int draw(CardGameEngine game) {
        return game.applyMove(new GameMove(2, 0), true, false);
    }

    @Test
    public void germanCardsFollowSuitOrRankAndTheJackIsWildWithAChosenSuit() {
        CardGameEngine game = game(0, 2, 1, "9h", "Kh 9c Kc Jc Ks", "7d 8d");
        assertTrue(may(game, "Kh"));
        assertTrue(may(game, "9c"));
        assertFalse(may(game, "Kc"));
        assertTrue(may(game, "Jc"));
        assertEquals(2, play(game, "Jc"));
        // A suit is still to be picked, so the spade king has to wait.
        assertEquals(1, game.pendingAction);
        assertFalse(may(game, "Ks"));
        // Suit 2 is spades in "chsd", which lets seat 1 play Ks but not Kc.
        assertEquals(3, game.applyMove(new GameMove(1, 2), true, false));
        game.endCurrentTurn();
        game.players[1].addCard(card("Kc"));
        game.players[1].addCard(card("Ks"));
        game.players[1].addCard(card("Jh"));
        assertEquals(1, game.currentPlayer);
        assertTrue(may(game, "Ks"));
        assertFalse(may(game, "Kc"));
        assertFalse(may(game, "8d"));
        assertTrue(may(game, "Jh"));
    }

    @Test
    public void aSevenMakesTheNextPlayerDrawTwoUnlessHeAddsASeven() {
        CardGameEngine game = game(0, 4, 1, "9h", "7h Ks", "7c Kh Jh", "Ad 8d", "Qs Qc");
        assertEquals(3, play(game, "7h"));
        game.endCurrentTurn();
        assertEquals(1, game.currentPlayer);
        assertFalse(may(game, "Kh"));
        assertFalse(may(game, "Jh"));
        assertTrue(may(game, "7c"));
        assertEquals(3, play(game, "7c"));
        game.endCurrentTurn();
        // Two sevens stack: 2 + 2 = 4 cards owed. Each draw returns 2 until the fourth returns 3,
        // leaving seat 2 with 2 + 4 = 6 cards.
        assertEquals(4, game.pendingDraws);
        assertFalse(may(game, "Ad"));
        for (int i = 0; i < 3; i++) assertEquals(2, draw(game));
        assertEquals(3, draw(game));
        assertEquals(6, game.players[2].getHandSize());
        game.endCurrentTurn();
        assertEquals(3, game.currentPlayer);
        assertEquals(0, game.pendingAction);
        assertTrue(may(game, "Qc"));
    }

    @Test
    public void goingOutOnASevenWinsOnceTheSevenIsAnsweredUnlessItComesBackRound() {
        CardGameEngine game = game(0, 4, 1, "9h", "7h", "Kh Kc", "Ad 8d", "Qs Qc");
        play(game, "7h");
        game.endCurrentTurn();
        assertEquals(2, game.phase);
        assertEquals(1, game.currentPlayer);
        draw(game);
        draw(game);
        game.endCurrentTurn();
        // Seat 0 went out on the seven and wins only once seat 1 has drawn.
        assertEquals(3, game.phase);
        assertEquals(0, game.finishedPlayer);
        // of two players, the other adds a seven: the one who went out takes four and plays on
        game = game(0, 2, 1, "9h", "7h", "7c Kc Ks");
        play(game, "7h");
        game.endCurrentTurn();
        play(game, "7c");
        game.endCurrentTurn();
        assertEquals(0, game.currentPlayer);
        for (int i = 0; i < 4; i++) draw(game);
        game.endCurrentTurn();
        play(game, "Kc");
        game.endCurrentTurn();
        assertEquals(2, game.phase);
        assertEquals(0, game.currentPlayer);
    }

    @Test
    public void anEightSkipsTheNextOfFourPlayersAndGivesOneOfTwoAnotherCard() {
        CardGameEngine four = game(0, 4, 1, "9h", "8h Ks", "Kh", "Ad", "Qs");
        assertEquals(3, play(four, "8h"));
        four.endCurrentTurn();
        assertEquals(1, four.currentPlayer);
        // 6 marks the skip, and the pass below uses it up.
        assertEquals(6, four.pendingAction);
        assertFalse(may(four, "Kh"));
        // a skipped player's turn as the engine plays it: a pass
        four.applyMove(new GameMove(3, 0), true, false);
        four.endCurrentTurn();
        assertEquals(2, four.currentPlayer);
        CardGameEngine two = game(0, 2, 1, "9h", "8h Kh", "Ks");
        // With two players the eight returns 2, so the same player goes on.
        assertEquals(2, play(two, "8h"));
        assertEquals(0, two.pendingAction);
        assertTrue(may(two, "Kh"));
    }

    @Test
    public void germanQueensAndNinesAreOrdinaryCards() {
        CardGameEngine game = game(0, 4, 1, "9h", "Qh 9d Ks", "Kh", "Ad", "Qs");
        assertEquals(3, play(game, "Qh"));
        game.endCurrentTurn();
        assertEquals(1, game.currentPlayer);
        // Seat and top card are reset by hand so each rule is checked from a known position.
        game.currentPlayer = 0;
        game.table.playCard(card("9s"), 0, 0, false, null);
        assertEquals(3, play(game, "9d"));
        game.endCurrentTurn();
        assertEquals(1, game.currentPlayer);
        assertEquals(0, game.pendingAction);
    }

    @Test
    public void brazilianJokerQueenAceAndNine() {
        // the joker goes on anything and the next player draws five; anything goes on a joker
        CardGameEngine game = game(1, 4, 1, "5h", "X Qh 9h Ah Ks", "2c 7c", "3d 4d", "6s 8s");
        assertTrue(may(game, "X"));
        assertEquals(3, play(game, "X"));
        game.endCurrentTurn();
        assertEquals(1, game.currentPlayer);
        assertEquals(5, game.pendingDraws);
        assertFalse(may(game, "7c"));
        for (int i = 0; i < 5; i++) draw(game);
        game.endCurrentTurn();
        assertEquals(2, game.currentPlayer);
        assertTrue(may(game, "3d"));
        // the queen turns the direction: after seat 0 comes seat 3
        game.currentPlayer = 0;
        game.table.playCard(card("5h"), 0, 0, false, null);
        assertEquals(3, play(game, "Qh"));
        game.endCurrentTurn();
        assertEquals(3, game.currentPlayer);
        // the ace skips the next player, seat 3 now, and seat 2 follows after his pass
        game.currentPlayer = 0;
        assertEquals(3, play(game, "Ah"));
        game.endCurrentTurn();
        assertEquals(3, game.currentPlayer);
        assertEquals(6, game.pendingAction);
        game.applyMove(new GameMove(3, 0), true, false);
        game.endCurrentTurn();
        assertEquals(2, game.currentPlayer);
        // the nine: the previous player (against the direction, seat 1) draws one, and then the
        // player after the nine's player goes on, seat 3
        game.currentPlayer = 0;
        assertEquals(3, play(game, "9h"));
        game.endCurrentTurn();
        assertEquals(1, game.currentPlayer);
        assertEquals(1, game.pendingDraws);
        int cards = game.players[1].getHandSize();
        assertEquals(3, draw(game));
        assertEquals(cards + 1, game.players[1].getHandSize());
        game.endCurrentTurn();
        assertEquals(0, game.currentPlayer);
        assertEquals(6, game.pendingAction);
        game.applyMove(new GameMove(3, 0), true, false);
        game.endCurrentTurn();
        assertEquals(3, game.currentPlayer);
    }

    @Test
    public void theWinnerScoresTheLosersCardsDoubledAfterAJack() {
        CardGameEngine german = game(0, 2, 1, "9h", "Kh", "Ah 10s Kd 7c");
        play(german, "Kh");
        german.endCurrentTurn();
        assertEquals(3, german.phase);
        assertEquals(0, german.finishedPlayer);
        // German values here are ace 11, ten 10, king 20 and seven 7. The total is 48, not
        // doubled, since no jack ended the game.
        assertEquals(11 + 10 + 20 + 7, german.players[0].score);
        CardGameEngine brazilian = game(1, 4, 1, "9h", "Jc", "X", "2c 5d", "Qh");
        play(brazilian, "Jc");
        // Picks clubs, suit 0, for the jack.
        brazilian.applyMove(new GameMove(1, 0), true, false);
        brazilian.endCurrentTurn();
        assertEquals(3, brazilian.phase);
        // The losers hold X, 2c 5d and Qh: 50 + 2 + 5 + 20 = 77. That doubles to 154 because seat
        // 0 went out on a jack.
        assertEquals((50 + 2 + 5 + 20) * 2, brazilian.players[0].score);
    }

    /** Hands, pile top and pending action: what a turn's look-ahead must leave as it found it. */
    static String position(CardGameEngine game) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < game.players.length; i++) s.append(game.players[i].hand);
        return s.append(game.table.peekCard()).append(game.table.drawIndex).append(game.pendingAction)
                .append(game.pendingDraws).append(game.chosenSuit).append(game.currentPlayer).toString();
    }

    @Test
    public void theComputerPlaysOnlyLegalMovesAndItsLookAheadChangesNothing() {
        for (int seed = 1; seed <= 24; seed++) {
            // Odd seeds play Brazilian rules. A seed % 4 of 0 or 1 gives two players, and 2 or 3
            // gives four. No hands are given, so the deal stands.
            CardGameEngine game = game(seed % 2, seed % 4 < 2 ? 2 : 4, seed, null);
            // At most 40 turns, stopping once phase leaves 2.
            for (int turn = 0; turn < 40 && game.phase == 2; turn++) {
                String before = position(game);
                // as the engine's computer turn: think, then play the chosen moves in order
                AiPlayer ai = new AiPlayer(game.players[game.currentPlayer], game.table.peekCard(), game);
                ai.restart();
                // restart() plans the turn; the position must be unchanged before any move is
                // applied.
                assertEquals("seed " + seed + " turn " + turn, before, position(game));
                assertNotEquals(0, ai.moveCount());
                for (int i = 0; i < ai.moveCount(); i++) {
                    GameMove move = ai.moveAt(i);
                    int result = game.applyMove(move, true, true);
                    // Every planned move must be accepted: 2 goes on, 3 ends the turn.
                    assertTrue("seed " + seed + " turn " + turn + " " + move + " on " + before, result == 2 || result == 3);
                }
                // As after the deal, a held card is cleared before the turn ends.
                game.table.setHeldCard(null);
                game.endCurrentTurn();
            }
        }
    }

    @Test
    public void aPlayOutReadsTheCardItPlayed() {
        // 14 cards are played out: the 8, the last of the hand, lets the player go on, and he draws
        CardGameEngine game = game(0, 2, 1, "9d", "7c 10c Qc Kc Ac 7h 10h Qh Kh Ah 7s 10s Qs 8d", "Ks");
        AiPlayer ai = new AiPlayer(game.players[0], game.table.peekCard(), game);
        ai.restart();
        assertEquals(0, ai.moveAt(0).type);
        assertEquals(2, ai.moveAt(1).type);
    }
}
