/*
 * Shows a fixed list of five radio options and turns each tap into opening a station screen or,
 * for search, a text dialog. Rows 1, 2 and 4 need online services, so when those are off a tap
 * only shows a toast. The options menu adds one settings entry with id 14. That same number is
 * matched when the menu is prepared, matched again when the entry is tapped, and used as the
 * request code when the settings screen is started.
 */
package com.melrarex.music;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public class ShoutcastOptionsFragment extends SherlockListFragment implements OnItemClickListener, MusicUtils.Defs {


    private static final String TAG = "ShoutcastOptionsFragment";
    private ListView mListView;
    ArrayAdapter<String> adapter;
    private String shoutcastUrl = null;   
    /**
     * Array positions are the case numbers in onItemClick. Reordering or inserting an entry
     * changes which screen each row opens and which rows are gated on online services.
     */
    private String[] mShoutcastOptions = {"Favourite Stations","Top Stations", "All Genres", "Recently Listened To","Search SHOUTcast Radio"};   

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance when the host activity is re-created, so fields survive a
        // rotation instead of being rebuilt from scratch.
        setRetainInstance(true);
        // While this screen is shown, the hardware volume keys adjust the music stream rather than
        // the ringer.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC); 
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);     
        // getListView is called later, and a list fragment finds its list by the platform list id,
        // so this layout must contain a ListView with that id.
        return inflater.inflate(R.layout.online_search_results, null);
        
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);           
        setHasOptionsMenu(true);
        // getListView only works once the view has been created, which is why the list is wired
        // here and not in onCreate.
        mListView = getListView();
        mListView.setOnItemClickListener(this);               
        // Must run before setAdapter, because adapter stays null until initListView builds it.
        initListView();
        mListView.setAdapter(adapter);
    }

    private void initListView() {
        /*--------------------------- Assign data to ListView ---------------------------*/  
        adapter = new ArrayAdapter<String>(getActivity(), R.layout.mylist,mShoutcastOptions);
    }
 
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
              
        // Only positions 1, 2 and 4 fetch from the directory, so only they are blocked offline.
        // For example, an offline tap on All Genres (2) shows the toast, while Recently Listened
        // To (3) still opens.
        if(!MusicUtils.shouldUseOnlineServices(getActivity()) && (position==1||position==2||position==4)){
            Toast.makeText(getActivity(), MusicUtils.getOnlineErrorMessage(getActivity()), Toast.LENGTH_SHORT).show();
        }
        else{
        switch(position){
            case 0:
                Intent intent = new Intent(getActivity(), RecentStationsPlaylist.class);
                // The playlist extra picks which stored list RecentStationsPlaylist shows. Case 3
                // opens the same activity with recentList instead.
                intent.putExtra("playlist", "favoriteList");
                startActivity(intent);
                break;
            case 1:
                Intent it = new Intent(getActivity(), TopRadioStations.class);
                // TopRadioStations loads whatever request URL arrives in shoutcast_url. Case 4
                // reuses the same activity with a search URL.
                it.putExtra("shoutcast_url", "http://api.shoutcast.com/legacy/Top500?f=json&k=YOUR_SHOUTCAST_API_KEY&limit=100");
                startActivity(it);
                break; 
            case 2:
                Intent i = new Intent(getActivity(), AllGenres.class);
                startActivity(i);
                break;      
            case 3:
                Intent ni = new Intent(getActivity(), RecentStationsPlaylist.class);
                ni.putExtra("playlist", "recentList");
                startActivity(ni);
                break;
            case 4:
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                final EditText input = new EditText(getActivity());     
                alert.setTitle(R.string.searchtitle);
                alert.setView(input);
                   
                alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Online state is checked again when Ok is pressed, since it can change while
                    // the dialog is open.
                    if(!MusicUtils.shouldUseOnlineServices(getActivity()))
                        Toast.makeText(getActivity(), MusicUtils.getOnlineErrorMessage(getActivity()), Toast.LENGTH_SHORT).show();
                    else{ 
                        // The text is URL-encoded, as the genre is. Example: "  r&b  pop " gives
                        // "r%26b%20%20pop", because trim removes only the outer spaces.
                        String value = Uri.encode(input.getText().toString().trim());
                        Intent in = new Intent(getActivity(), TopRadioStations.class);
                        // The encoded term is appended last, so it forms the whole search
                        // parameter value.
                        String shoutcasturl = "http://api.shoutcast.com/legacy/stationsearch?k=YOUR_SHOUTCAST_API_KEY&search="+value;
                        in.putExtra("shoutcast_url", shoutcasturl); 
                        startActivity(in);
                    }
                }
                });
                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
                dialog.cancel();
                }
                });
                alert.show();
            
                break;
        } 
        
        }      
    }   

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuinflater) { 
        super.onCreateOptionsMenu(menu, menuinflater); 
        // Id 14 is a literal shared by onPrepareOptionsMenu and onOptionsItemSelected. Changing it
        // here without the other two breaks the lookup and the tap handling.
        menu.add(0, 14, 0, R.string.setting); 
              
    } 
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) { 
        // findItem gives null when the menu holds no item with id 14, so the title is reset only
        // when the item exists.
        MenuItem item = menu.findItem(14);
        if (item != null) { 
            item.setTitle(R.string.setting); 
        }
        super.onPrepareOptionsMenu(menu);
    } 
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case 14:
                Intent intent = new Intent();
                intent.setClass(getActivity(), MusicSettings.class);
                // The request code is the same literal 14 as the menu item id.
                startActivityForResult(intent, 14);
                result = true;
                break; 
            default:
                // Any id other than 14 goes to the superclass, whose answer is returned unchanged.
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
