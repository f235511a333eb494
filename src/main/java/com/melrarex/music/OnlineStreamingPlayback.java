/*
 * Represents one stream URL with its title, artist, album and image URL, filled in through setters
 * and carried across Parcel. getMetadata builds a fresh SongInfo from these fields. It can fill a
 * missing album from a last.fm lookup and keep it in the album field for later calls.
 * getAlbumCover uses the stored image URL, or else searches images by artist and title, and caches
 * results in the large online image manager. Prev/next, rating, queueing and the other capability
 * checks all report false.
 */
package com.melrarex.music;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.melrarex.googleimagesearch.GoogleImageSearch;
import com.melrarex.music.simplelastfmapi.SimpleLastFmAPI;
import com.melrarex.stringoptimize.StringOptimize;
import com.melrarex.utils.ImageManager;

import java.io.IOException;
import java.util.HashSet;

public class OnlineStreamingPlayback implements LavaAudioInterface, Parcelable
{
   private String
   url = null;
   private String
   filename = null;
   private String
   artist = null;
   private String
   album = null;
   /**
    * Art URL from the setter; getAlbumCover never writes it, so a cover found by search is
    * searched again on the next call.
    */
   private String imageurl = null;

   public void
   setImageUrl(String imageurl)
   {
      this.imageurl = imageurl;
   }

   public void
   setArtist(String artist)
   {
      this.artist = artist;
   }

   public void
   setAlbum(String album)
   {
      this.album = album;
   }

   @Override
   public AudioType
   getType()
   {
      return AudioType.OTHER_STREAMING;
   }

   @Override
   public boolean
   canSeek()
   {
      return true;
   }

   @Override
   public boolean
   canPause()
   {
      return true;
   }

   @Override
   public boolean
   canPrevNext()
   {
      // A single stream has no neighbours; next and prev always return false.
      return false;
   }

   public OnlineStreamingPlayback()
   {

   }

   private OnlineStreamingPlayback(Parcel in)
   {
      // Fields are read in the same order writeToParcel writes them: url, filename, artist, album,
      // imageurl.
      url = in.readString();
      filename = in.readString();
      artist = in.readString();
      album = in.readString();
      imageurl = in.readString();
   }

   public void
   setUrl(String url)
   {
      this.url = url;
   }

   public void
   setFilename(String filename)
   {
      this.filename = filename;
   }

   @Override
   public SongInfo
   getMetadata(Context context)
   {
      // A null context returns null instead of a SongInfo.
      if(context == null)
         return null;
      SongInfo info = new SongInfo();
      // Look the album up online only when it is unknown and artist and title are known
      if(((album == null) || album.isEmpty()) && (MusicUtils.shouldUseOnlineServices(context) == true)
            && (artist != null) && (!artist.isEmpty())
            && (filename != null) && (!filename.isEmpty()))
      {
         SimpleLastFmAPI api = new SimpleLastFmAPI(context);
         try
         {
            info.albumName = api.getAlbumNameFromTrack(artist, filename);
            // Storing the result in album makes later calls skip the online lookup, because album
            // is no longer empty.
            album = info.albumName;
         }
         catch(Exception e)
         {
            // If the lookup throws, albumName is not assigned here and album stays empty, so the
            // next call tries again.
            e.printStackTrace();
         }
         finally
         {
            api.finish();
         }
      }
      else
         info.albumName = album;
      info.artistName = artist;
      info.title = filename;
      info.id = null;
      info.albumartUrl = imageurl;
      return info;
   }

   public Bitmap
   getAlbumCover(Context context)
   {
      Bitmap albumArt = null;
      // The file name is the search key, so without it no cover is tried, even when imageurl is
      // set.
      if((filename == null) || filename.isEmpty())
         return null;

      if((imageurl == null) || (imageurl.isEmpty()))
      {
         // split takes a regex; "Track.mp3" gives ["Track"], while a name of just ".mp3" gives an
         // empty array and the full name is used.
         String[] nameParts = filename.split(".mp3");
         String queryName;

         if(nameParts.length <= 0)
            queryName = filename;
         else
            queryName = nameParts[0];

         // With artist "Band", the query becomes "Band Track" before optimizing and " album cover"
         // after it.
         if(artist != null)
            queryName = artist + " " + queryName;

         StringOptimize optimize = new StringOptimize();
         queryName = optimize.optimizeStringSimple(queryName);
         if((queryName == null) || queryName.isEmpty())
            return null;
         queryName += " album cover";
         GoogleImageSearch gsearch = new GoogleImageSearch(context);
         try
         {
            gsearch.setImageSize("large");
            gsearch.setSafeSearch("active");
            gsearch.googleImageSearch(queryName);
            String url = gsearch.getURL(0);
            ImageManager mgrBig = MusicUtils.getImageManager(context,
                  "OnlineArtistsAlbumsLarge");
            // A cache hit returns at once, without downloading and without the size check below.
            if(mgrBig.contains(url))
               return mgrBig.get(url);
            mgrBig.putCustom(url, MusicUtils.DEFAULT_MEGA_IMAGE_WIDTH,
                  MusicUtils.DEFAULT_MEGA_IMAGE_HEIGHT);
            // Once the large cache holds more than 500 entries, cleanup receives a set containing
            // only the URL just added.
            if(mgrBig.numberOfEntries() > 500)
            {
               HashSet<String> keepers = new HashSet<String>(1);
               keepers.add(url);
               mgrBig.cleanup(keepers);
            }
            return mgrBig.get(url);
         }
         catch(Exception e)
         {
            e.printStackTrace();
         }
         finally
         {
            gsearch.finish();
         }
         // Reached only after an exception, so any failure yields no cover.
         return null;
      }
      else
      {
         MusicUtils.getImageManager(context, "OnlineArtistsAlbums");
         ImageManager mgrBig = MusicUtils.getImageManager(context, "OnlineArtistsAlbumsLarge");
         if(mgrBig.contains(imageurl))
         {
            albumArt = mgrBig.get(imageurl);
         }
         else
         {
              try
              {
                 mgrBig.putCustom(imageurl,
                                 MusicUtils.DEFAULT_MEGA_IMAGE_WIDTH,
                                 MusicUtils.DEFAULT_MEGA_IMAGE_HEIGHT);
                 albumArt = mgrBig.get(imageurl);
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
   
   @Override
   public String
   getPresentUrl(Context context)
   {
      // Returns whatever setUrl stored, or null if it was never called.
      return url;
   }

   @Override
   public int
   describeContents()
   {
      return 0;
   }

   @Override
   public void
   writeToParcel(Parcel dest, int parcelableFlags)
   {
      // The order must stay in step with the Parcel constructor.
      dest.writeString(url);
      dest.writeString(filename);
      dest.writeString(artist);
      dest.writeString(album);
      dest.writeString(imageurl);
   }

   public static final Parcelable.Creator<OnlineStreamingPlayback>
   CREATOR = new Parcelable.Creator<OnlineStreamingPlayback>()
   {
      @Override
      public OnlineStreamingPlayback
      createFromParcel(Parcel in)
      {
         return new OnlineStreamingPlayback(in);
      }

      @Override
      public OnlineStreamingPlayback[]
      newArray(int size)
      {
         return new OnlineStreamingPlayback[size];
      }
   };

   @Override
   public boolean
   canRate()
   {
      return false;
   }

   @Override
   public boolean
   canTrim()
   {
      return false;
   }

   @Override
   public boolean
   canShuffle()
   {
      return false;
   }

   @Override
   public boolean
   canQueue()
   {
      return false;
   }

   @Override
   public boolean
   canRepeat()
   {
      return false;
   }

   @Override
   public boolean
   canSetRingtone()
   {
      return false;
   }

   @Override
   public boolean
   canDelete()
   {
      return false;
   }

   @Override
   public boolean
   canScan()
   {
      return false;
   }

   @Override
   public boolean
   next(Context context, boolean roundrobin)
   {
      return false;
   }

   @Override
   public boolean
   prev(Context context, boolean roundrobin)
   {
      return false;
   }

   @Override
   public String
   toString()
   {
      return "OnlineStreamingPlayback=====>";
   }

   @Override
   public boolean
   isContinous()
   {
      return false;
   }
   
   @Override
   public void
   add()
   {
      
   }
}
