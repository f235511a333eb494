/*
 * Placeholder on branch issue9 only, for OnlineSearchableActivity, which issue 8 brings in: the
 * charts open it with a search intent, so the class must exist for OnlineFragment and
 * TrackBrowserFragment to compile. It shows the query it was sent and nothing else. Delete this
 * folder (and its source line in pom.xml) when issue 8's activity is merged.
 */
package com.melrarex.music;

import android.app.Activity;
import android.app.SearchManager;
import android.os.Bundle;
import android.widget.TextView;

public class OnlineSearchableActivity extends Activity {

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        TextView query = new TextView(this);
        query.setText(getIntent().getStringExtra(SearchManager.QUERY));
        setContentView(query);
    }
}
