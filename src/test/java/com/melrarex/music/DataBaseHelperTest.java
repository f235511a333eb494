package com.melrarex.music;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataBaseHelperTest implements DataBaseHelperInterface {

    private static ContentValues album(String name, String url) {
        ContentValues values = new ContentValues();
        values.put(ALBUM_NAME, name);
        values.put(ALBUM_URL, url);
        return values;
    }

    @Test
    public void anAlbumAddedAgainInOtherCaseReplacesTheOldRow() {
        SQLiteDatabase db = new DataBaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        long first = db.insert(ALBUMS_TABLE_NAME, null, album("Night Roads", "http://images.example/a.png"));
        db.insert(ALBUMS_TABLE_NAME, null, album("Salt and Silver", "http://images.example/b.png"));
        long again = db.insert(ALBUMS_TABLE_NAME, null, album("NIGHT ROADS", "HTTP://IMAGES.EXAMPLE/A.PNG"));

        Cursor c = db.query(ALBUMS_TABLE_NAME, new String[] { ID, ALBUM_NAME }, null, null, null, null, ID);
        assertEquals(2, c.getCount());
        c.moveToLast();
        assertEquals(again, c.getLong(0));
        assertEquals("NIGHT ROADS", c.getString(1));
        assertEquals(true, again > first);
        c.close();
    }
}
