/*
 * Drives the player's actor on the tile grid through the hooks of GridMover. onReset picks each
 * next step from the pressed key, and canTurn sidesteps around a corner when a wall blocks the
 * way. onIdle reports each finished step to the engine. settled marks whether a step begun by
 * onReset has been reported yet, while keepWalking and queuedDirection carry intent between steps.
 * start calls stopWorld, and resumeWorld runs once a step ends on a tile that handleTouch does not
 * claim.
 */
package unnamed;

public final class PlayerMover extends GridMover
{

    public PlayerMover(GameEngine engine)
    {
        super(engine);
    }

    public final boolean start(Actor actor)
    {
        // The actor starts settled, so onIdle does nothing until onReset begins a real step.
        actor.turnBack = false;
        actor.settled = true;
        owner.stopWorld();
        actor.keepWalking = false;
        actor.queuedDirection = -1;

        // The base start places the actor on its tile and marks it in the collision map; its
        // return value is passed on.
        return super.start(actor);
    }

    public final void onReset(Actor actor)
    {
        // turnBack forces one step in the opposite direction regardless of keys: facing 1 gives (1
        // + 2) % 4 = 3.
        if(actor.turnBack)
        {
            actor.stepsLeft = 1;
            actor.direction = (byte)((actor.direction + 2) % 4);
            actor.face(actor.direction);
            actor.setAnimState((byte)1);
            actor.turnBack = false;
        } else
        {
            byte oldDir = actor.direction;
            byte newDir = KeyInput.pressedKey();
            actor.stepsLeft = 1;
            // Key 5 switches layers only for actor 0, and then no step is taken.
            if(newDir == 5 && actor.index == 0)
            {
                owner.switchLayer(1, 0);
                actor.stepsLeft = 0;
            } else
            if(newDir == 0)
                actor.direction = 0;
            else
                if(newDir == 1)
                    actor.direction = 1;
                else
                    if(newDir == 2)
                        actor.direction = 2;
                    else
                        if(newDir == 3)
                            actor.direction = 3;
                        else
                            if(!actor.keepWalking)
                                actor.stepsLeft = 0;
            // Pressing the reverse direction while keepWalking is set cancels the walk instead of
            // turning around, and the key press is consumed.
            if(actor.keepWalking && actor.direction == (oldDir + 2) % 4)
            {
                actor.keepWalking = false;
                actor.direction = oldDir;
                actor.stepsLeft = 0;
                KeyInput.consume();
            }
            // A direction queued by canTurn overrides the key, restoring the original heading
            // after a one-tile sidestep.
            if(actor.queuedDirection >= 0)
            {
                actor.direction = actor.queuedDirection;
                actor.stepsLeft = 1;
                actor.queuedDirection = -1;
            }
            if(actor.stepsLeft == 0)
            {
                actor.setAnimState((byte)0);
            } else
            {
                actor.setAnimState((byte)1);
                actor.face(actor.direction);
                actor.settled = false;
            }
        }
    }

    public final boolean canTurn(Actor actor, int blockerIndex)
    {
        byte dir = -1;
        // Only walls and map edges, where blockerIndex stays -1, allow a sidestep. The original
        // direction is queued, and moving is cleared so the next update tries the new direction at
        // once without spending a step.
        if(blockerIndex < 0 && (dir = findOpenTurn(actor)) >= 0)
        {
            actor.queuedDirection = actor.direction;
            actor.direction = dir;
            actor.moving = false;
            actor.face(dir);
            return true;
        }
        // Any path that reaches here took no turn, so walking always stops and the idle animation
        // is set.
        if((blockerIndex >= 0 || dir < 0))
        {
            actor.keepWalking = false;
            actor.settled = true;
            actor.setAnimState((byte)0);
        }
        // Bumping into actor blockerIndex passes that actor and the direction facing back to the
        // player to the engine.
        if(blockerIndex >= 0)
        {
            // The blocking actor receives the direction pointing back at the player, so walking in
            // direction 1 into it passes 3.
            owner.applyAction(blockerIndex, (actor.direction + 2) % 4);
        }
        return false;
    }

    public final void onIdle(Actor spr)
    {
        // Only a step started by onReset is reported. When handleTouch returns true, the world is
        // not resumed, held walking and any queued turn are dropped, and the key is consumed.
        if(!spr.settled)
        {
            spr.settled = true;
            if(!owner.handleTouch(spr.tileX, spr.tileY))
                owner.resumeWorld();
            else
            {
                spr.keepWalking = false;
                spr.queuedDirection = -1;
                KeyInput.consume();
            }
        }
    }

    private static byte findOpenTurn(Actor spr)
    {
        short tx = spr.tileX;
        short ty = spr.tileY;
        int left = -1;
        int right = -1;
        switch(spr.direction)
        {
        case 0: // N
            // A side counts as open only if both the tile beside the actor and the tile diagonally
            // ahead on that side are walkable. Facing 0 at (5, 5), for example, the left side
            // needs (4, 5) and (4, 4).
            if(GameUtil.isWalkable(spr, tx - 1, ty) && GameUtil.isWalkable(spr, tx - 1, ty - 1))
                left = 3;
            if(GameUtil.isWalkable(spr, tx + 1, ty) && GameUtil.isWalkable(spr, tx + 1, ty - 1))
                right = 1;
            break;
        case 1: // E
            if(GameUtil.isWalkable(spr, tx, ty - 1) && GameUtil.isWalkable(spr, tx + 1, ty - 1))
                left = 0;
            if(GameUtil.isWalkable(spr, tx, ty + 1) && GameUtil.isWalkable(spr, tx + 1, ty + 1))
                right = 2;
            break;
        case 2: // S
            if(GameUtil.isWalkable(spr, tx + 1, ty) && GameUtil.isWalkable(spr, tx + 1, ty + 1))
                left = 1;
            if(GameUtil.isWalkable(spr, tx - 1, ty) && GameUtil.isWalkable(spr, tx - 1, ty + 1))
                right = 3;
            break;
        case 3: // W
            if(GameUtil.isWalkable(spr, tx, ty + 1) && GameUtil.isWalkable(spr, tx - 1, ty + 1))
                left = 2;
            if(GameUtil.isWalkable(spr, tx, ty - 1) && GameUtil.isWalkable(spr, tx - 1, ty - 1))
                right = 0;
            break;
        default:
            break;
        }

        // If both sides are open, no turn is taken; otherwise max returns the single open side, or
        // -1 when neither side is open.
        if(left >= 0 && right >= 0)
            return -1;

        return (byte)Math.max(left, right);
    }
}
