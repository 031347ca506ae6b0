/*
 * Holds one conversation partner's id, name and picture URL, the last message text with its
 * display time, and two flags, all fixed in the constructor and exposed through getters.
 */
package com.valrenia.youmus.Messages;

/**
 * One row of the messages list; lastMessageTimeInSec orders the list, newest first.
 */
public class MessagesObjects {

    private String userId, name, profileImageUrl, lastMessage, time;
    private boolean isMatch, isRead;
    /**
     * Numeric beside the display string time, so rows can be ordered without parsing text.
     */
    private long lastMessageTimeInSec;

    public MessagesObjects(String userId, String name, String profileImageUrl, String lastMessage, String time, boolean isMatch, boolean isRead, long lastMessageTimeInSec) {
        this.userId = userId;
        this.name = name;
        this.profileImageUrl = profileImageUrl;
        this.lastMessage = lastMessage;
        this.time = time;
        this.isMatch = isMatch;
        this.isRead = isRead;
        this.lastMessageTimeInSec = lastMessageTimeInSec;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public String getTime() {
        return time;
    }

    public boolean isMatch() {
        return isMatch;
    }

    public boolean isRead() {
        return isRead;
    }

    public long getLastMessageTimeInSec() {
        return lastMessageTimeInSec;
    }
}
