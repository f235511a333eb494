package com.melrarex.music;

import java.util.LinkedList;

/**
 * The entries of one parsed playlist, in playlist order.
 */
class PlayList
{
   LinkedList<PlayListEntry> m_entries = new LinkedList<PlayListEntry>();
}
