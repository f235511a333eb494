/*
 * Answers music queries by asking a YouTube search content provider for matching videos and
 * turning each returned row into a video Result. resolve reports through Tunnel under the query's
 * id. It sends an empty list for queries that are not full-text or when the provider returns no
 * cursor, and reports nothing for a null query.
 */
package com.melrarex.music.fd.resolvers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.melrarex.music.fd.Album;
import com.melrarex.music.fd.Artist;
import com.melrarex.music.fd.Query;
import com.melrarex.music.fd.Resolver;
import com.melrarex.music.fd.Result;
import com.melrarex.music.fd.Tunnel;

import java.util.ArrayList;

/** Resolves full-text queries through the YouTube search content provider. */
public class YouTubeResolver extends Resolver {

	private static final String TAG = "YouTubeResolver";
	private static final String name = "YouTube";
	private static final int weight = 80;
	private static final int timeout = 5;
	
	/**
	 * Needed for content resolver access in resolve; set once by the constructor.
	 */
	private Context mContext = null;

    public YouTubeResolver (Context c) {
    	this.mContext = c;
    }
    
	@Override
	public String name() { return name; }
	
	@Override
	public int weight() { return weight; }
	
	@Override
	public int timeout() { return timeout; } 
	
	@Override
	public String type() { return "music"; }
	
	@Override
    public int version() { return 1; }
	
	@Override
    public void resolve(Query query) {
		if(query != null) {
			ArrayList<Result> results = new ArrayList<Result>();

			if(query.isFullTextQuery() == false) {
        		// Only full-text queries are handled; report no results otherwise
				
                Tunnel.instance().reportResults(query.id(), results);
			} else {
	    		// The query text is URI-encoded so that spaces and slashes stay inside the single
	    		// last path segment.
	    		final Uri uri =  Uri.parse("content://com.melrarex.music.YouTubeSearchProvider/search_query/" + Uri.encode(query.fullTextQuery()));
	            // Asks only for the vid, url and title columns, filtered to the music category and
	            // the "1,6" format value.
	            final Cursor cursor = mContext.getContentResolver().query(
	            		uri, 
	            		new String[]{"vid", "url", "title"}, 
	    		  		"category=? AND format=?", 
	    		  		new String[] {"music", "1,6"}, 
	    		  		null);
	            if(cursor != null) {
		            // The count check keeps an empty cursor from reading row data; after that,
		            // moveToFirst with do/while visits each row once.
		            if(cursor.getCount() > 0) {
		            	cursor.moveToFirst();
		            	do {
		            		String vid = 	cursor.getString(cursor.getColumnIndex("vid")),
		            			   url = 	cursor.getString(cursor.getColumnIndex("url")),
		            			   title = 	cursor.getString(cursor.getColumnIndex("title"));
		            		Result res = Result.get(url);
		            		// The provider gives no artist or album, so every result gets the same
		            		// fixed unknown artist and album.
		            		Artist art = Artist.get("Unknown Artist", null, false);
		            		Album alb = Album.get(art,"Unknown Album", null);
		            		res.setAlbum(alb);
		            		res.setArtist(art);
		            		res.setDomain("youtube.com");
		            		res.setType(Result.VIDEO);
		            		res.setVid(vid);
		            		res.setTrack(title);
		            		results.add(res);
		            	} while(cursor.moveToNext());
		            }
		            // Closed only after all rows have been copied into results.
		            cursor.close();
	            }
	            Tunnel.instance().reportResults(query.id(), results);
			}
		}
    }
}
