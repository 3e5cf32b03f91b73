package app.chat.ui;

/**
 * One row of the event list on the More tab, as the cmdEventInfo reply gives it.
 */
public final class EventItem {
    public String icon;
    public String title;
    public String content;
    public String type;
    public String value;

    public EventItem(String icon, String title, String content, String type, String value) {
        this.icon = icon;
        this.title = title;
        this.content = content;
        this.type = type;
        this.value = value;
    }
}
