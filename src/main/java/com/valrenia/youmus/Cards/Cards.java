/*
 * Carries one musician's profile, up to three song names and URLs with a count, a style and an
 * info text, all set in the constructor and read through getters. The one mutable field is the
 * BarVisualizer, which the deck's adapter attaches each time it binds the card to a view, so the
 * deck's click handlers can reach that visualizer through the card.
 */
package com.valrenia.youmus.Cards;

import com.chibde.visualizer.BarVisualizer;

/**
 * One musician card of the main deck. The adapter hands it the visualizer of its card view.
 */
public class Cards {

    private String userId, name, profileImageUrl, age, songName, songName2, songName3, songStyle;
    private String songUrl, songUrl2, songUrl3, info;
    private long songsCount;
    /**
     * Not a constructor argument: null until the adapter binds the card to a view, and replaced
     * whenever the card is bound again.
     */
    private BarVisualizer barVisualizer;

    /**
     * Every argument is stored as given with no checks; age stays a String, and songsCount is kept
     * beside the three song slots without being checked against them.
     */
    public Cards(String userId, String name, String profileImageUrl, String age, String songName, String songName2, String songName3, String songStyle, String songUrl, String songUrl2, String songUrl3, long songsCount, String info) {
        this.userId = userId;
        this.name = name;
        this.profileImageUrl = profileImageUrl;
        this.age = age;
        this.songName = songName;
        this.songName2 = songName2;
        this.songName3 = songName3;
        this.songStyle = songStyle;
        this.songUrl = songUrl;
        this.songUrl2 = songUrl2;
        this.songUrl3 = songUrl3;
        this.songsCount = songsCount;
        this.info = info;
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

    public String getAge() {
        return age;
    }

    public String getSongName() {
        return songName;
    }

    public String getSongName2() {
        return songName2;
    }

    public String getSongName3() {
        return songName3;
    }

    public String getSongStyle() {
        return songStyle;
    }

    public String getSongUrl() {
        return songUrl;
    }

    public String getSongUrl2() {
        return songUrl2;
    }

    public String getSongUrl3() {
        return songUrl3;
    }

    public long getSongsCount() {
        return songsCount;
    }

    public String getInfo() {
        return info;
    }

    public BarVisualizer getBarVisualizer() {
        return barVisualizer;
    }

    public void setBarVisualizer(BarVisualizer barVisualizer) {
        this.barVisualizer = barVisualizer;
    }
}
