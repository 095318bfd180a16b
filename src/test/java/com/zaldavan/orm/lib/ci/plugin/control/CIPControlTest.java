/*
 * Exercises cipControl's pickers and input dialog from a page. pick reaches into the plugin's
 * timePopup, sets NumberPicker wheels and presses a button. It then reads the arguments of the
 * page's onPicked call, and got joins the first three of them with commas. The tests cover the
 * date, date-time, time and time-with-seconds formats with zero padding, and the cancel answer.
 * They also cover hiding the day wheel, the year range, and the input dialog's title, hint, length
 * cut and cancel text.
 */
package com.zaldavan.orm.lib.ci.plugin.control;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.zaldavan.orm.lib.ci.R;
import com.zaldavan.orm.lib.ci.cic.JsPage;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CIPControlTest {

    private JsPage page;

    @Before
    public void setUp() {
        page = JsPage.open("citp://www/index.html");
    }

    /** Opens a picker from the page, turns its wheels to values (ids and values in pairs), presses the button. */
    private JSONArray pick(String method, String[] args, int button, int... wheels) throws Exception {
        // The cast spreads the strings as the varargs list instead of passing the array as one
        // argument.
        page.call("cipControl", method, (Object[]) args);
        // timePopup is read straight from the plugin object registered as cipControl.
        CIPControl plugin = (CIPControl) page.webView.pluginManager.getPlugin("cipControl");
        assertTrue(plugin.timePopup.isShowing());
        View v = plugin.timePopup.getContentView();
        // wheels holds id and value pairs, so the loop steps by two.
        for (int i = 0; i < wheels.length; i += 2) {
            ((NumberPicker) v.findViewById(wheels[i])).setValue(wheels[i + 1]);
        }
        v.findViewById(button).performClick();
        // newScripts drains the page's scripts, so the onPicked call found is one made since the
        // last drain.
        return JsPage.lastCall(page.newScripts(), "onPicked");
    }

    private static String got(JSONArray a) throws Exception {
        return a.getString(0) + "," + a.getString(1) + "," + a.getString(2);
    }

    @Test
    public void pickersReturnTheChosenValueInTheirFormatAndReportCancel() throws Exception {
        // With "1", 2024, 3 and 5, setting the day wheel to 7 gives 2024/03/07, the month padded
        // to two digits.
        JSONArray r = pick("openDatePicker", new String[]{"onPicked", "1", "2024", "3", "5"}, R.id.pickview_submit,
                R.id.pickview_day, 7);
        assertEquals("1,SUCCESS,2024/03/07", got(r));
        // Hour 8 and minute 4 come back padded as 08:04 after the date.
        r = pick("openDateAndTimePicker", new String[]{"onPicked", "2023", "11", "20"}, R.id.pickview_submit,
                R.id.pickview_hour, 8, R.id.pickview_minute, 4);
        assertEquals("1,SUCCESS,2023/11/20 08:04", got(r));
        r = pick("openTimePicker", new String[]{"onPicked", "21", "30"}, R.id.pickview_submit);
        assertEquals("1,SUCCESS,21:30", got(r));
        // 9, 5 and 3 come back padded as 09:05:03.
        r = pick("openTimeAndSecondPicker", new String[]{"onPicked", "9", "5", "3"}, R.id.pickview_submit);
        assertEquals("1,SUCCESS,09:05:03", got(r));

        // Cancel answers code 0 and ERR with empty text, whatever the wheels show.
        r = pick("openTimePicker", new String[]{"onPicked", "21", "30"}, R.id.pickview_cancel);
        assertEquals("0,ERR,", got(r));
    }

    @Test
    public void datePickerShowsYearAndMonthOnlyWhenAskedAndKeepsTheRangeGiven() throws Exception {
        // With "0" the day wheel is hidden, and the last two arguments set the year wheel's
        // minimum and maximum.
        page.call("cipControl", "openDatePicker", "onPicked", "0", "2024", "3", "5", "2000", "2030");
        View v = ((CIPControl) page.webView.pluginManager.getPlugin("cipControl")).timePopup.getContentView();
        assertEquals(View.GONE, v.findViewById(R.id.pickview_day).getVisibility());
        NumberPicker year = v.findViewById(R.id.pickview_year);
        assertEquals(2000, year.getMinValue());
        assertEquals(2030, year.getMaxValue());
    }

    @Test
    public void inputDialogShowsTitleAndHintAndReturnsTheTextOrTheCancel() throws Exception {
        // The arguments are callback, title, two empty strings, "sub", hint and "4"; with "4", the
        // six typed digits come back cut to 1234.
        page.call("cipControl", "openInputDialog", "onInput", "PIN", "", "", "sub", "6 digits", "4");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("PIN", shadowOf(dialog).getTitle().toString());
        EditText edit = (EditText) shadowOf(dialog).getView();
        assertEquals("6 digits", edit.getHint().toString());
        edit.setText("123456");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("1,SUCCESS,1234", got(JsPage.lastCall(page.newScripts(), "onInput")));

        // With only callback, title and "12", cancel answers ERR with "12" as the text.
        page.call("cipControl", "openInputDialog", "onInput", "PIN", "12");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("0,ERR,12", got(JsPage.lastCall(page.newScripts(), "onInput")));
    }
}
