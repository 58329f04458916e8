package app.data.model;

public class ForumModel {
    public String id;
    /** "-1" for the top level. */
    public String parentId;
    public String title;
    /** Non-empty for a link forum. */
    public String url;
    public boolean isCategory;
    public boolean canRead;
}
