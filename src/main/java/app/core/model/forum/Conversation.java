package app.core.model.forum;

import java.util.Date;
import java.util.HashMap;

public class Conversation {
    public String id;
    public String title;
    public String authorId;
    /** Author id -> user struct (HashMap with "username" as byte[] and "icon_url"). */
    public HashMap<String, Object> participants;
    public Date time;
}
