/*
 * Shows a stack of scrolling menus, one per nesting level, and choosing an entry opens the list
 * named by that entry's nextList. Each list takes its layout from its row in params. handleInput
 * reads keys and records a pending push or pop in action, or a count of pops in delta, which is
 * carried out at the start of the next handleInput call. paint draws every level from the bottom
 * up. Lower levels keep their list, selection and window in stack, while the top level's values
 * live in index, current, windowStart and windowEnd.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class NestedListView
{

    /**
     * stack and expanded have 20 slots, which at four stack slots per level leaves room for five
     * levels.
     */
    public NestedListView(Vector[] lists, short[][] params)
    {
        left = 0;
        top = 0;
        padding = 4;
        descHeight = 0;
        descScroll = 0;
        stack = new int[20];
        expanded = new boolean[20];
        this.lists = lists;
        this.params = params;
        indexes = new int[lists.length];
        reset();
    }

    private int restoreIndex(int i)
    {
        // params[i][3] set to zero makes the list always open at its first entry; otherwise it
        // reopens at the index last saved in indexes.
        if(params[i][3] == 0)
            return 0;
        else
            return indexes[i];
    }

    public final void reset()
    {
        index = 0;
        level = 0;
        // Only the list and selection slots of level 0 are cleared; a level's window slots are
        // written when a deeper level is pushed over it.
        stack[0] = 0;
        stack[1] = 0;
        action = 0;
        delta = 0;
        current = restoreIndex(index);
        windowStart = 0;
        clampWindow();
    }

    // each level keeps four slots in the stack: list, selected index, window start, window end
    public final int getListAt(int i)
    {
        return stack[i * 4];
    }

    public final int getIndexAt(int i)
    {
        return stack[i * 4 + 1];
    }

    public final Object getSelected(int i)
    {
        Vector list;
        // Returns null for an empty list; an ItemRef entry is resolved through DataStore rather
        // than returned itself.
        if((list = lists[stack[i * 4]]).size() > 0)
        {
            Object obj;
            if((obj = list.elementAt(stack[i * 4 + 1])) instanceof ItemRef)
                return DataStore.getItem(((ItemRef)obj).id);
            return obj;
        }
        return null;
    }

    public final void setIndex(int list, int value)
    {
        // Every open level showing this list gets the new selection, and the value is remembered
        // for the next time the list opens; the live cursor and window move only when this list is
        // on top.
        for(int i = 0; i <= level; i++)
        {
            if(list == stack[i * 4])
                stack[i * 4 + 1] = value;
        }
        indexes[list] = value;
        if(index == list)
        {
            current = value;
            windowStart = 0;
            clampWindow();
        }
    }

    public final boolean isExpanded(int depth)
    {
        return expanded[depth];
    }

    private void navigate()
    {
        // A forward move needs a non-negative target list; a negative nextList leaves the level
        // unchanged but still clears the action.
        if(action > 0 && nextList >= 0)
        {
            // The top level's window is saved before pushing, so popping back restores the same
            // scroll position.
            stack[level * 4 + 2] = windowStart;
            stack[level * 4 + 3] = windowEnd;
            level++;
            index = nextList;
            current = restoreIndex(index);
            stack[level * 4] = index;
            stack[level * 4 + 1] = current;
            windowStart = 0;
            clampWindow();
        }
        if(action < 0)
        {
            // Popping clears the expanded flag of the level being left and restores the list,
            // cursor and window saved for the level below.
            setExpanded(level, false);
            level--;
            index = stack[level * 4];
            current = stack[level * 4 + 1];
            windowStart = stack[level * 4 + 2];
            windowEnd = stack[level * 4 + 3];
        }
        action = 0;
        descScroll = 0;
    }

    private void moveCursor(int dir)
    {
        // Wraps around the list: with 5 entries, moving up from 0 gives (0 - 1 + 5) % 5 = 4. The
        // list must not be empty, and handleInput checks this before calling.
        current = (current + dir + lists[index].size()) % lists[index].size();
        clampWindow();
        descScroll = 0;
    }

    private void clampWindow()
    {
        int size = lists[index].size();
        // An out-of-range cursor, including any cursor on an empty list, falls back to 0.
        if(current < 0)
            current = 0;
        if(current >= size)
            current = 0;
        if(windowStart <= 0)
        {
            windowStart = 0;
            windowEnd = params[index][1];
        }
        // If the list is now shorter than the window's end, the window slides up one row at a time
        // until it fits or reaches the top.
        while(windowStart > 0 && size < windowEnd) 
        {
            windowStart--;
            windowEnd = windowStart + params[index][1];
        }
        if(current < windowStart)
        {
            windowStart = current;
            windowEnd = windowStart + params[index][1];
        }
        // Scrolls just far enough to show the cursor on the bottom row: with 4 visible rows and
        // current 6, the window becomes 3 to 7.
        if(current >= windowEnd)
        {
            windowEnd = current + 1;
            windowStart = windowEnd - params[index][1];
        }
    }

    /**
     * Returns 0 when nothing happened, 1 for a cursor move or description page, 2 for a confirm
     * and 3 for a back request.
     */
    public final int handleInput()
    {
        // Pending navigation runs first. delta counts levels to pop: with delta 2, the first pass
        // turns it into action -1, and two later passes each pop one level.
        while(action != 0 || delta > 0)
        {
            navigate();
            if(delta > 0)
            {
                action = -1;
                delta--;
            }
        }

        clampWindow();
        // Keeps the top level's saved selection in step with current, so getIndexAt and
        // getSelected see the live cursor.
        stack[level * 4 + 1] = current;
        if(lists[index].size() > 0)
        {
            // held keys move once, then pause a few frames before repeating
            if(KeyInput.isPressed(0))
            {
                // Auto-repeat: the first frame the key is held moves the cursor, then dirState
                // stays at 2 until dirFrames passes 3, after which it cycles 0, 1, 2. A held key
                // therefore moves on frames 1, 7, 10, 13 and so on.
                if(dirState < 2 || ++dirFrames > 3)
                    dirState = (dirState + 1) % 3;
                if(dirState == 1)
                {
                    moveCursor(-1);
                    return 1;
                }
            } else
            {
                dirState = 0;
                dirFrames = 0;
            }
            if(KeyInput.isPressed(2))
            {
                // Down repeats on the same schedule using its own counters.
                if(downState < 2 || ++downFrames > 3)
                    downState = (downState + 1) % 3;
                if(downState == 1)
                {
                    moveCursor(1);
                    return 1;
                }
            } else
            {
                downState = 0;
                downFrames = 0;
            }
            if(KeyInput.isPressed(4))
            {
                KeyInput.consume();
                // The push is deferred: navigate applies action only at the start of the next
                // handleInput call, so the caller sees return value 2 first.
                action = 1;
                Object obj;
                // The chosen entry's nextList becomes the list opened next.
                if((obj = lists[index].elementAt(current)) instanceof Fighter)
                    nextList = ((Fighter)obj).nextList;
                else
                if(obj instanceof Item)
                {
                    nextList = ((Item)obj).nextList;
                } else
                {
                    // Entries that are neither Fighter nor Item are taken as ItemRef and resolved
                    // through DataStore.
                    nextList = DataStore.getItem(((ItemRef)obj).id).nextList;
                }
                // The cursor is remembered so a list with params[i][3] set reopens at this entry.
                indexes[index] = current;
                return 2;
            }
        }
        if(KeyInput.isPressed(5))
        {
            KeyInput.consume();
            // At level 0, Back still returns 3 but queues no pop.
            if(level > 0)
                action = -1;
            indexes[index] = current;
            return 3;
        }
        if(KeyInput.isPressed(7))
        {
            KeyInput.consume();
            // Pages the description by its visible row count and wraps to the top once the next
            // page would start at or past descHeight, the value drawWrappedText returned during
            // the last paint.
            if(descScroll + params[index][2] < descHeight)
                descScroll += params[index][2];
            else
                descScroll = 0;
            return 1;
        } else
        {
            return 0;
        }
    }

    public final void paint(GameScene back, Graphics g)
    {
        try
        {
            for(int i = 0; i <= level; i++)
            {
                if(!back.drawsLevel(i))
                    continue;
                int ii = stack[i * 4];
                // Lower levels draw from their saved slots; only the top level uses the live
                // cursor and window.
                int curr = i != level ? stack[i * 4 + 1] : current;
                int start = i != level ? stack[i * 4 + 2] : windowStart;
                int end = i != level ? stack[i * 4 + 3] : windowEnd;
                Vector list = lists[ii];
                itemWidth = params[ii][0];
                // Each row is 18 pixels, and a description area adds its rows plus padding above
                // and below. With 4 rows, 2 extra rows and padding 4, the box is 72 + 36 + 8 = 116
                // pixels high.
                boxHeight = params[ii][1] * 18;
                extraRows = params[ii][2];
                if(extraRows != 0)
                    boxHeight += extraRows * 18 + padding * 2;
                left = params[ii][5];
                top = params[ii][6];
                // A value of -1 centers the box on the 176 by 220 screen, so the 116-pixel box
                // above gets top (220 - 116) / 2 = 52.
                if(left == -1)
                    left = (176 - itemWidth) / 2;
                if(top == -1)
                    top = (220 - boxHeight) / 2;
                Object chosen = null;
                // When drawOverlay returns true, the scene replaces the whole default drawing of
                // this level.
                if(!back.drawOverlay(g, i))
                {
                    GameUtil.drawFrame(g, left, top, itemWidth, boxHeight, padding);
                    scrollWidth = list.size() > params[ii][1] ? 5 : 0;
                    if(scrollWidth > 0)
                    {
                        int sx = (left + itemWidth) - 3;
                        int sh = params[ii][1] * 18;
                        g.setColor(0x666666);
                        g.fillRect(sx, top, 3, sh);
                        g.setColor(0xaaaaaa);
                        // The thumb's position and size are proportional to the window within the
                        // list. With 4 rows (72 pixels), 10 entries and start 6, the thumb sits at
                        // 43 and is 28 high. The check below then stretches it to 29 so it reaches
                        // the bottom despite rounding.
                        int thumbY = (start * sh) / list.size();
                        int thumbH = (params[ii][1] * sh) / list.size();
                        if(Math.abs((thumbY + thumbH) - sh) < 2)
                            thumbH = sh - thumbY;
                        g.fillRect(sx, top + thumbY, 3, thumbH);
                    }
                    for(int e = start; e < list.size() && e < end; e++)
                    {
                        int row = e - start;
                        int ix = left + 3;
                        int iy = top + row * 18;
                        Object obj;
                        if((obj = list.elementAt(e)) instanceof ItemRef)
                        {
                            obj = DataStore.getItem(((ItemRef)obj).id);
                        }
                        // On an expanded level every visible row is highlighted, and chosen ends
                        // up as the last visible entry.
                        if(curr == e || expanded[i])
                        {
                            g.setColor(0x916c48);
                            g.fillRect(left, top + row * 18, params[ii][0] - scrollWidth, 18);
                            chosen = obj;
                        }
                        g.setColor(0xffffff);
                        // When handleEvent returns true, the scene has drawn the row itself;
                        // notifyEvent below is called either way.
                        if(!back.handleEvent(g, i, obj, e, ix, iy))
                        {
                            String label = obj instanceof Item ? ((Item)obj).name : ((Fighter)obj).displayName;
                            short itemParams[] = obj instanceof Item ? ((Item)obj).params : null;
                            int textOffset = 0;
                            if(itemParams != null)
                            {
                                DataStore.getResource("itemicon").drawFrame(g, itemParams[0], ix - 1, iy + 1);
                                g.setClip(0, 0, 176, 220);
                                textOffset = 16;
                            }
                            // When params[ii][4] is zero, the label is drawn left-aligned after
                            // any icon; otherwise it is centered in the width left of the
                            // scrollbar.
                            if(params[ii][4] == 0)
                                GameUtil.drawWrappedText(label, 999, 0, 99, g, ix + textOffset, iy);
                            else
                                GameUtil.drawWrappedText(label, 999, 0, 99, g, (left + ((itemWidth - scrollWidth) - GameUtil.textWidth(label)) / 2) + 1, iy);
                        }
                        back.notifyEvent(g, i, obj, e, ix, iy);
                    }

                    // A description is shown only for a highlighted Item, and only when the list
                    // reserves extra rows.
                    if(chosen != null && extraRows > 0)
                    {
                        int ly = top + params[ii][1] * 18 + padding;
                        g.setColor(0x746f45);
                        g.drawLine(left - padding, ly + 1, left + itemWidth + padding, ly + 1);
                        String desc = chosen instanceof Item ? ((Item)chosen).description : null;
                        if(desc != null)
                        {
                            g.setColor(0xffffff);
                            // The returned height is kept for paging with key 7 in handleInput.
                            descHeight = GameUtil.drawWrappedText(desc, itemWidth, descScroll, extraRows, g, left + 3, (ly + padding * 2) - 1);
                        }
                    }
                    GameUtil.drawBorder(g, left, top, itemWidth, boxHeight, padding);
                }
            }

        }
        catch(Exception e)
        {
            // An exception while painting is printed, and the remaining levels are skipped for
            // this frame.
            e.printStackTrace();
        }
    }

    public final void setExpanded(int depth, boolean flag)
    {
        expanded[depth] = flag;
    }

    /**
     * These hold the layout of the most recently painted level; paint overwrites them for every
     * level it draws.
     */
    public int itemWidth;
    public int boxHeight;
    public int extraRows;
    public int left;
    public int top;
    public int padding;
    public int scrollWidth;
    private int index;
    private int current;
    private int windowStart;
    private int windowEnd;
    private int action;
    public int delta;
    private int nextList;
    public int level;
    private Vector lists[];
    private short params[][];
    private int indexes[];
    private int descHeight;
    public int descScroll;
    private int stack[];
    private int dirState;
    private int dirFrames;
    private int downState;
    private int downFrames;
    private boolean expanded[];
}
