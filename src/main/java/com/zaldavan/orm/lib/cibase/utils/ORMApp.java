/*
 * Runs the SDK start-up only in the app's main process and keeps an inactivity timer running. Each
 * user operation reported through OperateUtil stores the current time and re-arms a main-thread
 * Handler callback. That callback fires every noActionDuration minutes and asks ORM to jump to the
 * first page. isTimeout gives the same check on demand by comparing the stored last-operation time
 * with now, and onTerminate stops the timer before shutting ORM down.
 */
package com.zaldavan.orm.lib.cibase.utils;

import android.app.Application;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zaldavan.orm.base.prefer.PreferCIUtils;
import com.zaldavan.orm.base.utils.OperateUtil;
import com.zaldavan.orm.base.utils.logger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class ORMApp {

    /**
     * Set by the first getInstance call; later calls ignore the Application they pass.
     */
    private static ORMApp instance;
    // 无操作超时检测任务
    private Runnable timeoutRunnable = null;
    private Application application;
    /**
     * Created on the main looper during the first startTimer, so the timeout callback always runs
     * on the main thread.
     */
    private Handler handler = null;

    private ORMApp(Application s) {
        application = s;
    }

    private boolean isMainProcess() {
        String processName = getCurrentProcessName();
        String packageName = application.getPackageName();
        // The "" that getCurrentProcessName returns on failure makes this false, which skips SDK
        // start-up.
        if (processName.equals(packageName)) {
            return true;
        }
        return false;
    }

    private void startTimer() {
        logger.e("setTimer");
        final int noActionDuration = PreferCIUtils.getInstance(application).getNoActionDuration();
        // A duration below 1 minute turns arming off; nothing is stored or posted.
        if (noActionDuration >= 1) {
            // 存储本次操作的时间，用来比较操作超时
            PreferCIUtils.getInstance(application).storeLastOperTime(System.currentTimeMillis());
            // 创建handler
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            // 移除之前的handler事件
            if (timeoutRunnable != null) {
                // Only one countdown is pending at a time, and each operation restarts it from
                // zero.
                handler.removeCallbacks(timeoutRunnable);
            }
            // 创建新的handler事件
            timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    ORM.getInstance().doTimeOutJumpToFirst();
                    // Example: a duration of 5 gives 300000 ms; after firing, the callback reposts
                    // itself, so the timeout repeats every period until an operation restarts it.
                    int totalMSTime = noActionDuration * 60 * 1000;
                    // 添加下一个事件
                    handler.postDelayed(timeoutRunnable, totalMSTime);
                }
            };
            // 添加定时器任务
            handler.postDelayed(timeoutRunnable, noActionDuration * 60 * 1000);
        }
    }

    // 停止定时器
    private void stopTimer() {
        if (timeoutRunnable != null && (handler != null)) {
            // Storing Long.MAX_VALUE makes now minus lastOperTime negative in isTimeout, so it
            // returns false until the next operation stores a real time.
            handler.removeCallbacks(timeoutRunnable);
            // 清除存储操作时间的数据
            PreferCIUtils.getInstance(application).storeLastOperTime(Long.MAX_VALUE);
        }
    }

    public static ORMApp getInstance(Application application) {
        if (instance == null) {
            instance = new ORMApp(application);
        }
        return instance;
    }

    // ---------------> 公用api <--------------------
    public void onCreate(boolean assetHtml5) {
        // 如果不是主进程，直接返回。
        if (!isMainProcess()) {
            // Other processes of the app, such as p:push, skip both SDK init and the timer.
            return;
        }
        // 初始化sdk
        ORM.getInstance().init(application, assetHtml5);
        // 注册操作监听，启动无操作计时
        registerOperateListener();
    }

    public void onTerminate() {
        // The timer is stopped before ORM shuts down, so no timeout jump runs during termination.
        stopTimer();
        ORM.getInstance().onTerminate();
    }

    public static String getProcessName(int pid) {
        BufferedReader reader = null;
        try {
            // cmdline separates arguments with NUL and has no newline, so readLine returns all of
            // it; trim removes the trailing NULs because it strips characters up to U+0020.
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String processName = reader.readLine();
            // An empty file makes readLine return null, and isEmpty guards the trim.
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        // Any read failure gives null; initBugly treats null as the main process.
        return null;
    }

    private static String getCurrentProcessName() {
        // From API 28 the platform gives the process name; /proc is read on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/" + android.os.Process.myPid() + "/cmdline"));
            String processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        // Returns "" rather than null on a read failure so that isMainProcess can call equals on
        // it.
        return "";
    }

    // 注册操作监听者
    private void registerOperateListener() {
        OperateUtil.getInstance(application).setOnOperateLinstener(new OperateUtil.OnOperateLinstener() {
            @Override
            public void onOper() {
                startTimer();
            }
        });
        // Called once right away, so the countdown starts at launch without waiting for the first
        // user operation.
        OperateUtil.getInstance(application).getLinstener().onOper();
    }

    public boolean isTimeout() {
        int noActionDuration = PreferCIUtils.getInstance(application).getNoActionDuration();
        // 小于1分钟不进行超时控制
        if (noActionDuration >= 1) {
            long lastOperTime = PreferCIUtils.getInstance(application).getLastOperTime();
            long nativeTime = System.currentTimeMillis();
            // Example: with 5 minutes, lastOperTime 0 and now 400000, 400000 > 300000 gives true,
            // and storing now makes the next call false.
            if (nativeTime - lastOperTime > (noActionDuration * 60 * 1000)) {
                PreferCIUtils.getInstance(application).storeLastOperTime(System.currentTimeMillis());
                return true;
            }
        }
        return false;
    }
}
