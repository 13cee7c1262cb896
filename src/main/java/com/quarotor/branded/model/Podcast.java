/*
 * An immutable title and audio URL. The constructor takes nulls, but Analytics truncates the title
 * and PodcastService plays the URL, so both need values.
 */
package com.quarotor.branded.model;

/**
 * A podcast episode: the title that analytics logs and the audio address that PodcastService plays.
 */
public class Podcast
{
    private final String title;

    private final String audioUrl;

    public Podcast(String title, String audioUrl)
    {
        this.title = title;
        this.audioUrl = audioUrl;
    }

    public String getTitle()
    {
        return title;
    }

    public String getAudioUrl()
    {
        return audioUrl;
    }
}
