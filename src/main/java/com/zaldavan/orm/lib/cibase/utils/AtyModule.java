/*
 * Shows a "switched to background" toast for an activity once it has been out of view for one
 * second and no lifecycle hook has called it off. Each pause, and each final stop, queues a
 * one-shot MyTimerTask on one shared Timer and appends it to taskList. The next start and the next
 * resume each pop the newest task, marking it inactive and cancelling it. The timer thread only
 * posts work through runOnUiThread, and the hooks are lifecycle callbacks, so taskList and the
 * active flags are changed on the main thread.
 */
package com.zaldavan.orm.lib.cibase.utils;

import android.app.Activity;

import com.zaldavan.orm.base.permission.bridge.BridgeActivity;
import com.zaldavan.orm.base.utils.DeviceUtils;
import com.zaldavan.orm.base.utils.RLToast;
import com.zaldavan.orm.base.utils.logger;
import com.zaldavan.orm.lib.ci.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 应用程序某Activity切换到后台
 */
public class AtyModule {
    /**
     * Created lazily without a lock; the callers shown are lifecycle callbacks, which run on the
     * main thread.
     */
    private static AtyModule instance = null;
    /**
     * One Timer thread serves every task, and each task fires once, 1000 ms after it is queued.
     */
    private Timer timer = null;
    /**
     * Tasks are kept in creation order; the last element is the one that removeLastTask and
     * cancelLastTask pop.
     */
    private List<MyTimerTask> taskList = null;

    private AtyModule() {
        taskList = new ArrayList<MyTimerTask>();
        timer = new Timer();
    }

    public static AtyModule getInstance() {
        if (instance == null) {
            instance = new AtyModule();
        }
        return instance;
    }

    /**
     * 切换到后台，如果已经有该activity对应的MyTimerTask在后台，则更新操作
     *
     * @param act
     */
    public void replaceTaskForActivity(Activity act) {
        // A new task is built on every call because a TimerTask that has already been scheduled or
        // cancelled cannot be scheduled again.
        MyTimerTask newTask = new MyTimerTask(act);
        // If the list is non-empty, a task already held for act is replaced by the new one.
        if (taskList.size() > 0) {
            for (int i = 0; i < taskList.size(); i++) {
                MyTimerTask oldTask = taskList.get(i);
                // 如果当前Activity已经在后台，则先清空任务，再添加新的任务
                if (oldTask.activity == act) {
                    oldTask.setActive(false);
                    oldTask.cancel();
                    taskList.remove(oldTask);
                    // Only the first task found for act is replaced, and the break ends the index
                    // loop right after the removal has shifted the later elements.
                    break;
                }
            }
            taskList.add(newTask);
            // Example: called from a final stop at time T, the toast appears at T + 1000 ms unless
            // a start or resume pops this task first.
            timer.schedule(newTask, 1000);
        } else {
            taskList.add(newTask);
            timer.schedule(newTask, 1000);
        }
    }

    /**
     * Called on every pause, so tasks for several activities can wait in the list at the same
     * time.
     */
    public void addTaskForActivity(Activity act) {
        MyTimerTask newTask = new MyTimerTask(act);
        taskList.add(newTask);
        timer.schedule(newTask, 1000);
    }

    /**
     * 应该在onResume中调用
     */
    public void removeLastTask() {
        // setActive(false) comes before cancel() so that a task whose run has already posted its
        // Runnable still skips the toast; an empty list makes this a no-op.
        if (taskList.size() > 0) {
            taskList.get(taskList.size() - 1).setActive(false);
            taskList.get(taskList.size() - 1).cancel();
            taskList.remove(taskList.size() - 1);
        }
    }

    /**
     * 应该在onStart中调用
     */
    public void cancelLastTask() {
        // Same steps as removeLastTask; both pop only the newest task, whichever activity queued
        // it.
        if (taskList.size() > 0) {
            taskList.get(taskList.size() - 1).setActive(false);
            taskList.get(taskList.size() - 1).cancel();
            taskList.remove(taskList.size() - 1);
        }
    }

    /**
     * Inner, non-static class so that run can remove itself from the enclosing taskList.
     */
    class MyTimerTask extends TimerTask {
        private Activity activity;

        private boolean active = true;

        public MyTimerTask(Activity act) {
            activity = act;
        }

        @Override
        public void run() {
            // run executes on the Timer thread, so the toast and the list change are posted to the
            // main thread.
            activity.runOnUiThread(new Runnable() {
                // UI操作应该放到main Thread中执行

                @Override
                public void run() {
                    // The flag is read on the main thread, where setActive is also called, so a
                    // pop that lands after the post still suppresses the toast.
                    if (active) {
                        if (activity instanceof BridgeActivity) {
                            String processName = UIUtils.getForegroundProcessName();
                            String packageName = ORM.getInstance().getPackageName();
                            // Example: with package p, a foreground process named p or p:push
                            // counts as this app and shows nothing, while any other name shows the
                            // toast.
                            if (!(processName.contains(":") && processName.startsWith(packageName + ":")) && !processName.equals(packageName)) {
                                logger.e("ORM已切换至后台运行");
                                RLToast.showRLToast(activity, DeviceUtils.getAppName(activity) + activity.getString(R.string.orm_widget_atymodule_toast));
                            }
                        } else {
                            logger.e("ORM已切换至后台运行");
                            RLToast.showRLToast(activity, DeviceUtils.getAppName(activity) + activity.getString(R.string.orm_widget_atymodule_toast));
                            // Only this branch drops the task from taskList after toasting; a
                            // BridgeActivity task stays listed until a start or resume pops it.
                            MyTimerTask.this.cancel();
                            taskList.remove(MyTimerTask.this);
                        }
                    }
                }
            });
        }

        /**
         * 控制任务执行时是否提示切换到后台
         *
         * @param active
         */
        public void setActive(boolean active) {
            this.active = active;
        }
    }
}
