package unnamed;

/**
 * "serial": walks the path in the actor's Record ("cserial"/"sserial"), taking one row at a
 * time: (direction, steps). Direction 4 or more stands still for that many steps. When the path
 * is used up the actor stands.
 */
public final class SerialMover extends GridMover
{

    public SerialMover(GameEngine engine)
    {
        super(engine);
    }

    public final void onReset(Actor actor)
    {
        actor.stepsLeft = 0;
        // Each reset takes one row. A missing Record counts as a used-up path.
        String[] row = actor.record == null ? null : (String[])actor.record.removeFirst();
        if(row != null)
        {
            actor.direction = (byte)Integer.parseInt(row[0]);
            actor.stepsLeft = Integer.parseInt(row[1]);
            // Direction 4 or more falls through to the standing state, with stepsLeft as the wait.
            if(actor.direction < 4)
            {
                actor.face(actor.direction);
                actor.setAnimState((byte)1);
                return;
            }
        } else
        if(actor.direction >= 4)
        {
            actor.direction = actor.facing;
        }
        actor.setAnimState((byte)0);
    }
}
