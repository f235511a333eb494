/*
 * Plays a single audio file given by the "savePath" extra. Once the music service binds, the
 * activity finds the external MediaStore audio row whose data path equals that path. If exactly
 * one row matches, that id is played as a one-song list. It then finishes, whether or not anything
 * played. onDestroy releases the binding, and the search key opens SearchActivity instead.
 */
package com.melrarex.music;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;

public class PlayFileActivity extends Activity
{
   private MusicUtils.ServiceToken mToken;
   private String mSavePath;
   /**
    * -1 means no unique MediaStore row matched, and playback is skipped.
    */
   private long songId = -1;

   @Override
   public boolean
   onSearchRequested()
   {
      Intent intent = new Intent();
      intent.setClass(this, SearchActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                      Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      // Starts SearchActivity for result with request code 500 and returns false, so no other
      // search UI is started.
      startActivityForResult(intent, 500);
      return false;
   }

   @Override
   public void
   onCreate(Bundle icicle)
   {
      super.onCreate(icicle);
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      Bundle bundle = getIntent().getExtras();
      // Read before binding, because the connection callback relies on it.
      mSavePath = bundle.getString("savePath");

      mToken = MusicUtils.bindToService(this, new ServiceConnection()
      {
         @Override
         public void
         onServiceConnected(ComponentName name, IBinder obj)
         {
            Activity activity = PlayFileActivity.this;
            String[] cols = new String[]
            {
               MediaStore.Audio.Media._ID
            };

            String selection = MediaStore.Audio.Media.DATA + "=?";
            String[] selectionArgs = new String[]
            {
               String.valueOf(mSavePath)
            };
            Cursor cursor = MusicUtils.query(activity, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols, selection,
                  selectionArgs, null);
            try
            {
               if(cursor != null)
               {
                  // Zero matches, or two rows with the same path, leave songId at -1.
                  if(cursor.getCount() == 1)
                  {
                     cursor.moveToFirst();
                     songId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                  }
               }
            }
            finally
            {
               if(cursor != null)
                  cursor.close();
               cursor = null;
            }
            
            // debug: walks the whole media table
            cursor = MusicUtils.query(activity, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
            try
            {
               if(cursor != null)
               {
                  if(cursor.getColumnCount() > 0)
                  {
                     cursor.moveToFirst();
                     for(int i = 0; i < cursor.getCount(); i++)
                     {
                        cursor.moveToNext();
                     }
                  }
               }
            }
            finally
            {
               if(cursor != null)
                  cursor.close();
               cursor = null;
            }
            if(songId != -1)
               MusicUtils.playAll(activity, new long[]
               {
                  songId
               }, 0);
            // Finishes in every case, so the activity only exists while the service connects.
            finish();
         }

         @Override
         public void
         onServiceDisconnected(ComponentName name)
         {

         }
      });
   }

   @Override
   public void
   onDestroy()
   {
      // mToken is null if binding did not return a token, so there is nothing to unbind.
      if(mToken != null)
         MusicUtils.unbindFromService(mToken);
      super.onDestroy();
   }
}
