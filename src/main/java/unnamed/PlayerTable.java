/*
 * Keeps the client's copy of a game table's players and sends the table's requests. The
 * constructor fills rows from the join packet, six strings per player, keyed by the actor number
 * in column 0. onEvent then applies server events that change a player's status, the table mode or
 * the roster, and it retunes the polling timeouts in MessageKinds. Lookups scan the rows through
 * the shared currentRow field. The send methods only build an HttpExchange carrying clientId and
 * append it to MessageKinds.pendingRequests.
 */
package unnamed;

import java.util.Hashtable;

public class PlayerTable {

    public int minPlayers;
    /**
     * This is the number of player slots; rows has one more entry than this.
     */
    public int slotCount;
    public int waitTime;
    private Session connection;
    public String lobbyName;
    private String clientId;

    public static final Integer defaultLimit = new Integer(15);
    // Each row: actor number, user name, status, skill, user id, lobby.
    public String[][] rows;
    // The row scans share it; the transport thread (events) and the painting thread both run them,
    // so they and addPlayer are synchronized.
    public String[] currentRow;

    /**
     * These stay -1 and 1 unless the join packet carries them. Events 3 and 4 later switch mode to
     * 3 or 2.
     */
    public byte status = (byte) -1;
    public byte mode = (byte) 1;
    private final String tag = "{Footprint.Client.Game}";

    /**
     * The packet must carry the slot count, minimum players, player list and wait time, because
     * those values are cast and unboxed without a null check.
     */
    public PlayerTable(HttpExchange packet, Session connection) {
        this.clientId = (String) packet.getIncoming(MessageKinds.keyClientId);
        this.connection = connection;
        this.lobbyName = (String) packet.getIncoming(MessageKinds.keyLobby);
        if (packet.getIncoming(MessageKinds.keyStatus) != null) {
            this.status = ((Byte) packet.getIncoming(MessageKinds.keyStatus)).byteValue();
        }

        if (packet.getIncoming(MessageKinds.keyMode) != null) {
            this.mode = ((Byte) packet.getIncoming(MessageKinds.keyMode)).byteValue();
        }

        this.slotCount = ((Integer) packet.getIncoming(MessageKinds.keySlotCount)).intValue();
        this.minPlayers = ((Integer) packet.getIncoming(MessageKinds.keyMinPlayers)).intValue();
        String[] players = (String[]) packet.getIncoming(MessageKinds.playersKey);
        // One extra row past the slots holds the most recently removed player.
        this.rows = new String[this.slotCount + 1][];
        // Integer division drops a trailing partial record: 14 strings give two rows.
        int playerCount = players.length / 6;

        for (int index = 0; index < playerCount; ++index) {
            this.rows[index] = new String[6];
            System.arraycopy(players, index * 6, this.rows[index], 0, 6);
        }

        this.waitTime = ((Integer) packet.getIncoming(MessageKinds.keyWaitTime)).intValue();
        // Joining a table restores the normal poll timeout.
        MessageKinds.currentTimeoutMs = MessageKinds.normalTimeoutMs;
    }

    public String getClientId() {
        return this.clientId;
    }

    public String getName(int actorNr) {
        return this.getColumn(actorNr, 1);
    }

    /**
     * Returns -1 when no row has this actor number.
     */
    public int getStatus(int actorNr) {
        String value = this.getColumn(actorNr, 2);
        return value == null ? -1 : Integer.valueOf(value).intValue();
    }

    public String getUserId(int actorNr) {
        return this.getColumn(actorNr, 4);
    }

    /**
     * Returns the actor number of the first slot row whose name matches, or -1.
     */
    public int getIdByName(String name) {
        int index = this.findRowIndex(name, 1);
        if (index != -1) {
            String id = this.rows[index][0];
            return Integer.valueOf(id).intValue();
        } else {
            return -1;
        }
    }

    /**
     * Counts filled slot rows whose status is not 3 (left). The removed-player row lies past
     * slotCount and is never counted.
     */
    public synchronized int countActive() {
        int count = 0;
        String leftStatus = String.valueOf(3);

        for (int index = 0; index < this.slotCount; ++index) {
            this.currentRow = this.rows[index];
            if (this.currentRow != null && !leftStatus.equals(this.currentRow[2])) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Returns the smallest actor number above actorNr in any status, wrapping to the smallest
     * above 0. With actors 1, 3 and 4, the one after 3 is 4 and the one after 4 is 1.
     */
    public int nextIdAfter(int actorNr) {
        int next = this.findNextIdWithStatus(actorNr, -1);
        if (next == -1) {
            next = this.findNextIdWithStatus(0, -1);
        }

        return next;
    }

    /**
     * Returns the smallest actor number above 0 whose status is 1.
     */
    public int firstId() {
        return this.findNextIdWithStatus(0, 1);
    }

    public synchronized int findNextIdWithStatus(int actorNr, int requiredStatus) {
        // 999 is the not-found mark, so an actor number of 999 or more is never returned.
        int best = 999;
        // A required status of -1 accepts any status.
        String statusText = requiredStatus == -1 ? null : String.valueOf(requiredStatus);

        int index;
        for (index = 0; index < this.slotCount; ++index) {
            this.currentRow = this.rows[index];
            if (this.currentRow != null) {
                if (statusText == null || this.currentRow[2].equals(statusText)) {
                    int id = Integer.parseInt(this.currentRow[0]);
                    if (id > actorNr && id < best) {
                        best = id;
                    }
                }
            }
        }

        index = best == 999 ? -1 : best;
        return index;
    }

    /**
     * Unlike findRowIndex, this scans every row, including the removed-player row, so the last
     * player to leave can still be named. Columns outside 0 to 5 give null.
     */
    public final synchronized String getColumn(int actorNr, int column) {
        if (column <= 5 && column >= 0) {
            String id = String.valueOf(actorNr);

            for (int index = 0; index < this.rows.length; ++index) {
                this.currentRow = this.rows[index];
                if (this.currentRow != null) {
                    String rowId = this.currentRow[0];
                    if (id.equals(rowId)) {
                        return this.currentRow[column];
                    }
                }
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * Searches slot rows only and returns the first match; value must not be null.
     */
    public final synchronized int findRowIndex(String value, int column) {
        for (int index = 0; index < this.slotCount; ++index) {
            this.currentRow = this.rows[index];
            if (this.currentRow != null) {
                String cell = this.currentRow[column];
                if (value.equals(cell)) {
                    return index;
                }
            }
        }

        return -1;
    }

    public synchronized void addPlayer(String[] row) {
        int index;
        // Only the slot rows are searched: when every slot is taken, the new player goes into the
        // removed-player row.
        for (index = 0; index < this.slotCount && this.rows[index] != null; ++index) {
        }

        // Copying the six strings into a new array keeps later changes to the caller's array out
        // of the table.
        this.rows[index] = new String[6];
        System.arraycopy(row, 0, this.rows[index], 0, 6);
        System.out.println("playerAdd done");
    }

    /**
     * Marks the player as left (status 3) and moves the row into the extra row past the slots,
     * replacing whatever was there. This frees the slot for addPlayer.
     */
    public void removePlayer(Integer actorNr) {
        int index = this.findRowIndex(actorNr.toString(), 0);
        if (index != -1) {
            this.rows[index][2] = String.valueOf(3);
            this.rows[this.slotCount] = this.rows[index];
            this.rows[index] = null;
        }
    }

    public final void setStatus(Integer actorNr, int newStatus) {
        int index = this.findRowIndex(actorNr.toString(), 0);
        if (index != -1) {
            this.rows[index][2] = String.valueOf(newStatus);
        }
    }

    /**
     * Event 0 sets status 1 and event 1 sets status 2. Event 2 removes the player in mode 1 but
     * only marks status 3 in other modes. Events 3 and 4 switch the mode, 5 adds a player and 53
     * sets poll timings; other codes do nothing.
     */
    public void onEvent(int eventCode, Hashtable params) {
        Integer actorNr = (Integer) params.get("ActorNr");
        switch (eventCode) {
            case 0:
                this.setStatus(actorNr, 1);
                break;
            case 1:
                this.setStatus(actorNr, 2);
                break;
            case 2:
                if (this.mode == 1) {
                    this.removePlayer(actorNr);
                } else {
                    this.setStatus(actorNr, 3);
                }
                break;
            case 3:
                this.mode = (byte) 3;
                break;
            case 4:
                this.mode = (byte) 2;
                break;
            case 5:
                String playerStatus = (String) params.get("Status");
                // A join without a status counts as status 1.
                if (playerStatus == null) {
                    playerStatus = String.valueOf(1);
                }

                String existingName = this.getName(actorNr.intValue());
                // An actor that getName already finds, in any row, is not added twice.
                if (existingName != null) {
                    return;
                }

                // Skill goes through toString, so any value type is accepted; the other fields are
                // cast to String.
                this.addPlayer(new String[]{actorNr.toString(), (String) params.get("Username"), playerStatus, params.get("Skill").toString(), (String) params.get("UserID"), (String) params.get("Lobby")});
                break;
            case 53:
                int pollFreq;
                // A negative value leaves the current setting unchanged. Each of the three keys
                // must be present, because each is unboxed without a check.
                if ((pollFreq = ((Integer) params.get("PollFreq")).intValue()) >= 0) {
                    MessageKinds.normalTimeoutMs = pollFreq;
                }

                int pollIdle;
                if ((pollIdle = ((Integer) params.get("PollIdle")).intValue()) >= 0) {
                    MessageKinds.backoffStep = pollIdle;
                }

                int pollMult;
                if ((pollMult = ((Integer) params.get("PollMult")).intValue()) >= 0) {
                    MessageKinds.maxBackoffMultiplier = pollMult;
                }
        }

    }

    public void sendReady() {
        // Every send only queues the packet on pendingRequests; the byte is the request code.
        HttpExchange packet = new HttpExchange(this.connection.serverUrl, this.connection.sessionData, (byte) 30);
        packet.putOutgoing(MessageKinds.keyClientId, this.clientId);
        MessageKinds.pendingRequests.addElement(packet);
    }

    public void sendLeave() {
        HttpExchange packet = new HttpExchange(this.connection.serverUrl, this.connection.sessionData, (byte) 31);
        packet.putOutgoing(MessageKinds.keyClientId, this.clientId);
        MessageKinds.pendingRequests.addElement(packet);
    }

    /**
     * The user ids travel under playersKey and the flag as a Boolean.
     */
    public void inviteToTable(String[] userIds, boolean flag) {
        HttpExchange packet = new HttpExchange(this.connection.serverUrl, this.connection.sessionData, (byte) 73);
        packet.putOutgoing(MessageKinds.keyClientId, this.clientId);
        packet.putOutgoing(MessageKinds.playersKey, userIds);
        packet.putOutgoing(MessageKinds.keyFlag, new Boolean(flag));
        MessageKinds.pendingRequests.addElement(packet);
    }

    public final void sendAction(Object action) {
        HttpExchange packet = new HttpExchange(this.connection.serverUrl, this.connection.sessionData, (byte) 29);
        packet.putOutgoing(MessageKinds.keyClientId, this.clientId);
        packet.putOutgoing(MessageKinds.keyAction, action);
        MessageKinds.pendingRequests.addElement(packet);
    }

    public void sendChat(String message) {
        HttpExchange packet = new HttpExchange(this.connection.serverUrl, this.connection.sessionData, (byte) 12);
        packet.putOutgoing(MessageKinds.keyClientId, this.clientId);
        packet.putOutgoing(MessageKinds.messageKey, message);
        MessageKinds.pendingRequests.addElement(packet);
    }
}
