package app.chat.ui;

/**
 * One board post, as BoardFragment fills it from a list reply. Fields start at 0 or null until
 * assigned; picture must be set before a view shows the item.
 */
public final class BoardItem {
    public String ownerId;
    public String ownerKey;
    public boolean button;
    public String content;
    public String time;
    public String nickName;
    public int sex;
    public int age;
    public String picture;
    public String photo;
    public String distance;
    public String location;
    public double latitude;
    public double longitude;
    public int certCount;
}
