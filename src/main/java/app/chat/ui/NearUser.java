package app.chat.ui;

/**
 * One user of the nearby list, as AroundFragment fills it. Fields start at 0 or null until
 * assigned, except subjectId.
 */
public final class NearUser {
    public String userId;
    public String nickname;
    public int age;
    public int sex;
    public String todaySubject;
    /**
     * Nothing sets it, so -1 keeps setSubject showing todaySubject as free text.
     */
    public int subjectId = -1;
    public int distance;
    public String time;
    public boolean isMe;
    public int certified;
    public String photoPath;
    public String state;
    public String detail;
    public int albumCount;
}
