package com.example.radio_en_linea_app.Model;

/**
 * What the player shows of the current track: title, artist and a drawable id (-1 for none).
 * A Java class, so that Kotlin code may both assign track.title and call track.setTitle.
 */
public class Track {
    private String title;
    private String artist;
    private int image;

    /**
     * Values are stored as given. Nothing rejects a null title or artist, or any image id besides
     * -1.
     */
    public Track(String title, String artist, int image) {
        this.title = title;
        this.artist = artist;
        this.image = image;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public int getImage() {
        return image;
    }

    public void setImage(int image) {
        this.image = image;
    }
}
