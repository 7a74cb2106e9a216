/*
 * Holds the game's shared lookup tables in static fields: cached sprites, sprite sets, scripts,
 * animations, flags, a static item catalog plus saved dynamic items, and the set of owned items.
 * Most loaders clear a table and fill it from a count-prefixed DataInputStream, turning a read
 * failure into a RuntimeException. Save code writes flag states and item counts with writeFlags
 * and writeItemCounts. The matching readFlagStates and readItemCounts must run after readFlags and
 * readItems, since they only update entries those loaders created. Int-keyed tables are probed
 * through one shared mutable ItemRef, while the keys stored in tables are fresh ItemRef objects.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class DataStore {

    /**
     * Reused probe key: each lookup sets its id right before a get or containsKey. It is never
     * stored in a table, since changing its id later would corrupt the entry it keyed.
     */
    private static ItemRef lookupKey = new ItemRef();

    /**
     * Keyed by name string; holds sprites loaded by the loadResource overloads, including those
     * loaded by loadEffects.
     */
    private static Hashtable resources = new Hashtable();
    private static Hashtable spriteSets = new Hashtable();
    private static Hashtable scripts = new Hashtable();
    private static Hashtable animations = new Hashtable();
    /**
     * Flag records keyed by ItemRef id; 179 is only the initial capacity.
     */
    private static Hashtable flags = new Hashtable(179);

    /**
     * Static catalog filled by readItems; getItem checks it before dynamicItems, so a catalog
     * entry hides a dynamic item with the same id.
     */
    private static Hashtable items = new Hashtable();
    private static Hashtable dynamicItems = new Hashtable();
    /**
     * Used as a set of owned item ids; the values are empty-string placeholders and only the keys
     * matter.
     */
    private static Hashtable activeItems = new Hashtable();

    /**
     * Indexed by effect id; slots for ids not listed in the effect data stay null.
     */
    public static String[] effectNames;
    public static byte[] effectFrameCounts;
    /**
     * Index 0 stays null; within a frame, entry 0 is a header and part p of the frame data sits at
     * entry p + 1.
     */
    public static byte[][][] animationFrames;


    /**
     * Returns null when no sprite is cached under the name.
     */
    public static Sprite getResource(String name) {
        return (Sprite) resources.get(name);
    }

    /**
     * Loads a sprite only the first time a name is seen: the name alone is the cache key, so a
     * later call with another file but the same name keeps the first sprite. The Sprite is built
     * from GameUtil.resource and GameUtil.resourceId as they stand after openResource, and
     * resource is then nulled.
     */
    public static void loadResource(String fileName, String name) {
        if (!resources.containsKey(name)) {
            GameUtil.openResource(fileName, GameUtil.parseSuffixInt(name));
            resources.put(name, new Sprite(GameUtil.resource, GameUtil.resourceId));
            GameUtil.resource = null;
        }
    }

    /**
     * Same name-keyed caching as above, with a fixed frame width and height.
     */
    public static void loadResource(String fileName, String name, int frameWidth, int frameHeight) {
        if (!resources.containsKey(name)) {
            GameUtil.openResource(fileName, GameUtil.parseSuffixInt(name));
            resources.put(name, new Sprite(GameUtil.resource, GameUtil.resourceId, frameWidth, frameHeight));
            GameUtil.resource = null;
        }
    }

    /**
     * Same name-keyed caching, with a frame count; loadEffects uses this form.
     */
    public static void loadResource(String fileName, String name, int frames) {
        if (!resources.containsKey(name)) {
            GameUtil.openResource(fileName, GameUtil.parseSuffixInt(name));
            resources.put(name, new Sprite(GameUtil.resource, GameUtil.resourceId, frames));
            GameUtil.resource = null;
        }
    }

    public static void removeResource(String name) {
        resources.remove(name);
    }

    public static AnimationTable getSpriteSet(String name) {
        return (AnimationTable) spriteSets.get(name);
    }

    /**
     * The first set registered under a name is kept; later puts with that name are ignored.
     */
    public static void putSpriteSet(String name, AnimationTable animationTable) {
        if (!spriteSets.containsKey(name)) {
            spriteSets.put(name, animationTable);
        }
    }

    public static GridMover getScript(String name) {
        return (GridMover) scripts.get(name);
    }

    /**
     * Same first-wins rule as putSpriteSet.
     */
    public static void putScript(String name, GridMover gridMover) {
        if (!scripts.containsKey(name)) {
            scripts.put(name, gridMover);
        }
    }

    /**
     * Returns null when the id is absent.
     */
    public static Animation getAnimation(int id) {
        lookupKey.id = id;
        return (Animation) animations.get(lookupKey);
    }

    /**
     * Replaces the table: an int count, then per entry an int id, a string name, int tokens and
     * three short-token lists. An IOException becomes a RuntimeException and leaves the table
     * partly filled.
     */
    public static void readAnimations(DataInputStream store) {
        animations.clear();
        try {
            int animationCount = store.readInt();
            for (int idx = 0; idx < animationCount; ++idx) {
                int animationId = store.readInt();
                String name = GameUtil.readString(store);
                int[] properties = GameUtil.readIntTokens(store);
                short[] skillIds = GameUtil.readShortTokens(store);
                short[] drops = GameUtil.readShortTokens(store);
                short[] unused = GameUtil.readShortTokens(store);
                animations.put(new ItemRef(animationId), new Animation(name, properties, skillIds, drops, unused));

            }
        } catch (IOException ex) {
            throw new RuntimeException();
        }
    }

    /**
     * Replaces every flag definition: per entry an int id, the initial state, the switch marker
     * and the event row handed back when the flag fires.
     */
    public static void readFlags(DataInputStream store) {
        flags.clear();
        try {
            int flagCount = store.readInt();
            for (int idx = 0; idx < flagCount; ++idx) {
                int id = store.readInt();
                ItemRef key = new ItemRef(id);
                boolean value = store.readBoolean();
                boolean isSwitch = store.readBoolean();
                Object[] eventData = GameUtil.readRow(store);
                flags.put(key, new Flag(id, value, isSwitch, eventData));
            }
        } catch (IOException ex) {
            throw new RuntimeException();
        }
    }

    /**
     * A new game writes only a zero count; otherwise the count, then one id/state pair per flag in
     * Hashtable enumeration order.
     */
    public static void writeFlags(DataOutputStream store, boolean isNewGame) throws Exception {
        if (isNewGame) {
            store.writeInt(0);
        } else {
            store.writeInt(flags.size());
            Enumeration elems = flags.elements();
            while (elems.hasMoreElements()) {
                Flag flag = (Flag) elems.nextElement();
                store.writeInt(flag.id);
                store.writeBoolean(flag.state);
            }
        }
    }

    /**
     * Applies saved states onto flags already built by readFlags. Unless loadIncomplete is true,
     * the saved count must equal the flag table size, so a zero-count new-game save passes only
     * with loadIncomplete or an empty table. Ids are matched by lookup, so pair order need not
     * follow writeFlags.
     */
    public static void readFlagStates(DataInputStream store, boolean loadIncomplete) throws Exception {
        System.gc();
        int flagCount = store.readInt();
        if (!loadIncomplete && flagCount != flags.size()) {
            throw new RuntimeException();
        }
        for (int idx = 0; idx < flagCount; ++idx) {
            lookupKey.id = store.readInt();
            Flag flag = (Flag) flags.get(lookupKey);
            flag.state = store.readBoolean();
        }
        System.gc();
    }

    /**
     * One-shot flags (isSwitch false) fire once: if already set they return null, otherwise they
     * become true and return their event row. Switch flags invert on every call and return the row
     * each time, e.g. false to true to false. An unknown id throws RuntimeException.
     */
    public static Object[] toggleFlag(int id) {
        lookupKey.id = id;
        Flag flag;
        if ((flag = (Flag) flags.get(lookupKey)) != null) {
            if (!flag.isSwitch && (flag.state == true)) {
                return null;
            }
            flag.state = (flag.isSwitch ? !flag.state : true);
            return flag.eventData;
        } else {
            throw new RuntimeException();
        }
    }

    /**
     * Unknown ids throw rather than reading as false.
     */
    public static boolean isFlagSet(int id) {
        lookupKey.id = id;
        Flag flag;
        if ((flag = (Flag) flags.get(lookupKey)) != null) {
            return flag.state;
        } else {
            throw new RuntimeException();
        }
    }

    /**
     * Catalog record: int id, byte type, two strings, short price and two short-token lists. This
     * layout uses GameUtil's string and token readers, unlike the dynamic-item layout.
     */
    public static Item readItem(DataInputStream is) throws Exception {
        int id = is.readInt();
        byte type = is.readByte();
        String name = GameUtil.readString(is);
        String text = GameUtil.readString(is);
        short price = is.readShort();
        short[] required = GameUtil.readShortTokens(is);
        short[] effects = GameUtil.readShortTokens(is);
        return new Item(id, type, name, text, price, required, effects);
    }

    public static void readItems(DataInputStream is) {
        try {
            items.clear();
            int count = is.readInt();
            Item item;
            for (int idx = 0; idx < count; ++idx) {
                if ((item = readItem(is)) != null) {
                    items.put(new ItemRef(item.id), item);
                }
            }
            // Loading the catalog also reloads the dynamic items from the saved store.
            readDynamicItems(null);
        } catch (Exception ex) {
            throw new RuntimeException();
        }
    }

    /**
     * With a null stream the record store named item is read; if it holds nothing the dynamic
     * table stays empty. Records use readUTF strings and GameUtil.readShortArray, the layout
     * writeDynamicItems produces.
     */
    private static void readDynamicItems(DataInputStream is) throws Exception {
        dynamicItems.clear();
        if (is == null) {
            byte[] store = GameUtil.loadStore("item");
            if (store == null) {
                return;
            }
            is = new DataInputStream(new ByteArrayInputStream(store));
        }
        int count = is.readInt();
        for (int idx = 0; idx < count; ++idx) {
            int id = is.readInt();
            byte type = is.readByte();
            String name = is.readUTF();
            String text = is.readUTF();
            short price = is.readShort();
            short[] required = GameUtil.readShortArray(is);
            short[] effects = GameUtil.readShortArray(is);
            dynamicItems.put(new ItemRef(id), new Item(id, type, name, text, price, required, effects));
        }
    }

    /**
     * Writes every dynamic item to the item store in the layout readDynamicItems reads: the count
     * first, then id, type, name, description, price, params and buffData for each item.
     */
    public static void writeDynamicItems() throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream(1024 * 10);
        DataOutputStream dos = new DataOutputStream(os);
        Enumeration elems = dynamicItems.elements();
        Vector itemList = new Vector();
        while (elems.hasMoreElements()) {
            itemList.addElement(elems.nextElement());
        }
        dos.writeInt(itemList.size());
        for (int idx = 0; idx < itemList.size(); ++idx) {
            Item item = (Item) itemList.elementAt(idx);
            dos.writeInt(item.id);
            dos.writeByte(item.type);
            dos.writeUTF(item.name);
            dos.writeUTF(item.description);
            dos.writeShort(item.price);
            GameUtil.writeShortArray(dos, item.params);
            GameUtil.writeShortArray(dos, item.buffData);
        }
        byte[] buf = os.toByteArray();
        GameUtil.saveStore("item", buf, buf.length);
    }

    /**
     * An id already present among dynamic items is kept and the new item dropped; the static
     * catalog is not checked.
     */
    public static void addDynamicItem(Item item) {
        lookupKey.id = item.id;
        if (dynamicItems.get(lookupKey) == null) {
            dynamicItems.put(new ItemRef(item.id), item);
        }
    }

    /**
     * Checks the catalog first, then the dynamic items, and gives null when neither has the id.
     * markItems, adjustItemCount, collectActiveItems and readItemCounts use the result directly,
     * so their ids must exist.
     */
    public static Item getItem(int id) {
        lookupKey.id = id;
        Item item;
        if ((item = (Item) items.get(lookupKey)) != null) {
            return item;
        }
        if ((item = (Item) dynamicItems.get(lookupKey)) != null) {
            return item;
        }
        return null;
    }

    /**
     * Rebuilds list with a fresh ItemRef for each positive id, skipping zero or negative entries,
     * and tags each item's nextList with listNo; e.g. ids {4, 0, 9} give two refs.
     */
    public static void markItems(short[] itemIds, Vector list, int listNo) {
        list.removeAllElements();
        for (int idx = 0; idx < itemIds.length; ++idx) {
            if (itemIds[idx] > 0) {
                (getItem(itemIds[idx])).nextList = (byte) listNo;
                list.addElement(new ItemRef(itemIds[idx]));
            }
        }
    }

    /**
     * An unowned item becomes owned only on a positive count, with count and used reset to 0
     * first, so adding a negative count to an unowned item never makes it owned. Any total below 1
     * is stored as 0 and the item unowned, e.g. owning 3 and adding -5 gives -2, stored as 0 and
     * removed.
     */
    public static void adjustItemCount(int id, int count) {
        lookupKey.id = id;
        Item item;
        item = getItem(id);
        if (!activeItems.containsKey(lookupKey)) {
            if (count > 0) {
                item.count = item.used = 0;
                activeItems.put(new ItemRef(id), "");
            }
        }
        item.count += count;
        if (item.count < 1) {
            item.count = 0;
            activeItems.remove(lookupKey);
        }
    }

    /**
     * An unowned item fails even when count is 0.
     */
    public static boolean hasItemCount(int id, int count) {
        lookupKey.id = id;
        if (activeItems.containsKey(lookupKey) && getItem(id).count >= count) {
            return true;
        }
        return false;
    }

    /**
     * Rebuilds list from owned items whose type appears in types, tagging each with listNo. The
     * list holds the activeItems keys themselves, in Hashtable enumeration order.
     */
    public static void collectActiveItems(short[] types, Vector list, int listNo) {
        list.removeAllElements();
        Enumeration tmp = activeItems.keys();
        while (tmp.hasMoreElements()) {
            ItemRef key;
            Item item = getItem((key = (ItemRef) tmp.nextElement()).id);
            for (int idx = 0; idx < types.length; ++idx) {
                if (item.type == types[idx]) {
                    item.nextList = (byte) listNo;
                    list.addElement(key);
                    break;
                }
            }
        }
    }

    /**
     * Writes the catalog size as a check value, then the owned count, then id, count and used per
     * owned item. Count and used go out as single bytes, so only values from -128 to 127 read back
     * unchanged.
     */
    public static void writeItemCounts(DataOutputStream os) throws Exception {
        os.writeInt(items.size());
        os.writeInt(activeItems.size());
        Enumeration tmp = activeItems.keys();
        Item item;
        while (tmp.hasMoreElements()) {
            item = getItem(((ItemRef) tmp.nextElement()).id);
            os.writeInt(item.id);
            os.writeByte(item.count);
            os.writeByte(item.used);
        }
    }

    /**
     * Restores counts for the listed items; every other item is left with none.
     */
    public static void readItemCounts(DataInputStream is, boolean loadIncomplete) {
        System.gc();
        try {
            int count = is.readInt();
            // The first int is the catalog size at save time; a mismatch is rejected unless
            // loadIncomplete is true.
            if (!loadIncomplete && count != items.size()) {
                throw new RuntimeException();
            }
            count = is.readInt();
            // items owned now but absent from the save are owned no more
            Enumeration owned = activeItems.keys();
            while (owned.hasMoreElements()) {
                Item old = getItem(((ItemRef) owned.nextElement()).id);
                old.count = old.used = 0;
            }
            activeItems.clear();
            Item item;
            for (int idx = 0; idx < count; ++idx) {
                item = getItem(is.readInt());
                item.count = is.readByte();
                item.used = is.readByte();
                activeItems.put(new ItemRef(item.id), "");
            }
        } catch (Exception ex) {
            // Any failure, including the size mismatch thrown above, surfaces as a bare
            // RuntimeException; counts already reset stay reset.
            throw new RuntimeException();
        }
        System.gc();
    }

    /**
     * Reads the effects, then the animation frames. The first short is the highest effect id, so
     * arrays of that size plus one can be indexed by id directly. Each listed effect loads a
     * sprite named effect_<id> from /effect.bin with its frame count, e.g. id 3 with 4 frames
     * caches key effect_3. Ids are read as signed bytes, so they must lie in 0..127 and within
     * that size.
     */
    public static void loadEffects(DataInputStream store) {
        clearEffects();
        try {
            effectNames = new String[store.readShort() + 1];
            effectFrameCounts = new byte[effectNames.length];
            short effectCount = store.readShort();
            byte frameCount;
            String key;
            for (int idx = 0; idx < effectCount; ++idx) {
                byte id = store.readByte();
                frameCount = store.readByte();
                key = new StringBuffer("effect_").append(id).toString();
                effectFrameCounts[id] = frameCount;
                DataStore.loadResource("/effect.bin", key, frameCount);
                effectNames[id] = key;
            }
            // Frame table: the highest frame number, then for frames 1..n a part count and each
            // part as a short length plus that many bytes. A length of 0 or less leaves that part
            // null.
            animationFrames = new byte[store.readShort() + 1][][];
            for (int i = 1; i < animationFrames.length; ++i) {
                byte[][] frame = new byte[store.readShort()][];
                short frameDataLen;
                for (int f = 0; f < frame.length; ++f) {
                    if ((frameDataLen = store.readShort()) > 0) {
                        frame[f] = new byte[frameDataLen];
                        for (int m = 0; m < frame[f].length; ++m) {
                            frame[f][m] = store.readByte();
                        }
                    }
                }
                animationFrames[i] = frame;
            }
        } catch (Exception ex) {
            throw new RuntimeException();
        }
    }

    /**
     * Drops the sprites cached under effect names, then the name and frame tables;
     * effectFrameCounts is left as is.
     */
    public static void clearEffects() {
        if (effectNames != null) {
            for (int idx = 0; idx < effectNames.length; ++idx) {
                String key;
                if ((key = effectNames[idx]) != null) {
                    removeResource(key);
                }
            }
            effectNames = null;
        }
        animationFrames = null;
        System.gc();
    }

    /**
     * The four accessors below read entry 0, the header: byte 0 is the type, byte 1 the start, and
     * bytes from 2 on are part values, e.g. a 5-byte header has 3 values.
     */
    public static int getFrameType(int frameNo) {
        return animationFrames[frameNo][0][0];
    }

    public static int getFrameStart(int frameNo) {
        return animationFrames[frameNo][0][1];
    }

    public static int getPartCount(int frameNo) {
        return animationFrames[frameNo][0].length - 2;
    }

    public static int getPartValue(int frameNo, int partNo) {
        return animationFrames[frameNo][0][partNo + 2];
    }

    /**
     * Part framePart lives at entry framePart + 1, past the header. E.g. if entry 3 holds the
     * single byte {1}, asking for part 2 returns entry 2, the data of part 1. The referenced entry
     * is returned as is, with no further lookup.
     */
    public static byte[] getPartData(int frameNo, int framePart) {
        byte[][] frameParts = animationFrames[frameNo];
        byte[] framePartData;
        if ((framePartData = frameParts[framePart + 1]) == null) {
            return null;
        } else if (framePartData.length == 1) {
            // a single byte refers to another part's data
            return frameParts[framePartData[0] + 1];
        }
        return framePartData;
    }

    /**
     * idx must be an effect id listed in the data read by loadEffects.
     */
    public static Sprite getEffect(int idx) {
        return getResource(effectNames[idx]);
    }

    /**
     * Empties every cache and the owned-item set. clearEffects still runs to null the effect and
     * frame tables, though its resource removals find nothing left.
     */
    public static void clearAll() {
        resources.clear();
        spriteSets.clear();
        scripts.clear();
        items.clear();
        dynamicItems.clear();
        animations.clear();
        flags.clear();
        activeItems.clear();
        clearEffects();
    }
}
