/*
 * Represents one playing card as a fixed rank and suit plus a mutable variant and visibility flag,
 * and paints it by cutting a 20 by 32 pixel cell out of a shared sprite strip. The strips live in
 * static fields that loadImages fills and releaseImages clears, so loadImages must run before
 * draw. setTheme picks which ranks carry special rules and sets MauMau.deckSize. draw reads
 * RANK_WILD, which stays 0 until setTheme runs. getValue scores a card by its rank alone.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Card {

    /**
     * These rule ranks are written only by setTheme. Theme 0 puts 127 into the reverse and
     * draw-one ranks, which is above every rank that getValue scores (0 to 13).
     */
    public static byte RANK_SKIP;
    public static byte RANK_DRAW_TWO;
    public static byte RANK_WILD;
    public static byte RANK_REVERSE;
    public static byte RANK_DRAW_ONE;
    public final byte rank;
    public final byte suit;
    /**
     * -1 means no variant. For a card of rank RANK_WILD, any other value picks a quarter of
     * stackImage in draw.
     */
    public byte variant;
    public boolean visible;
    public static Image jokerImage;
    public static Image spadesImage;
    public static Image clubsImage;
    public static Image diamondsImage;
    public static Image heartsImage;
    public static Image backImage;
    /**
     * loadImages does not set this and releaseImages does not clear it. draw uses it only for a
     * wild card whose variant is not -1.
     */
    public static Image stackImage;
    public static byte theme;

    private Card(byte rank, byte suit) {
        this.variant = -1;
        this.visible = true;
        this.rank = rank;
        this.suit = suit;
    }

    /**
     * The guard checks clubsImage alone, so a second call does nothing until releaseImages has
     * nulled the fields.
     */
    public static void loadImages() throws IOException {
        if (clubsImage == null) {
            clubsImage = MauMau.loadImage("/clubs.png");
            heartsImage = MauMau.loadImage("/hearts.png");
            spadesImage = MauMau.loadImage("/spades.png");
            diamondsImage = MauMau.loadImage("/diamonds.png");
            jokerImage = MauMau.loadImage("/joker.png");
            backImage = MauMau.loadImage("/back.png");
        }

    }

    public static void releaseImages() {
        clubsImage = null;
        heartsImage = null;
        spadesImage = null;
        diamondsImage = null;
        jokerImage = null;
        backImage = null;
    }

    /**
     * A rank of -1 (the face-down deck) always gets suit 4, whatever suit is passed: create(-1, 2)
     * yields rank -1, suit 4.
     */
    public static Card create(byte rank, byte suit) {
        Card card;
        if (rank == -1) {
            card = new Card((byte) -1, (byte) 4);
        } else {
            card = new Card(rank, suit);
        }

        return card;
    }

    public void draw(Graphics graphics, int x, int y, int suitOverride) {
        Image image = null;
        int offset = 0;
        // Suit 4 marks a suitless card. Only then does the caller's suitOverride choose the strip;
        // otherwise the card's own suit wins.
        if (this.suit != (byte) 4) {
            suitOverride = this.suit;
        }

        switch (suitOverride) {
            case 0:
                image = clubsImage;
                break;
            case 1:
                image = heartsImage;
                break;
            case 2:
                image = spadesImage;
                break;
            case 3:
                image = diamondsImage;
        }

        // The strip holds one 20-pixel frame per rank, so rank 5 gives offset 100 and the image is
        // drawn 100 pixels left of x. Ranks -1 and 13 use single images with offset 0.
        switch (this.rank) {
            case -1:
                image = backImage;
                break;
            case 13:
                image = jokerImage;
                break;
            default:
                if (this.rank == RANK_WILD) {
                    if (this.variant != -1) {
                        image = stackImage;
                        // With stackImage 80 pixels wide and variant 2, the offset is 80 / 4 * 2 =
                        // 40.
                        offset = stackImage.getWidth() / 4 * this.variant;
                        break;
                    }

                    offset = 20 * this.rank;
                } else {
                    offset = 20 * this.rank;
                }
        }

        // The clip shows only one 20 by 32 cell of the shifted strip. It is then reset to the
        // whole screen so that later drawing is not cut off.
        graphics.setClip(x, y, 20, 32);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        graphics.drawImage(image, x - offset, y, 20);
        graphics.setClip(0, 0, MauMau.screenWidth, MauMau.screenHeight);
    }

    /**
     * Rank 5 of suit 1 gives "[5,h]". A suitless card keeps "0" as its suit text, and rank -1
     * prints as "deck".
     */
    public String toString() {
        String suitText = "0";
        String rankText;
        switch (this.rank) {
            case -1:
                rankText = "deck";
                break;
            default:
                rankText = Integer.toString(this.rank);
        }

        switch (this.suit) {
            case 0:
                suitText = "c";
                break;
            case 1:
                suitText = "h";
                break;
            case 2:
                suitText = "s";
                break;
            case 3:
                suitText = "d";
        }

        return "[" + rankText + "," + suitText + "]";
    }

    /**
     * Rank 0 scores 11, ranks 1 to 9 score rank + 1 (rank 4 gives 5), ranks 10 to 12 score 20 and
     * rank 13 scores 50. Any other rank, including -1, scores 0.
     */
    public int getValue() {
        int value = 0;
        switch (this.rank) {
            case 0:
                value = 11;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                value = this.rank + 1;
                break;
            case 10:
            case 11:
            case 12:
                value = 20;
                break;
            case 13:
                value = 50;
        }

        return value;
    }

    /**
     * An unknown theme leaves every rule rank as it was but still records the theme.
     */
    public static void setTheme(byte newTheme) {
        switch (newTheme) {
            case 0:
                // Theme 0 uses a 64-card deck with no reverse or draw-one rank. Theme 1 gives
                // those rules ranks 11 and 8, and a 106-card deck.
                RANK_SKIP = 7;
                RANK_DRAW_TWO = 6;
                RANK_WILD = 10;
                RANK_REVERSE = 127;
                RANK_DRAW_ONE = 127;
                MauMau.deckSize = 64;
                break;
            case 1:
                RANK_SKIP = 0;
                RANK_DRAW_TWO = 6;
                RANK_WILD = 10;
                RANK_REVERSE = 11;
                RANK_DRAW_ONE = 8;
                MauMau.deckSize = 106;
        }

        theme = newTheme;
    }
}
