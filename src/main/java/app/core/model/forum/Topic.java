/*
 * A topic's id and decoded title, as ForumManager builds it.
 */
package app.core.model.forum;

public class Topic {
    public String id;
    public String title;
}
