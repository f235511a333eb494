package com.melrarex.music.simpleyoutube;

/** A video of a feed: its description, watch page and thumbnails. */
public class Video extends Item {
    public String description;
    public Player player;
    public Thumbnail thumbnail;
}
