/*
 * One message: its author's name, or the author id when unknown, and its content.
 */
package app.core.model.forum;

public class ConversationMessage {
    public String authorName;
    public String content;
}
