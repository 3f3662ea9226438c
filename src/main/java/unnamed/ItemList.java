package unnamed;

import java.util.Vector;

/**
 * Growable list of objects on a CLDC Vector. toArray fills and returns the given array, so callers
 * cast the result to the element type they passed in.
 */
public class ItemList {
    private final Vector elements;

    public ItemList() {
        elements = new Vector();
    }

    /**
     * These are Vector's rules: an increment of 0 doubles the capacity when it is full.
     */
    public ItemList(int capacity, int increment) {
        elements = new Vector(capacity, increment);
    }

    public void add(Object element) {
        elements.addElement(element);
    }

    public Object elementAt(int index) {
        return elements.elementAt(index);
    }

    /**
     * An index outside the list throws ArrayIndexOutOfBoundsException.
     */
    public Object remove(int index) {
        Object element = elements.elementAt(index);
        elements.removeElementAt(index);
        return element;
    }

    public int size() {
        return elements.size();
    }

    public int indexOf(Object element) {
        return elements.indexOf(element);
    }

    public boolean contains(Object element) {
        return elements.contains(element);
    }

    /**
     * copyInto needs an array at least size() long. A shorter one throws
     * ArrayIndexOutOfBoundsException, and extra slots keep their contents.
     */
    public Object[] toArray(Object[] array) {
        elements.copyInto(array);
        return array;
    }
}
