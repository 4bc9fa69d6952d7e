/*
 * A one-field holder whose id is set through setId.
 */
package ru.tornevio.data;

/**
 * Marker of a watched YouTube video, keyed by the string video id.
 */
public class YouTubeAlreadyWatched {

    private String id;

    public void setId(String id) {
        this.id = id;
    }

}
