/*
 * Checks that MusicAppChoosenActivity lists only apps that can open audio files and that every
 * row's chosen mark stays hidden until a row is tapped. A tap stores that app's name in shared
 * preferences, and a tap on another row moves the mark to it. Fake apps are installed with intent
 * filters, then the test waits for the loading view to hide before reading rows.
 */
package com.drarovex.koreatech.tools.controlcenter.controlsettings;

import static com.drarovex.koreatech.tools.controlcenter.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.drarovex.koreatech.tools.controlcenter.R;
import com.drarovex.koreatech.tools.controlcenter.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The music app chooser: apps that open audio, a tap saves one and moves the mark. */
@RunWith(RobolectricTestRunner.class)
public class MusicAppChoosenActivityTest {

    private static void installPlayer(String packageName) {
        // The filter matches VIEW intents for file-scheme audio in the default category, the kind
        // of app the chooser should list.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("file");
        try {
            // addDataType throws a checked exception for a malformed type; with a fixed type this
            // cannot happen, so it is rethrown as an AssertionError.
            filter.addDataType("audio/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        TestSupport.installActivity(packageName, filter);
    }

    private static int markAt(RecyclerView list, int position) {
        // Reads the visibility of the chosen mark on the row at that position; the row must be
        // laid out.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.cbChosen).getVisibility();
    }

    @Test
    public void aTapSavesTheMusicAppAndMovesTheMark() throws InterruptedException {
        installPlayer("com.example.player");
        installPlayer("com.example.radio");
        // An app with only a launcher filter, which must stay out of the list.
        TestSupport.installActivity("com.example.notes", TestSupport.launcherFilter());
        MusicAppChoosenActivity activity = Robolectric.buildActivity(MusicAppChoosenActivity.class).setup().visible().get();
        View loading = activity.findViewById(R.id.loading_container);
        waitFor(() -> loading.getVisibility() == View.INVISIBLE);
        // 100 ms of looper time after loading lets the rows bind before their marks are read.
        TestSupport.idleFor(100);
        RecyclerView list = activity.findViewById(R.id.rcvAllApps);
        assertEquals("only apps that open audio", 2, list.getAdapter().getItemCount());
        assertEquals(View.GONE, markAt(list, 0));
        assertEquals(View.GONE, markAt(list, 1));

        // The tap saves under a fixed preferences file and key, and the expected name comes from
        // the adapter's own list, so the test does not depend on row order.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        TestSupport.idleFor(100);
        String chosen = RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.drarovex.androidtools.colorfulphonecall.defaultvalues", Context.MODE_PRIVATE)
                .getString("com.drarovex.androidtools.controlcenter.control.music.app.pkg", "");
        assertEquals(((MusicAppAdapter) list.getAdapter()).appList.get(1).name, chosen);
        assertEquals(View.GONE, markAt(list, 0));
        assertEquals(View.VISIBLE, markAt(list, 1));

        // Tapping row 0 shows its mark and hides row 1's, so only one row is marked at a time.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        TestSupport.idleFor(100);
        assertEquals(View.VISIBLE, markAt(list, 0));
        assertEquals(View.GONE, markAt(list, 1));
        assertNotNull("the Facebook load failed, so AdMob is set up",
                ReflectionHelpers.getField(activity, "mInterstitialAd"));
    }
}
