/*
 * Acts as the MIDlet entry point and holds shared static helpers for the card game. initGame loads
 * fonts, screen metrics and the menu controller once, guarded by flags. Static fields hold the
 * running instance, the screen geometry and a small cache of rendered text images used by drawing
 * code. Sound playback keeps an array of players indexed by sound id, rebuilt lazily and closed
 * before each new sound starts. Settings persist to a record store in a fixed byte layout, and run
 * registers, logs in or logs out on a background thread according to runState.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import navigation.ScreenNavigator;

public class MauMau extends MIDlet implements Runnable {
	public static BitmapFont whiteFont;

	public static BitmapFont blackFont;

	public static int lineHeight;

	public static MauMau instance;

	public MenuController screen;

	public MainCanvas gameState;

	/**
	 * Volatile so that a session created in run is visible to other threads.
	 */
	public volatile Session networkClient;

	/**
	 * Level 0 to 3: playSound maps 1, 2 and 3 to 35, 65 and 100 percent, and any other value to
	 * silence.
	 */
	public byte volume;

	public boolean soundEnabled;

	public byte accountType;

	public String userName;

	public String password;

	public byte region;

	private boolean initialized;

	/**
	 * Indexed by sound id, so ids must lie in 0 to 10; null until the first playSound.
	 */
	private static Player[] players = null;

	/**
	 * Id of the last sound started, or -1 after a stop request.
	 */
	public static byte currentSound = -2;

	private static byte volumeLevel = -1;

	public static Class gameClass;

	public static boolean needsSoundInit = true;

	public static int screenWidth;

	public static int screenHeight;

	public static int softKeyBaseline;

	public static int titleY;

	public static int rightSoftKey;

	public static int leftSoftKey;

	public static byte deckSize;

	public static final byte[][][] cardPositions = {
		{ { 36, 31 }, { 36, 30 }, { -1, -1 } },
		{ { 39, 47 }, { -1, -1 }, { 51, 69 } },
		{ { 60, 29 }, { -1, -1 }, { 68, 59 } },
		{ { 46, 26 }, { 47, 27 }, { -1, -1 } }
	};

	/**
	 * These four vectors run in parallel: entry i of each describes one cached rendering in
	 * getCachedImage.
	 */
	public static Vector imageKeys = new Vector();

	public static Vector imageFonts = new Vector();

	public static Vector imageColors = new Vector();

	public static Vector imageCache = new Vector();

	public static final String[] mainMenuItems = { "Local Game", "Multiplayer", "Options", "Help", "About" };

	public static final String[] lobbyMenuItems = { "Auto Match", "Buddy List", "Hall of Fame", "Select Avatar", "My Account", "Logout" };

	public static final String[] playerCountItems = { "2 Players", "4 Players" };

	public static final String[] loginItems = { "Login", "Create new user" };

	/**
	 * Chooses what run does: 0 registers, 1 logs in, 2 logs out.
	 */
	public byte runState;

	private static final Random random = new Random();

	private boolean initFlag;

	public void initFields() {
		this.gameState = new MainCanvas();
		this.volume = 2;
		this.soundEnabled = true;
		this.accountType = -2;
		this.userName = "";
		this.password = "";
		this.initialized = false;
	}

	public void initGame() {
		// initFields runs once per instance and the initialized check keeps resources from loading
		// twice, while the display is fetched again on every call.
		if (!this.initFlag) {
			this.initFlag = true;
			initFields();
		}
		FormStyles.display = Display.getDisplay(this);
		if (!this.initialized) {
			this.initialized = true;
			instance = this;
			whiteFont = BitmapFont.load("/fwhite.bmf");
			blackFont = BitmapFont.load("/fblack.bmf");
			// Reads the default region from an application property; Byte.parseByte throws if the
			// property is missing or not a number.
			this.region = Byte.parseByte(getAppProperty("wacko-def-rules"));
			initScreenMetrics();
			gameClass = getClass();
			needsSoundInit = true;
			this.screen = new MenuController(Display.getDisplay(this));
			// lineHeight needs whiteFont, so it is computed only after the fonts load.
			lineHeight = whiteFont.layout("A").getLineHeight();
			this.screen.showScreen((byte) 22);
		}
	}

	public void destroyApp(boolean bl) {
		stopGame();
		ScreenNavigator.shutdown();
	}

	public void pauseApp() {
	}

	public void stopGame() {
		try {
			// Clears the game thread reference and marks the session inactive; any failure is only
			// printed.
			this.gameState.thread = null;
			if (this.screen != null) this.screen.setSessionActive(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void initPlayers() {
		players = new Player[11];
	}

	private static void loadSound(byte soundId) {
		try {
			// The resource name is the sound id followed by .mp3, e.g. id 3 loads /3.mp3; if
			// loading fails the slot stays null.
			InputStream inputStream = gameClass.getResourceAsStream(new StringBuffer().append("/").append(soundId).append(".mp3").toString());
			players[soundId] = Manager.createPlayer(inputStream, "audio/mp3");
		} catch (Exception e) {
		}
	}

	public static synchronized void playSound(byte b) {
		// The player array is discarded and recreated whenever needsSoundInit is set, as it is on
		// first use.
		if (needsSoundInit) {
			releasePlayers();
			initPlayers();
			needsSoundInit = false;
		}
		try {
			int volume = 0;
			switch ((int) instance.volume) {
			case 1:
				volume = 35;
				break;
			case 2:
				volume = 65;
				break;
			case 3:
				volume = 100;
				break;
			}
			boolean bl = true;
			// wait until no player is still in the STARTED state
			do {
				// Polls every 10 ms until no player is running, so a new sound never cuts off the
				// current one; the caller is blocked meanwhile.
				bl = true;
				for (byte b2 = 0; b2 < players.length && bl; ++b2)
					if (players[b2] != null && players[b2].getState() == Player.STARTED) bl = false;
				if (!bl) Thread.sleep(10L);
			} while (!bl);
			// Every player is closed here, so the requested sound is always loaded, realized and
			// prefetched afresh below.
			for (byte b2 = 0; b2 < players.length; ++b2)
				if (players[b2] != null) {
					players[b2].close();
					players[b2] = null;
				}
			// Id -1 only stops sound: nothing starts and currentSound becomes -1, as it also does
			// at volume 0.
			if (b == -1) bl = false;
			if (bl && volume > 0) {
				if (players[b] == null) {
					loadSound(b);
					players[b].realize();
					players[b].prefetch();
				}
				try {
					// If the player offers no volume control, the exception is swallowed and the
					// sound plays at its default level.
					VolumeControl volumeControl = (VolumeControl) players[b].getControl("VolumeControl");
					volumeLevel = (byte) volume;
					volumeControl.setLevel(volumeLevel);
				} catch (Exception e) {
				}
				currentSound = b;
				players[currentSound].setMediaTime(0L);
				players[currentSound].start();
			} else currentSound = -1;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void releasePlayers() {
		try {
			if (players != null) {
				for (byte b = 0; b < players.length; ++b)
					if (players[b] != null) players[b].close();
				players = null;
			}
		} catch (Exception e) {
		}
	}

	public static void initScreenMetrics() {
		// Sets a fixed 240 by 320 geometry and the soft key codes -7 for right and -6 for left.
		screenWidth = Integer.parseInt("240");
		screenHeight = Integer.parseInt("320");
		// Face 64 is the proportional font; its plain medium height plus 4 gives the soft key bar
		// height.
		softKeyBaseline = Font.getFont(64, 0, 0).getHeight() + 4;
		titleY = 143 + Font.getFont(64, 1, 0).getHeight() + 4;
		rightSoftKey = Integer.parseInt("-7");
		leftSoftKey = Integer.parseInt("-6");
		try {
			if (ChatCanvas.chatIcon == null) ChatCanvas.chatIcon = loadImage("/chat.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static Image getCachedImage(String text, BitmapFont bitmapFont, int backgroundColor) {
		Image image = null;
		int i = 0;
		Integer colorKey = new Integer(backgroundColor);
		// Searches for the text from position i onward and checks font and colour at each match. A
		// mismatch resumes the search one slot later, and i becomes -1 once the list is exhausted.
		while (image == null && i != -1) {
			i = imageKeys.indexOf(text, i);
			if (i >= 0) {
				if (imageFonts.elementAt(i).equals(bitmapFont) && imageColors.elementAt(i).equals(colorKey)) image = (Image) imageCache.elementAt(i);
				if (image == null) if (++i >= imageKeys.size()) i = -1;
			}
		}
		if (image == null) {
			// There is no per-entry eviction: once more than 15 renderings exist, a miss empties
			// the whole cache before adding, which leaves one entry.
			if (imageKeys.size() > 15) {
				imageKeys.removeAllElements();
				imageFonts.removeAllElements();
				imageColors.removeAllElements();
				imageCache.removeAllElements();
			}
			TextLayout textLayout = bitmapFont.layout(text);
			// Two extra pixels of width give the text a one-pixel left inset; a colour of -1
			// leaves the background unfilled.
			image = Image.createImage(textLayout.getWidth() + 2, textLayout.getHeight());
			Graphics graphics = image.getGraphics();
			if (backgroundColor != -1) {
				graphics.setColor(backgroundColor);
				graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
			}
			textLayout.draw(1, 0, graphics);
			imageKeys.addElement(text);
			imageFonts.addElement(bitmapFont);
			imageColors.addElement(colorKey);
			imageCache.addElement(image);
		}
		return image;
	}

	public static void drawSoftKeys(Graphics graphics, String leftLabel, String rightLabel, int barColor) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(barColor);
		// Screens narrower than 240 use the small font size.
		if (screenWidth >= 240) graphics.setFont(Font.getFont(64, 0, 0));
		else graphics.setFont(Font.getFont(64, 0, 8));
		graphics.fillRect(0, screenHeight - graphics.getFont().getHeight() - 2, screenWidth, graphics.getFont().getHeight() + 2);
		graphics.setColor(16777215);
		// Anchors 36 and 40 pin the labels to the bottom-left and bottom-right corners.
		graphics.drawString(MenuItem.translate(leftLabel), 0, screenHeight - 1, 36);
		graphics.drawString(MenuItem.translate(rightLabel), screenWidth, screenHeight - 1, 40);
	}

	public static void drawMenu(Graphics graphics, String[] strings, byte b) {
		Font font = graphics.getFont();
		for (byte b2 = 0; b2 < strings.length; ++b2) {
			if (b2 == b) graphics.setColor(255);
			else graphics.setColor(8388863);
			// Rows stack upward and end just above the soft key bar: entry k of n sits at
			// screenHeight - softKeyBaseline - h * (n - k), so with 3 rows of height 16 the first
			// is 48 pixels up. The entry at index b gets the other fill colour.
			graphics.fillRect(1, screenHeight - softKeyBaseline - font.getHeight() * (strings.length - b2), font.stringWidth(strings[b2]) + 2, font.getHeight());
			graphics.setColor(16777215);
			graphics.drawString(strings[b2], 2, screenHeight - softKeyBaseline - font.getHeight() * (strings.length - b2), 20);
		}
	}

	public static void syncSettings(boolean save) {
		RecordStore recordStore = null;
		try {
			MauMau midlet = instance;
			// The store is created only when saving, so loading from a missing store throws and
			// the error is just printed.
			recordStore = RecordStore.openRecordStore("settings", save);
			if (save) {
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
				// Record 1 holds, in order, the volume byte, the account type byte, the user name
				// and password as UTF strings (empty when account type is -1) and the region byte.
				// The read branch must follow the same order.
				dataOutputStream.writeByte(midlet.volume);
				dataOutputStream.writeByte(midlet.accountType);
				if (midlet.accountType != -1) {
					dataOutputStream.writeUTF(midlet.userName);
					dataOutputStream.writeUTF(midlet.password);
				} else {
					dataOutputStream.writeUTF("");
					dataOutputStream.writeUTF("");
				}
				dataOutputStream.writeByte(midlet.region);
				byte[] bs = byteArrayOutputStream.toByteArray();
				if (recordStore.getNumRecords() > 0) recordStore.setRecord(1, bs, 0, bs.length);
				else recordStore.addRecord(bs, 0, bs.length);
			} else {
				DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
				midlet.volume = dataInputStream.readByte();
				// With sound on, a stored 0 is raised to level 2; with sound off, the volume is
				// forced to 0.
				if (midlet.soundEnabled) {
					if (midlet.volume == 0) midlet.volume = 2;
				} else midlet.volume = 0;
				midlet.accountType = dataInputStream.readByte();
				midlet.userName = dataInputStream.readUTF();
				midlet.password = dataInputStream.readUTF();
				midlet.region = dataInputStream.readByte();
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			if (recordStore != null) try {
				recordStore.closeRecordStore();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
	}

	/**
	 * Returns null when the text is acceptable, otherwise an error message.
	 */
	public static String validateInput(String text, int minLength) {
		String error = null;
		if (text != null) {
			// Uppercasing lets lowercase letters pass the check below, which accepts A to Z,
			// digits and underscore.
			String upperText = text.toUpperCase();
			// A minimum of 0 is treated as 1 and -1 disables the length check; e.g. "ab" with a
			// minimum of 3 yields the too-short message.
			if (minLength == 0) minLength = 1;
			if (upperText.length() < minLength && minLength != -1) error = minLength == 1 ? new StringBuffer().append("can't").append(" ").append("be").append(" ").append("empty.").toString() : new StringBuffer().append("Too short! Minimum ").append(minLength).append(" ").append("characters.").toString();
			else for (byte b = 0; b < upperText.length() && error == null; ++b) {
				switch (upperText.charAt(b)) {
				case '_':
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
				case 'A':
				case 'B':
				case 'C':
				case 'D':
				case 'E':
				case 'F':
				case 'G':
				case 'H':
				case 'I':
				case 'J':
				case 'K':
				case 'L':
				case 'M':
				case 'N':
				case 'O':
				case 'P':
				case 'Q':
				case 'R':
				case 'S':
				case 'T':
				case 'U':
				case 'V':
				case 'W':
				case 'X':
				case 'Y':
				case 'Z':
					break;
				default:
					error = new StringBuffer().append("Only latin characters and numbers are allowed!").toString();
				}
			}
		} else error = new StringBuffer().append("can't").append(" ").append("be").append(" ").append("empty.").toString();
		return error;
	}

	@Override
	public void run() {
		// The session is created on the first run and reused after that.
		if (this.networkClient == null) {
			ServerEventHandler serverEventHandler = new ServerEventHandler(this.screen);
			this.networkClient = new Session(this, getAppProperty("wacko-neutron-server"), "YOUR_APP_ID", serverEventHandler);
			serverEventHandler.connection = this.networkClient;
		}
		String language = "en";
		switch (this.runState) {
		// State 0 sets registering and falls through into the shared connect call. State 1 clears
		// it first.
		case 0:
			this.screen.registering = true;
		case 1:
			if (this.runState == 1) this.screen.registering = false;
			this.networkClient.connect(trimRtl(this.screen.usernameField.getText()), trimRtl(this.screen.passwordField.getText()), new StringBuffer().append(language).append("-").toString());
			break;
		case 2:
			this.networkClient.sendLogout();
			// Logout stores account type -1 with empty credentials before returning to the main
			// menu.
			this.screen.setSessionActive(true);
			this.screen.saveCredentials((byte) -1, "", "");
			this.screen.getMainMenu(true);
		}
	}

	public static final String trimRtl(String string) {
		if (string != null) {
			// Strips at most one leading right-to-left mark, then at most one leading space; a
			// string of length 1 is never changed.
			if (string.length() > 1 && string.startsWith("\u200F")) string = string.substring(1, string.length());
			if (string.length() > 1 && string.startsWith(" ")) string = string.substring(1, string.length());
		}
		return string;
	}

	public String getLocale() {
		String string = "DE";
		// Region 1 maps to BR, and every other value maps to DE.
		if (this.region == 1) string = "BR";
		return string;
	}

	public static final int randomInt(int n, int n2) {
		// The unsigned shift makes the value non-negative, so the result lies in n to n2
		// inclusive; e.g. n=1 and n2=6 give 1 to 6.
		return n + Math.abs(random.nextInt() >>> 1) % (n2 - n + 1);
	}

	public static Image loadImage(String string) throws IOException {
		return Image.createImage(string);
	}

	public static final void drawRegion(Graphics graphics, Image image, int n, int n2, int n3, int n4, int n5, int n6, int n7, int n8) {
		graphics.drawRegion(image, n, n2, n3, n4, n5, n6, n7, n8);
	}

	public void startApp() {
		ScreenNavigator.controller.start();
	}

	public MauMau() {
		// Registers this MIDlet with the navigator before startApp hands control to the
		// navigator's controller.
		ScreenNavigator.midlet = this;
	}
}
