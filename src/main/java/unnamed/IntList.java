/*
 * Stores ints in insertion order in an array that doubles in length whenever it is full, with size
 * counting the values added.
 */
package unnamed;

/**
 * A growable list of ints.
 */
public final class IntList {

    public int size;
    private int[] data;

    public IntList(int capacity) {
        // A capacity below 1 becomes 1, so the doubling in add always makes room.
        this.data = new int[capacity < 1 ? 1 : capacity];
    }

    public final void add(int value) {
        if (this.size == this.data.length) {
            int[] grown = new int[this.data.length * 2];
            System.arraycopy(this.data, 0, grown, 0, this.size);
            this.data = grown;
        }
        this.data[this.size++] = value;
    }

    public final int get(int i) {
        return this.data[i];
    }
}
