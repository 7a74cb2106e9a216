package unnamed;

/**
 * A last-in first-out stack of ints (chars are stored as ints), used by ExpressionEvaluator.
 */
public final class Stack {

    private int[] data;
    private int top;

    public Stack(int capacity) {
        // At least one slot, because push grows by doubling.
        this.data = new int[capacity < 1 ? 1 : capacity];
    }

    public final void push(int value) {
        if (this.top == this.data.length) {
            int[] grown = new int[this.data.length * 2];
            System.arraycopy(this.data, 0, grown, 0, this.top);
            this.data = grown;
        }
        this.data[this.top++] = value;
    }

    /** Removes and returns the top value; 0 when empty. */
    public final int pop() {
        // An empty pop and a pushed 0 both return 0.
        return this.top > 0 ? this.data[--this.top] : 0;
    }

    /** The top value without removing it; 0 when empty. */
    public final int peek() {
        return this.top > 0 ? this.data[this.top - 1] : 0;
    }

    public final void clear() {
        // Old values stay in the array but pop and peek can no longer reach them.
        this.top = 0;
    }
}
