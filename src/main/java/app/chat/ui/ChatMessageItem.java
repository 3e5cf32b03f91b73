package app.chat.ui;

/**
 * One row of the chat: a message, a date separator (viewType -1) or the chat-end notice
 * (viewType -2). content and read change after the row is added.
 */
public final class ChatMessageItem {
    public int chatIndex;
    public String photoName;
    public int viewType;
    public int isImage;
    public int ownerSide;
    public int colorIndex;
    public String nickname;
    public String content;
    public String time;
    public boolean read;

    public ChatMessageItem(int chatIndex, String photoName, int viewType, int isImage, int ownerSide, int colorIndex, String nickname, String content, String time, boolean read) {
        this.chatIndex = chatIndex;
        this.photoName = photoName;
        this.viewType = viewType;
        this.isImage = isImage;
        this.ownerSide = ownerSide;
        this.colorIndex = colorIndex;
        this.nickname = nickname;
        this.content = content;
        this.time = time;
        this.read = read;
    }
}
