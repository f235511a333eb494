/*
 * Holds one online result's file name, URL and source; all start null.
 */
package com.melrarex.music;

public class OnlineResults
{
   public String fileName = null;
   public String fileUrl = null;
   public String fileSource = null;
   
   public OnlineResults()
   {
      
   }

}
