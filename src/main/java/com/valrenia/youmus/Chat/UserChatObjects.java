package com.valrenia.youmus.Chat;

/**
 * One chat bubble: the text, whether the current user wrote it, and its shown time.
 */
public class UserChatObjects {

    private String message;
    private Boolean currentUser;
    private String time;

    public UserChatObjects(String message, Boolean currentUser, String time) {
        this.message = message;
        this.currentUser = currentUser;
        this.time = time;
    }

    public String getMessage() {
        return message;
    }

    public Boolean getCurrentUser() {
        return currentUser;
    }

    public String getTime() {
        return time;
    }
}
