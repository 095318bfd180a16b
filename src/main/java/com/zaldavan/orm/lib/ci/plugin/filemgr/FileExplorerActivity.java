/*
 * Activity that hosts a single NFileexplorerFragment and passes the intent's extras to it as
 * arguments. The layout and container are found by resource name through ResUtils, so a layout
 * named orm_widget_ba_nt_frame with a view id content_frame must exist. Key presses go to the
 * fragment first and reach the activity only when the fragment does not consume them.
 */
package com.zaldavan.orm.lib.ci.plugin.filemgr;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.zaldavan.orm.base.ui.page.BaseFragmentActivity;
import com.zaldavan.orm.base.utils.CIMUtil;
import com.zaldavan.orm.base.utils.ResUtils;
import com.zaldavan.orm.base.utils.logger;

public class FileExplorerActivity
        extends BaseFragmentActivity {
    /**
     * Stays null if fragment setup threw; the key handlers check for that before delegating.
     */
    private NFileexplorerFragment fragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResUtils.getRes(this).getResLayoutID("orm_widget_ba_nt_frame"));
        CIMUtil.showBtn(getRLActivity());
        // Any exception while creating or committing the transaction is logged and closes the
        // activity.
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            fragment = new NFileexplorerFragment();
            fragment.setArguments(getIntent().getExtras());
            // replace puts the fragment into content_frame under the tag "tag", removing any
            // fragment already there.
            transaction.replace(ResUtils.getRes(this).getResIdID("content_frame"), fragment, "tag");
            transaction.commit();
        } catch (Exception e) {
            logger.e("------无效fragment 调用-------");
            logger.e("------无效fragment 调用-------");
            logger.e("------无效fragment 调用-------");
            logger.e(e);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        logger.e("-----------onKeyDown----------");
        // A true return from the fragment consumes the event, so the activity's default handling
        // is skipped.
        if (fragment != null && fragment.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (fragment != null && fragment.onKeyUp(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
