package unnamed;

/**
 * An event flag: its state, whether it toggles (switch) or latches once, and the script it runs.
 */
public final class Flag {

    public int id;
    public boolean state;
    public boolean isSwitch;
    /** The event's script: Object[] of String[] commands (null when it has none). */
    public Object[] eventData;

    public Flag(int id, boolean state, boolean isSwitch, Object[] eventData) {
        // Nothing is checked; a null eventData is how an event without a script reads.
        this.id = id;
        this.state = state;
        this.isSwitch = isSwitch;
        this.eventData = eventData;
    }
}
