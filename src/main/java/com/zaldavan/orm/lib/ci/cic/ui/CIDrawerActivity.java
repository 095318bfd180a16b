/*
 * Base activity that builds its content view with no side drawer, one or two, as described by a
 * JSON array in the extra_frag_drawer intent extra. onCreate records the screen's shorter side,
 * which updateDrawerWidth later uses to size each drawer by percentage. setCIContentView chooses
 * the subclass's layout: centre only, left, right or both. Each drawer's fragment class is looked
 * up by its page action ID, created by reflection and given the drawer's URL and arguments.
 * setCIContentView relies on onCreate having run first so that screenWidth is set.
 */
package com.zaldavan.orm.lib.ci.cic.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.logger;
import com.zaldavan.orm.lib.ci.R;
import com.zaldavan.orm.lib.ci.cic.CIPluginXmlManager;
import com.zaldavan.orm.lib.cibase.image.RLPicActivity;
import com.zaldavan.orm.lib.cibase.ui.Drawer;

import org.json.JSONArray;

public abstract class CIDrawerActivity extends RLPicActivity {

    protected final long back_time = 2000;

    /**
     * Hold the fragments placed in the drawer frames; they stay null when no drawer of that side
     * is configured or when its class cannot be created.
     */
    Fragment rlLeftFragment = null, rlRightFragment = null;

    public abstract int getRLCVLeftLayoutId();

    public abstract int getRLCVRightLayoutId();

    public abstract int getRLCVCenterLayoutId();

    public abstract int getRLCVAllLayoutId();

    /**
     * Container IDs inside the drawer layouts where drawer fragments go; subclasses may override
     * them to match their own layouts.
     */
    public int getRLCVLeftContentId() {
        return R.id.left_content_frame;
    }

    public int getRLCVRightContentId() {
        return R.id.right_content_frame;
    }


    /**
     * Filled in onCreate. screenWidth is the base for drawer widths, so a drawer gets the same
     * pixel width in either orientation.
     */
    protected int screenWidth = 0;
    protected int screenHeight = 0;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();

        wm.getDefaultDisplay().getMetrics(outMetrics);

        int width = outMetrics.widthPixels;
        int height = outMetrics.heightPixels;

        // screenWidth always holds the shorter side
        if (width > height) {
            screenWidth = height;
            screenHeight = width;
        } else {
            screenWidth = width;
            screenHeight = height;
        }
    }

    /**
     * A missing extra, an empty array, or any parse or setup error falls back to the centre-only
     * layout. With more than two entries, only the first two are used.
     */
    public void setCIContentView() {
        String jsonDrawer = getIntent().getStringExtra("extra_frag_drawer");
        if (StringUtils.notNull(jsonDrawer)) {
            try {
                JSONArray array = new JSONArray(jsonDrawer);
                if (array.length() == 1) {
                    Drawer drawer = Drawer.parse(array.getJSONObject(0));
                    initOneDrawer(drawer);
                } else if (array.length() > 1) {
                    Drawer drawer1 = Drawer.parse(array.getJSONObject(0));
                    Drawer drawer2 = Drawer.parse(array.getJSONObject(1));
                    initTwoDrawer(drawer1, drawer2);
                } else {
                    setContentView(getRLCVCenterLayoutId());
                }
            } catch (Exception e) {
                logger.e("drawers 参数配置错误");
                logger.e(e);
                setContentView(getRLCVCenterLayoutId());
            }

        } else {
            setContentView(getRLCVCenterLayoutId());
        }


    }

    private void initOneDrawer(Drawer drawer) {
        logger.e("drawer : " + drawer);
        // A type of 1 means the left drawer; any other value puts it on the right.
        if (1 == drawer.type) {
            setContentView(getRLCVLeftLayoutId());
            rlLeftFragment = loadDrawerFrag(drawer, getRLCVLeftContentId(), "left");
            updateDrawerWidth(R.id.left_drawer, drawer.width);
        } else {
            setContentView(getRLCVRightLayoutId());
            rlRightFragment = loadDrawerFrag(drawer, getRLCVRightContentId(), "right");
            updateDrawerWidth(R.id.right_drawer, drawer.width);
        }

    }

    private void initTwoDrawer(Drawer drawer1, Drawer drawer2) {
        logger.e("drawer : " + drawer1);
        setContentView(getRLCVAllLayoutId());

        // Each drawer is placed by its own type, so two entries of the same type both go to one
        // side. The second then replaces the first's fragment in that frame and sets the width
        // again.
        if (1 == drawer1.type) {

            rlLeftFragment = loadDrawerFrag(drawer1, getRLCVLeftContentId(), "left");
            updateDrawerWidth(R.id.left_drawer, drawer1.width);
        } else {

            rlRightFragment = loadDrawerFrag(drawer1, getRLCVRightContentId(), "right");
            updateDrawerWidth(R.id.right_drawer, drawer1.width);
        }

        if (1 == drawer2.type) {
            rlLeftFragment = loadDrawerFrag(drawer2, getRLCVLeftContentId(), "left");
            updateDrawerWidth(R.id.left_drawer, drawer2.width);

        } else {
            rlRightFragment = loadDrawerFrag(drawer2, getRLCVRightContentId(), "right");
            updateDrawerWidth(R.id.right_drawer, drawer2.width);
        }

    }

    /**
     * The fragment class comes from CIPluginXmlManager by the drawer's action ID and needs a
     * public no-argument constructor for newInstance. On any failure the activity is finished and
     * null is returned.
     */
    private Fragment loadDrawerFrag(Drawer drawer, int id, String tag) {
        Fragment frag = null;
        try {
            FragmentTransaction ft = getSupportFragmentManager()
                    .beginTransaction();
            String fragClass = CIPluginXmlManager.getInstance(this).getFragClassByAction(drawer.pageActionID);
            frag = (Fragment) Class
                    .forName(fragClass)
                    .newInstance();
            Bundle args = new Bundle();
            args.putString("extra_url", drawer.pageUrl);
            args.putString("extra_page_args", drawer.pageArgs);
            args.putString("extra_frag_class", fragClass);
            args.putString("extra_frag_action", drawer.pageActionID);
            frag.setArguments(args);
            ft.replace(id, frag, tag);
            ft.commit();
        } catch (Exception e) {
            logger.myerror("class not found");
            finish();
        }
        return frag;
    }

    // width is given as a percentage of the screen's shorter side
    private void updateDrawerWidth(int id, int widthPercent) {
        LinearLayout ll = (LinearLayout) findViewById(id);
        DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) ll.getLayoutParams();
        // Integer arithmetic truncates: 80 percent of a 1080-pixel shorter side gives 80 * 1080 /
        // 100 = 864 pixels. The casts assume the drawer view is a LinearLayout inside a
        // DrawerLayout.
        params.width = widthPercent * screenWidth / 100;
        ll.setLayoutParams(params);
    }


}
