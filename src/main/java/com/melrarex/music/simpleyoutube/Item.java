package com.melrarex.music.simpleyoutube;

/** An entry of a feed. */
public class Item {
    public String title;
    public String id;
}
