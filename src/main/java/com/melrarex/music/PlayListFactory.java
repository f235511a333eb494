/*
 * Maps a playlist MIME type to a parser; both PLS types get a PlsFile, and anything else gives
 * null, which callers must check.
 */
package com.melrarex.music;

import java.io.File;

public class PlayListFactory
{
   static public PlayListFile
   create(String mime_type, File file)
   {
      // M3U playlists are not supported
      if((mime_type.equals("audio/x-mpegurl")))
      {
         return null;
      }
      else if(mime_type.equals("audio/x-scpls"))
      {
         return new PlsFile(file);
      }
      else if(mime_type.equals("application/pls"))
      {
         return new PlsFile(file);
      }

      return null;
   }

}
