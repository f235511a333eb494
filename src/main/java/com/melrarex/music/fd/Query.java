/*
 * Models one search: by artist, track and album, by full text, or a tops query with neither. The
 * static get methods build a query and hand it to Tunnel.instance().resolve. Resolvers then feed
 * it through addResults, addTracks, addAlbums and addArtists. These change its lists under the
 * query's own lock and notify the callbacks registered on FreeDownloads.singleton with the qid.
 * After each change to results, checkResults recomputes the playable and solved flags, and losing
 * playability can restart resolving through refreshResults.
 */
package com.melrarex.music.fd;

import com.melrarex.utils.LevenshteinDistance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

public class Query {

	private String TAG = "fd--->Query";

	/**
	 * Registry by id. Only the artist/track/album get adds to it.
	 */
	static HashMap<String, Query> s_queries = new HashMap<String, Query>();

	private String m_qid;
	private String m_fullTextQuery;
	/**
	 * Plain copies set by updateSortNames, either the artist, album and track or the full text in
	 * all three; howSimilar compares results against these.
	 */
	private String m_artistSortname, m_albumSortname, m_trackSortname;
	private String m_artist,m_album,m_track;

	private String m_resultHint;
	private int m_albumpos;
	private int m_duration;

	private boolean m_resolveFinished, m_solved, m_playable;

	ArrayList<Resolver> m_resolvers;

	private ArrayList<Artist> m_artists;

	private ArrayList<Album> m_albums;

	private ArrayList<Track> m_tracks;

	private ArrayList<Result> m_results;

	private boolean m_topsQuery = false;

	private Query()
	{

	}
	/**
	 * With no artist, track, album or full text, all sort names stay null, so howSimilar scores
	 * every result 0 for a tops query.
	 */
	public Query(String qid) {
		// very special query for getting tops
		m_qid = qid;
		m_topsQuery = true;
		init();
	}

	public Query(String query, String qid) {
		m_qid = qid;
		m_fullTextQuery = query;
		// init runs after the fields are set because its updateSortNames copies them into the sort
		// names.
		init();
		if (!qid.isEmpty()) {
		}
	}

	public Query(String artist, String track, String album, String qid,boolean solve) {
		m_qid = qid;
		m_artist = artist;
		m_album = album;
		m_track = track;
		init();
	}
	
	/**
	 * Creates a tops query and starts resolving it.
	 * 
	 * @param qid
	 * @return null if qid is null or empty
	 */
	public static Query get(String qid) {
		Query q = null;
		if (qid != null && !qid.isEmpty()) {
			q = new Query(qid);
			synchronized (Query.class) {
				Tunnel.instance().resolve(q, true, false);
			}
		}
		return q;
	}

	public static Query get(String artist, String track, String album, String qid,boolean solve) {
		if (qid.isEmpty()) // queries without an id are never resolved automatically
			solve = false;

		// The registry key is q.id(), so an empty qid is replaced here by a random UUID and the
		// query keeps that id afterwards; put replaces any query held under the same id.
		Query q = new Query(artist, track, album, qid, solve);
		synchronized (Query.class) {
			s_queries.put(q.id(), q);
			if (solve) {
				Tunnel.instance().resolve(q, true, false);
			}
			return q;
		}
	}

	/**
	 * Full-text queries are not put in s_queries and are resolved without holding Query.class.
	 */
	public static Query get(String query, String qid) {
		Query q = new Query(query, qid);
		if (!qid.isEmpty()) {
			Tunnel.instance().resolve(q, true, false);
		}
		return q;
	}

	/**
	 * Returns the internal list itself, which addResults, removeResult and onResultStatusChanged
	 * change under this query's lock.
	 */
	public ArrayList<Result> results() {
		synchronized (this) {
			return m_results;
		}
	}

	public int numResults() {
		synchronized (this) {
			return m_results.size();
		}
	}

	public String id() {
		// An empty id is replaced once by a random UUID, so later calls return that same value.
		if (m_qid.isEmpty()) {
			m_qid = UUID.randomUUID().toString();
		}
		return m_qid;
	}

	public boolean solved() {
		return m_solved;
	}

	public boolean playable() {
		return m_playable;
	}

	public String fullTextQuery() {
		return m_fullTextQuery;
	}
	
	public boolean isTopsQuery()
	{
		return m_topsQuery;
	}

	public boolean isFullTextQuery() {
		return m_fullTextQuery != null && !m_fullTextQuery.isEmpty();
	}

	public boolean resolvingFinished() {
		return m_resolveFinished;
	}

	/**
	 * Returns 0 unless the result's artist and track are non-empty, its album is non-null, the
	 * query's artist and album sort names are non-null and its track sort name is non-empty. Each
	 * part is (longest length minus edit distance) over the longest length, weighted 4 for artist,
	 * 1 for album and 5 for track. Example: abba against abba gives 1 and waterloo against waterlo
	 * gives 7/8. An empty query album counts as 1, so the score is (4 + 1 + 4.375) / 10 = 0.9375.
	 */
	public float howSimilar(Result r) {
		float dcart, dcalb, dctrk, res;
		String rArtistname = r.artist().sortname();
		String rAlbumname = r.album().name();
		String rTrackname = r.track();

		if (rArtistname != null && !rArtistname.isEmpty() && rAlbumname != null && rTrackname != null && !rTrackname.isEmpty()
				&& m_artistSortname != null && m_albumSortname != null && m_trackSortname != null && !m_trackSortname.isEmpty()) {
			int artdist = levenshtein(m_artistSortname, rArtistname);
			int albdist = levenshtein(m_albumSortname, rAlbumname);
			int trkdist = levenshtein(m_trackSortname, rTrackname);
	
			int mlart = Math.max(m_artistSortname.length(), rArtistname.length());
			int mlalb = Math.max(m_albumSortname.length(), rAlbumname.length());
			int mltrk = Math.max(m_trackSortname.length(), rTrackname.length());
	
			dcart = (float) (mlart - artdist) / (float) mlart;
			dcalb = (float) (mlalb - albdist) / (float) mlalb;
			dctrk = (float) (mltrk - trkdist) / (float) mltrk;
	
			// For a full-text query all three sort names hold the same text, so the best single
			// match is returned instead of a weighted mix.
			if (isFullTextQuery())
				return Math.max(Math.max(dcart, dcalb), dctrk);
	
			// Not full text query
			if (m_albumSortname.isEmpty()) // the album may be unknown
				dcalb = 1.0f;
	
			res = (4.0f * dcart + dcalb + 5.0f * dctrk) / 10.0f;
		} else {
			res = 0.0f;
		}
		
		return res;
	}

	/**
	 * Each setter re-derives the sort names; for a full-text query they stay the full text
	 * whatever is set.
	 */
	public void setArtist(String artist) {
		m_artist = artist;
		updateSortNames();
	}

	public void setAlbum(String album) {
		m_album = album;
		updateSortNames();
	}

	public void setTrack(String track) {
		m_track = track;
		updateSortNames();
	}

	public void setResultHint(String resultHint) {
		m_resultHint = resultHint;
	}

	public void setDuration(int duration) {
		m_duration = duration;
	}

	public void setAlbumPos(int albumpos) {
		m_albumpos = albumpos;
	}

	@Override
	public String toString() {
		if (!isFullTextQuery())
			return "Query : " + id() + " " + artist() + " " + track();
		else
			return "Query : " + id() + "  Fulltext:" + fullTextQuery();
	}

	public String resultHint() {
		return m_resultHint;
	}

	public String artistSortname() {
		return m_artistSortname;
	}

	public String albumSortname() {
		return m_albumSortname;
	}

	public String trackSortname() {
		return m_trackSortname;
	}

	public String artist() {
		return m_artist;
	}

	public String album() {
		return m_album;
	}

	public String track() {
		return m_track;
	}

	public int duration() {
		return m_duration;
	}

	public int albumpos() {
		return m_albumpos;
	}

	public void setResolveFinished(boolean resolved) {
		m_resolveFinished = resolved;
	}

	public void solvedStateChanged( boolean state ) {}
	public void playableStateChanged( boolean state ) {}
	public void resultsChanged( ) {}
	public void resultsRemoved( ArrayList<Result> result ) {}

	/**
	 * Runs inside addTracks' lock, so callbacks execute holding this query's monitor; they get
	 * m_qid rather than id(), so a query whose empty id was never generated passes an empty
	 * string.
	 */
	public void tracksAdded( ArrayList<Track> tracks ) {
		
		 for (FreeDownloadsCallbacks callback : FreeDownloads.singleton.getCallbacks()) {
			 TracksAddedCallback tracksAddedCallback = callback.tracksAddedCallback;
			 if(tracksAddedCallback != null) {
				 tracksAddedCallback.tracksAdded(m_qid, tracks);
			 }
		 }	
		
	}

	public void albumsAdded( ArrayList<Album> albums ) {
		 for (FreeDownloadsCallbacks callback : FreeDownloads.singleton.getCallbacks()) {
			  AlbumsAddedCallback albumsAdded = callback.albumsAddedCallback;
			 if(albumsAdded != null) {
				 albumsAdded.albumsAdded(m_qid, albums);
			 }
		 }	
	}

	public void artistsAdded( ArrayList<Artist> artists ){}
	/**
	 * hasResults is not passed on; each searchCompletedCallback receives only the qid.
	 */
	public void resolvingFinished( boolean hasResults ) {
		
	 for (FreeDownloadsCallbacks callback : FreeDownloads.singleton.getCallbacks()) {
		 SearchCompletedCallback searchCompleted = callback.searchCompletedCallback;
		 if(searchCompleted != null)
			 searchCompleted.searchCompleted(m_qid);
	 }	
	}

	public ArrayList<Resolver> resolvedBy() {
		return m_resolvers;
	}

	/**
	 * Re-sorts because the order depends on scores that may just have changed, then re-derives the
	 * flags.
	 */
	public void onResultStatusChanged() {
		synchronized (this) {
			if (m_results.size() != 0) {
				Collections.sort(m_results);
			}

			checkResults();
			resultsChanged();
		}
	}
	
	/**
	 * Restarts resolving on this query if resolving had finished
	 */
	public void refreshResults() {
		// Does nothing while resolving is still running. It resolves this instance, which full-text
		// and tops queries need: s_queries holds only artist/track/album ones.
		if (m_resolveFinished) {
			// The flag is cleared first, so a second call during this round does nothing and
			// onResolvingFinished can fire again when the round ends.
			m_resolveFinished = false;
			Tunnel.instance().resolve(this, true, false);
		}
	}
	/**
	 * Only the results kept by Filter.filterResults are stored, while the callbacks below receive
	 * newresults as passed in.
	 */
	public void addResults( ArrayList<Result> newresults ) {
		ArrayList<Result>  filteredResults = Filter.filterResults(newresults);

		synchronized ( this ) { 
			m_results.addAll( filteredResults );
			// compareTo orders by descending score, so index 0 holds the best result after each
			// add.
			Collections.sort(m_results);

			for (Result r : newresults )
			{
			}

			checkResults();
			
			for (FreeDownloadsCallbacks callback : FreeDownloads.singleton.getCallbacks()) {
				ResultsAddedCallback resultsAdded = callback.resultsAddedCallback;
				 
				 if(resultsAdded != null) {
					 resultsAdded.resultsAdded(m_qid, newresults);
				 }
			 }	
			
			 
		}
	}

	void removeResult(Result result) {
		synchronized ( this ) { 
			m_results.remove(result);
			
			ArrayList<Result> results = new ArrayList<Result>();
			results.add(result);
			resultsRemoved(results);
			checkResults();
		}

	}

	void addAlbums( ArrayList<Album> newalbums ) {
		synchronized ( this ) { 

			m_albums.addAll( newalbums );
			albumsAdded( newalbums );
		}
	}

	void addTracks( ArrayList<Track> newtracks ) {
		synchronized ( this ) { 
			m_tracks.addAll( newtracks );
			tracksAdded( newtracks );
		}
	}

	void addArtists( ArrayList<Artist> newartists ) {
		synchronized ( this ) { 
			m_artists.addAll( newartists );
			artistsAdded( newartists );
		}
	}
	

	void onResolvingFinished() {
		synchronized ( this ) { 
			// The guard makes the notification fire once per resolving round; m_solved is what is
			// passed as hasResults.
			if ( !m_resolveFinished ) {
				m_resolveFinished = true;
				m_resolvers.clear();

				resolvingFinished( m_solved );
			}
		}
	}

	void onResolverAdded() {
		// Only unsolved queries are refreshed, and refreshResults itself skips a query that is
		// still resolving.
		if ( !solved() ) {
			refreshResults();
		}
	}

	void onResolverRemoved( ) {
		if ( !solved() ) {
			refreshResults();
		}
	}

	private void init() {
		m_resolveFinished = false;
		m_solved = false;
		m_playable = false;
		m_duration = -1;
		m_albumpos = 0;

		m_resolvers = new ArrayList<Resolver>();

		m_artists = new ArrayList<Artist>();
		m_albums = new ArrayList<Album>();
		m_tracks = new ArrayList<Track>();
		m_results = new ArrayList<Result>();

		updateSortNames();
	}

	public void setCurrentResolver(Resolver resolver) {
		// Appends rather than replaces; a null entry is kept and currentResolver skips it.
		m_resolvers.add(resolver);
	}

	// the most recently added non-null resolver
	public Resolver currentResolver( ) {
		// Scans from the end: for [A, B, null] it skips index 2 and returns B, and an empty or
		// all-null list gives null.
		int x = m_resolvers.size();

		while ( --x >= 0 ) {
			Resolver resolver = m_resolvers.get(x);
			if ( resolver != null )
				return resolver;
		}

		return null;
	}

	private void clearResults( )
	{
		// Iterates a copy because removeResult removes from m_results, and removing while
		// iterating the live list would throw ConcurrentModificationException.
		for (Result rp : new ArrayList<Result>(m_results)) {
			removeResult(rp);
		}
	}

	private void checkResults() {
		boolean solved = false;
		boolean playable = false;

		// A score must exceed 0.99 to solve the query, so 0.995 counts and exactly 0.99 does not.
		for ( Result r: m_results ) {
			// A result with a URL can be played.
			if ( r.url() != null )
				playable = true;
			if ( r.score() > 0.99f )
				solved = true;
		}

		// We no longer play a query that used to be
		// playable when it is no more
		if ( m_playable && !playable )
			refreshResults();

		// The refresh above runs before m_playable changes, and each hook fires only when its flag
		// actually flips.
		if ( m_playable != playable ) {
			m_playable = playable;
			playableStateChanged( m_playable );
		}

		if ( m_solved != solved ) {
			m_solved = solved;
			solvedStateChanged( m_solved );
		}
	}

	private void updateSortNames() {
		if (isFullTextQuery()) {
			m_artistSortname = m_fullTextQuery;
			m_albumSortname = m_fullTextQuery;
			m_trackSortname = m_artistSortname;
		} else {
			m_artistSortname = m_artist;
			m_albumSortname = m_album;
			m_trackSortname = m_track;
		}
	}

	private static int levenshtein( String source, String  target ) {
		return LevenshteinDistance.computeLevenshteinDistance(source, target);
	}

}
