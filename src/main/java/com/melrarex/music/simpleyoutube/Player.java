package com.melrarex.music.simpleyoutube;

/** The pages that play a video; defaultUrl is the watch page. */
public class Player {
    public String defaultUrl;
}
