/*
 * Mutable holder for one rated user, read by RatingsAdapter to fill one row. No field is checked,
 * and the adapter calls equals on the image URL, SoundCloud id and webpage, so those three must
 * not be null.
 */
package com.valrenia.youmus.Ratings;

public class RatingsObjects {
    /**
     * Shown as text through string concatenation, so no number formatting is applied.
     */
    private int rating;
    private String userId, name, profileImageUrl, soundcloudId, webpage, style;
    /**
     * When true, the adapter hides this row's style text.
     */
    private boolean isStyles;

    public RatingsObjects(int rating, String userId, String name, String profileImageUrl, String soundcloudId, String webpage, String style, boolean isStyles) {
        this.rating = rating;
        this.userId = userId;
        this.name = name;
        this.profileImageUrl = profileImageUrl;
        // An empty soundcloudId or webpage hides the matching button in the row.
        this.soundcloudId = soundcloudId;
        this.webpage = webpage;
        this.style = style;
        this.isStyles = isStyles;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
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

    public String getSoundcloudId() {
        return soundcloudId;
    }

    public void setSoundcloudId(String soundcloudId) {
        this.soundcloudId = soundcloudId;
    }

    public String getWebpage() {
        return webpage;
    }

    public void setWebpage(String webpage) {
        this.webpage = webpage;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) { this.style = style; }

    public boolean isStyles() {
        return isStyles;
    }

    public void setStyles(boolean styles) {
        isStyles = styles;
    }
}
