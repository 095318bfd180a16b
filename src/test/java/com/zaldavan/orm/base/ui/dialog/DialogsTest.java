/*
 * Shows each dialog in a real Robolectric activity, drives it through its views, and records every
 * listener call as a string in the shared chosen list. Each test then compares the joined list
 * with the expected calls, in order. Both sheet dialogs read the same JSON, which has a cancel
 * entry and two items. They report an item as title:position and cancel as its title with position
 * -1.
 */
package com.zaldavan.orm.base.ui.dialog;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldavan.orm.base.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * Relaxed JSON with unquoted keys and single quotes, which org.json accepts. The cancel title
     * is "Close" and item 1 carries a color.
     */
    private static final String SHEET = "{cancel:{title:'Close'},item:[{title:'Share'},{title:'Copy',color:'#ff0000'}]}";
    private Activity act;
    private final List<String> chosen = new ArrayList<>();
    /**
     * Records title:position, so tapping the second item gives "Copy:1".
     */
    private final ActionSheetListDialog.OnItemClickListener listener = (title, position) -> chosen.add(title + ":" + position);

    @Before
    public void setUp() {
        act = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static String text(View v) {
        // Every view passed in must be a TextView, or the cast throws.
        return ((TextView) v).getText().toString();
    }

    @Test
    public void chooseDialogShowsTextsAndReportsOk() {
        ChooseDialog dialog = new ChooseDialog(act, "Delete <b>a.txt</b>?", "Files", "Yes", "No");
        // The listener returns false, and the check below still expects the dialog to be closed
        // after OK.
        dialog.setListener((d, res) -> { chosen.add("" + res); return false; });
        dialog.show();
        // The content is given as HTML, so the bold tags are rendered and drop out of the text,
        // leaving "Delete a.txt?".
        assertEquals("Delete a.txt?", text(dialog.getContentTxt()));
        assertEquals("Files", text(dialog.getTitleTxt()));
        assertEquals("No", text(dialog.getCancelTxt()));
        dialog.getOKTxt().performClick();
        assertEquals("[" + ChooseDialog.DIALOG_OK + "]", chosen.toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void inputDialogHandsOverTheTypedText() {
        InputDialog dialog = new InputDialog(act, "Folder name");
        dialog.setListener((d, res) -> { chosen.add(res + ":" + d.getInputTxt().getText()); return false; });
        dialog.show();
        assertEquals("Folder name", text(dialog.getContentTxt()));
        // Built with only a content text, the dialog hides its title row.
        assertEquals(View.GONE, dialog.findViewById(R.id.dTitleLayout).getVisibility());
        dialog.getInputTxt().setText("docs");
        dialog.getOKTxt().performClick();
        assertEquals("[" + InputDialog.DIALOG_OK + ":docs]", chosen.toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void gridSheetReportsItemAndCancel() throws Exception {
        ActionSheetGridDialog dialog = new ActionSheetGridDialog(act);
        dialog.setData(new JSONObject(SHEET), "Send to");
        dialog.setOnItemClickListener(listener);
        dialog.show();
        assertEquals("Send to", text(dialog.findViewById(R.id.titleTxt)));
        GridView grid = (GridView) dialog.findViewById(R.id.gridView);
        // Asking the adapter for position 1 builds the second item's view directly, instead of
        // going through the grid's children.
        View item = grid.getAdapter().getView(1, null, grid);
        assertEquals("Copy", text(item.findViewById(R.id.textView)));
        // Tapping an item reports it and dismisses the sheet, so show is called again before the
        // cancel tap.
        item.performClick();
        assertFalse(dialog.isShowing());
        dialog.show();
        dialog.findViewById(R.id.cancel).performClick();
        assertEquals("[Copy:1, Close:-1]", chosen.toString());
    }

    @Test
    public void listSheetReportsItemAndBackAsCancel() throws Exception {
        ActionSheetListDialog dialog = new ActionSheetListDialog(act);
        dialog.setData(new JSONObject(SHEET), "Send to");
        dialog.setOnItemClickListener(listener);
        dialog.show();
        LinearLayout items = (LinearLayout) dialog.findViewById(R.id.itemLayout);
        assertEquals("Share", text(items.getChildAt(0)));
        assertEquals("Close", text(dialog.findViewById(R.id.cancel)));
        items.getChildAt(0).performClick();
        dialog.show();
        // The back press is reported as cancel, "Close:-1". That report appears only after the
        // main looper runs, which is why it is idled before the check.
        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[Share:0, Close:-1]", chosen.toString());
    }
}
