/*
 * Represents one radio station as a playable source. A station id is turned into a tune-in
 * playlist address, and that playlist is downloaded and parsed to get the stream URL. Every
 * capability flag reports false except the continuous flag. getMetadata reads the stream's own
 * metadata, looks up the album name, and caches the last artist, album and title. getAlbumCover
 * works only from that cache, so it finds nothing until getMetadata has succeeded once. The seven
 * string fields travel through a Parcel in a fixed order, and the image manager does not travel
 * with them.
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ShoutcastPlayback implements LavaAudioInterface, Parcelable{
    private String stationId = null;
    private String stationName = null;
    /**
     * Stays null until generaterealUrl runs. It becomes an empty string when resolution fails.
     */
    private String realUrl = null;
    private String albumartUrl = null;
    /**
     * Together with recentAlbum and recentTitle, this holds the last metadata result. These fields
     * let getMetadata skip repeat album lookups and give getAlbumCover its search terms.
     */
    private String recentArtist = null;
    private String recentAlbum = null;
    private String recentTitle = null;
    /**
     * Not parcelled, so it is created lazily again in getAlbumCover after the object is rebuilt
     * from a Parcel.
     */
    private ImageManager imgr = null;
    
    /**
     * Prefix that getMetadata joins with the station id to form SongInfo.id.
     */
    private String SHOUTCAST_URL = "http://yp.shoutcast.com/sbin/tunein-station.pls?id=";
    
    /**
     * All fields start null. setStationId and then generaterealUrl must run before getPresentUrl
     * can return a stream.
     */
    public ShoutcastPlayback(Context context) {
        stationId = null;
        stationName = null;
        realUrl = null;
        recentArtist = null;
        recentAlbum = null;
        recentTitle = null;
        albumartUrl = null;
    }
    
    /**
     * Reads the fields in exactly the order writeToParcel writes them. Changing either side alone
     * mixes the values up.
     */
    private ShoutcastPlayback(Parcel in) {
        stationId = in.readString();
        stationName = in.readString();
        realUrl = in.readString();
        recentArtist = in.readString();
        recentAlbum = in.readString();
        recentTitle = in.readString();
        albumartUrl = in.readString();
    }
        
    /**
     * Opens a network connection on the calling thread. getRealUrl already maps every failure to
     * an empty string, so realUrl ends up empty rather than null when resolution fails.
     */
    public void generaterealUrl(Context context) {
        
        String SHOUTCAST_URL = "http://yp.shoutcast.com/sbin/tunein-station.pls?id=";
        String stationUrl = SHOUTCAST_URL+this.stationId;
        
        try {
            realUrl =  getRealUrl(context, stationUrl);
        } catch (IOException e) {
            realUrl = "";
        }
        
    }
    
    public void setStationId(String stationId) {
        this.stationId = stationId;
    }
    
    /**
     * When the country code is IN, this also posts an analytics event whose label joins the device
     * id and station name. Any closing parenthesis in that label is replaced by a closing square
     * bracket.
     */
    public void setStationName(String stationName) {
        this.stationName = stationName;
        //if country code is IN
        if(MusicUtils.getCountryCode(MusicUtils.getApplicationContext()).equalsIgnoreCase("IN")) {
            String deviceId = MusicUtils.getUniqueDeviceId(MusicUtils.getApplicationContext());
            String data = "id: "+deviceId+", radio: "+stationName;
            data = data.replace(')', ']');
            MusicUtils.postGAEvent(MusicUtils.getApplicationContext(), "SongsPlayed", "IndiaRadioPlayed", data, 0);
        }
            
    }

    @Override
    public AudioType getType() {
        return AudioType.SHOUTCAST;
    }
    
    /**
     * Always false, which matches canPrevNext returning false. prev does the same.
     */
    @Override
    public boolean next(Context context, boolean toUser){
        
        return false;
    }
    
    @Override
    public boolean prev(Context context, boolean toUser){
        
        return false;
    }
    
    @Override
    public boolean canPause(){
        return false;
    }
    
    @Override
    public boolean canSeek(){
        return false;
    }
    
    @Override
    public boolean canPrevNext(){
        return false;
    }
    
    @Override
    public boolean isContinous() {
        // The only capability flag here that returns true.
        return true;
    }
    
    @Override
    public boolean canScan(){
        return false;
    }

    @Override
    public boolean canShuffle(){
        return false;
    }

    @Override
    public boolean canSetRingtone(){
        return false;
    }

    @Override
    public boolean canDelete(){
        return false;
    }

    @Override
    public boolean canQueue(){
        return false;
    }

    @Override
    public boolean canRepeat(){
        return false;
    }

    @Override
    public boolean canRate(){
        return false;
    }
    
    @Override
    public boolean canTrim(){
        return false;
    }

    @Override
    public void add(){
        
    }

    @Override
    public String getPresentUrl(Context context) {
        // Null and empty both come back as an empty string, so callers never receive null.
        if( realUrl != null && !realUrl.isEmpty()) {
            return realUrl;
        }
        return "";
    }

    @Override
    public SongInfo getMetadata(Context context) {
        
        SongInfo metadata = new SongInfo();
        // Reads the metadata that the stream itself carries at realUrl. refreshMeta does the
        // fetch.
        IcyStreamMeta streammeta = new IcyStreamMeta(realUrl);
        
        try {
            streammeta.refreshMeta();
            metadata.artistName = streammeta.getArtist();
            metadata.title = streammeta.getTitle();
            metadata.id = SHOUTCAST_URL+stationId;
            metadata.albumartUrl = albumartUrl;
            
            // When either value is empty, the album is left empty and no Last.fm request is made.
            if(metadata.artistName.isEmpty() || metadata.title.isEmpty()) {
                metadata.albumName = "";
            } else {
                // Only the same artist and title reuse the cached album name.
                if(metadata.artistName.equals(recentArtist) && metadata.title.equals(recentTitle)) {
                    metadata.albumName = recentAlbum;
                } else {
                    // The network lookup runs only when the artist and title pair changes. For
                    // example, a first poll of A and B queries Last.fm, and a second poll of A and
                    // B reuses recentAlbum.
                    SimpleLastFmAPI api = new SimpleLastFmAPI(context);
                    metadata.albumName = api.getAlbumNameFromTrack(metadata.artistName, metadata.title);
                }
            }
        } catch(Exception e) {
            // Any failure returns null and leaves the cached fields from the last success
            // untouched. That includes a null artist or title hitting isEmpty.
            e.printStackTrace();
            return null;
        }
        
        // The cache is filled before the title falls back to the station name. This way
        // recentTitle holds the stream's own title, and album art is never searched by the station
        // name.
        recentArtist = metadata.artistName;
        recentAlbum = metadata.albumName;
        recentTitle = metadata.title;
        
        if( metadata.title == null || metadata.title.equals("") ) {
            // Only the returned SongInfo gets the station name. This keeps the display from
            // showing an empty title.
            metadata.title = stationName;
        }
        
        return metadata;
    }
    
    @Override
    public Bitmap getAlbumCover(Context context) {
        if(imgr == null){
            // The image manager is created on first use and reused on later calls.
            imgr = MusicUtils.getImageManager(context, "Shoutcast");
        }
        
        String albumname = recentAlbum;
        String artist = recentArtist;
        String title = recentTitle;
        
        if(title == null) {
            // getMetadata has not succeeded yet, so there is nothing to search by.
            return null;
        }
        
        Bitmap albumcover = null;
        
        try {
            
            // The bracket pattern is greedy and removes everything from the first opening bracket
            // to the last closing one. For example, "Song (Live) [Edit]" becomes "Song ". Artist
            // is non-null here, because getMetadata caches only after both values passed isEmpty.
            title = title.replaceAll("<unknown>", "").replaceAll("[\\[\\(\\{](.*)[\\)\\}\\]]","").replaceAll("Unknown","");
            artist = artist.replaceAll("<unknown>", "").replaceAll("AUTO DJ BUD","").replaceAll("[\\[\\(\\{](.*)[\\)\\}\\]]","");

            StringOptimize optimize = new StringOptimize();
            title = optimize.optimizeStringSimple(title);
            artist = optimize.optimizeStringSimple(artist);
            
           //If simplelastFmApi fails, use Google image search
            if(!(title.isEmpty()) && !(artist.isEmpty()) && albumname != null && !albumname.isEmpty()) {
                SimpleLastFmAPI mlastfm = new SimpleLastFmAPI(context);
                
                if(albumcover==null){
                    String albumurlStr = mlastfm.getAlbumCoverFromTrack(artist, title, "mega");
                    if(albumurlStr==null)
                        albumurlStr = mlastfm.getAlbumCoverFromTrack(artist, title, "extralarge");
                    if(albumurlStr==null)
                        albumurlStr = mlastfm.getAlbumCoverFromTrack(artist, title, "large");

                    if(albumurlStr!= null){
                        // A cached image is used directly. Otherwise putCustom loads it, and if it
                        // is still absent a second putCustom is tried, after which get is used
                        // without a further check. albumartUrl is set in every branch, even when
                        // the bitmap comes back null.
                        if(imgr.contains(albumurlStr)) {
                            albumcover = imgr.get(albumurlStr);
                            albumartUrl = albumurlStr;
                        } else {
                            imgr.putCustom(albumurlStr,MusicUtils.DEFAULT_MEGA_IMAGE_WIDTH,MusicUtils.DEFAULT_MEGA_IMAGE_HEIGHT);
                            if(imgr.contains(albumurlStr)) {
                                albumcover = imgr.get(albumurlStr);
                                albumartUrl = albumurlStr;
                            } else {
                                imgr.putCustom(albumurlStr,MusicUtils.DEFAULT_MEGA_IMAGE_WIDTH,MusicUtils.DEFAULT_MEGA_IMAGE_HEIGHT);
                                albumcover = imgr.get(albumurlStr);
                                albumartUrl = albumurlStr;
                            }
                        }
                    }
                }
                mlastfm.finish();  
            }           
            // Second fallback, used when Last.fm was skipped or gave no bitmap. With artist X and
            // title Y, the query is "X Y album cover", at large size with safe search on.
            if(albumcover == null && !title.isEmpty() && !artist.isEmpty()) {
                GoogleImageSearch gis = new GoogleImageSearch(context);

                gis.setImageSize("large");
                gis.setSafeSearch("active");
                gis.googleImageSearch(artist+" "+title+" album cover");
                String albumurlStr;
                try {
                    // The first result is tried first. If that step throws, the catch tries the
                    // second result. That second attempt has no guard of its own, so a failure
                    // there jumps to the outer catch and skips the title-only search.
                    albumurlStr = gis.getURL(1);
                    if(albumurlStr != null) {
                        if(imgr.contains(albumurlStr)) {
                            albumcover = imgr.get(albumurlStr);
                            albumartUrl = albumurlStr;
                        } else {
                            imgr.putCustom(albumurlStr,MusicUtils.DEFAULT_MEGA_IMAGE_WIDTH,MusicUtils.DEFAULT_MEGA_IMAGE_HEIGHT);
                            if(imgr.contains(albumurlStr)) {
                                albumcover = imgr.get(albumurlStr);
                                albumartUrl = albumurlStr;
                            } else {
                                imgr.putCustom(albumurlStr,MusicUtils.DEFAULT_MEGA_IMAGE_WIDTH,MusicUtils.DEFAULT_MEGA_IMAGE_HEIGHT);
                                albumcover = imgr.get(albumurlStr);
                                albumartUrl = albumurlStr;
                            }
                        }
                    }
                } catch(Exception e) {
                    albumurlStr = gis.getURL(2);
                    if(albumurlStr != null) {
                        if(imgr.contains(albumurlStr)) {
                            albumcover = imgr.get(albumurlStr);
                            albumartUrl = albumurlStr;
                        } else {
                            imgr.putCustom(albumurlStr,MusicUtils.DEFAULT_MEGA_IMAGE_WIDTH,MusicUtils.DEFAULT_MEGA_IMAGE_HEIGHT);
                            if(imgr.contains(albumurlStr)) {
                                albumcover = imgr.get(albumurlStr);
                                albumartUrl = albumurlStr;
                            } else {
                                imgr.putCustom(albumurlStr,MusicUtils.DEFAULT_MEGA_IMAGE_WIDTH,MusicUtils.DEFAULT_MEGA_IMAGE_HEIGHT);
                                albumcover = imgr.get(albumurlStr);
                                albumartUrl = albumurlStr;
                            }
                        }
                    }
                }                
                gis.finish();
            } 
            // Last fallback searches by the cleaned title alone. It also covers the case where
            // cleaning left the artist empty.
            if(albumcover == null && !title.isEmpty()) {
                GoogleImageSearch gis = new GoogleImageSearch(context);

                gis.setImageSize("large");
                gis.setSafeSearch("active");
                gis.googleImageSearch(title);
                String albumurlStr;
                try {
                    albumurlStr = gis.getURL(1);
                    if(albumurlStr != null) {
                        if(imgr.contains(albumurlStr)) {
                            albumcover = imgr.get(albumurlStr);
                            albumartUrl = albumurlStr;
                        } else {
                            imgr.putCustom(albumurlStr,MusicUtils.DEFAULT_MEGA_IMAGE_WIDTH,MusicUtils.DEFAULT_MEGA_IMAGE_HEIGHT);
                            if(imgr.contains(albumurlStr)) {
                                albumcover = imgr.get(albumurlStr);
                                albumartUrl = albumurlStr;
                            } else {
                                imgr.putCustom(albumurlStr,MusicUtils.DEFAULT_MEGA_IMAGE_WIDTH,MusicUtils.DEFAULT_MEGA_IMAGE_HEIGHT);
                                albumcover = imgr.get(albumurlStr);
                                albumartUrl = albumurlStr;
                            }
                        }
                    }
                } catch(Exception e) {
                    albumurlStr = gis.getURL(2);
                    if(albumurlStr != null) {
                        if(imgr.contains(albumurlStr)) {
                            albumcover = imgr.get(albumurlStr);
                            albumartUrl = albumurlStr;
                        } else {
                            imgr.putCustom(albumurlStr,MusicUtils.DEFAULT_MEGA_IMAGE_WIDTH,MusicUtils.DEFAULT_MEGA_IMAGE_HEIGHT);
                            if(imgr.contains(albumurlStr)) {
                                albumcover = imgr.get(albumurlStr);
                                albumartUrl = albumurlStr;
                            } else {
                                imgr.putCustom(albumurlStr,MusicUtils.DEFAULT_MEGA_IMAGE_WIDTH,MusicUtils.DEFAULT_MEGA_IMAGE_HEIGHT);
                                albumcover = imgr.get(albumurlStr);
                                albumartUrl = albumurlStr;
                            }
                        }
                    }
                }                
                gis.finish();
            } 
        } catch (Exception e){
            // Any exception ends the lookup, and whatever bitmap was already found is returned,
            // possibly null.
            e.printStackTrace();
        }
        return albumcover;
    }
    
    @Override
    public int describeContents() {
        // The Parcel holds only strings and no file descriptors, so there are no special contents
        // to flag.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Seven strings are written in a fixed order that the private Parcel constructor reads
        // back. The image manager is not written.
        dest.writeString(stationId);
        dest.writeString(stationName);
        dest.writeString(realUrl);
        dest.writeString(recentArtist);
        dest.writeString(recentAlbum);
        dest.writeString(recentTitle);
        dest.writeString(albumartUrl);
    }
    
    /**
     * Parcelable requires this public static field in order to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<ShoutcastPlayback> CREATOR = 
        new Parcelable.Creator<ShoutcastPlayback>() {

        @Override
        public ShoutcastPlayback createFromParcel(Parcel in) {
            return new ShoutcastPlayback(in);
        }

        @Override
        public ShoutcastPlayback[] newArray(int size) {
            return new ShoutcastPlayback[size];
        }
    };
    
    /**
     * Downloads the playlist to the fixed cache file playlist.pls, overwriting it on each call. It
     * then parses that file as PLS and returns the first entry's URL. Any exception returns an
     * empty string, so the declared IOException does not arise from this body.
     */
    public String getRealUrl(Context context, String url) throws IOException {
        
        String realurl;
        
        try {
            InputStream textstream =  new URL(url).openConnection().getInputStream();
            
            File playlistfile = new File(context.getCacheDir(), "playlist.pls");
            
            FileOutputStream outFile = null;
            try {
                outFile = new FileOutputStream(playlistfile);
                byte[] buffile = new byte[4336];
                // The reply may come in several reads.
                int numreadfile;
                while ((numreadfile = textstream.read(buffile)) != -1)
                    outFile.write(buffile, 0, numreadfile);
            } finally {
                // The output file and the network stream are both closed even when a read or write
                // fails partway.
                if (outFile != null)
                    outFile.close();
                textstream.close();
            }
            
            PlayListFile play_list_file = PlayListFactory.create("application/pls", playlistfile);
            play_list_file.parse();
            // An empty error text means the parse worked, and the first entry is taken. An empty
            // entry list throws at getFirst, and the outer catch then returns an empty string.
            if(play_list_file.errors() == "")
                realurl = play_list_file.play_list().m_entries.getFirst().m_url_string;
            else
                realurl = "";
        } catch (Exception e) {
            realurl = "";
            e.printStackTrace();
        }
        return realurl;
    }    
}
