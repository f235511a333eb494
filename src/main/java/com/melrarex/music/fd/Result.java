/*
 * One search result, shared per URL: get returns the instance cached in s_results for a URL,
 * creating it on first use, and parsers then fill it through setters. Query sorts lists of results
 * with compareTo, highest score first, and reads url and score to decide whether it is playable or
 * solved. toQuery wraps a result in a new Query already marked as resolved.
 */
package com.melrarex.music.fd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class Result implements Comparable<Result>
{

	private String TAG = "fd--->Result";

	/**
	 * Values for m_type; both constructors start at AUDIO and setType changes it.
	 */
	public static final int AUDIO = 0, VIDEO = 1;

	public static HashMap<String, Result> s_results = new HashMap<String, Result>();

	private String m_rid;
	private String m_url;
	private String m_mimetype;
	private String m_domain;
	private String m_vid;
	private int m_duration;
	private int m_bitrate;
	private int m_size;
	private int m_albumpos;
	private int m_modtime;
	private int m_year;
	private int m_type;
	private float m_score;
	private String m_track;
	private String m_friendlySource;
	private Artist m_artist;
	private Album m_album;
	private int m_trackId;
	private int m_fileId;
	
    private Result()
    {
        m_type = AUDIO;
    }

    private Result( String url )
    {
        m_type = AUDIO;
        m_url = url;
        m_duration = 0;
        m_bitrate = 0;
        m_size = 0;
        m_albumpos = 0;
        m_modtime = 0;
        m_year = 0;
        m_score = 0;
        m_trackId = 0;
        m_fileId = 0;
        m_vid = null;
    }

    // higher scores sort first
    @Override
	public int compareTo( Result r ) throws ClassCastException {
        // The arguments are swapped to reverse the order: this at 0.9 and r at 0.5 gives
        // compare(0.5, 0.9) < 0, so this sorts first; equal scores give 0 and Collections.sort
        // keeps their insertion order.
        float ls = r.score();
        float rs = this.score();
        return Float.compare(ls, rs);
    }

    public static Result get( String url ) {
    	Result r ;
    	// The lookup and the put happen under one lock, so two threads asking for a new url get
    	// the same instance.
    	synchronized ( Result.class) {
            if ( s_results.containsKey( url ) )
                return s_results.get(url);

            r = new Result( url );
            s_results.put(url, r);
            return r;
    	}
    }

    public float score() {
        return  m_score;
    }
    
    public String id() {
        // Assigns a random UUID on first use when no id was set; setRID replaces it.
        if ( m_rid == null || m_rid.isEmpty())  
        	m_rid =  UUID.randomUUID().toString();
        return m_rid;
    }
    
    public boolean isOnline() 	{
    	return false;
    }
    
    public Query toQuery() {
        // An empty qid makes Query.get skip resolving and register the query under a new random
        // id.
        Query query = Query.get( artist().name(), track(), album().name(), "",true);
        ArrayList<Result> rl = new ArrayList<Result>(); 
        // get(m_url) returns the cached entry for this url, which then passes through the query's
        // filter like any new result.
        rl.add( get( m_url ) );
        query.addResults( rl );
        // Marking resolving finished lets a later refreshResults restart it.
        query.setResolveFinished(true);
        return query;
    }
    public Artist artist() {
        return m_artist;
    }
    public Album album() {
        return m_album;
    }
    public String track() {
        return m_track;
    }
    public String url() {
        return m_url;
    }
    public String mimetype() {
        return m_mimetype;
    }
    public String friendlySource() {
        return m_friendlySource;
    }
    public String domain() {
        return m_domain;
    }
    public int duration() {
        return m_duration;
    }
    public int bitrate() {
        return m_bitrate;
    }
    public int size() {
        return m_size;
    }
    public int albumpos() {
        return m_albumpos;
    }
    public int  modificationTime() {
        return m_modtime;
    }
    public int year() {
        return m_year;
    }
    public boolean loved() {
        return false;
    }

    public void statusChanged() {
    }

    public void setScore( float score ) {
        m_score = score;
    }
    
    public void setTrackId( int id ) {
        m_trackId = id;
    }
    
    public void setFileId( int id ) {
        m_fileId = id;
    }
    
    public void setRID( String id ) {
        m_rid =  id;
    }
    
    public void setDomain( String domain ) {
        m_domain = domain ;
    }
    
    public void setFriendlySource( String friendlySource ) {
        m_friendlySource = friendlySource;
    }
    
    public void setArtist( Artist artist ) {
        m_artist =  artist ;
    }
    
    public void setAlbum( Album album ) {
        m_album =  album;
    }
    
    public void setVid( String vid ){
        m_vid = vid;
    }
    public String getVid(){
        return m_vid;
    }
    
    public void setTrack( String track ) {
        m_track = track ;
    }
    
    public void setMimetype( String mimetype ) {
        m_mimetype = mimetype ;
    }
    
    public void setDuration( int duration ) {
        m_duration = duration ;
    }
    
    public void setBitrate( int bitrate ) {
        m_bitrate =  bitrate;
    }
    
    public void setSize( int size ) {
        m_size =  size;
    }
    
    public void setAlbumPos( int albumpos ) {
        m_albumpos =  albumpos ;
    }
    
    public void setModificationTime( int modtime ) {
        m_modtime =  modtime ;
    }
    
    public void setYear( int year ) {
        m_year =year ;
    }

    public void setLoved( boolean loved )
    {
    }
    public void onOffline()
    {
    }
    public void onOnline()
    {
    }
    
    public  int trackId() {
        return m_trackId;
    }
    
    public  int fileId() {
        return m_fileId;
    }
    
    public void setType(int type) {
    	m_type = type;
    }
    
    public int getType() {
    	return m_type;
    }
}
