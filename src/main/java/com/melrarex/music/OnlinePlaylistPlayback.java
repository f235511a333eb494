/*
 * Plays rows of the online playlist table served by the ExtrasProvider content URI, and tracks the
 * current row by its _id. getPresentUrl, next, prev and setId choose the row. getMetadata and
 * getAlbumCover then query that row again on each call. The cover comes from the row's stored art
 * URL or from an image search on artist and title, and it is cached through MusicUtils image
 * managers. Only the row id and the found art URL are parceled, so an unparceled copy re-reads
 * everything else from the provider.
 */
package com.melrarex.music;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.melrarex.googleimagesearch.GoogleImageSearch;
import com.melrarex.stringoptimize.StringOptimize;
import com.melrarex.utils.ImageManager;

import java.io.IOException;

public class OnlinePlaylistPlayback implements LavaAudioInterface, Parcelable, MusicExtrasDataBaseHelperInterface
{
   private long id = 0; // row id in the online playlist table, 0 if none chosen yet
   /**
    * Set by getAlbumCover once art is found for the current row, and cleared when the row changes.
    * It is parceled, so getMetadata can report it after unparceling without another search.
    */
   private String albumartUrl = null;
   /**
    * Reused by every getMetadata call and not parceled; when a query finds no matching row, the
    * fields from the last successful read come back unchanged.
    */
   private SongInfo info = null;
   
   public AudioType
   getType()
   {
      return AudioType.OTHER_STREAMING;
   }

   public boolean
   canSeek()
   {
      return true;
   }

   public boolean
   canPause()
   {
      return true;
   }

   /**
    * True because next and prev walk the table in ascending _id order.
    */
   public boolean
   canPrevNext()
   {
      return true;
   }
   
   public SongInfo
   getMetadata(Context context)
   {
      if(info == null)
         info = new SongInfo();
      Uri uri = Uri.parse("content://com.melrarex.music.ExtrasProvider/online_playlist_table");
      String SELECT = "_id=?";
      String[] SELECT_ARG = {Long.toString(id)};
      String SORT_ORDER = null;
      Cursor cursor = context.getContentResolver().query(uri, null, SELECT, SELECT_ARG, SORT_ORDER);
      if((cursor != null) && (cursor.getCount() > 0))
      {
         cursor.moveToFirst();
         info.albumName = cursor.getString(cursor.getColumnIndex("album"));
         info.artistName = cursor.getString(cursor.getColumnIndex("artist"));
         info.title = cursor.getString(cursor.getColumnIndex("title"));
         // Taken from this object rather than the row, so it stays null until getAlbumCover has
         // found art for the current id.
         info.albumartUrl = albumartUrl;
         info.year = null;
      }
      if(cursor != null)
         cursor.close();
      return info;
   }

   public Bitmap
   getAlbumCover(Context context)
   {
      Bitmap albumArt = null;
      Uri uri = Uri.parse("content://com.melrarex.music.ExtrasProvider/online_playlist_table");
      final String SELECT = "_id=?";
      String[] SELECT_ARG = {Long.toString(id)};
      String ORDER = "_id";
      String[] PROJ = {"title", "online_playlist_albumart_url", "artist"};
      // The row's stored art URL decides the branch below: a non-empty one is loaded directly and
      // an empty one triggers an image search.
      Cursor cursor = context.getContentResolver().query(uri, PROJ, SELECT, SELECT_ARG, ORDER);
      String url = null;
      String title = null;
      String artist = null;
      if((cursor != null) && (cursor.getCount() > 0))
      {
         cursor.moveToFirst();
         url =  cursor.getString(cursor.getColumnIndex("online_playlist_albumart_url"));
         title =  cursor.getString(cursor.getColumnIndex("title"));
         artist = cursor.getString(cursor.getColumnIndex("artist"));
      }
      if(cursor != null)
         cursor.close();
      
      // Without a title there is nothing to search on or show, so no cover is attempted even if a
      // URL is stored.
      if((title == null) || title.isEmpty())
         return null;
      
      if((url == null) || url.isEmpty())
      {
         // split takes a regex, so the dot matches any character; "My Song.mp3" gives ["My Song"],
         // while a title of just ".mp3" gives an empty array and the whole title is kept.
         String[] titleParts = title.split(".mp3");
         String fileName;
                     
         if(titleParts.length <= 0)
            fileName = title;
         else
            fileName = titleParts[0];
                     
         // With artist "Band", "My Song" becomes "Band My Song", and then " album cover" is
         // appended after optimizing.
         if(artist != null)
            fileName = artist + " " + fileName;
         
         StringOptimize optimize = new StringOptimize();
         fileName = optimize.optimizeStringSimple(fileName);
         if((fileName == null) || fileName.isEmpty())
            return null;
         fileName += " album cover";
         GoogleImageSearch gsearch = new GoogleImageSearch(context);
         // Any exception from the search, the cache or the download ends with a null cover, and
         // finally still releases the search helper.
         try
         {
            gsearch.setImageSize("large");
            gsearch.setSafeSearch("active");
            gsearch.googleImageSearch(fileName);
            // Only the first search hit is used.
            url = gsearch.getURL(0);
            ImageManager mgrBig = MusicUtils.getImageManager(context, "OnlineArtistsAlbumsLarge");
            if(mgrBig.contains(url))
            {
               albumArt = mgrBig.get(url);
               albumartUrl = url;
            }
            else
            {
                 mgrBig.putCustom(url,
                                  MusicUtils.DEFAULT_MEGA_IMAGE_WIDTH,
                                  MusicUtils.DEFAULT_MEGA_IMAGE_HEIGHT);
                 albumArt = mgrBig.get(url);
                 albumartUrl = url;
            }
         }
         catch(Exception e)
         {
            albumArt = null;
            e.printStackTrace();
         }
         finally
         {
            gsearch.finish();
         }
         return albumArt;
      }
      else
      {
         // The large cache is checked first and then the small one, but a missing image is
         // downloaded only into the large cache at the mega size.
         ImageManager mgr = MusicUtils.getImageManager(context, "OnlineArtistsAlbums");
         ImageManager mgrBig = MusicUtils.getImageManager(context, "OnlineArtistsAlbumsLarge");
         if(mgrBig.contains(url))
         {
            albumArt = mgrBig.get(url);
            albumartUrl = url;
         }
         else if(mgr.contains(url))
         {
            albumArt = mgr.get(url);
            albumartUrl = url;
         }
         else
         {
              try
              {
                 mgrBig.putCustom(url,
                                 MusicUtils.DEFAULT_MEGA_IMAGE_WIDTH,
                                 MusicUtils.DEFAULT_MEGA_IMAGE_HEIGHT);
                 albumArt = mgrBig.get(url);
                 albumartUrl = url;
              }
              catch(IOException e)
              {
                 e.printStackTrace();
                 albumArt = null;
              }
         }
         return albumArt;
      }
   }

   // Returns the _data of the current row; with no id set, takes the first row and remembers its id
   public String
   getPresentUrl(Context context)
   {
      String uri = null;
      Uri media_uri = Uri.parse("content://com.melrarex.music.ExtrasProvider/online_playlist_table");
      String SELECT = null;
      String[] PROJ = null;
      String ORDER = null;
      String[] SELECT_ARG = null;
      // With no row chosen the query has no selection and no order, so "first" is whichever row
      // the provider returns first.
      if(id != 0)
      {
         SELECT = "_id=?";
         SELECT_ARG = new String[]{Long.toString(id)};
      }
      Cursor cursor = context.getContentResolver().query(media_uri, PROJ, SELECT, SELECT_ARG, ORDER);
      if((cursor != null) && (cursor.getCount() > 0))
      {
         cursor.moveToFirst();
         uri = cursor.getString(cursor.getColumnIndex("_data"));
         if(id == 0)
            id = cursor.getLong(cursor.getColumnIndex("_id"));
      }
      if(cursor != null)
         cursor.close();
      return uri;
   }

   public int
   describeContents()
   {
      return 0;
   }

   public boolean
   canRate()
   {
      return false;
   }
   
   public boolean
   canTrim()
   {
      return false;
   }

   public boolean
   canShuffle()
   {
      return false;
   }

   public boolean
   canQueue()
   {
      return false;
   }

   public boolean
   canRepeat()
   {
      return false;
   }

   public boolean
   canSetRingtone()
   {
      return false;
   }

   public boolean
   canDelete()
   {
      return false;
   }
   
   /**
    * Unlike the other capability flags here, scanning is reported as supported.
    */
   public boolean
   canScan()
   {
      return true;
   }

   // Returns false when there is no next song; with roundRobin it wraps to the first one
   public boolean
   next(Context context, boolean roundRobin)
   {
      boolean ret = false;
      Uri media_uri = Uri.parse("content://com.melrarex.music.ExtrasProvider/online_playlist_table");
      String SELECT = null;
      String SORT = "_id";
      String[] PROJ = {"_id"};
      String[] SELECT_ARG = null;
      // The query picks rows after the current one; with ids 3, 7, 9 and current 7 it returns 9
      // first, and with current 9 it returns nothing.
      if(id != 0)
      {
         SELECT = "_id>?";
         SELECT_ARG = new String[]{Long.toString(id)};
      }
      String SELECT_ALL = null;
      Cursor cursor = context.getContentResolver().query(media_uri, PROJ, SELECT, SELECT_ARG, SORT);

      if((cursor == null) || (cursor.getCount() == 0))
      {
         if(cursor != null)
            cursor.close();
         // Without roundRobin, running off the end returns false and leaves id unchanged.
         if(roundRobin)
         {
            // SELECT_ALL is null here, so this selects every row. Sorted by _id, the first row has
            // the lowest id.
            cursor = context.getContentResolver().query(media_uri, PROJ, SELECT_ALL, null, SORT);
            if((cursor != null) && (cursor.getCount() != 0))
            {
               cursor.moveToFirst();
               setId(context, cursor.getLong(cursor.getColumnIndex("_id")));
               cursor.close();
               ret = true;
            }
            else
            {
               if(cursor != null)
                  cursor.close();
               ret = false;
            }
         }
         else
            ret = false;
      }
      else
      {
         //will be first of remaining songs
         cursor.moveToFirst();
         // With ids 3, 7, 9 and no id set, every row matches and 3 becomes current.
         if(id == 0)
            id = cursor.getLong(cursor.getColumnIndex("_id"));
         setId(context, cursor.getLong(cursor.getColumnIndex("_id")));
         ret = true;
         cursor.close();
      }
      return ret;
   }

   // Returns false when there is no previous song; with roundRobin it wraps to the last one
   public boolean
   prev(Context context, boolean roundRobin)
   {
      boolean ret = false;
      Uri media_uri = Uri.parse("content://com.melrarex.music.ExtrasProvider/online_playlist_table");
      String SELECT = null;
      String SORT = "_id";
      String[] PROJ = {"_id"};
      String[] SELECT_ARG = null;
      // The query picks rows before the current one, sorted ascending; with ids 3, 7, 9 and
      // current 7 only 3 matches.
      if(id != 0)
      {
         SELECT = "_id<?";
         SELECT_ARG = new String[]{Long.toString(id)};
      }
      String SELECT_ALL = null;
      Cursor cursor = context.getContentResolver().query(media_uri, PROJ, SELECT, SELECT_ARG, SORT);

      if((cursor == null) || (cursor.getCount() == 0))
      {
         if(cursor != null)
            cursor.close();
         if(roundRobin)
         {
            cursor = context.getContentResolver().query(media_uri, PROJ, SELECT_ALL, null, SORT);
            if((cursor != null) && (cursor.getCount() != 0))
            {
               // The last row in ascending order has the highest id, so from 3 it wraps to 9.
               cursor.moveToLast();
               setId(context, cursor.getLong(cursor.getColumnIndex("_id")));
               ret =  true;
               cursor.close();
            }
            else
            {
               if(cursor != null)
                  cursor.close();
               ret = false;
            }
         }
         else
            ret = false;
      }
      else
      {
         // The last of the lower ids is the closest one below the current row.
         cursor.moveToLast();
         if(id == 0)
            id = cursor.getLong(cursor.getColumnIndex("_id"));
         setId(context, cursor.getLong(cursor.getColumnIndex("_id")));
         ret = true;
         cursor.close();
      }
      return ret;
   }

   public boolean
   isContinous()
   {
      return false;
   }
   
   public void
   add()
   {
      
   }

   /**
    * Rebuilds instances through the private Parcel constructor.
    */
   public static final Parcelable.Creator<OnlinePlaylistPlayback>
   CREATOR = new Parcelable.Creator<OnlinePlaylistPlayback>()
   {
      public OnlinePlaylistPlayback
      createFromParcel(Parcel in)
      {
         return new OnlinePlaylistPlayback(in);
      }

      public OnlinePlaylistPlayback[]
      newArray(int size)
      {
         return new OnlinePlaylistPlayback[size];
      }
   };


   /**
    * Starts with id 0 and no art, so the first getPresentUrl or next call picks a row.
    */
   public OnlinePlaylistPlayback()
   {

   }

   private OnlinePlaylistPlayback(Parcel in)
   {
      // Read order must match writeToParcel: id first, then the art URL.
      id = in.readLong();
      albumartUrl = in.readString();
   }
   
   /**
    * context is not used. The id changes and the cover found for the old row is forgotten, and
    * the next metadata or URL read queries the new row.
    */
   public void
   setId(Context context, long rowId)
   {
      this.id = rowId;
      albumartUrl = null;
   }
   
   @Override
   public String
   toString()
   {
      return "OnlinePlaylistPlayback=====>";
   }

   public void
   writeToParcel(Parcel dest, int parcelableFlags)
   {
      // Write order is mirrored by the Parcel constructor; the cached SongInfo is left out and
      // rebuilt by getMetadata.
      dest.writeLong(id);
      dest.writeString(albumartUrl);
   }

   public int
   getCount(Context context)
   {
      int ret = 0;
      if(context != null)
      {
         Uri media_uri = Uri.parse("content://com.melrarex.music.ExtrasProvider/online_playlist_table");
         // Counts every row of the table; a null context or null cursor gives 0.
         Cursor cursor = context.getContentResolver().query(media_uri, null, null, null, null);
         if(cursor != null)
         {
            ret = cursor.getCount();
            cursor.close();
         }
      }
      return ret;
   }
}
