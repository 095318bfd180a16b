/*
 * Keeps a once-a-minute tick going for as long as the service runs. onCreate posts message 2,
 * which schedules message 1 sixty seconds later, and message 1 calls OrmCountIml.setTime() and
 * then posts 2 again. onDestroy clears the OrmCountIml cache and then removes both pending
 * messages, which ends the cycle. START_STICKY asks the system to recreate the service after it is
 * killed, and onBind returns null, so the service can be started but not bound.
 */
package com.zaldavan.orm.lib.cibase.count;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.zaldavan.orm.base.count.OrmCountIml;

public class OrmCountService extends Service
{

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    class MyHandler extends Handler
    {
        @Override
        public void handleMessage(final Message msg)
        {
            super.handleMessage(msg);
            if (msg.what == 1)
            {
                // 表示到了记录时间
                OrmCountIml.getInstance(OrmCountService.this).setTime();
                sendEmptyMessage(2);
            }
            else if (msg.what == 2)
            {
                // 1分钟后触发一次记录
                sendEmptyMessageDelayed(1, 60 * 1000);
            }
        }
    }


    private Handler handler = null;


    @Override
    public void onCreate()
    {
        super.onCreate();
        // Built inside onCreate, which runs on the main thread, so every tick runs on the main
        // looper.
        handler = new MyHandler();
        handler.sendEmptyMessage(2);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        return START_STICKY;
    }


    @Override
    public void onDestroy()
    {
        OrmCountIml.getInstance(this).cleanAllCache();
        super.onDestroy();
        if (handler != null)
        {
            handler.removeMessages(2);
            handler.removeMessages(1);
        }
    }
}
