/*
 * Exposes host functions to JavaScript resolver scripts run by Rhino. Under Rhino's defineClass
 * convention, jsConstructor becomes the script-side constructor and each jsFunction_ method
 * becomes a function scripts can call. Scripts hand found items back as script values. The add
 * methods unwrap them, read the JSON text for a "qid" and a "results" array, and turn the array
 * into Track or Result lists with the static parsers. Those lists go to Tunnel.instance() under
 * that qid; track results are reported from a daemon thread, the others on the calling script
 * thread.
 */
package com.melrarex.music.fd;

import android.util.Patterns;
import android.webkit.MimeTypeMap;

import com.melrarex.music.OnlineResults;
import com.melrarex.parsers.ScriptValueConverter;
import com.melrarex.utils.LavaUtils;

import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.json.JsonParser;

public class JavaScriptResolverHelper extends ScriptableObject {

	private static final String TAG = "fd--->JavaScriptResolverHelper";
	private String m_scriptPath;
	private ArrayList<OnlineResults> results = null;

	public JavaScriptResolverHelper() {
	}

	/**
	 * Rhino calls this when a script constructs the object; the path given here is what
	 * jsFunction_resolverData reports later.
	 */
	public void jsConstructor( String scriptPath ) {
        m_scriptPath = scriptPath;
    }
	
	@Override
    public String getClassName() {
        return "JavaScriptResolverHelper";
    }

    public void addCustomUrlHandler( String protocol, String callbackFuncName )
    {
    }

    /**
     * Returns Rhino objects and arrays rather than org.json types, built on the Context already
     * entered on the calling thread; a parse error prints the stack trace and returns null.
     */
    public Object jsFunction_JSONParse( String json )
    {
        Context cx = Context.getCurrentContext();
        Scriptable scope = cx.initStandardObjects();
        JsonParser jsonParser = new JsonParser(cx, scope);
        Object ret = null;
        try {
            ret = jsonParser.parseValue( json );
        } 
        catch ( Exception e ) {
            e.printStackTrace();
        }
        return ret;
    }
    
    
    public void jsFunction_log(String logString) {
    }

    public class ResolverResult
    {
        String scriptPath;
        String config;
    }

    public ResolverResult jsFunction_resolverData()
    {
        ResolverResult r = new ResolverResult();
        r.scriptPath = m_scriptPath;
        r.config = null;
        return r;
    }

    // parse a ResolverTrackVariantList
    public static ArrayList<Track> parseTrackVariantList(JSONArray resolverTracks) {
    	// A missing key or wrong type in any element throws, and the method then returns null
    	// rather than the tracks parsed so far, so one bad entry drops the whole batch.
    	ArrayList<Track> tracks = new ArrayList<Track>();
        try
        {
            for (int i = 0; i < resolverTracks.length(); i++) {
				JSONObject e = resolverTracks.getJSONObject(i);
				String name = e.getString("track");
				String album = e.getString("album");
				String url = e.getString("url");
				ArrayList<String> artists = new ArrayList<String>();
				JSONArray artistsArray = e.getJSONArray("artists");
				for (int j = 0; j < artistsArray.length(); j++) {
					artists.add(artistsArray.getString(j));
				}
				tracks.add(new Track(name,artists,album,url));
			}	
        }
        
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
        return tracks;
    }

    // parse a ResolverResultVariantList
    public static ArrayList<Result> parseResultVariantList(JSONArray resolverResult)
    {

        // Keys url, track and source are required in every element, and a missing one ends in null
        // for the whole batch. Artist, album, bitrate, duration and mimetype get defaults when
        // absent, and extension is needed only when mimetype is missing.
        ArrayList<Result> results = new ArrayList<Result>();
        try
        {
            Result rp;

            for (int i = 0; i < resolverResult.length(); i++) {
                JSONObject e = resolverResult.getJSONObject(i);

                // Result.get returns the cached instance for a url, so a url seen in an earlier
                // batch reuses that object and the setters below overwrite its fields.
                rp = Result.get(e.getString("url"));
                Artist ap;
                try
                {
                    ap = Artist.get(e.getString("artist"), null, false);
                    rp.setArtist(ap);
                }
                catch ( Exception err )
                {
                    ap = Artist.get( "", null, false);
                    rp.setArtist(ap);
                }
                
                try
                {
                    rp.setAlbum(Album.get(ap, e.getString("album"), null));
                }
                catch (Exception er )
                {
                    rp.setAlbum( Album.get(ap, "", null));
                }
                
                
                rp.setTrack(e.getString("track"));

                try
                {
                    rp.setBitrate(e.getInt("bitrate"));
                }
                catch ( Exception er )
                {
                    rp.setBitrate(128);
                }
                // A new random id is set on each parse, even when Result.get handed back an
                // instance that already had one.
                rp.setRID(UUID.randomUUID().toString());
                rp.setFriendlySource(e.getString("source"));
                
                try
                {
                    rp.setDuration( e.getInt("duration"));
                }
                catch (Exception er )
                {
                    rp.setDuration( 0);
                }
                
                
                try
                {
                    rp.setMimetype( e.getString("mimetype"));
                }
                catch ( Exception er )
                {
                    MimeTypeMap map = MimeTypeMap.getSingleton();
                    // MimeTypeMap returns null for an extension it does not know; a missing
                    // extension key throws out of this catch and ends the whole parse with null.
                    rp.setMimetype( map.getMimeTypeFromExtension( e.getString("extension")) );
                }
                
                // Calculate the tld
                try
                {
                    // If encoding or URL parsing throws, only the domain stays unset; the result
                    // is still added below.
                    URL url = new URL( LavaUtils.urlEncode( rp.url() ) );
                    String fullDomain = url.getHost();

                    if ( Patterns.IP_ADDRESS.matcher(fullDomain).matches())
                    {
                        rp.setDomain(fullDomain);
                    }
                    else
                    {
                        // Numeric hosts were kept whole above; other hosts keep their last two
                        // labels, so media.cdn.example.com gives example.com, while example.com
                        // and localhost stay as they are.
                        String domains[] = fullDomain.split("\\.");
                        rp.setDomain( domains != null && domains.length > 2
                                ? domains[domains.length - 2] + "." + domains[domains.length - 1]
                                : fullDomain );
                    }
                }
                catch ( Exception ee )
                {
                    ee.printStackTrace();
                }
                results.add(rp);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }

        return results;
    }

    /**
     * The unwrapped value's toString must be JSON text. One malformed track makes
     * parseTrackVariantList return null, and that null is what reportTracks receives; a missing
     * qid or results key only prints the stack trace.
     */
    public void jsFunction_addTracks(Object trackresult) {
		try {
			Object track = ScriptValueConverter.unwrapValue(trackresult);
			JSONObject container = new JSONObject(track.toString());
			String qid = container.getString("qid");
			JSONArray 	resolverTracks = container.getJSONArray("results");
			ArrayList<Track> tracks = parseTrackVariantList(resolverTracks);
			Tunnel.instance().reportTracks(qid, tracks);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
    
    public void jsFunction_addAlbums(Object albumresult) {
		try {
			
			Object album = ScriptValueConverter.unwrapValue(albumresult);
			JSONObject container = new JSONObject(album.toString());
			String qid = container.getString("qid");
			JSONArray 	resolverAlbums = container.getJSONArray("results");
			ArrayList<Album> albums = null;
			Tunnel.instance().reportAlbums(qid, albums);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
    public void jsFunction_addTopTracks(Object tracks) {
 		
 	}
    
    public void jsFunction_addTrackResults(Object res)
    {
    		// The work moves to a daemon thread so the script's call returns at once; results are
    		// reported off the script thread, and two calls may report in either order.
    		Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						Object result = ScriptValueConverter.unwrapValue(res);
						JSONObject container = new JSONObject(result.toString());
						JSONArray resolverResult = container.getJSONArray("results");
						String qid = container.getString("qid");
						ArrayList<Result>  results  = parseResultVariantList(resolverResult);
						Tunnel.instance().reportResults(qid, results);
						
					} catch (Exception e) {
						e.printStackTrace();
					
					}
					
				}
			});
    		t.setDaemon(true);
    		t.start();
    		
    }

    // Returns md5 in hex format.
    public String jsFunction_md5(String toDigest) {
        MessageDigest m = null;
        try {
            m = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // getBytes uses the platform default charset, so text outside ASCII is hashed as encoded
        // by that charset.
        byte[] bytes = toDigest.getBytes();
        m.update(bytes, 0, bytes.length);
        // Signum 1 keeps a digest with its top bit set positive; toString(16) drops leading zeros,
        // so a digest whose first byte is 0x0f gives 31 digits before the padding below.
        String md5 = new BigInteger(1, m.digest()).toString(16);
        // keep the leading zeros of the 32 digit hex form
        while (md5.length() < 32) {
            md5 = "0" + md5;
        }
        return md5;
    }

    public String hmac(String key, String baseString) {
        return "";
    }

    boolean fakeEnv()
    {
        return false;
    }

    String compress(String content)
    {
        return "";
    }

    String readCompressed(String file)
    {
        return "";
    }

    String readBase64(String file)
    {
        return "";
    }

    String readRaw(String file)
    {
        return "";
    }
}
