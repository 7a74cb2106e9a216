/*
 * Maps each direction and state pair of an actor to a run of sprite frames, steps the actor's
 * current frame over time, and draws that frame on the tile grid. The pattern string picks one of
 * the preset tables, which the constructor fills once. advance runs each tick to move Actor.frame.
 * draw then reads the same entry plus that frame to pick the image. Both look the entry up by
 * Actor.animKey, so nothing animates or draws unless that key matches a stored one.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class AnimationTable
{

    /*
     * entry layout: direction, state, frame count, first frame, ping-pong flag
     */
    public AnimationTable(String pattern)
    {
        frames = new Hashtable();
        this.pattern = pattern;
        // Only these five pattern strings fill the table; any other string leaves it empty, so
        // advance does nothing and draw returns without drawing.
        if(pattern.equals("1*1*1"))
        {
            addEntry(new short[] {0, 0, 1, 0, 0});
            addEntry(new short[] {1, 0, 1, 0, 0});
            addEntry(new short[] {2, 0, 1, 0, 0});
            addEntry(new short[] {3, 0, 1, 0, 0});
            addEntry(new short[] {0, 1, 1, 0, 0});
            addEntry(new short[] {1, 1, 1, 0, 0});
            addEntry(new short[] {2, 1, 1, 0, 0});
            addEntry(new short[] {3, 1, 1, 0, 0});
        } else
        if(pattern.equals("1*1*2"))
        {
            addEntry(new short[] {0, 0, 2, 0, 0});
            addEntry(new short[] {1, 0, 2, 0, 0});
            addEntry(new short[] {2, 0, 2, 0, 0});
            addEntry(new short[] {3, 0, 2, 0, 0});
            addEntry(new short[] {0, 1, 2, 0, 0});
            addEntry(new short[] {1, 1, 2, 0, 0});
            addEntry(new short[] {2, 1, 2, 0, 0});
            addEntry(new short[] {3, 1, 2, 0, 0});
        } else
        if(pattern.equals("4*1*1"))
        {
            addEntry(new short[] {0, 0, 1, 0, 0});
            addEntry(new short[] {1, 0, 1, 1, 0});
            addEntry(new short[] {2, 0, 1, 2, 0});
            addEntry(new short[] {3, 0, 1, 3, 0});
            addEntry(new short[] {0, 1, 1, 0, 0});
            addEntry(new short[] {1, 1, 1, 1, 0});
            addEntry(new short[] {2, 1, 1, 2, 0});
            addEntry(new short[] {3, 1, 1, 3, 0});
        } else
        if(pattern.equals("4*2*2"))
        {
            addEntry(new short[] {0, 0, 2, 0, 0});
            addEntry(new short[] {1, 0, 2, 2, 0});
            addEntry(new short[] {2, 0, 2, 4, 0});
            addEntry(new short[] {3, 0, 2, 6, 0});
            addEntry(new short[] {0, 1, 2, 0, 0});
            addEntry(new short[] {1, 1, 2, 2, 0});
            addEntry(new short[] {2, 1, 2, 4, 0});
            addEntry(new short[] {3, 1, 2, 6, 0});
        } else
        if(pattern.equals("4*2*3"))
        {
            // In this pattern, state 0 shows one still frame per direction (1, 4, 7, 10), while
            // state 1 swings over three frames: direction 2 in state 1 plays 6, 7, 8, 7, 6.
            addEntry(new short[] {0, 0, 1, 1, 0});
            addEntry(new short[] {1, 0, 1, 4, 0});
            addEntry(new short[] {2, 0, 1, 7, 0});
            addEntry(new short[] {3, 0, 1, 10, 0});
            addEntry(new short[] {0, 1, 3, 0, 1});
            addEntry(new short[] {1, 1, 3, 3, 1});
            addEntry(new short[] {2, 1, 3, 6, 1});
            addEntry(new short[] {3, 1, 3, 9, 1});
        }
    }

    private void addEntry(short f[])
    {
        // The key is direction * 100 + state, so direction 3 in state 1 gives 301; advance and
        // draw look entries up by Actor.animKey.
        ItemRef val = new ItemRef(f[0] * 100 + f[1]);
        frames.put(val, f);
    }

    public final void advance(Actor spr)
    {
        short i[];
        // Single-frame entries never animate; otherwise the frame moves only once frameTick
        // reaches frameDelay, so frameDelay is the number of ticks each frame is held.
        if((i = (short[])frames.get(spr.animKey)) != null && i[2] > 1 && ++spr.frameTick >= spr.frameDelay)
        {
            spr.frameTick = 0;
            spr.frame += spr.frameStep;
            // Ping-pong: with 3 frames the sequence runs 0, 1, 2, 1, 0, 1, and frameStep is
            // reversed at each end.
            if(i[4] != 0)
            {
                if(spr.frame >= i[2] - 1)
                {
                    spr.frame = (byte)(i[2] - 1);
                    spr.frameStep = -1;
                }
                if(spr.frame <= 0)
                {
                    spr.frame = 0;
                    spr.frameStep = 1;
                }
            } else
            {
                // Looping entries wrap to 0 after the last frame and force frameStep back to 1,
                // clearing any reversal left by a ping-pong entry.
                if(spr.frame >= i[2])
                    spr.frame = 0;
                spr.frameStep = 1;
            }
        }
    }

    public final void draw(Graphics g, int x, int y, Actor spr)
    {
        short hnd[] = (short[])frames.get(spr.animKey);
        Sprite res = DataStore.getResource(spr.spriteId);
        if(hnd == null || res == null)
        {
            return;
        } else
        {
            // Pattern 1*1*1 takes its frame from frameDelay - 1 instead of the entry's first frame
            // plus the current frame.
            int frame = pattern.equals("1*1*1") ? spr.frameDelay - 1 : hnd[3] + spr.frame;
            // Centers a sprite wider than the 16-pixel tile and puts its bottom on the tile's
            // bottom edge, so a 24 by 32 image is drawn at x - 4, y - 16.
            res.drawFrame(g, frame, x - (res.getWidth() - 16) / 2, (y - res.height()) + 16);
            return;
        }
    }

    public String pattern;
    private Hashtable frames;
}
