/*
 * Robolectric test that runs a full insert, update, query and delete cycle through the
 * ContentResolver against the data_handle table URI. It checks each return value and that a
 * registered observer receives three notifications in all.
 */
package com.zaldavan.orm.base.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class CoreDBProviderTest {

    @Test
    public void crudOnATableNotifiesEachChange() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        ContentResolver cr = app.getContentResolver();
        Uri uri = IResolver.getContetnUriStatic(app, "data_handle");
        final List<Uri> changes = new ArrayList<>();
        // Descendant notifications are included, so changes reported on row URIs under the table
        // URI count too.
        cr.registerContentObserver(uri, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri changed) {
                changes.add(changed);
            }
        });

        ContentValues v = new ContentValues();
        v.put("_id", "k1");
        v.put("userId", "u1");
        v.put("content", "first");
        v.put("update_time", 1L);
        assertNotNull(cr.insert(uri, v));

        v.put("content", "second");
        // The same values with only content changed; exactly one row must match the _id.
        assertEquals(1, cr.update(uri, v, "_id = ?", new String[]{"k1"}));

        Cursor c = cr.query(uri, new String[]{"content"}, "_id = ?", new String[]{"k1"}, null);
        c.moveToFirst();
        assertEquals("second", c.getString(0));
        c.close();

        assertEquals(1, cr.delete(uri, "_id = ?", new String[]{"k1"}));
        // A null projection asks for all columns; a count of zero rows proves the delete.
        c = cr.query(uri, null, "_id = ?", new String[]{"k1"}, null);
        assertEquals(0, c.getCount());
        c.close();
        assertEquals(3, changes.size());
    }
}
