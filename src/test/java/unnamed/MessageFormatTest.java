/*
 * Checks the message layer: one test writes a table of every value kind with MessageKinds and
 * reads it back, another sends turn moves through MenuController and replays the resulting action
 * text through ServerEventHandler, and the last checks sequence numbering after a resend. The
 * later tests share MessageKinds' static queues, pendingRequests and outgoingMessage, with
 * whatever ran before them.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/** Messages as one phone writes them and the other (or the server's reply) is read back. */
public class MessageFormatTest {
    @Test
    public void everyValueKindSurvivesTheWireFormat() throws Exception {
        // The nested table, a vector holding it and an empty table, and an empty vector check that
        // containers, even empty ones, nest.
        Hashtable nested = new Hashtable();
        nested.put("Code", new Byte((byte) 7));
        nested.put("ActorNr", new Integer(2));
        Vector events = new Vector();
        events.addElement(nested);
        events.addElement(new Hashtable());
        // The values reach edge cases: a non-ASCII letter, an empty string in an array, the lowest
        // byte, an int past the short range and a long of 2^40.
        Object[] values = {"Zoë", new String[] {"a", ""}, new byte[] {1, -2, 3}, new int[] {7, -1, 1 << 30},
            new Byte((byte) -128), new Short((short) -300), new Integer(70000), new Long(1L << 40), Boolean.TRUE,
            nested, events, new Vector()};
        Hashtable request = new Hashtable();
        for (int i = 0; i < values.length; i++) request.put(new Byte((byte) (i + 1)), values[i]);
        // The third argument, 47, is written at byte offset 16, and the table follows from offset
        // 17, where the read starts.
        byte[] bytes = MessageKinds.serializeMessage(request, false, (byte) 47, (short) 5);
        assertEquals(47, bytes[16]);
        Hashtable read = new Hashtable();
        MessageKinds.readHashtableInto(new ByteArrayInputStream(bytes, 17, bytes.length - 17), read, false);
        assertEquals(values.length, read.size());
        for (int i = 0; i < values.length; i++) {
            Object value = read.get(new Byte((byte) (i + 1)));
            // Arrays are compared element by element, because equals on arrays compares identity.
            if (values[i] instanceof Object[]) assertArrayEquals((Object[]) values[i], (Object[]) value);
            else if (values[i] instanceof byte[]) assertArrayEquals((byte[]) values[i], (byte[]) value);
            else if (values[i] instanceof int[]) assertArrayEquals((int[]) values[i], (int[]) value);
            else assertEquals(values[i], value);
        }
    }

    @Test
    public void turnMovesSentByOnePlayerAreReplayedByTheOther() {
        Phone phone = new Phone();
        MenuController menu = MenuController.instance;
        ServerEventHandler handler = new ServerEventHandler(menu);
        Session session = new Session(phone.midlet, "maumau", "YOUR_APP_ID", handler);
        handler.connection = session;
        // a table as a join reply builds it
        HttpExchange join = new HttpExchange(null, null, (byte) 65);
        join.incoming.put(MessageKinds.keyClientId, "T1");
        join.incoming.put(MessageKinds.keyLobby, "RANDOM DE");
        join.incoming.put(MessageKinds.keySlotCount, new Integer(4));
        join.incoming.put(MessageKinds.keyMinPlayers, new Integer(2));
        join.incoming.put(MessageKinds.keyWaitTime, new Integer(0));
        join.incoming.put(MessageKinds.playersKey, new String[0]);
        session.playerTable = new PlayerTable(join, session);
        phone.midlet.networkClient = session;
        // a draw, a card from a hand of more than ten, a suit
        int[] moves = {2, 0, 0, 12, 1, 3};
        menu.sendTurnMoves(3, moves);
        // The newest pending request is the one just sent; its action text is what the other
        // player would receive.
        HttpExchange sent = (HttpExchange) MessageKinds.pendingRequests.lastElement();
        String message = (String) sent.outgoing.get(MessageKinds.keyAction);
        // Clearing turnData and making a new engine means the asserts see only what onMessage
        // sets.
        menu.turnData = null;
        new CardGameEngine();
        handler.onMessage(message);
        assertEquals(3, menu.turnMoveCount);
        assertArrayEquals(moves, menu.turnData);
        assertTrue(CardGameEngine.instance.replaying);
    }

    @Test
    public void aRequestResentAfterStatus129AndTheNextPollTakeTheirOwnSequenceNumbers() {
        Phone phone = new Phone();
        Session session = new Session(phone.midlet, "maumau", "YOUR_APP_ID", new ServerEventHandler(MenuController.instance));
        session.sessionData = new byte[] {1};
        HttpExchange busy = new HttpExchange(null, null, (byte) 58);
        busy.status = 129;
        MessageKinds.processResponse(busy);
        MessageKinds.enqueueOutgoing();
        // The cast to short keeps the expected value in the sequence's type, so it wraps the same
        // way at the top of its range.
        assertEquals((short) (busy.sequence + 1), MessageKinds.outgoingMessage.sequence);
    }
}
