package unnamed;

/**
 * A unit's definition from /property.bin: its name, data (fighter sprite id, class id, then the
 * 19 stat base values), its skills and its drops.
 */
public final class Animation {

    public String name;
    public int[] data;
    /** Skill item ids (null for none). */
    public short[] skillIds;
    /** Drops: (item id, drop chance %) pairs (null for none). */
    public short[] drops;

    /** The fifth value of the record is read but unused. */
    public Animation(String name, int[] data, short[] skillIds, short[] drops, short[] unused) {
        // The arrays are stored as given and shared with the caller; nothing is copied or checked
        // here.
        this.name = name;
        this.data = data;
        this.skillIds = skillIds;
        this.drops = drops;
    }
}
