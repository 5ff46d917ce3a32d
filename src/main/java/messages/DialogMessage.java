/*
 * Holds an immutable message plus one mutable counter, secondsShown, which starts at 0 and changes
 * only through its setter.
 */
package messages;

/**
 * A message waiting in Session.notifications for frmMessage: title, text, whether it may be closed at
 * once, and how many seconds it stays before it closes by itself.
 */
public class DialogMessage {
    private final String title;
    private final String text;
    private final boolean mandatory;
    private final int timeout;
    /**
     * The code that shows the message updates this through setSecondsShown; nothing here compares
     * it with timeout.
     */
    private int secondsShown = 0;

    public DialogMessage(String title, String text, boolean mandatory, int timeout) {
        this.title = title;
        this.text = text;
        this.mandatory = mandatory;
        this.timeout = timeout;
    }

    public String getTitle() { return title; }

    public String getText() { return text; }

    public boolean isMandatory() { return mandatory; }

    public int getTimeout() { return timeout; }

    public int getSecondsShown() { return secondsShown; }

    public void setSecondsShown(int secondsShown) { this.secondsShown = secondsShown; }
}
