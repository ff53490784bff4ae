package oracle.goldengate.handler.filewriter;

/**
 * Stand-in for the host adapter's FWFinalizeAction: what is done with a file at finalization.
 */
public enum FWFinalizeAction
{
    ACTION_NONE("none"),
    ACTION_DELETE("delete"),
    ACTION_MOVE("move"),
    ACTION_RENAME("rename"),
    ACTION_MOVE_RENAME("move-rename");

    private final String action;

    FWFinalizeAction(String action)
    {
        this.action = action;
    }

    /**
     * Matches the action's word ignoring case; null matches none.
     */
    public boolean compareAction(String other)
    {
        return action.equalsIgnoreCase(other);
    }
}
