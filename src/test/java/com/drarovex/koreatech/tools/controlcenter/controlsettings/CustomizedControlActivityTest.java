/*
 * Tests the customize-controls screen. rcvDefaultApps shows the chosen control entries, and
 * rcvAllApps shows the remaining built-ins and installed launcher apps. The chosen list is saved
 * as Gson JSON under DEFAULT_APP_LIST_DB in shared preferences. Helpers open the activity and wait
 * for its load to hide the loading view, read row labels, press a row's add/remove button, and
 * decode the saved list into identifiers. The tests cover the four-to-eight bounds, restoring a
 * saved list, labels that are styled text, drag reordering through ItemMoveCallback, and a notice
 * shown only on the first visit.
 */
package com.drarovex.koreatech.tools.controlcenter.controlsettings;

import static com.drarovex.koreatech.tools.controlcenter.TestSupport.idle;
import static com.drarovex.koreatech.tools.controlcenter.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarovex.koreatech.tools.controlcenter.R;
import com.drarovex.koreatech.tools.controlcenter.TestSupport;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The customize-controls screen: the default list, the other apps, add, remove, reorder. */
@RunWith(RobolectricTestRunner.class)
public class CustomizedControlActivityTest {

    private static CustomizedControlActivity open() throws InterruptedException {
        // visible() attaches the window so the RecyclerViews lay out rows and view holders exist
        // for the helpers below.
        CustomizedControlActivity activity = Robolectric.buildActivity(CustomizedControlActivity.class).setup().visible().get();
        View loading = activity.findViewById(R.id.loading_container);
        // Polls until the loading container turns INVISIBLE, then idle() runs what was posted, so
        // both lists are filled before any assertion.
        waitFor(() -> loading.getVisibility() == View.INVISIBLE);
        idle();
        return activity;
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // findViewHolderForAdapterPosition returns null for a row that is not laid out, so
            // this helper assumes every row fits on screen.
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            names.add(((TextView) holder.itemView.findViewById(R.id.tvAppName)).getText().toString());
        }
        return names;
    }

    private static void press(RecyclerView list, int position) {
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.imAddRemove).performClick();
        // 100 ms of looper time lets the click's list updates and save run before the next read.
        TestSupport.idleFor(100);
    }

    private static List<String> saved() {
        String json = RuntimeEnvironment.getApplication()
                .getSharedPreferences(CustomizedControlActivity.DEFAULT_APP_LIST_PREF, Context.MODE_PRIVATE)
                .getString(CustomizedControlActivity.DEFAULT_APP_LIST_DB, null);
        // item.name holds the identifier, such as default_flash, not the label shown in the row,
        // such as Flashlight.
        List<AppItem> items = new Gson().fromJson(json, new TypeToken<List<AppItem>>() {
        }.getType());
        List<String> names = new ArrayList<>();
        for (AppItem item : items) {
            names.add(item.name);
        }
        return names;
    }

    @Test
    public void addAndRemoveMoveItemsBetweenTheListsWithinFourToEight() throws InterruptedException {
        // Three launcher apps give the other list enough rows for four adds and one refused add.
        TestSupport.installActivity("com.example.notes", TestSupport.launcherFilter());
        TestSupport.installActivity("com.example.mail", TestSupport.launcherFilter());
        TestSupport.installActivity("com.example.maps", TestSupport.launcherFilter());
        CustomizedControlActivity activity = open();
        RecyclerView defaults = activity.findViewById(R.id.rcvDefaultApps);
        RecyclerView others = activity.findViewById(R.id.rcvAllApps);
        // A fresh install starts with these four built-ins, the minimum allowed.
        assertEquals(Arrays.asList("Flashlight", "Screenshot", "Camera", "Clock"), names(defaults));
        assertEquals(Arrays.asList("Screen record", "Calculator"), names(others).subList(0, 2));

        // Removing from a list of four is refused with the min_default_app toast, and the count
        // stays at 4.
        press(defaults, 0);
        assertEquals("at least four stay", RuntimeEnvironment.getApplication().getString(R.string.min_default_app),
                ShadowToast.getTextOfLatestToast());
        assertEquals(4, defaults.getAdapter().getItemCount());

        int others0 = others.getAdapter().getItemCount();
        // Each press takes the current top row of the other list, so the first two adds are Screen
        // record then Calculator, and defaults grow 4 → 8.
        for (int i = 0; i < 4; i++) {
            press(others, 0);
        }
        assertEquals(8, defaults.getAdapter().getItemCount());
        assertEquals(others0 - 4, others.getAdapter().getItemCount());
        // Added items are appended after the four originals in the order they were pressed.
        assertEquals(Arrays.asList("default_flash", "default_screenshot", "default_camera", "default_clock",
                "default_record", "default_calculator"), saved().subList(0, 6));
        // Cleared so the next toast check cannot pass on an older toast.
        ShadowToast.reset();
        // A fifth add at eight is refused with max_default_app, and nothing more is saved.
        press(others, 0);
        assertEquals("at most eight", RuntimeEnvironment.getApplication().getString(R.string.max_default_app),
                ShadowToast.getTextOfLatestToast());
        assertEquals(8, saved().size());

        // Position 4 is Screen record, the first item added; removing it saves 7 entries and puts
        // it back at the top of the other list.
        press(defaults, 4);
        assertEquals(7, saved().size());
        assertEquals("a removed item goes to the top of the other list", "Screen record", names(others).get(0));
    }

    @Test
    public void savedDefaultsAreShownAndKeptOutOfTheOtherList() throws InterruptedException {
        TestSupport.installActivity("com.example.notes", TestSupport.launcherFilter());
        // Saves a list whose order differs from the built-in order and includes an installed app,
        // before the activity opens.
        RuntimeEnvironment.getApplication()
                .getSharedPreferences(CustomizedControlActivity.DEFAULT_APP_LIST_PREF, Context.MODE_PRIVATE).edit()
                .putString(CustomizedControlActivity.DEFAULT_APP_LIST_DB, new Gson().toJson(Arrays.asList(
                        new AppItem(0, CustomizedControlActivity.DEFAULT_APP_RECORD, "Screen record", R.drawable.ic_splash),
                        new AppItem(1, "com.example.notes", "Notes", -1),
                        new AppItem(0, CustomizedControlActivity.DEFAULT_APP_CLOCK, "Clock", R.drawable.ic_clock),
                        new AppItem(0, CustomizedControlActivity.DEFAULT_APP_FLASH, "Flashlight", R.drawable.ic_flash))))
                .commit();
        CustomizedControlActivity activity = open();
        // The saved order, not the built-in order, decides the rows of the default list.
        assertEquals(Arrays.asList("Screen record", "Notes", "Clock", "Flashlight"),
                names(activity.findViewById(R.id.rcvDefaultApps)));
        List<String> others = names(activity.findViewById(R.id.rcvAllApps));
        assertEquals(Arrays.asList("Camera", "Screenshot", "Calculator"), others.subList(0, 3));
        // Besides the three built-ins only this app's own launcher entry is left.
        assertEquals("an app in use is not offered again", 4, others.size());
    }

    @Test
    public void anAppWithAStyledLabelIsOfferedUnderItsText() throws InterruptedException {
        SpannableString label = new SpannableString("Notes");
        // The bold span covers all five characters, so the label reaches the activity as styled
        // text rather than a plain String.
        label.setSpan(new StyleSpan(Typeface.BOLD), 0, 5, 0);
        TestSupport.installActivity("com.example.notes", label, TestSupport.launcherFilter());
        CustomizedControlActivity activity = open();
        // toString drops spans, so this checks that an app with a styled label is listed at all
        // and under its plain text.
        assertTrue(names(activity.findViewById(R.id.rcvAllApps)).contains("Notes"));
    }

    @Test
    public void aDragReordersTheSavedListAndRemoveFollowsTheDraggedRow() throws InterruptedException {
        CustomizedControlActivity activity = open();
        RecyclerView defaults = activity.findViewById(R.id.rcvDefaultApps);
        // Adding the top other item gives five defaults: flash, screenshot, camera, clock, record.
        press(activity.findViewById(R.id.rcvAllApps), 0);
        // The callback is built directly on the adapter, and a drag is simulated by calling
        // select, move and clear in the order a touch helper would.
        ItemMoveCallback callback = new ItemMoveCallback((DefaultAppAdapter) defaults.getAdapter());
        RecyclerView.ViewHolder dragged = defaults.findViewHolderForAdapterPosition(0);
        callback.onSelectedChanged(dragged, androidx.recyclerview.widget.ItemTouchHelper.ACTION_STATE_DRAG);
        // Moving row 0 onto row 2 turns flash, screenshot, camera into screenshot, camera, flash,
        // as the saved list confirms.
        callback.onMove(defaults, dragged, defaults.findViewHolderForAdapterPosition(2));
        callback.clearView(defaults, dragged);
        idle();
        assertEquals(Arrays.asList("default_screenshot", "default_camera", "default_flash", "default_clock",
                "default_record"), saved());

        // Position 2 now holds flash, the dragged row, so removing it shows that positions follow
        // the move rather than the original layout.
        press(defaults, 2);
        assertEquals(Arrays.asList("default_screenshot", "default_camera", "default_clock", "default_record"), saved());
    }

    @Test
    public void theNoticeShowsOnTheFirstVisitOnlyAndTheAdsFallBack() throws InterruptedException {
        CustomizedControlActivity activity = open();
        // The first open shows a notice dialog.
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(notice);
        assertTrue(notice.isShowing());
        // mInterstitialAd is private, so it is read by reflection; the check expects it to be set
        // once the activity has opened.
        assertNotNull("the Facebook load failed, so AdMob is set up",
                ReflectionHelpers.getField(activity, "mInterstitialAd"));
        notice.dismiss();

        // Reset so that the second open is judged only by dialogs it creates itself.
        ShadowAlertDialog.reset();
        open();
        // No dialog on the second open, so the first visit is remembered beyond the activity that
        // showed the notice.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }
}
