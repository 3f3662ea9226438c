package unnamed;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One seat at the table: the hand, kept sorted by suit and then rank, the record of draws that
 * the computer's look-ahead undoes, and the drawing of the own hand or of an opponent's portrait.
 * state is 0 for the human, 1 for a computer and 2 for a remote player.
 */
public class Player2 {
    public static Image diamondsHandImage;
    public static Image blackHandImage;
    public static Image midHandImage;
    public static int handFrameHeight;

    public String name;
    public String accountName = null;
    public int state;
    public int id;
    public int selectedCard = -1;
    public int score;
    public byte portraitIndex;
    private byte variant;
    public Image portrait;
    public Image avatarImage;
    public Vector hand = new Vector();
    public Stack pendingCards = new Stack();
    public Stack undoStack = new Stack();
    private int suitNotes;
    private int lastTurn = -1;

    /**
     * id is the table actor number, -1 offline. Only remote players keep an account name, which
     * the leave dialog offers for the buddy list.
     */
    public Player2(String name, int state, int id) {
        this.name = name;
        this.state = state;
        this.id = id;
        // Only remote players (state 2) keep an account name.
        if (state == 2) accountName = name;
    }

    /**
     * The portrait is "/w<index>.png", the same picture as the winner banner; the avatar is its
     * top 32 px square.
     */
    public void setPortrait(byte index, byte variant) {
        portraitIndex = index;
        this.variant = variant;
        try {
            portrait = MauMau.loadImage(new StringBuffer().append("/w").append(index).append(".png").toString());
            // The avatar is the centre 32 px of the top rows. A portrait smaller than 32 by 32
            // makes createImage throw; portrait is already replaced then, but avatarImage is not.
            avatarImage = Image.createImage(portrait, (portrait.getWidth() - 32) / 2, 0, 32, 32, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reset() {
        // Portrait, name, score and id are kept across rounds.
        hand.removeAllElements();
        pendingCards.removeAllElements();
        undoStack.removeAllElements();
        suitNotes = 0;
        lastTurn = -1;
        selectedCard = -1;
    }

    public int getHandSize() {
        return hand.size();
    }

    public Card getCardAt(int index) {
        return (Card) hand.elementAt(index);
    }

    public int getType() {
        return state;
    }

    /**
     * Inserts after every card of lower or equal suit and rank and pushes the index on undoStack,
     * so undoDraw finds this very card again while the hand is otherwise unchanged.
     */
    public void addCard(Card card) {
        // The sort key is suit * 16 + rank, so ranks must stay below 16; suit 2 rank 5 gives 37.
        // An equal card goes after those already held.
        int index = 0;
        while (index < hand.size() && getCardAt(index).suit * 16 + getCardAt(index).rank <= card.suit * 16 + card.rank) index++;
        hand.insertElementAt(card, index);
        // undoDraw pops these indices, so draws must be undone in reverse order with no other hand
        // change in between. removeCardAt does not touch this stack.
        undoStack.push(new Integer(index));
    }

    public void removeCardAt(int index) {
        hand.removeElementAt(index);
    }

    public void undoDraw() {
        int index = ((Integer) undoStack.pop()).intValue();
        Card card = getCardAt(index);
        hand.removeElementAt(index);
        // The card leaves pendingCards only if it is that stack's top element itself.
        if (!pendingCards.empty() && pendingCards.peek() == card) pendingCards.pop();
    }

    /**
     * Cards per suit, index 4 for jokers. A new array each call, since MoveNode keeps it.
     */
    public int[] getCounts() {
        int[] counts = new int[5];
        // Suit is the array index, so it must be 0 to 4.
        for (int i = 0; i < hand.size(); i++) counts[getCardAt(i).suit]++;
        return counts;
    }

    /**
     * Notes the suit on the pile when this player draws instead of playing it; hasSuit reads the
     * notes for the computer's choice of suit. They last until the next round.
     */
    public void noteSuit(int suit) {
        // One bit per suit: suit 2 sets bit value 4.
        suitNotes |= 1 << suit;
    }

    public boolean hasSuit(int suit) {
        return (suitNotes & 1 << suit) != 0;
    }

    public boolean isLocked(Card card, int index) {
        return false;
    }

    public void beginTurn() {
    }

    public void recordMoveAt(GameMove move, int pendingAction) {
    }

    public void stageCard(Card card) {
    }

    /**
     * Stores the engine's turn counter of this player's last move; getLastTurn returns it (-1 before
     * the first move of a round).
     */
    public void updateTurn(int turn) {
        lastTurn = turn;
    }

    public int getLastTurn() {
        return lastTurn;
    }

    /**
     * From the draw pile (-1) both go to the first card; otherwise the selection wraps around. An
     * empty hand keeps the draw pile.
     */
    public void selectPrevious() {
        // From the draw pile (-1) this goes to the first card, not the last.
        if (selectedCard == -1) selectedCard = hand.size() > 0 ? 0 : -1;
        else if (--selectedCard < 0) selectedCard = hand.size() - 1;
    }

    public void selectNext() {
        // On an empty hand, -1 + 1 reaches size 0, so the selection stays on the draw pile.
        if (++selectedCard >= hand.size()) selectedCard = hand.size() > 0 ? 0 : -1;
    }

    /**
     * slot -1 draws the own hand at x, y: the page of eight cards 17 px apart that holds the
     * selection, the cursor while input is awaited (on the draw pile when the selection is -1),
     * arrows for further pages and the avatar at the right. Slots 0 to 2 draw an opponent's
     * portrait centred on x with its bottom at y, the hands from MauMau.cardPositions with one of
     * four frames by hand size, and the name with the card count, highlighted on the player's
     * turn; a skipped player gets the stifa mark.
     */
    public void draw(Graphics g, int x, int y, int pendingAction, int turnStep, boolean isCurrent, boolean cardInFlight, boolean mayDraw, int slot) {
        // A portrait that failed to load is tried again on every draw.
        if (portrait == null) setPortrait(portraitIndex, variant);
        if (slot == -1) {
            // Eight cards per page: selection 11 shows page 1, cards 8 to 15.
            int page = selectedCard < 0 ? 0 : selectedCard / 8;
            for (int i = page * 8; i < hand.size() && i < page * 8 + 8; i++)
                if (getCardAt(i).visible) getCardAt(i).draw(g, x + i % 8 * 17, y, 4);
            // The cursor shows only while this player's input is awaited (step 1) and no card is
            // moving.
            if (isCurrent && turnStep == 1 && !cardInFlight) {
                // The draw pile cursor sits at a fixed screen point, anchor 3 (HCENTER|VCENTER).
                if (selectedCard == -1) g.drawImage(CardGameEngine.cardCursorImage, 110, 176, 3);
                else if (selectedCard < hand.size()) g.drawImage(CardGameEngine.cardCursorImage, x + selectedCard % 8 * 17 + 10, y + 16, 3);
            }
            // Anchor 10 is RIGHT|VCENTER and 6 is LEFT|VCENTER.
            if (page > 0) g.drawImage(CardGameEngine.leftArrowImage, x - 2, y + 16, 10);
            if (hand.size() > page * 8 + 8) g.drawImage(CardGameEngine.rightArrowImage, x + 7 * 17 + 22, y + 16, 6);
            // Anchor 24 is TOP|RIGHT, 4 px from the screen edge. The yellow frame lies 1 px
            // outside the avatar.
            g.drawImage(avatarImage, MauMau.screenWidth - 4, y, 24);
            if (isCurrent) {
                g.setColor(0xFFFF00);
                g.drawRect(MauMau.screenWidth - 5 - avatarImage.getWidth(), y - 1, avatarImage.getWidth() + 1, avatarImage.getHeight() + 1);
            }
        } else {
            int left = x - portrait.getWidth() / 2;
            int top = y - portrait.getHeight();
            g.drawImage(portrait, left, top, 20);
            // Frame by hand size: 1 card gives 0, 2 gives 1, 3 gives 2, 4 or more give 3. An empty
            // hand gives -1, and the loop draws no hands.
            int frame = hand.size() < 4 ? hand.size() - 1 : 3;
            Image[] hands = { diamondsHandImage, blackHandImage, midHandImage };
            for (int i = 0; i < 3 && frame >= 0; i++) {
                // The offsets are per portrait and hand; an x of -1 means no hand at that spot.
                byte[] position = MauMau.cardPositions[portraitIndex][i];
                if (position[0] != -1) {
                    // The frames are stacked vertically, each handFrameHeight tall. The clip shows
                    // one frame, and the image is shifted up by frame * handFrameHeight.
                    g.setClip(left + position[0], top + position[1], hands[i].getWidth(), handFrameHeight);
                    g.drawImage(hands[i], left + position[0], top + position[1] - frame * handFrameHeight, 20);
                }
            }
            // The full-screen clip is restored so later drawing is not cut to the last hand.
            g.setClip(0, 0, MauMau.screenWidth, MauMau.screenHeight);
            // Black on the unfilled (white) label, white on purple for the player on turn.
            Image label = MauMau.getCachedImage(new StringBuffer().append(name).append(" ").append(hand.size()).toString(), isCurrent ? MauMau.whiteFont : MauMau.blackFont, isCurrent ? 0x8000FF : -1);
            // Anchor 17 is TOP|HCENTER and anchor 24 is TOP|RIGHT.
            g.drawImage(label, x + CardGameEngine.blankCardImage.getWidth() / 2 + 1, top, 17);
            g.drawImage(CardGameEngine.blankCardImage, x - label.getWidth() / 2 + CardGameEngine.blankCardImage.getWidth() / 2 - 1, top + 1, 24);
            // Anchor 33 is BOTTOM|HCENTER, just above y. pendingAction 6 marks the skip.
            if (isCurrent && pendingAction == 6) g.drawImage(CardGameEngine.stifaImage, x, y - 2, 33);
        }
    }

    public String toString() {
        return new StringBuffer().append(name).append(" ").append(hand).toString();
    }
}
