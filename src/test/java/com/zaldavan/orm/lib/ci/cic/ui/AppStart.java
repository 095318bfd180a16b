package com.zaldavan.orm.lib.ci.cic.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;

import com.zaldavan.orm.base.prefer.PreferPJUtils;
import com.zaldavan.orm.base.ui.dialog.ChooseDialog;
import com.zaldavan.orm.lib.ci.R;
import com.zaldavan.orm.lib.ci.cic.CIPScript;
import com.zaldavan.orm.lib.ci.cic.CIWebView;
import com.zaldavan.orm.lib.ci.cic.RecordingWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README "Start"): Robolectric creates the manifest's Application; this starts the launcher
 * activity as the launcher does, answers the splash as a user would (phone permission granted, privacy accepted),
 * follows each activity started to the first page with a WebView and prints each activity and the URL it loads.
 */
@RunWith(RobolectricTestRunner.class)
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
        // the page has loaded: the WebView client injects the SDK scripts
        webView.getWebViewClient().onPageFinished(webView, url);

        assertEquals(Arrays.asList("activity: " + StartActivity.class.getName(),
                "dialog: " + app.getString(R.string.orm_widget_yinsi_dialog_title) + " -> "
                        + app.getString(R.string.orm_widget_yinsi_dialog_confirm),
                "activity: " + CIFragActivity.class.getName(),
                "url: file:///android_asset/www/index.html"), printed);
        assertTrue(RecordingWebView.scripts.contains(CIPScript.ORM_JS_Core.substring(CIPScript.ORM_JS_START.length())));
    }

    /** Runs the splash (its template load runs on a worker thread) until it starts the next activity. */
    private Intent nextStarted(Activity activity) throws Exception {
        for (int i = 0; i < 600; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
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
