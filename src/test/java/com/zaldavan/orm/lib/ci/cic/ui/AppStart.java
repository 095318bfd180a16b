package com.zaldavan.orm.lib.ci.cic.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.zaldavan.orm.base.prefer.PreferCIUtils;
import com.zaldavan.orm.base.prefer.PreferPJUtils;
import com.zaldavan.orm.base.ui.dialog.ChooseDialog;
import com.zaldavan.orm.base.utils.DirUtils;
import com.zaldavan.orm.lib.ci.R;
import com.zaldavan.orm.lib.ci.cic.CIApplication;
import com.zaldavan.orm.lib.ci.cic.CIPScript;
import com.zaldavan.orm.lib.ci.cic.CIWebView;
import com.zaldavan.orm.lib.ci.cic.RecordingWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README "Start"): Robolectric creates the manifest's Application (the template installed from
 * www.zip); this starts the launcher activity as the launcher does, answers the splash as a user would (phone
 * permission granted, privacy accepted), follows the start-up check screen (its check answered by the update service
 * at app.json's checkUpdateUrl) and each activity started to the first page with a WebView, and prints each activity,
 * the check's outcome, the URL the page loads and the template's version.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CIApplication.class)
public class AppStart {
    private final List<String> printed = new ArrayList<>();

    @Test
    public void startsToTheHomePage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // as on a fresh install: no privacy consent yet, nobody signed in; the user grants the phone permission
        PreferPJUtils.getInstance(app).clean();
        PreferPJUtils.getInstance(app).storeYinsiStart(-1);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        CIWebView webView = null;
        for (int i = 0; i < 5 && webView == null; i++) {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            print("activity: " + activity.getClass().getName());
            webView = (CIWebView) activity.findViewById(R.id.ciWebView);
            if (webView == null) {
                intent = nextStarted(activity);
            }
        }
        String url = shadowOf(webView).getLastLoadedUrl();
        print("url: " + url);
        print("template: " + PreferCIUtils.getInstance(app).getH5Version());
        // the page has loaded: the WebView client injects the SDK scripts
        webView.getWebViewClient().onPageFinished(webView, url);

        assertEquals(Arrays.asList("activity: " + StartActivity.class.getName(),
                "dialog: " + app.getString(R.string.orm_widget_yinsi_dialog_title) + " -> "
                        + app.getString(R.string.orm_widget_yinsi_dialog_confirm),
                "activity: " + CIFragActivity.class.getName(),
                "url: file://" + DirUtils.getInstance().getTemplateDir() + "www/index.html"),
                printed.stream().filter(line -> !line.startsWith("check: ") && !line.startsWith("template: "))
                        .collect(Collectors.toList()));
        // the check ended: complete with the update service answering, a failure toast without it
        assertTrue(printed.contains("check: " + app.getString(R.string.cw_check_app_start_check_complete))
                || printed.contains("check: toast " + app.getString(R.string.cw_caf_update_error)));
        assertTrue(RecordingWebView.scripts.contains(CIPScript.ORM_JS_Core.substring(CIPScript.ORM_JS_START.length())));
    }

    /** Runs the splash (its template load runs on a worker thread) until it starts the next activity. */
    private Intent nextStarted(Activity activity) throws Exception {
        String check = null;
        String toast = null;
        for (int i = 0; i < 600; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            TextView progress = activity.findViewById(R.id.progressText);
            if (progress != null && !progress.getText().toString().equals(check)) {
                check = progress.getText().toString();
                print("check: " + check);
            }
            if (ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(toast)) {
                toast = ShadowToast.getTextOfLatestToast();
                print("check: toast " + toast);
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof ChooseDialog && dialog.isShowing()) {
                ChooseDialog choose = (ChooseDialog) dialog;
                print("dialog: " + choose.getTitleTxt().getText() + " -> " + choose.getOKTxt().getText());
                choose.getOKTxt().performClick();
            }
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        throw new AssertionError(activity.getClass().getName() + " started no activity");
    }

    private void print(String line) {
        printed.add(line);
        System.out.println(line);
    }
}
