/*
 * Keeps a card game's draw and discard piles and animates one card sliding between the draw stack,
 * the discard spot and a given position. buildDeck fills discardPile, and shuffleDeck deals it in
 * random order into drawPile. After that, drawCard takes cards from the front of drawPile while
 * playCard pushes onto discardPile. When drawPile runs out, the two arrays swap roles and the
 * discard's cards, except its top card, are drawn again in their stored order; releaseDraw can
 * undo this. startDrag sets an offset that updateDrag shrinks each frame and paint applies, and
 * all instances share one static random seed.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class CardDeck {
    /**
     * The two arrays swap roles when the draw pile is used up, so either may hold either pile over
     * time; drawIndex, drawLimit and discardTop refer to the current assignment.
     */
    private Card[] drawPile = new Card[MauMau.deckSize];
    private Card[] discardPile = new Card[MauMau.deckSize];
    /**
     * Index of the top discard card; -1 means the discard pile is empty, as shuffleDeck leaves it.
     */
    private int discardTop;
    /**
     * Next slot of drawPile to draw; slots from drawIndex up to but not including drawLimit are
     * still in the pile.
     */
    public int drawIndex;
    private int drawLimit;
    /**
     * drawLimit from before the last turn-over, kept so releaseDraw can restore it.
     */
    private int turnedLimit;
    /**
     * Remaining distance of the moving card from where it comes to rest; updateDrag moves it
     * toward 0.
     */
    private int offsetX;
    private int offsetY;
    private int stepX;
    private int stepY;
    private int startX;
    private int startY;
    public Card heldCard = null;
    /**
     * 1 while a played card slides onto the discard spot, 2 while a drawn card slides from the
     * draw stack; set by startDrag.
     */
    private int dragMode;
    /**
     * Static, so every instance and every nextRandom call shares and advances the same sequence.
     */
    private static long seed = 1L;

    /**
     * One linear congruential step on the shared seed; bits 16 to 30 are returned, so the result
     * lies in 0..32767 and a given seed always yields the same sequence.
     */
    public static int nextRandom() {
        seed = 214013L * seed + 2531011L;
        return (int) ((seed >> 16) & 0x7fffL);
    }

    public void setHeldCard(Card card) {
        heldCard = card;
    }

    public void playCard(Card card, int targetX, int targetY, boolean animate, Player2 player) {
        if (animate) {
            // Runs before the card is pushed, so heldCard takes the previous top card, which paint
            // shows underneath while the new top slides in from the target.
            startDrag(targetX, targetY, 1);
            // A player of type 2 gets one fixed sound; otherwise the sound follows the card's
            // rank, and other ranks play none.
            if (player != null && player.getType() == 2) {
                MauMau.playSound((byte) 0);
            } else if ((card.rank) == Card.RANK_DRAW_TWO) {
                MauMau.playSound((byte) 2);
            } else if ((card.rank) == Card.RANK_WILD) {
                MauMau.playSound((byte) 5);
            } else if ((card.rank) == Card.RANK_REVERSE) {
                MauMau.playSound((byte) 1);
            } else if ((card.rank) == Card.RANK_SKIP) {
                MauMau.playSound((byte) 4);
            } else if ((card.rank) == Card.RANK_DRAW_ONE) {
                MauMau.playSound((byte) 3);
            } else if ((card.rank) == 13) {
                MauMau.playSound((byte) 6);
            }
        }
        // Playing a card resets chosenSuit to 4, saving the value it replaces in lastSuit.
        CardGameEngine.instance.lastSuit = CardGameEngine.instance.chosenSuit;
        CardGameEngine.instance.chosenSuit = 4;
        discardPile[++discardTop] = card;
    }

    /**
     * Only taking back the draw that turned the discard pile over leaves drawIndex at 0; the piles
     * are then turned back, so the computer's look-ahead can undo that draw too.
     */
    public void releaseDraw() {
        // In the normal case only the index steps back; the card still sits in its drawPile slot,
        // so the next draw returns it again.
        if (--drawIndex == 0) {
            Card[] temp = drawPile;
            drawPile = discardPile;
            discardPile = temp;
            discardTop = drawLimit;
            drawIndex = drawLimit = turnedLimit;
        }
    }

    public Card getHeldCard() {
        return heldCard;
    }

    public Card popCard() {
        // The caller must make sure the pile is not empty; there is no bounds check here.
        return discardPile[discardTop--];
    }

    public Card peekCard() {
        Card top = null;
        if (discardTop >= 0) {
            top = discardPile[discardTop];
        }
        return top;
    }

    public Card drawCard(int targetX, int targetY, boolean animate) {
        if (animate) {
            startDrag(targetX, targetY, 2);
        }
        // Turn-over reuses the discard cards unshuffled; e.g. with discardTop 5, slots 0..4 become
        // drawable, and the top card at slot 5 stays as the only discard, copied to slot 0 of the
        // other array.
        if (drawIndex == drawLimit) {
            Card[] temp = drawPile;
            Card top = peekCard();
            drawPile = discardPile;
            discardPile = temp;
            discardPile[0] = top;
            drawIndex = 0;
            // The old discardTop becomes the limit, so the card kept at slot 0 of the new discard
            // is not drawn again; releaseDraw restores the old limit.
            turnedLimit = drawLimit;
            drawLimit = discardTop;
            discardTop = 0;
        }
        Card card = drawPile[drawIndex++];
        card.variant = -1;
        return card;
    }

    /**
     * With theme 1, two copies of ranks 0..12 in suits 0..3 plus two rank-13 cards of suit 4 make
     * 106 cards; otherwise two copies of rank 0 and of ranks 6..12 per suit make 64.
     */
    private void buildDeck() {
        int count = 0;
        if (Card.theme == 1) {
            for (byte suit = 0; suit <= 3; suit++) {
                for (byte rank = 0; rank <= 12; rank++) {
                    discardPile[count++] = Card.create(rank, suit);
                    discardPile[count++] = Card.create(rank, suit);
                }
            }
            discardPile[count++] = Card.create((byte) 13, (byte) 4);
            discardPile[count++] = Card.create((byte) 13, (byte) 4);
        } else {
            for (byte suit = 0; suit <= 3; suit++) {
                discardPile[count++] = Card.create((byte) 0, suit);
                discardPile[count++] = Card.create((byte) 0, suit);
                for (byte rank = 6; rank <= 12; rank++) {
                    discardPile[count++] = Card.create(rank, suit);
                    discardPile[count++] = Card.create(rank, suit);
                }
            }
        }
    }

    public void shuffleDeck(long seedValue) {
        setSeed(seedValue);
        buildDeck();
        Vector pool = new Vector(discardPile.length);
        for (int i = 0; i < discardPile.length; i++) {
            pool.addElement(discardPile[i]);
        }
        // Filled from the last slot down, each card taken from a random index of the remaining
        // pool, so the order depends only on the seed.
        int index = drawPile.length - 1;
        while (pool.size() > 0) {
            int pick = nextRandom() % pool.size();
            drawPile[index] = (Card) pool.elementAt(pick);
            pool.removeElementAt(pick);
            index--;
        }
        drawIndex = 0;
        discardTop = -1;
        // The whole array is drawable and the discard is empty until the first card is played.
        drawLimit = MauMau.deckSize;
    }

    private void setSeed(long seedValue) {
        seed = seedValue;
    }

    public void updateDrag() {
        int prevX = offsetX;
        int prevY = offsetY;
        if (offsetX != 0) {
            offsetX -= stepX;
        }
        if (offsetY != 0) {
            offsetY -= stepY;
        }
        // A change of the sign bit means the step overshot zero; e.g. offset 50 with step 12 goes
        // 38, 26, 14, 2, then -10, which is snapped to 0, ending after five frames.
        if ((prevX & 0x80000000) != (offsetX & 0x80000000)) {
            offsetX = 0;
        }
        if ((prevY & 0x80000000) != (offsetY & 0x80000000)) {
            offsetY = 0;
        }
        // Once both axes are at rest, the held card is made visible and released, which sends
        // paint back to the static layout.
        if (offsetX == 0 && offsetY == 0) {
            if (heldCard != null) {
                heldCard.visible = true;
            }
            heldCard = null;
        }
    }

    public void startDrag(int targetX, int targetY, int mode) {
        dragMode = mode;
        if (dragMode == 1) {
            // Mode 1 measures from the discard spot (124,161) to the target, so the played card
            // starts at the target; mode 2 measures from the target to the draw stack (100,160),
            // so the drawn card starts on the stack.
            offsetX = targetX - 124;
            offsetY = targetY - 161;
            heldCard = peekCard();
        } else {
            offsetX = 100 - targetX;
            offsetY = 160 - targetY;
            startX = targetX;
            startY = targetY;
            heldCard = Card.create((byte) -1, (byte) 0);
        }
        // A quarter of the distance per frame, at least 1 in size so a short distance still
        // finishes; e.g. offset 3 gives step 0, raised to 1.
        stepX = offsetX / 4;
        stepY = offsetY / 4;
        if (stepX == 0) {
            if (offsetX < 0) {
                stepX = -1;
            } else {
                stepX = 1;
            }
        }
        if (stepY == 0) {
            if (offsetY < 0) {
                stepY = -1;
            } else {
                stepY = 1;
            }
        }
    }

    public void paint(Graphics g, int targetSuit) {
        // Two card backs 2 pixels apart, anchored top-left (20 is TOP|LEFT), form the draw stack.
        g.drawImage(Card.backImage, 98, 162, 20);
        g.drawImage(Card.backImage, 100, 160, 20);
        Card topCard = peekCard();
        if (heldCard == null) {
            if (topCard != null) {
                topCard.draw(g, 124, 161, targetSuit);
            }
        } else if (dragMode == 1) {
            // Mode 1 keeps the previous top card still and moves the played card by the remaining
            // offset.
            heldCard.draw(g, 124, 161, topCard.suit);
            if (topCard != null) {
                topCard.draw(g, 124 + offsetX, 161 + offsetY, 4);
            }
        } else {
            if (topCard != null) {
                topCard.draw(g, 124, 161, targetSuit);
            }
            // Mode 2 paints the moving card last so it lies above the discard.
            heldCard.draw(g, startX + offsetX, startY + offsetY, 4);
        }
    }
}
