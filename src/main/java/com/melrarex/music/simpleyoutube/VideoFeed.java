package com.melrarex.music.simpleyoutube;

import java.util.ArrayList;
import java.util.List;

/** The videos a feed request found. */
public class VideoFeed {
    public List<Video> items = new ArrayList<Video>();
}
