package unnamed;

/**
 * "auto": walks at random, one tile at a time, within two tiles of where it started. It stands
 * still while the world is stopped.
 */
public final class AutoMover extends GridMover
{

    public AutoMover(GameEngine engine)
    {
        super(engine);
    }

    public final void onReset(Actor actor)
    {
        // Cleared first, so an idle tick that starts no step leaves the actor standing.
        actor.stepsLeft = 0;
        // About one idle tick in eight starts a step.
        if(!owner.world.stopped && GameUtil.randomBelow(8) == 0)
        {
            byte dir = (byte)GameUtil.randomBelow(4);
            // Directions: 0 up, 1 right, 2 down, 3 left; y grows downward.
            int x = actor.tileX + (dir == 1 ? 1 : dir == 3 ? -1 : 0);
            int y = actor.tileY + (dir == 2 ? 1 : dir == 0 ? -1 : 0);
            // Measured from the home tile, not the current tile, so repeated steps never drift
            // beyond the 5x5 box.
            if(Math.abs(x - actor.homeTileX) <= 2 && Math.abs(y - actor.homeTileY) <= 2)
            {
                actor.direction = dir;
                actor.stepsLeft = 1;
                actor.face(dir);
                actor.setAnimState((byte)1);
                return;
            }
        }
        actor.setAnimState((byte)0);
    }
}
