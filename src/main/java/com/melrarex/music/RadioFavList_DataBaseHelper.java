/*
 * Opens radiofavlist.sqlite at version 2 and creates two tables with the same layout. favlist
 * holds favourite stations and recentlist holds recent ones. Each has an autoincrement _ID and a
 * station name and station id that are both NOT NULL and UNIQUE, so a station can appear only once
 * per table. onCreate runs only when the file does not exist yet. onUpgrade is empty, so a
 * database created under an earlier version keeps whatever tables it already had.
 */
package com.melrarex.music;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RadioFavList_DataBaseHelper extends SQLiteOpenHelper
{
   private static final int DATABASE_VERSION = 2;
   private static final String DATABASE_NAME = "radiofavlist.sqlite";
   
   /**
    * The recent table reuses STATION_NAME and STATION_ID, so both tables can be read with the same
    * column constants.
    */
   public static final String FAVLIST_TABLE_NAME = "favlist";
   public static final String FAVLIST_ID = "_ID";
   public static final String STATION_NAME = "station_name";
   public static final String STATION_ID = "station_id";
   
   public static final String RECENTLIST_TABLE_NAME = "recentlist";
   public static final String RECENTLIST_ID = "_ID";
   
   // Database creation sql statement
   public static final String FAVLIST_TABLE_CREATE = "CREATE TABLE " + FAVLIST_TABLE_NAME + 
                                                     " (" +
                                                     FAVLIST_ID + " integer primary key autoincrement, " +
                                                     STATION_NAME + " TEXT NOT NULL UNIQUE, " +
                                                     STATION_ID + " TEXT NOT NULL UNIQUE);";

   public static final String RECENTLIST_TABLE_CREATE = "CREATE TABLE " + RECENTLIST_TABLE_NAME + 
                                                        " (" +
                                                        RECENTLIST_ID + " integer primary key autoincrement, " +
                                                        STATION_NAME + " TEXT NOT NULL UNIQUE, " +
                                                        STATION_ID + " TEXT NOT NULL UNIQUE);";
   
   public RadioFavList_DataBaseHelper(Context context)
   {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
   }
   
   @Override
   public void
   onCreate(SQLiteDatabase database)
   {
      // Both tables are created together; an insert repeating an existing name or station id in
      // either table violates its UNIQUE constraint.
      database.execSQL(FAVLIST_TABLE_CREATE);
      database.execSQL(RECENTLIST_TABLE_CREATE);
   }

   @Override
   public void
   onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
   {
      // Nothing is migrated on upgrade
   }   

}
