/*
 * Carries one Module row, plus an unread count that Database.getModules fills and that stays 0 for
 * modules read any other way.
 */
package com.appyet.data;

public class Module {
    private Long moduleId;
    private String guid;
    private String name;
    /**
     * When this is "FeedGroup", jsonData holds the group's feed ids, which Database parses with
     * Gson into FeedGroupData.
     */
    private String type;
    private String layout;
    private String jsonData;
    /**
     * Set from the 0/1 IsSubscribed column; there is no getter, and Database selects subscribed
     * modules in SQL instead.
     */
    private boolean isSubscribed;
    /**
     * Filled only by Database.getModules, from getUnreadCount.
     */
    private int unreadCount;

    public Long getModuleId() {
        return moduleId;
    }

    public void setModuleId(Long moduleId) {
        this.moduleId = moduleId;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLayout() {
        return layout;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public String getJsonData() {
        return jsonData;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    public void setIsSubscribed(boolean isSubscribed) {
        this.isSubscribed = isSubscribed;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }
}
