/*
 * Holds a single current Conversation reference.
 */
package app.core.model.forum;

public class ForumState {
    public Conversation currentConversation;
}
