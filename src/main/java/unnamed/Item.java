package unnamed;

/**
 * An item, piece of equipment or skill, and also a plain menu entry (see GameUtil.fillList).
 * Types: 10-14 equipment (slot type - 10), 20 and up skills.
 */
public final class Item {

    public int id;
    public byte type;
    public String name;
    public String description;
    public short price;
    /**
     * params[0] icon frame, params[1] required class, params[2] skill cost / grade, the rest as
     * Fighter reads them.
     */
    public short[] params;
    /** Groups of four: stat index and the three buff values. */
    public short[] buffData;
    /** How many are owned. */
    public byte count;
    /** How many of those are equipped. */
    public byte used;
    /** The list a choice of this entry opens; -1 none. */
    public byte nextList = -1;

    public Item(int id, byte type, String name, String description, short price, short[] params,
            short[] buffData) {
        // Arrays are stored, not copied; nextList starts at -1, so a new Item opens no list.
        this.id = id;
        this.type = type;
        this.name = name;
        this.description = description;
        this.price = price;
        this.params = params;
        this.buffData = buffData;
    }
}
