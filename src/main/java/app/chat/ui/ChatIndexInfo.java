/*
 * Holds a label, a last index kept as text (default "-1") and a count.
 */
package app.chat.ui;

public final class ChatIndexInfo {
    public String label;
    public String lastIndex = "-1";
    public int count = 0;
}
