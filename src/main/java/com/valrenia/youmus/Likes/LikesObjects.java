/*
 * Holds one entry of the likes list as plain data. An entry has a user's id, name, profile image
 * URL, match flag and type, three song URLs with their names, a song style and a song count. One
 * constructor sets everything, and getters and setters expose each field. LikesAdapter reads only
 * the id, name, image URL, match flag, first song URL and name, style and count.
 */
package com.valrenia.youmus.Likes;

public class LikesObjects {

    private String userId;
    private String name;
    /**
     * The value "default" means no uploaded image, and LikesAdapter then shows a bundled avatar.
     */
    private String profileImageUrl;
    private boolean isMatch;
    private String userType;
    private String songUrl2;
    private String songName2;
    private String songUrl3;
    private String songName3;
    private String songUrl;
    private String songName;
    private String songStyle;
    /**
     * LikesAdapter turns this into a picture only when it is 1, 2 or 3.
     */
    private long songsCount;


    /**
     * The parameter order is not the field order: all three song URLs come first, then all three
     * song names. Callers must pass songUrl, songUrl2, songUrl3, songName, songName2, songName3.
     * All six are Strings, so swapping them still compiles.
     */
    public LikesObjects(String userId, String name, String profileImageUrl, boolean isMatch, String userType, String songUrl, String songUrl2, String songUrl3, String songName, String songName2, String songName3, String songStyle, long songsCount) {
        this.userId = userId;
        this.name = name;
        this.profileImageUrl = profileImageUrl;
        this.isMatch = isMatch;
        this.userType = userType;
        this.songUrl = songUrl;
        this.songUrl2 = songUrl2;
        this.songUrl3 = songUrl3;
        this.songName = songName;
        this.songName2 = songName2;
        this.songName3 = songName3;
        this.songStyle = songStyle;
        this.songsCount = songsCount;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.profileImageUrl = profileImageUrl;
    }

    public boolean isMatch() {
        return isMatch;
    }

    public void setMatch(boolean match) {
        isMatch = match;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getSongUrl() {
        return songUrl;
    }

    public void setSongUrl(String songUrl) {
        this.songUrl = songUrl;
    }

    public String getSongName() {
        return songName;
    }

    public void setSongName(String songName) {
        this.songName = songName;
    }

    public String getSongStyle() {
        return songStyle;
    }

    public void setSongStyle(String songStyle) {
        this.songStyle = songStyle;
    }

    public String getSongUrl2() {
        return songUrl2;
    }

    public void setSongUrl2(String songUrl2) {
        this.songUrl2 = songUrl2;
    }

    public String getSongUrl3() {
        return songUrl3;
    }

    public void setSongUrl3(String songUrl3) {
        this.songUrl3 = songUrl3;
    }

    public String getSongName2() {
        return songName2;
    }

    public void setSongName2(String songName2) {
        this.songName2 = songName2;
    }

    public String getSongName3() {
        return songName3;
    }

    public void setSongName3(String songName3) {
        this.songName3 = songName3;
    }

    public long getSongsCount() {
        return songsCount;
    }

    public void setSongsCount(long songsCount) {
        this.songsCount = songsCount;
    }
}
