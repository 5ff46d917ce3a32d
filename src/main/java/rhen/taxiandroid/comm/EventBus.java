/*
 * Two volatile values shared between the Session's threads and the screens: showState writes both,
 * openMainForm sets active again, and readers use the public getters.
 */
package rhen.taxiandroid.comm;

/**
 * Carries the state screen the Session wants shown. When it could not start that screen itself
 * (the app was in the background), the bus is inactive until an activity of the app resumes and
 * calls Session.openMainForm, which takes the pending state to frmTemp.
 */
public class EventBus {
    private volatile boolean active = true;
    /**
     * Set by every showState call, in the foreground too, so it always holds the state requested
     * last.
     */
    private volatile SavedState pendingState;

    public boolean isActive() { return active; }

    void setActive(boolean active) { this.active = active; }

    public SavedState getPendingState() { return pendingState; }

    void setPendingState(SavedState pendingState) { this.pendingState = pendingState; }
}
