package unnamed;

/**
 * A first-in first-out queue of objects: add appends at the tail, removeFirst takes the head.
 * Backed by a circular array that grows when full.
 */
public final class Record {

    public int size;
    private Object[] items;
    private int head;

    public Record(int capacity) {
        // At least one slot, because add grows by doubling and a zero-length array would stay at
        // zero.
        this.items = new Object[capacity < 1 ? 1 : capacity];
    }

    /** A queue holding the given objects in order, first element at the head. */
    public Record(Object[] initial) {
        this(initial == null ? 1 : initial.length);
        if (initial != null) {
            for (int i = 0; i < initial.length; i++) {
                add(initial[i]);
            }
        }
    }

    /** Appends obj at the tail. */
    public final void add(Object obj) {
        if (this.size == this.items.length) {
            Object[] grown = new Object[this.items.length * 2];
            for (int i = 0; i < this.size; i++) {
                // Unwraps the ring into the new array, which is why head resets to 0. E.g. head 3
                // of 4 with size 4: slots 3, 0, 1, 2 become 0, 1, 2, 3.
                grown[i] = this.items[(this.head + i) % this.items.length];
            }
            this.items = grown;
            this.head = 0;
        }
        this.items[(this.head + this.size) % this.items.length] = obj;
        this.size++;
    }

    /** Removes and returns the head; null when empty. */
    public final Object removeFirst() {
        if (this.size == 0) {
            return null;
        }
        Object obj = this.items[this.head];
        // The emptied slot drops its reference.
        this.items[this.head] = null;
        this.head = (this.head + 1) % this.items.length;
        this.size--;
        return obj;
    }

    /** The i-th element counted from the head (0 is the head). */
    public final Object get(int i) {
        // i must be below size; a larger i wraps into empty or stale slots.
        return this.items[(this.head + i) % this.items.length];
    }

    public final void clear() {
        for (int i = 0; i < this.items.length; i++) {
            this.items[i] = null;
        }
        this.head = 0;
        this.size = 0;
    }
}
