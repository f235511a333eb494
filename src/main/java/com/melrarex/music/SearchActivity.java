/*
 * Applies the theme before super.onCreate, then wires up the query field, whose completions come
 * from GoogleSuggestionsAdapter. The keyboard's search action and the search button both call
 * search. search sends the trimmed text as SearchManager.QUERY in an ACTION_SEARCH intent
 * restricted to this app's package, then closes this screen.
 */
package com.melrarex.music;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * The search box: suggests completions as the user types and, on submit, sends ACTION_SEARCH
 * with the query within the app.
 */
public class SearchActivity extends SherlockActivity {

    private AutoCompleteTextView mQuery;

    @Override
    public void onCreate(Bundle icicle) {
        // Set before super.onCreate and setContentView so the inflated views pick up the chosen
        // theme.
        MusicUtils.onActivityCreateSetTheme(this);
        super.onCreate(icicle);
        setContentView(R.layout.search);
        getSupportActionBar().setTitle(R.string.searchtitle);
        mQuery = (AutoCompleteTextView) findViewById(R.id.search_query);
        mQuery.setAdapter(new GoogleSuggestionsAdapter(this, null));
        mQuery.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false for other editor actions leaves their default handling in place.
                if (actionId != EditorInfo.IME_ACTION_SEARCH)
                    return false;
                search();
                return true;
            }
        });
        findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
    }

    private void search() {
        final String query = mQuery.getText().toString().trim();
        // A blank or whitespace-only query does nothing and the screen stays open.
        if (query.length() == 0)
            return;
        // setPackage restricts the intent to this app's activities.
        startActivity(new Intent(Intent.ACTION_SEARCH).setPackage(getPackageName()).putExtra(SearchManager.QUERY, query));
        // Finishing the activity means Back does not return to the search box.
        finish();
    }
}
