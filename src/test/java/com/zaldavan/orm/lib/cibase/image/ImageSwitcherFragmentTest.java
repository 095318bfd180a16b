/*
 * Tests the in-app gallery picker ImageSwitcherFragment, hosted in NtFragActivity, using JPEGs
 * inserted into MediaStore by addPicture. openGallery passes the multi-select flag and the maximum
 * as extras and waits until the grid lists something. tap clicks a grid position, and choice
 * checks that the activity finished with RESULT_OK and returns the chosen paths from
 * "extra_first". The tests cover filtering by folder through the popup list, a single pick that
 * finishes on the first tap, and a maximum that refuses further taps until one is untapped.
 */
package com.zaldavan.orm.lib.cibase.image;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldavan.orm.base.ui.page.NtFragActivity;
import com.zaldavan.orm.lib.ci.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImageSwitcherFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A picture another app saved to the gallery; returns its path. */
    private String addPicture(String folder, String name) throws Exception {
        ContentResolver cr = app.getContentResolver();
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        v.put(MediaStore.Images.Media.RELATIVE_PATH, folder);
        v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        Pictures.jpeg(cr.openOutputStream(uri), 8, 8);
        try (Cursor c = cr.query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /** The in-app gallery as RLPicActivity opens it, once it lists the pictures. */
    private Activity openGallery(boolean many, int max) throws Exception {
        Intent i = new Intent(app, NtFragActivity.class).putExtra("extra_frag_class", ImageSwitcherFragment.class.getName())
                .putExtra("extra_first", many).putExtra("extra_second", max);
        // External storage is marked mounted before the activity is set up.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity a = Robolectric.buildActivity(NtFragActivity.class, i).setup().get();
        Pictures.waitFor(() -> grid(a).getAdapter().getCount() > 0);
        return a;
    }

    private static GridView grid(Activity a) {
        return (GridView) a.findViewById(R.id.gridView);
    }

    /**
     * Builds a fresh item view from the adapter and clicks it, using the position as the item id
     * too.
     */
    private static void tap(Activity a, int position) {
        GridView g = grid(a);
        View item = g.getAdapter().getView(position, null, g);
        g.performItemClick(item, position, position);
    }

    @SuppressWarnings("unchecked")
    private static List<String> choice(Activity a) {
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return (List<String>) shadowOf(a).getResultIntent().getSerializableExtra("extra_first");
    }

    @Test
    public void listsByFolderPicksSeveralAndFinishesWithTheChoice() throws Exception {
        String c1 = addPicture("DCIM/Camera/", "c1.jpg");
        String c2 = addPicture("DCIM/Camera/", "c2.jpg");
        addPicture("Pictures/Screenshots/", "s1.jpg");
        Activity a = openGallery(true, 2);
        // All three pictures from both folders are listed before any filter is chosen.
        assertEquals(3, grid(a).getAdapter().getCount());

        a.findViewById(R.id.catogeryBtn).performClick();
        // The category button opens a popup whose content is the folder list; the row titled
        // "Camera" is clicked.
        ListView folders = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        for (int i = 0; i < folders.getAdapter().getCount(); i++) {
            View row = folders.getAdapter().getView(i, null, folders);
            if ("Camera".equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
                row.performClick();
            }
        }
        assertEquals("Camera", ((TextView) a.findViewById(R.id.catogeryBtn)).getText().toString());
        assertEquals(2, grid(a).getAdapter().getCount());

        tap(a, 0);
        tap(a, 1);
        a.findViewById(R.id.finishBtn).performClick();
        // Compared as sets, since the order of the returned list is not part of the check.
        assertEquals(new HashSet<>(Arrays.asList(c1, c2)), new HashSet<>(choice(a)));
    }

    @Test
    public void singlePickFinishesOnTheFirstTap() throws Exception {
        addPicture("DCIM/Camera/", "c1.jpg");
        Activity a = openGallery(false, 1);
        // In single-pick mode the finish button is hidden, and the first tap ends the activity.
        assertEquals(View.GONE, a.findViewById(R.id.finishBtn).getVisibility());
        String first = (String) grid(a).getAdapter().getItem(0);
        tap(a, 0);
        assertEquals(Arrays.asList(first), choice(a));
    }

    @Test
    public void aTapBeyondTheMaximumIsRefusedAndUntappingFreesTheSlot() throws Exception {
        addPicture("DCIM/Camera/", "c1.jpg");
        addPicture("DCIM/Camera/", "c2.jpg");
        Activity a = openGallery(true, 1);
        // With a maximum of 1, tapping 0 selects it and tapping 1 is refused, so the label ends in
        // "1/1)". Tapping 0 again frees the slot, and the next tap on 1 is accepted, leaving only
        // item 1 in the result.
        tap(a, 0);
        tap(a, 1);
        assertTrue(((TextView) a.findViewById(R.id.finishBtn)).getText().toString().endsWith("1/1)"));
        tap(a, 0);
        tap(a, 1);
        a.findViewById(R.id.finishBtn).performClick();
        assertEquals(Arrays.asList((String) grid(a).getAdapter().getItem(1)), choice(a));
    }
}
