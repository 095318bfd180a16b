package com.zaldavan.orm.lib.cibase.checkupdate;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.zaldavan.orm.base.prefer.PreferCIUtils;
import com.zaldavan.orm.base.ui.dialog.ChooseDialog;
import com.zaldavan.orm.base.utils.DirUtils;
import com.zaldavan.orm.lib.ci.cic.CIApplication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the update-check tests. They run as the shipped app, which installs its H5 template as a zip
 * (CIApplication); the config gives them a sandbox of their own, so the SDK's singletons start in that
 * mode, and puts BackgroundCheckUpdateService on Robolectric's clock (its two-hour rule). A MockWebServer on
 * 127.0.0.1 plays the update service at checkUpdateUrl.
 */
@Config(application = CIApplication.class,
        instrumentedPackages = "com.zaldavan.orm.lib.cibase.checkupdate.BackgroundCheckUpdateService")
public abstract class UpdateCheckTestBase {
    protected Application app;
    protected MockWebServer server;
    protected NoExit exit;
    private final List<ServiceController<?>> services = new ArrayList<>();

    /** ORM.exitApp ends with System.exit: this records it instead (exitApp catches the exception). */
    public static class NoExit extends SecurityManager {
        public volatile boolean exited;

        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        @Override
        public void checkExit(int status) {
            exited = true;
            throw new SecurityException("exit " + status);
        }
    }

    public static class Recorder implements CheckUpdate.OnStatusChangeLinstener {
        public int errorCode = -1;
        public boolean complete;

        public void onStatus(int status, String message) {
        }

        public void onProgress(int status, String message, int progress) {
        }

        public void onError(int status, int errorcode, String message) {
            errorCode = errorcode;
        }

        public void onCheckComplete() {
            complete = true;
        }
    }

    @Before
    public void setUp() throws Exception {
        // as in a new process: no check left running by an earlier test, the folders are this app's
        app = RuntimeEnvironment.getApplication();
        dropRunningCheck();
        setStatic(DirUtils.class, "dirUtils", null);
        DirUtils.initDirUtils(app, false);
        BackgroundCheckUpdateService.statusListener = null;
        server = new MockWebServer();
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        PreferCIUtils.getInstance(app).storeCheckUpdateUrl(url("/checkUpdate"));
        System.setSecurityManager(exit = new NoExit());
    }

    @After
    public void tearDown() throws Exception {
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        System.setSecurityManager(null);
        server.shutdown();
    }

    protected static void dropRunningCheck() throws Exception {
        setStatic(CheckUpdate.Builder.class, "instance", null);
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    protected String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    /** The update service's reply as CheckHttp parses it: model.data.{status, message, appVersion, h5Version}. */
    protected static MockResponse reply(String status, JSONObject appVersion, JSONObject h5Version) throws Exception {
        JSONObject data = new JSONObject().put("status", status).put("message", "message " + status)
                .putOpt("appVersion", appVersion).putOpt("h5Version", h5Version);
        return new MockResponse().setBody(new JSONObject().put("model", new JSONObject().put("data", data)).toString());
    }

    /** appVersion of a newer app (this one is 1.0.0 build 1). */
    protected static JSONObject newerApp(String downUrl, int forceType, int installType) throws Exception {
        return new JSONObject().put("verCode", "1.0.0.2").put("desc", "Version 2 is out").put("downUrl", downUrl)
                .put("forceType", forceType).put("installType", installType);
    }

    /** Starts a check as the app does from a page or the home page: BackgroundCheckUpdateService.startCheckUpdate. */
    protected Recorder startServiceCheck(boolean needToast) {
        Recorder r = new Recorder();
        BackgroundCheckUpdateService.statusListener = r;
        BackgroundCheckUpdateService.startCheckUpdate(needToast);
        startService().startCommand(0, 1);
        return r;
    }

    /** Creates the service as the system does for the last startService (or a plain start); destroyed after the test. */
    protected ServiceController<BackgroundCheckUpdateService> startService() {
        ServiceController<BackgroundCheckUpdateService> service = Robolectric.buildService(
                BackgroundCheckUpdateService.class, shadowOf(app).getNextStartedService()).create();
        services.add(service);
        return service;
    }

    /** Waits for UpdateActivity to be started, opens it and returns its dialog. */
    protected ChooseDialog updateDialog() throws Exception {
        Robolectric.buildActivity(UpdateActivity.class, started(UpdateActivity.class)).setup();
        return (ChooseDialog) ShadowDialog.getLatestDialog();
    }

    protected Intent started(Class<?> cls) throws Exception {
        return started(i -> i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()));
    }

    /** Waits for an activity start that matches; starts that don't match are passed over. */
    protected Intent started(Predicate<Intent> match) throws Exception {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent i;
            while (found[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null) {
                if (match.test(i)) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Runs the main looper (and its clock) until cond holds; the HTTP runs on background threads. */
    public static void waitFor(BooleanSupplier cond) throws Exception {
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(cond.getAsBoolean());
    }
}
