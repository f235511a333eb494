/*
 * Interface for playlist file parsers: parse, the resulting playlist and error text.
 */
package com.melrarex.music;

interface PlayListFile
{
   public PlayList
   play_list();
   
   public void
   parse();
   
   public String
   errors();
}
