package com.melrarex.music.simpleyoutube;

/** A video's thumbnails: small square and high quality. */
public class Thumbnail {
    public String sqDefault;
    public String hqDefault;
}
