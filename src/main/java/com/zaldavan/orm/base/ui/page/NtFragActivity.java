/*
 * Hosts one BaseFragment, chosen at run time by class name, inside a single generic activity. The
 * static helpers build an Intent for this activity that carries the class name under
 * "extra_frag_class" plus any caller extras, then start it or return it. onCreate creates that
 * fragment by reflection, gives it the intent extras and places it in the content frame, or after
 * recreation finds it again by tag. Back, key and activity-result events are then forwarded to the
 * fragment held in currentFragment.
 */
package com.zaldavan.orm.base.ui.page;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;

import com.zaldavan.orm.base.utils.CIMUtil;
import com.zaldavan.orm.base.utils.ResUtils;
import com.zaldavan.orm.base.utils.logger;

import java.lang.reflect.Method;

public class NtFragActivity extends BaseFragmentActivity implements ActivityCompat.OnRequestPermissionsResultCallback
{
    /**
     * Holds the same fragment as the base class field of the same name, since onCreate sets both;
     * it can be null if the fragment was never built, so every forwarder checks for null first.
     */
    BaseFragment currentFragment = null;

    /**
     * Each launcher and initIntent variant writes the class name before merging extraArgs, so an
     * extraArgs entry under "extra_frag_class" replaces it; a bad name only fails later, in
     * onCreate.
     */
    public static void accessIn(Activity activity, Class<? extends BaseFragment> onwerClass,
                                Bundle extraArgs)
    {
        Intent intent = new Intent(activity, NtFragActivity.class);
        intent.putExtra("extra_frag_class", onwerClass.getName());
        if(extraArgs != null)
        {
            intent.putExtras(extraArgs);
        }
        activity.startActivity(intent);
    }

    public static void accessIn(Activity activity, String className, Bundle extraArgs)
    {
        Intent intent = new Intent(activity, NtFragActivity.class);
        intent.putExtra("extra_frag_class", className);
        if(extraArgs != null)
        {
            intent.putExtras(extraArgs);
        }
        activity.startActivity(intent);
    }

    /**
     * 进入一个容器页  需要 得到 结果
     *
     * @param activity
     * @param onwerClass
     * @param extraArgs  可以为null
     * @param req
     */
    public static void accessInForResult(Activity activity, Class<? extends BaseFragment> onwerClass,
                                         Bundle extraArgs, int req)
    {
        Intent intent = new Intent(activity, NtFragActivity.class);
        intent.putExtra("extra_frag_class", onwerClass.getName());
        if(extraArgs != null)
        {
            intent.putExtras(extraArgs);
        }
        activity.startActivityForResult(intent, req);
    }

    public static void accessInForResult(Activity activity, String className, Bundle extraArgs, int req)
    {
        Intent intent = new Intent(activity, NtFragActivity.class);
        intent.putExtra("extra_frag_class", className);
        if(extraArgs != null)
        {
            intent.putExtras(extraArgs);
        }
        activity.startActivityForResult(intent, req);
    }

    public static Intent initIntent(Activity activity, Class<? extends BaseFragment> onwerClass,
                                    Bundle extraArgs)
    {
        Intent intent = new Intent(activity, NtFragActivity.class);
        intent.putExtra("extra_frag_class", onwerClass.getName());
        if(extraArgs != null)
        {
            intent.putExtras(extraArgs);
        }
        return intent;
    }

    public static Intent initIntent(Activity activity, String className, Bundle extraArgs)
    {
        Intent intent = new Intent(activity, NtFragActivity.class);
        intent.putExtra("extra_frag_class", className);
        if(extraArgs != null)
        {
            intent.putExtras(extraArgs);
        }
        return intent;
    }

    @Override
    public void finish()
    {
        super.finish();
    }

    @Override
    public void doBack(View view)
    {
        if(currentFragment != null)
            currentFragment.doBack(view);
    }

    /**
     * Every result goes on to the hosted fragment after the default handling, whatever the
     * requestCode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        logger.e("---------onActivityResult---------");
        super.onActivityResult(requestCode, resultCode, data);

        if(currentFragment != null)
            currentFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode)
    {
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivity(Intent intent)
    {
        super.startActivity(intent);
    }

    @Override
    public void onBackPressed()
    {
        // The fragment is told after the default back handling has already run, and its void
        // return cannot cancel the back navigation.
        super.onBackPressed();
        if(currentFragment != null)
            currentFragment.onBackPressed();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // The fragment sees the key first and consumes it by returning true; otherwise the
        // activity's default handling runs, the same as in onKeyDown.
        if(currentFragment != null && currentFragment.onKeyUp(keyCode, event))
            return true;
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(currentFragment != null && currentFragment.onKeyDown(keyCode, event))
            return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        String className = "";
        setContentView(ResUtils.getRes(this).getResLayoutID("orm_widget_ba_nt_frame"));
        CIMUtil.showBtn(getRLActivity());
        // On a fresh start the fragment is built here; after recreation the fragment manager has
        // restored it, so it is found again by its tag instead.
        if(savedInstanceState == null)
        {
            try
            {
                className = getIntent().getStringExtra("extra_frag_class");
                FragmentTransaction transactionmrContainer = getSupportFragmentManager()
                        .beginTransaction();
                // This needs a public no-argument constructor; a null or unknown name, a class
                // that is not a BaseFragment or a failing constructor all throw and reach the
                // catch below.
                currentFragment = ((BaseFragment) Class.forName(className).newInstance());
                super.currentFragment = currentFragment;
                // All intent extras, including the "extra_frag_class" entry, become the fragment's
                // arguments.
                currentFragment.setArguments
                        (getIntent().getExtras());
                // The tag "tag" must match the lookup in the restore branch.
                transactionmrContainer.replace(ResUtils.getRes(this).getResIdID(
                        "content_frame"), currentFragment, "tag");
                transactionmrContainer.commit();
            }
            catch(Exception e)
            {
                logger.e("------无效fragment 调用-------");
                logger.e("------无效fragment 调用-------");
                logger.e("------无效fragment 调用-------");
                logger.e(e);
                // With no usable fragment the activity closes instead of showing an empty frame.
                finish();
            }
        }
        else
        {
            currentFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag("tag");
            super.currentFragment = currentFragment;
        }
        try
        {
            // This is an optional hook: if the class exists, its static handleScheme(Activity,
            // Intent) runs on every onCreate, and any reflection failure is logged without
            // stopping startup.
            Class<?> c = Class.forName("com.zaldavan.orm.lib.ci.cic.ui.CIJumpPage");
            if(c != null)
            {
                Method method = c.getDeclaredMethod("handleScheme", Activity.class, Intent.class);
                if(method != null)
                {
                    method.invoke(null, this, getIntent());
                }
            }
        }
        catch(Exception e)
        {
            logger.myerror("class not found");
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
}
