/*
 * Immutable, serializable value holding a film's title, description and video URL, passed between
 * Leanback pages in an Intent.
 */
package com.bramenex.AIXIANGTV;

import java.io.Serializable;

/** Leanback 播放页的影片信息，通过 Intent 的 "Movie" 键传递。 */
public class Movie implements Serializable {

    /**
     * Fixed so that serialized instances still match this class while its fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    private final String title;
    private final String description;
    private final String videoUrl;

    public Movie(String title, String description, String videoUrl) {
        this.title = title;
        this.description = description;
        this.videoUrl = videoUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getVideoUrl() {
        return videoUrl;
    }
}
