package unnamed;

/**
 * An int id usable as a Hashtable key (equal when the ids are equal), and a list entry that
 * stands for the item with that id.
 */
public final class ItemRef {

    public int id;

    public ItemRef() {
    }

    public ItemRef(int id) {
        this.id = id;
    }

    public final boolean equals(Object obj) {
        return obj instanceof ItemRef && ((ItemRef) obj).id == this.id;
    }

    public final int hashCode() {
        // The id itself, consistent with equals, so equal ids land in the same Hashtable bucket.
        return this.id;
    }
}
