package com.melrarex.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.AutoCompleteTextView;

import com.melrarex.phone.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** The tag editor as the Songs list opens it, acted out on the phone stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = com.melrarex.phone.PhoneContextImpl.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowMetadataTest {

    ByteArrayOutputStream log = new ByteArrayOutputStream();

    @Before
    public void setUp() {
        Device.boot(new PrintStream(log, true));
    }

    void steps(String... lines) {
        for (String line : lines)
            Device.step(line);
    }

    @Test
    public void editorFieldsSuggestCompletions() {
        steps("longtap Lantern Light", "tap Edit song info", "wait 1", "type track_name Tide", "wait 2");
        AutoCompleteTextView title = (AutoCompleteTextView) Device.foreground().findViewById(R.id.track_name);
        System.out.println(log);
        System.out.println("focus " + title.hasFocus() + " wfocus " + title.hasWindowFocus() + " count " + title.getAdapter().getCount() + " showing " + title.isPopupShowing());
        assertTrue(title.isPopupShowing());
        assertEquals("Tidewater", title.getAdapter().getItem(0) == null ? null : ((GoogleSuggestionsAdapter) title.getAdapter()).convertToString((android.database.Cursor) title.getAdapter().getItem(0)));
    }
}
