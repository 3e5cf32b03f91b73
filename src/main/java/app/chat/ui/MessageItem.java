/*
 * Holds one conversation row as public mutable fields; the constructor sets all but cert and
 * subSortKey, which it leaves at 0.
 */
package app.chat.ui;

/**
 * One row of the conversation list. MessageFragment fills it; FriendListAdapter and
 * MessageItemView read it.
 */
public final class MessageItem {
    public String profileImage;
    public String userId;
    public String nickname;
    public int gender;
    public int age;
    public int extraFlag;
    public String timeText;
    public String lastMessage;
    public int unreadCount;
    public boolean deleted;
    public String distance;
    public int level;
    public int messageSeq;
    public boolean confirmed;
    public int cert;
    public int subSortKey;

    /**
     * Takes fourteen values in field order; callers must keep that order, since neighbours share
     * types, such as gender, age and extraFlag all being int.
     */
    public MessageItem(String profileImage, String userId, String nickname, int gender, int age, int extraFlag, String timeText, String lastMessage, int unreadCount, boolean deleted, String distance, int level, int messageSeq, boolean confirmed) {
        this.profileImage = profileImage;
        this.userId = userId;
        this.nickname = nickname;
        this.gender = gender;
        this.age = age;
        this.extraFlag = extraFlag;
        this.timeText = timeText;
        this.lastMessage = lastMessage;
        this.unreadCount = unreadCount;
        this.deleted = deleted;
        this.distance = distance;
        this.level = level;
        this.messageSeq = messageSeq;
        this.confirmed = confirmed;
    }
}
