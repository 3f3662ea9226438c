/*
 * Declares the callbacks a receiver implements to handle incoming updates, one method per kind of
 * payload: tables, integers, bytes, strings, string lists, raw bytes, compound entries, snapshots
 * and lifecycle events such as start, pause, resume, stop and close. Every callback takes an int
 * id as its first argument, and the interface itself fixes no order of calls.
 */
package unnamed;

import java.util.Hashtable;

public interface MessageHandler {
    /**
     * Interface fields are implicitly static and final, so these Byte objects are shared by every
     * implementer; compare them with equals, since another Byte of the same value is a different
     * object.
     */
    public final static Byte TYPE_SYNC = new Byte((byte) 9);
    public final static Byte TYPE_ACK = new Byte((byte) 11);
    public final static Byte TYPE_ERROR = new Byte((byte) 60);

    public void onTableUpdate(int id, Hashtable table);

    public void onIntUpdate(int id, int value);

    public void onByteUpdate(int id, byte value);

    public void onByteFlagUpdate(int id, byte flag);

    public void onStringUpdate(int id, String text);

    public void onClear(int id);

    public void onStringListUpdate(int id, String[] texts);

    public void onNamedStringUpdate(int id, String name);

    public void onStringListWithIndexes(int id, String[] texts, int[] indexes);

    public void onStringListAdded(int id, String[] texts);

    public void onIntAdded(int id, int value);

    public void onBytesUpdate(int id, byte[] data);

    public void onCompoundUpdate(int id, byte type, short value, String[] texts);

    public void onStringListRemoved(int id, String[] texts);

    public void onResume(int id);

    public void onPause(int id);

    public void onStringListReplaced(int id, String[] texts);

    public void onStart(int id);

    public void onStop(int id);

    public void onReset(int id);

    public void onRefresh(int id);

    public void onClose(int id);

    public void onFullSnapshot(int id, byte first, byte second, String[] names, byte[] flags,
            String[] firstTexts, String[] secondTexts, int[] values);

    public void onEntryUpdate(int id, String name, byte type, String first, String second,
            String[] texts);

    public void onIntPairUpdate(int id, int value);

    public void onFinish(int id);

    public void onBoolUpdate(int id, boolean value);

    public void onTableByteUpdate(int id, byte type, Hashtable table);

    public void onStringListSet(int id, String[] texts);

    public void onCancel(int id);
}
