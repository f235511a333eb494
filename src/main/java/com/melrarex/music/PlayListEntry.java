package com.melrarex.music;

/**
 * One playlist entry: the stream or file URL, with the title and length the playlist gives
 * (null title and -1 length when it gives none).
 */
class PlayListEntry
{
   String m_url_string = null;
   String m_title = null;
   int m_length = -1;
}
