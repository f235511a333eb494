/*
 * Wraps an Echo Nest API client to look up similar artists, an artist's top tracks, similar
 * tracks, an artist picture and a biography, converting library objects into the app's own Artist
 * and Track types. Most lookups first search for the artist by name with a single result and use
 * that top match's ID or buckets. Null or empty names raise IllegalArgumentException. An
 * EchoNestException is printed and turned into a null return, while a name with no match yields an
 * empty list or a null string.
 */
package com.melrarex.music.simpleechonestapi;

import android.content.Context;

import com.echonest.api.v4.Biography;
import com.echonest.api.v4.EchoNestAPI;
import com.echonest.api.v4.EchoNestException;
import com.echonest.api.v4.Image;
import com.echonest.api.v4.Params;
import com.echonest.api.v4.Song;
import com.echonest.api.v4.SongParams;
import com.melrarex.music.MusicUtils;
import com.melrarex.music.fd.Track;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class SimpleEchonestApi implements MusicUtils.Defs {

	private static final String TAG = "SIMPLE_ECHONEST";
	
	/**
	 * Passed to both the send and receive trace setters of the client in the constructor.
	 */
	private static boolean trace = true;
	
	private Context context = null;
    private EchoNestAPI en = null;
	
	/** Basic Api entry point to talk with the echonest API **/
    public SimpleEchonestApi(Context context) {
        this.context=context;
        en = new EchoNestAPI("YOUR_ECHONEST_API_KEY");

        en.setTraceRecvs(trace);
        en.setTraceSends(trace);
        en.setMinCommandTime(0);
    }
    
    public void finish() {
    }
       
    
    /**
     * Returns up to 15 similar artists of the best name match, each with its first image URL or a
     * null URL. The list is empty when no artist matches and null on an API error.
     */
    public ArrayList<com.melrarex.music.fd.Artist> getSimilarArtists(String artist) {

		if ((artist == null) || artist.isEmpty()) { 
			throw new IllegalArgumentException("artistname is empty or null");
		}
		ArrayList<com.melrarex.music.fd.Artist> results = new ArrayList<com.melrarex.music.fd.Artist>();
		try {
            Params p = new Params();
            p.add("name",artist);
            p.add("results",1);
            p.set("bucket","images");
            List<com.echonest.api.v4.Artist> artists = en.searchArtists(p);
            if (artists.size() > 0) {
            	com.echonest.api.v4.Artist a = artists.get(0);
            	Params q = new Params();
                q.add("id",a.getID());
                q.set("bucket","images");
                // The similar-artist request also asks for the images bucket so that the loop
                // below can read each artist's images.
                q.add("results",15);

                List<com.echonest.api.v4.Artist> simAs = en.getSimilarArtists(q);
                Iterator<com.echonest.api.v4.Artist> i = simAs.iterator();
                while (i.hasNext()) {
                	com.echonest.api.v4.Artist simA = i.next();
                	String name = simA.getName();
                	List<Image> images = simA.getImages();
                	String url = null;
                	if (images != null && images.size() > 0) {
                		url = images.get(0).getURL();
                	}
                	com.melrarex.music.fd.Artist res = com.melrarex.music.fd.Artist.get(name, url, false);
                	results.add(res);
                }
            }
        } catch (EchoNestException e) {
            e.printStackTrace();
            results = null;
        }
		return results;
    }

    /**
     * Builds a list of the artist's hottest songs, at most 50, sorted by hotttnesss descending,
     * keeping one Track per title.
     */
    public ArrayList<Track> getTopTracks(String artist) {
		if ((artist == null) || artist.isEmpty()) { 
			throw new IllegalArgumentException("artistname is empty or null");
		}
		ArrayList<Track> results = new ArrayList<Track>();
        Params p = new Params();
        p.add("name",artist);
        p.add("results",1);

        try {
            List<com.echonest.api.v4.Artist> artists = en.searchArtists(p);
            if (artists.size()>0) {
                com.echonest.api.v4.Artist a = artists.get(0);

                Params q = new Params();
                q.set("artist_id",a.getID());
                q.set("results",50);
                q.add("sort","song_hotttnesss-desc");
                q.add("bucket","tracks");
                q.add("bucket","id:7digital-US");
                List<Song> songs = en.searchSongs(q);
                Iterator<Song> it = songs.iterator();
                HashSet<String> uniqueSongs = new HashSet<String>();
                while (it.hasNext()) {
                	Song s = it.next();
                	String title = s.getTitle();
                	// Titles are compared lowercased, so "Hello" and "hello" count as one song and
                	// only the earlier, higher-ranked one is kept.
                	if(uniqueSongs.contains(title.toLowerCase()) == false) {
                		uniqueSongs.add(title.toLowerCase());
                		String artistname = s.getArtistName();
                		String url = s.getCoverArt();
                		// The release image is what ends up as the Track's image URL.
                		url= s.getReleaseImage();
                		ArrayList<String> ars = new ArrayList<String>(1);
                	    ars.add(artistname);
                	    Track track = new Track(title, ars, null, url);
                		results.add(track);
                	}
                }
            }
        } catch (EchoNestException e) {
            e.printStackTrace();
            results = null;
        }
		return results;
    }

    /**
     * Unlike the other list lookups, returns null rather than an empty list when the service finds
     * no similar songs. Each Track gets the song's cover art through setUrl.
     */
    public ArrayList<Track> getSimilarTracks(String track, String artist) {
		if ((artist == null) || artist.isEmpty()
				|| (track == null) || track.isEmpty()) { 
			throw new IllegalArgumentException("artist/track name is empty or null");
		}
		ArrayList<Track> results = null;

		try{		
	    	SongParams p = new SongParams();
			p.setArtist(artist);
			p.setTitle(track);
			// Searches by artist and title in one request, with no prior ID lookup.
			List <Song> tr = en.similarSongs(p);
	    	if (tr == null || tr.size() == 0) {
	    		return null;
	    	}			
			//Create the Track
			results = new ArrayList<Track>(); 
			for(int i=0; i< tr.size();i++) {
				String name = tr.get(i).getTitle();
				String artistName = tr.get(i).getArtistName();
				ArrayList<String> artists = new ArrayList<String>(1);
				artists.add(artistName);
				Track newtrack = new Track(name, artists, null, null);
				newtrack.setUrl(tr.get(i).getCoverArt());
				results.add(newtrack);
			}
		}catch(EchoNestException e) {
			results = null;
			e.printStackTrace();
	   }		
	    
	    return results;
	}
	
	
	/**
	 * Returns the first image URL of the best name match, or null when there is no match, no
	 * images or an API error.
	 */
	public String getArtistPicture(String artistname) {
		if ((artistname == null) || artistname.isEmpty()) { 
			throw new IllegalArgumentException("artistname is empty");
		}
		String url = null;
		ArrayList<Track> results = new ArrayList<Track>();
		try {
            Params p = new Params();
            p.add("name",artistname);
            p.add("results",1);
            p.set("bucket","images");
            List<com.echonest.api.v4.Artist> artists = en.searchArtists(p);
            if (artists.size() > 0) {
            	com.echonest.api.v4.Artist a = artists.get(0);
            	List<Image> images = a.getImages();
            	if (images != null && images.size() > 0) {
            		url =  images.get(0).getURL();
            	}
            }
        } catch (EchoNestException e) {
            e.printStackTrace();
            url = null;
        }
		return url;
	 }

	/**
	 * Returns the longest biography text of the best name match, or null when none is found or on
	 * an API error.
	 */
	public String getArtistBio(String artistname) {
		if ((artistname == null) || artistname.isEmpty()) { 
			throw new IllegalArgumentException("artistname is empty");
		}
		String bio = null;
		ArrayList<Track> results = new ArrayList<Track>();
		try {
            Params p = new Params();
            p.add("name",artistname);
            p.add("results",1);
            p.set("bucket","biographies");
            List<com.echonest.api.v4.Artist> artists = en.searchArtists(p);
            if (artists.size() > 0) {
            	com.echonest.api.v4.Artist a = artists.get(0);
            	List<Biography> b_bio = a.getBiographies();
            	if (b_bio == null) {
            		bio = null;
            	} else {
	            	for (Iterator iterator = b_bio.iterator(); iterator.hasNext();) {
						Biography biography = (Biography) iterator.next();
						String new_text = biography.getText();
						// we need to store the longest bio
						if (bio != null && new_text != null && new_text.length() >= bio.length()) {
							bio = new_text;
						} else if(bio == null){
							bio = new_text;
						}
					}
            	}
            }
        } catch (EchoNestException e) {
            e.printStackTrace();
            bio = null;
        }
		return bio;
	}

}
