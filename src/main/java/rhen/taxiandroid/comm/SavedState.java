/*
 * An immutable pair of state and substate, used for pending screens and for the state saved before
 * the photo inspection.
 */
package rhen.taxiandroid.comm;

/**
 * A client state with its substate, kept to be shown again later.
 */
public class SavedState {
    private final int state;
    private final int subState;

    public SavedState(int state, int subState) {
        this.state = state;
        this.subState = subState;
    }

    public int getState() { return state; }

    public int getSubState() { return subState; }
}
