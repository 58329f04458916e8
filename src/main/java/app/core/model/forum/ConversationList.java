/*
 * Holds one page of conversations as ForumManager builds it.
 */
package app.core.model.forum;

import java.util.List;

public class ConversationList {
    public List<Conversation> conversations;
}
