package unnamed;

/**
 * Handles <strong>grid-based movement</strong> and <strong>collision detection</strong>
 * for a single actor on a tile map.
 *
 * <p>
 * Movement occurs along fixed axes (0: up, 1: right, 2: down, 3: left) and
 * follows the logical tile grid. Pixel positions advance step by step between
 * tiles. The tile an actor stands on is marked in the collision map.
 * </p>
 *
 * <p>Game-specific behaviors are delegated to overrideable hook methods
 * {@link #onReset}, {@link #canTurn} and {@link #onIdle}.</p>
 *
 * @see Actor
 * @see GameEngine
 */

public class GridMover
{
    public GameEngine owner;

    private int blockerIndex;
    private boolean turnArmed;

    public GridMover(GameEngine engine)
    {
        owner = engine;
    }

    /**
     * Initializes the actor's tile coordinates from its pixel position,
     * clears movement state and marks its tile as occupied.
     *
     * @param actor the actor to start
     */
    public boolean start(Actor actor)
    {
        // Pixel positions are 16 pixels per tile.
        actor.homeTileX = (short)(actor.pixelX / 16);
        actor.homeTileY = (short)(actor.pixelY / 16);
        actor.markedTileX = actor.tileX = actor.homeTileX;
        actor.markedTileY = actor.tileY = actor.homeTileY;
        actor.moving = false;
        actor.restoreDirection = -1;

        // The tile's previous value is saved so it can be restored when the actor leaves; actor
        // indexes are stored as index + 10.
        actor.coveredTile = actor.collisionMap[actor.tileY * actor.mapWidth + actor.tileX];
        actor.collisionMap[actor.tileY * actor.mapWidth + actor.tileX] = (byte)(actor.index + 10);

        return false;
    }

    /**
     * Each call advances one frame: finishes the current step, otherwise starts the next one.
     * Returns true only when the actor moved in pixels.
     */
    public final boolean update(Actor actor)
    {
        if(actor.moving)
        {
            if(--actor.stepTicks < 0)
            {
                actor.moving = false;
                onIdle(actor);
            }
        }
        if(!actor.moving)
        {
            // A pending trigger fires only between steps, and that frame does no movement.
            if(actor.triggered)
            {
                onCollision(actor);
                actor.triggered = false;
                return false;
            }

            if(actor.restoreDirection != -1)
            {
                actor.face(actor.restoreDirection);
                actor.restoreDirection = -1;
            }
            actor.stepY = actor.stepX = 0;
            blockerIndex = -1;

            if(actor.stepsLeft <= 0)
            {
                onReset(actor);
                turnArmed = false;
            }
            if(actor.stepsLeft > 0)
            {
                actor.moving = true;
                // Speed must divide 16 so a step lands on the next tile: speed 4 gives 3 more
                // ticks after this one, 4 moves of 4 pixels.
                actor.stepTicks = (short)(16 / actor.speed - 1);
                switch(actor.direction)
                {
                case 0:
                    if(canMove(actor, actor.tileX, actor.tileY - 1))
                    {
                        actor.tileY--;
                        actor.stepY = (short)(-actor.speed);
                    }
                    break;
                case 1:
                    if(canMove(actor, actor.tileX + 1, actor.tileY))
                    {
                        actor.tileX++;
                        actor.stepX = actor.speed;
                    }
                    break;
                case 2:
                    if(canMove(actor, actor.tileX, actor.tileY + 1))
                    {
                        actor.tileY++;
                        actor.stepY = actor.speed;
                    }
                    break;
                case 3:
                    if(canMove(actor, actor.tileX - 1, actor.tileY))
                    {
                        actor.tileX--;
                        actor.stepX = (short)(-actor.speed);
                    }
                    break;
                default:
                    break;
                }

                if(actor.stepX == 0 && actor.stepY == 0)
                {
                    // A blocked step still uses up stepsLeft unless the subclass turns the actor
                    // instead.
                    if(actor.direction >= 4 || !canTurn(actor, blockerIndex))
                        actor.stepsLeft--;
                } else
                {
                    // Restores the old tile's saved value before marking the new one, so the map
                    // holds exactly one mark per actor.
                    actor.collisionMap[actor.markedTileY * actor.mapWidth + actor.markedTileX] = (byte)actor.coveredTile;
                    actor.coveredTile = actor.collisionMap[actor.tileY * actor.mapWidth + actor.tileX];
                    actor.collisionMap[actor.tileY * actor.mapWidth + actor.tileX] = (byte)(actor.index + 10);
                    actor.markedTileX = actor.tileX;
                    actor.markedTileY = actor.tileY;
                    actor.stepsLeft--;
                }
            }
        }

        // once the keys were released, pressing the current direction again keeps the actor walking
        if(turnArmed)
        {
            if(!actor.keepWalking && (KeyInput.pressedKey() == actor.direction))
                actor.keepWalking = true;
        } else
        {
            turnArmed = KeyInput.pressedKey() < 0;
        }

        if(actor.stepX != 0 || actor.stepY != 0)
        {
            actor.pixelX += actor.stepX;
            actor.pixelY += actor.stepY;
            return true;
        }

        return false;
    }

    public final boolean canMove(Actor spr, int x, int y)
    {
        // are we passing the layer bounds?
        if(x < 0 || x >= spr.mapWidth || y < 0 || y >= spr.mapHeight)
            return false;
        // this actor ignores the collision map
        if(spr.ignoresWalls)
            return true;

        int i = y * spr.mapWidth + x;
        // Values of 7 and up block; for another actor's mark, value - 10 gives its index, stored
        // in blockerIndex.
        if(spr.collisionMap[i] >= 7)
        {
            blockerIndex = spr.collisionMap[i] - 10;
            return false;
        }

        return true;
    }

    public void onReset(Actor spr)  {}
    public boolean canTurn(Actor spr, int blockerIndex) { return false; }
    public void onIdle(Actor spr)   {}
    /**
     * The actor faces the trigger direction while the event runs, and its previous facing is
     * restored on the next idle update.
     */
    public final void onCollision(Actor spr)
    {
        spr.restoreDirection = spr.direction;
        spr.face(spr.triggerDirection);
        // trigger event handler
        owner.runEvent(spr.eventId, false);
    }
}
