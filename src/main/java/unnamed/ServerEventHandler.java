/*
 * Turns server callbacks for a card-game client into menu, chat and game actions on the shared
 * MenuController, on the MauMau game state, and on follow-up requests sent through the Session in
 * connection. Login and registration results arrive as numbered codes, buddy lists as a full
 * snapshot, and table events as Hashtables read by string keys such as "ActorNr" and "Data".
 * Avatar lookups run as a chain. Each account-field request records noteUserId and noteActorNr,
 * and each reply in onStringListSet either finishes (own user, -99) or asks for the next player
 * with status 1; when none is left, the game launches. Game messages inside table event 8 are
 * comma-separated text, read by a small tokenizer that consumes buffer from its front.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The static instance always points at the most recently constructed handler, and client is fixed
 * at construction.
 */
public class ServerEventHandler implements MessageHandler {
    public static ServerEventHandler instance;

    /**
     * Set from outside the constructor; the callbacks that send requests or read playerTable
     * dereference it without a null check, so it has to be assigned before they run.
     */
    public Session connection;
	private MenuController client;
	/**
	 * Actor number whose account fields were last requested: -99 marks the note for the own user,
	 * and -1 means no player with status 1 is left.
	 */
	private int noteActorNr;   
    public ServerEventHandler(MenuController c) {
        instance = this;
        client = c;
    }

    public void onStart(int id) {}

    public void onReset(int id) {
        MauMau.instance.gameState.chat = null;
        // With buddies still pending, the reset asks for the buddy list again instead of showing
        // the arena.
        if(client.pendingBuddies != null) {
            client.showMessage("Finding server...", 6);
            connection.requestBuddyList();
        } else {
            client.showArenaMenu(true);
        }
    }

    /**
     * For id 0, tries to start a game again with -1. For any other id, sets startState 2 on the
     * open chat, if one exists.
     */
    public void onRefresh(int id) {
        switch(id) {
            case 0: {
                client.tryStartGame(-1);
            } break;
            default: {
                if(MauMau.instance.gameState.chat != null) {
                    MauMau.instance.gameState.chat.startState = 2;
                }
            }
        }
    }

    public void onStop(int id) {}

    public void onClose(int id) {}

    /**
     * Only id 0 is acted on, and the four arrays are stored in client as references. Example:
     * pending {"a","b"} against snapshot names {"b","c"} leaves pending {"a"} and shows screen 19.
     * If every pending name is found, pending is cleared and the arena menu opens.
     */
    public void onFullSnapshot(int id, byte type, byte dirtyFlag, String[] usernames, byte[] statuses, String[] buddyIds, String[] buddyTitles, int[] accessLevels) {
        if(id == 0) {
            client.buddyNames = usernames;
            client.buddyIds = buddyIds;
            client.buddyFlags = statuses;
            client.buddyTitles = buddyTitles;
            if(MenuController.instance.pendingBuddies == null) {
                client.showScreen((byte) 14);
            } else {
                Vector<String> missing = new Vector<String>();
                for(int i = 0; i < MenuController.instance.pendingBuddies.length; i++) {
                    // indexOfString compares case-sensitively, so "Bob" and "bob" count as
                    // different buddies.
                    if(indexOfString(client.buddyNames, MenuController.instance.pendingBuddies[i]) == -1) {
                        missing.addElement(MenuController.instance.pendingBuddies[i]);
                    }
                }
                if(missing.size() > 0) {
					MenuController.instance.pendingBuddies = new String[missing.size()];
					missing.copyInto(MenuController.instance.pendingBuddies);
					client.showScreen((byte) 19);
				} else {
					MenuController.instance.pendingBuddies = null;
					client.showArenaMenu(true);
				}
            }
        }
    }

    /**
     * Maps login and registration result codes to messages; the byte passed to showErrorMessage
     * chooses how the message is shown. Code 103 reads as a taken name while registering and as a
     * wrong password otherwise.
     */
    public void onByteFlagUpdate(int id, byte flag) {
        switch(id) {
            case 202: {
                client.showErrorMessage("Your internet access is not correctly configured.", (byte) 2);
            } break;
            case 203: {
                client.showErrorMessage("You have to allow MauMau to use the internet.", (byte) 2);
            } break;
            case 103: {
            	if(client.registering) {
            		client.showErrorMessage("Username already in use.", (byte) 3); 
            	} else {
            		client.showErrorMessage("Wrong password.", (byte) 2); 	
            	}
            } break;
		    case 102: {
		    	client.showErrorMessage("Username already in use.", (byte) 3);
		    } break;
            case 101: {
                if(client.registering) {
					// An unknown user while registering means the name is free, so the account is
					// created from the trimmed fields with the locale text "en-".
					connection.createAccount(MauMau.trimRtl(client.usernameField.getText()), MauMau.trimRtl(client.passwordField.getText()), new StringBuffer().append("en").append("-").toString());
                } else {
                	client.showErrorMessage("Invalid user.", (byte) 2); 
                }
            } break;
            case 105:
            case 116:
            case 67:
            case 117: {
                client.showErrorMessage("Bad configuration.", (byte) 2);
            } break;
            // Code 0 is success only when flag is also 0; any other flag is ignored.
            case 0: {
                if(flag == 0) {
                    /// success
                    boolean rememberFlag[] = new boolean[1];
					client.rememberMeBox.getSelectedFlags(rememberFlag);
					client.saveCredentials(rememberFlag[0] ? (byte) 2 : (byte) -1, MauMau.trimRtl(client.usernameField.getText()), MauMau.trimRtl(client.passwordField.getText()));
					
					client.inArena = true;
					client.avatarIndex = 0;
					// serverArgs starts as the avatar index as text plus an empty second field,
					// and onStringListSet later overwrites it from the server reply.
					client.serverArgs = new String[] { Integer.toString(client.avatarIndex), "" };
                }
            } break;
            case 119: {
            	client.showErrorMessage("Invalid user.", (byte) 3);
            } break;
            case 120: {
            	client.showErrorMessage("Invalid password. It can't be the same as the username.", (byte) 3); 
            } break;
            default: {

            }
        }
    }

    public void onByteUpdate(int id, byte value) {
        // The login and register replies come here; onByteFlagUpdate handles them.
        onByteFlagUpdate(id, value);
    }

    /**
     * Only option 0 is acted on. For id 0 it opens a chat on the current player table and switches
     * to game state 3; id 123 reports a failure. Any other option only prints status.
     */
    public void onCompoundUpdate(int id, byte option, short status, String[] param) {
        switch(option) {
            case 0: {
                switch(id) {
                    case 0: { // create new game 
                        if(connection.playerTable != null) {
                    		MauMau.instance.gameState.chat = new ChatCanvas(connection.playerTable, connection.playerTable.lobbyName, false);
                    		MauMau.instance.gameState.setState((byte) 3);
                    		client.switchTo(MauMau.instance.gameState);
                        }
                    } break;
                    case 123: {
                        client.showErrorMessage("Failed to create game.", (byte) -1);
                    } break;
                    default: {

                    }
                }
            } break;
            default: {
                /// error
                System.out.println(status);
            }

        }
    }

    /**
     * Id 0 confirms a buddy change and drops buddyNames. Id 123 gathers the results of invitations
     * sent by username into one message.
     */
    public void onEntryUpdate(int id, String username, byte flag, String userId, String connectionId, String[] value) {
        switch(id) {
            case 0: { /// modify_buddy
                client.buddyNames = null;
                // The byte is sign-extended, so the mask gives -128 exactly when flag is negative.
                // For example, flag -1 gives -128 (removed), and flag 5 gives 0 (added).
                if ((flag & ~0x7f) == -128) {
					client.showErrorMessage(new StringBuffer().append(username).append(" ").append("has been removed from your buddy list.").toString(), (byte) 14);
				} else {
					client.showErrorMessage("Added to your buddy list!", (byte) 14);
				}
            } break;
            case 123: { /// invite_by_username
                StringBuffer buffer = new StringBuffer();
                // value holds name/code pairs, with the code at i + 1. After code 124, the extra
                // i++ makes the loop advance three entries instead of two. For example,
                // {x,"124",y,"101",...} reads its next code from value[4].
                for(int i = 0; i + 1 < value.length; i+=2) {
                    switch(Integer.parseInt(value[i + 1])) {
                        case 101: { /// user_not_found
                            buffer.append(new StringBuffer().append(value[i]).append(" ").append("does not exist!").toString());
                        } break;
                        case 124: { /// operation failed
	                        buffer.append("Operation failed.");
                            i++;
                        } break;
                        case 111: { /// game not owned
                            buffer.append(new StringBuffer().append(value[i]).append(" ").append("does not own this game!").toString());
                        } break;
                    }
                }
                client.showErrorMessage(buffer.toString(), (byte) 14);
            }
        }
    }

    public void onCancel(int id) {}

    public void onBytesUpdate(int id, byte[] data) {
        
    }

    public void onFinish(int id) {
        client.showArenaMenu(true);
    }

    /**
     * Casts or unboxing of missing or mistyped entries throw inside the try and are only printed.
     * The ID check after the try still runs.
     */
    public void onTableUpdate(int id, Hashtable data) {
        String newUserId = "";
        try {
            Enumeration enumKey = data.keys();
            while (enumKey.hasMoreElements()) {
                Object key = enumKey.nextElement();
            }
            switch(id) {
                case 7: { //chat
                    if(connection.playerTable != null && MauMau.instance.gameState.chat != null) {
                    	// The sender's display name comes from playerTable via the integer
                    	// ActorNr, and the text from Data.
                    	MauMau.instance.gameState.chat.addMessage(connection.playerTable.getName((Integer)data.get("ActorNr")), (String)data.get("Data"));
                    }
                } break;
                case 8: { // game message
                    if(connection.playerTable != null) {
                    	// The Data text is a game message in the comma-separated format that
                    	// onMessage parses.
                    	onMessage((String)data.get("Data"));
                    }
                } break;
                case 2: {
	                if(MenuController.currentGame != null) {
	                	MenuController.currentGame.autoPlayFor((Integer)data.get("ActorNr")); 
	                }
                } break;
                case 50: {// in_arena
                    newUserId = (String)data.get("UserID");
                } break;
                case 71: { //user_logged_in
                    newUserId = (String)data.get("UserID");
                    String username = (String)data.get("Username");
                    client.usernameField.setText(username);
                    // save credentials
		            boolean rememberFlag[] = new boolean[1];
					client.rememberMeBox.getSelectedFlags(rememberFlag);
					client.saveCredentials(rememberFlag[0] ? (byte) 2 : (byte) -1, MauMau.trimRtl(client.usernameField.getText()), MauMau.trimRtl(client.passwordField.getText()));
                    
					client.inArena = true;
					client.avatarIndex = 0;
					// Unlike the code-0 login path, the second server argument here is the trimmed
					// phone field, and the pair is also saved through networkClient.
					client.serverArgs = new String[] { Integer.toString(client.avatarIndex), MauMau.trimRtl(client.phoneField.getText()) };
					MauMau.instance.networkClient.saveAccountFields(client.serverArgs);
                } break;
                case 51: { //invite_from_user
                	client.showInvitation((String)data.get("ASID"), (String)data.get("Username"));
                } break;
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        // newUserId stays empty unless case 50 or 71 set it, and it is only sent when it differs
        // from the own user ID. A null UserID throws here, outside the try.
        if(newUserId.length() > 0 && !newUserId.equals(client.ownUserId)) {
            client.ownUserId = newUserId;
			noteUserId = client.ownUserId;
			// -99 makes the reply in onStringListSet fill the own avatar and then finish, instead
			// of walking the players.
			noteActorNr = -99;
			connection.requestAccountFields(client.ownUserId, "{a0}$${a1}");
        }
    }

    public void onPause(int id) {}

    public void onClear(int id) {
        // With inArena false, a note reply still on its way finishes without opening the arena
        // menu.
        client.inArena = false;
        // Forgets the own UserID, so the next login's event 50 sends the note again.
        client.ownUserId = "";
    }

    public void onIntAdded(int id, int value) {}

    public void onIntPairUpdate(int id, int value) {}

    public void onBoolUpdate(int id, boolean value) {}

    public void onIntUpdate(int id, int value) {
        // After the third time-out the client stops sending; 202 (never logged in) has a message.
        if(id == 202) {
            onByteFlagUpdate(id, (byte) value);
        }
    }

    public void onResume(int id) {}

    public void onTableByteUpdate(int id, byte index, Hashtable data) {

    }

    public void onStringUpdate(int id, String data) {}

    public void onNamedStringUpdate(int id, String data) {}

    /**
     * Loads the hall of fame in two steps, depending on whether hallOfFameTop is still null. The
     * first reply is the top list, read as triples with the name in the middle. For example,
     * {"1","anna","500","2","bob","480"} checks anna and bob against the login. If the own login
     * is absent, scores around the own user are requested, and that second reply becomes
     * hallOfFameExtra.
     */
    public void onStringListAdded(int id, String[] data) {
        switch(id) {
            case 0: {
                if(client.hallOfFameTop == null) {
                    client.hallOfFameTop = data;
                    boolean ownLogin = false;
                    for(int i = 0; i < data.length && !ownLogin; i += 3) {
                        ownLogin = data[i + 1].toLowerCase().equals(connection.userName.toLowerCase());
                    }
                    if(!ownLogin) {
                        connection.requestScoresAround(client.ownUserId, -2, 5,"{p}$${un}$${s}", "o", "");
                    } else {
                        client.hallOfFameExtra = new String[0];
                        client.showHallOfFame();
                    }
                } else {
                    client.hallOfFameExtra = data;
                    client.showHallOfFame();
                }
            } break;
            // Any other id counts as a failed score request. The top list is shown alone if it
            // exists; otherwise an error is shown.
            default: {
                if(client.hallOfFameTop != null) {
                    client.hallOfFameExtra = new String[0];
                    client.showHallOfFame();
                } else {
                    client.showErrorMessage("Failed to retrieve scores!", (byte) -1);
                }
            }
        }
    }

    /**
     * Returns to the game screen whenever a chat exists, whatever the id or data.
     */
    public void onStringListRemoved(int id, String[] data) {
        if(MauMau.instance.gameState.chat != null) {
            client.switchTo(MauMau.instance.gameState);
        }
    }

    /**
     * Id 0 stores the subscription data and shows screen 20; the listed codes report a
     * configuration error.
     */
    public void onStringListReplaced(int id, String[] data) {
        switch(id) {
            case 0: {
                client.subscriptionInfo = data;
                client.showScreen((byte) 20);
            } break;
            case 101:
            case 105:
            case 116:
            case 403: {
                client.showErrorMessage("Bad configuration.", (byte) -1);
            } break;
            default: {

            }
        }
    }

    /**
     * data holds groups of four: an id first and a status second. Any partial group at the end is
     * dropped, so length 10 gives two groups. The first group whose id is not the own table's
     * client id and whose status is "1" raises an invitation, and the scan stops there.
     */
    public void onStringListUpdate(int id, String[] data) {
        boolean invited = false;
        int count = data.length / 4;
        for(int i = 0; i < count && !invited; i++) {
            boolean eligible = true;
			if (connection.playerTable != null && connection.playerTable.getClientId().equals(data[i * 4])) {
				eligible = false;
	        }
			if (eligible && !data[i * 4 + 1].equals(Integer.toString(1))) {
				eligible = false;
	        }
            if(eligible) {
                client.showInvitation(data[i * 4], "Someone");
                invited = true;
            }
        }
      	// check if we can start chatting
        if(!invited && connection.playerTable != null) {
        	        if(connection.playerTable != null && connection.playerTable.mode == 1) { 
		            MauMau.instance.gameState.chat = new ChatCanvas(connection.playerTable, connection.playerTable.lobbyName, false);
		            MauMau.instance.gameState.setState((byte) 3);
		            client.switchTo(MauMau.instance.gameState);
            }
        }
    }

    /**
     * Reply to requestAccountFields: value[0] is the avatar index, and value[1] is the optional
     * second field. An empty reply skips the update but still moves the chain forward.
     */
    public void onStringListSet(int id, String[] value) {
        if(value.length > 0) {
            try {
                // Compares ignoring case whether this reply belongs to the note sent for the
                // caller's own user ID; if so it sets avatarIndex and serverArgs instead of a
                // player's avatar.
                if(noteUserId.toLowerCase().equals(client.ownUserId.toLowerCase())) {
		             // The parsed number is narrowed to a byte. For example, "3" gives 3, while
		             // "300" wraps to 44. A non-numeric value throws and is printed.
		             client.avatarIndex = (byte)Integer.parseInt(value[0]);
		             client.serverArgs[0] = value[0];
		             if(value.length > 1) {
		             	client.serverArgs[1] = value[1];
		             }
		        } else {
		           // Runs for every other player picked by selectPlayer; assumes a game is current
		           // and playerTable is set. A name not found in playerNames gives -1 and the
		           // avatar is dropped.
		           int index = indexOfString(MenuController.currentGame.playerNames, connection.playerTable.getName(noteActorNr));
		           	if(index >= 0) {
		           		MenuController.currentGame.playerAvatars[index] = (byte)Integer.parseInt(value[0]);
		           	}
		        }
	        } catch(Exception ex) {
	        	ex.printStackTrace();
	        }
        }
        if(noteActorNr == -99) {
        	// finished
        	// (unless the player has logged out while the note was on its way)
        	if(client.inArena) {
        		// The own note is done, so pending invitations are requested and the arena menu
        		// opens.
        		connection.requestInvitations("{a}$${gs}$${d}$${p}");
        		client.showArenaMenu(true);
        	}
        } else {
        	// Walks to the next player with status 1 after the current one; -1 means every player
        	// has answered, so the game starts with player count 0.
        	noteActorNr = connection.playerTable.findNextIdWithStatus(noteActorNr, 1);
        	if(noteActorNr == -1) {
        		client.playerCount = 0;
		        client.launchGame();
        	} else {
        		// The reply for this next player comes back into this method, which continues the
        		// chain.
        		noteUserId = connection.playerTable.getUserId(noteActorNr);
        		connection.requestAccountFields(noteUserId, "{a0}$${a1}");
        	}
        }
    }
    
    /**
     * Starts the avatar chain at the first player with status 1 after startId. It returns that
     * actor number, or -1, in which case no request is sent.
     */
    public int selectPlayer(int startId) {
    	noteActorNr = connection.playerTable.findNextIdWithStatus(startId, 1);
        if(noteActorNr != -1) {
        	noteUserId = connection.playerTable.getUserId(noteActorNr);
        	connection.requestAccountFields(noteUserId, "{a0}$${a1}");
        }
    	return noteActorNr;
    }
    
    public void onStringListWithIndexes(int id, String[] data, int[] indexes) {}

    /**
     * Collects the first id's name whatever its status, then each following player with status 1.
     * It returns null, not an empty array, when no table exists or no name was collected.
     */
    public static String[] getPlayerNames() {
    	Vector<String> playerList = new Vector<String>();
        if(MauMau.instance.networkClient != null && MauMau.instance.networkClient.playerTable != null) {
        	PlayerTable table = MauMau.instance.networkClient.playerTable;
	        	int playerId = table.firstId();
	        	while(playerId >= 0) {
	        		playerList.addElement(table.getName(playerId));
	        		playerId = table.findNextIdWithStatus(playerId, 1);
	        	}
        }
    	String[] playerNames = null;
    	if(playerList.size() > 0) {
       		playerNames = new String[playerList.size()];
       		playerList.copyInto(playerNames);
    	}
        return playerNames;
    }
    
    /**
     * Returns the index of the first name equal to the login, ignoring case, or -1 when there is
     * no login, no array or no match.
     */
    public static int findCurrentPlayerIndex(String[] playerNames) {
    	int index = -1;
    	String login = null;
    	if(MauMau.instance.networkClient != null) {
    		login = MauMau.instance.networkClient.userName;
    	}
        if(login != null && playerNames != null) {
		    for(int i = 0; i < playerNames.length && index == -1; i++) {
			   	if(playerNames[i] .toLowerCase().equals(MauMau.instance.networkClient.userName.toLowerCase())) {
					index = i;
				}
			}
		}
		return index;   
    }
    
    /**
     * Returns the first case-sensitive match, or -1. A null array or a null entry checked before a
     * match throws.
     */
    public static int indexOfString(String[] array, String value) {
    	int index = -1;
    	for(int i = 0; i < array.length && index == -1; i++) {
    		if(array[i].equals(value)) {
    			index = i;
    		}
    	}
    	return index;
    }

    /**
     * User ID of the pending account-field request; onStringListSet compares it with ownUserId to
     * route the reply.
     */
    public String noteUserId = "";
    /**
     * Used only when readTokenFull is called with strip true: each character listed here ends a
     * token.
     */
    private static String delimiters = "M \"()";    /// valid delimiters
    /**
     * Unread rest of the current message; each consuming read deletes from its front.
     */
    private StringBuffer buffer;         
    /**
     * Set true by setInput; readToken passes it on, so reads consume the buffer only while it is
     * true.
     */
    public boolean parsing;

    /**
     * Example: "1PREGAME,42,1" sets gameId 42 and playerIndex 1, then starts the avatar chain from
     * actor 0. "1TURNMOVES,2,10,3,11,5" fills turnData with {10,3,11,5} and asks for a replay.
     * Opcodes starting with anything other than 1 or 2 are ignored.
     */
    public void onMessage(String message) {
		setInput(message);
		String opcode = readString(',');
		if (opcode.startsWith("1")) {
			if(opcode.equals("1PREGAME")) {
			    client.prepareGame();
			    client.gameId = readLong(',');
			    client.playerIndex = readInt(',');
			    MenuController.currentGame.playerNames = getPlayerNames();
			    // The avatar array matches the name list one-to-one, and onStringListSet fills it
			    // by name index.
			    MenuController.currentGame.playerAvatars = new byte[MenuController.currentGame.playerNames.length];
			    selectPlayer(0);
			} else if(opcode.equals("1TURNMOVES")) {
				// read the move list and replay it
			 	int moveCount = readInt(',');
			 	// every move takes two comma separated values of at least one character each
			 	if(moveCount < 0 || moveCount > buffer.length() / 2) {
			 		throw new IllegalArgumentException("Invalid move count: " + moveCount);
			 	}
			 	client.turnMoveCount = moveCount;
	            client.turnData = new int[client.turnMoveCount * 2];
	            int val;
	            for(int i = 0; i < client.turnData.length; i++) {
	            	if(i % 2 == 0) {
	            		val = readInt(',');
	            	} else {
	            		String strValue = readString(',');
	            		// Only the first character counts, as its code minus 48: "3" gives 3, "35"
	            		// also gives 3, and "A" gives 17.
	            		val = strValue.charAt(0) - 48;
	            	}
	            	client.turnData[i] = val;
	            }
	            // Called only after turnMoveCount and all of turnData are set, so the replay sees
	            // the full move list.
	            CardGameEngine.instance.requestReplay();
			}
		} else if(opcode.startsWith("2") && opcode.length() > 1) { 
			// the type digit and one value are consumed without further use
			Byte.parseByte(new Character(opcode.charAt(1)).toString());
			readInt(',');
		}
    }

    /**
     * Must be called before any read; it replaces any unread rest of a previous message.
     */
    public void setInput(String input) {
      	parsing = true;
      	buffer = new StringBuffer(input);
    }

    public StringBuffer readToken(char separator) {
        return readTokenFlag(separator, parsing);
    }

    public StringBuffer readTokenFlag(char separator, boolean remove) {
		return readTokenFull(separator, remove, true, false);
    }

    /**
     * Copies characters from the front until separator (or, with strip, any character in
     * delimiters). When parsing is true, it deletes the token and, if skipDelim is set and a
     * separator was found, the separator too. Example: "12,ab" yields "12" and leaves "ab". The
     * next read yields "ab" and empties the buffer, and a read after that returns null. ",,x"
     * yields an empty token and leaves ",x".
     */
    public StringBuffer readTokenFull(char separator, boolean parsing, boolean skipDelim, boolean strip) {
		int offset = 0;
		int bufferLength = buffer.length();
		if (bufferLength == 0) {
		    return null;
		}
		StringBuffer token = new StringBuffer();
		if(!strip) {
			while (offset < bufferLength && buffer.charAt(offset) != separator) {
			    token.append(buffer.charAt(offset));
			    offset++;
			}
		} else {
			while (offset < bufferLength && delimiters.indexOf(buffer.charAt(offset)) == -1) {
			    token.append(buffer.charAt(offset));
			    offset++;
			}
		}
		if (parsing) {
			if(offset != bufferLength) {
				if(skipDelim) {
	    			offset++;
	    		}
    		}
		    buffer = buffer.delete(0, offset);
		}
		return token;
    }

    public String readString(char separator) {
      // A null token from an empty buffer makes toString throw NullPointerException.
      return readToken(separator).toString();
    }

    public int readInt(char separator) {
      // An empty token, as from two commas in a row, makes parseInt throw NumberFormatException.
      return Integer.parseInt(readToken(separator).toString());
    }

    public long readLong(char separator) {
      // Fails the same way as readInt on an empty buffer or a non-numeric token.
      return Long.parseLong(readToken(separator).toString());
    }    
}
