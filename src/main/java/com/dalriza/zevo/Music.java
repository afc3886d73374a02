package com.dalriza.zevo;

/**
 * One song of the music library, with the state of its check box in the play list.
 */
public class Music {
    private final String title;
    private final String artist;
    private final String path;
    private final String albumArt;
    private boolean checked = false;

    public Music(String title, String artist, String path, String albumArt) {
        this.title = title;
        this.artist = artist;
        this.path = path;
        this.albumArt = albumArt;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getPath() {
        return path;
    }

    public String getAlbumArt() {
        return albumArt;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
