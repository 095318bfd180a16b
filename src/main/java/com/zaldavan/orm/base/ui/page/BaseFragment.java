/*
 * Builds the shared page scaffold for support-library fragments: a configurable title bar, a
 * status bar placeholder, a loading dialog and DialogFragment helpers, plus empty hooks for
 * subclasses to override. onCreate reads the status-bar preference and creates the loading dialog.
 * onCreateView inflates the subclass layout and looks up every title bar view by resource name.
 * onViewCreated then reads the fragment arguments and styles the bar, either from a per-page JSON
 * string (when isCIFrag returns true) or from defaults stored in PreferCIUtils. Page JSON values
 * fall back to those stored defaults key by key. Title centering runs last, through a posted
 * Runnable, because it needs the measured widths of the left and right button areas.
 */
package com.zaldavan.orm.base.ui.page;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldavan.orm.base.R;
import com.zaldavan.orm.base.image.IImage;
import com.zaldavan.orm.base.prefer.PreferCIUtils;
import com.zaldavan.orm.base.ui.dialog.ActionSheetListDialog;
import com.zaldavan.orm.base.ui.dialog.LoadingDialog;
import com.zaldavan.orm.base.utils.CIMUtil;
import com.zaldavan.orm.base.utils.DeviceUtils;
import com.zaldavan.orm.base.utils.JsonUtils;
import com.zaldavan.orm.base.utils.PermissionUtils;
import com.zaldavan.orm.base.utils.ResUtils;
import com.zaldavan.orm.base.utils.StatusBarUtil;
import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.logger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseFragment extends Fragment {
    /**
     * Set to a System.nanoTime string in onCreate, then replaced in readArguments by the
     * "extra_page_pageID" argument; Bundle.getString gives null when that key is absent.
     */
    public String pageId;
    public String action;
    public String url;
    public String pageBundle;
    public String lastBaseUrl;
    /**
     * Root view inflated from getLayoutId(); every title bar view is looked up beneath it.
     */
    protected View mainView;
    /**
     * Title bar root found by the name "rl_titlebar_main"; when the layout lacks it, every other
     * title bar field stays null and most title helpers do nothing.
     */
    private ViewGroup rlTitleMainLayout;

    private View logoLayout;
    private View leftLayout;
    private View leftMenuLayout;
    private View rightLayout;
    private View right1Layout;
    private View right2Layout;
    /**
     * Placeholder whose height is set to the system status bar height and whose visibility
     * setStatusBarExtend decides.
     */
    private View statusBarHold;
    /**
     * Container that showRLTitleBar shows or hides; hiddenTitleBar toggles this view, not
     * rlTitleMainLayout.
     */
    private View titleBarHold;
    private TextView leftText;
    private TextView leftMenuText;
    private TextView rightText;
    private TextView right1Text;
    private TextView right2Text;
    private TextView logoText;
    private TextView centerText;
    private ImageView leftImage;
    private ImageView leftMenuImage;
    private ImageView rightImage;
    private ImageView right1Image;
    private ImageView right2Image;
    private ImageView logoImage;

    /**
     * Left and right button groups whose on-screen rectangles alignTitleCenter compares to size
     * the title margins.
     */
    private View leftAllLayout;
    private View rightAllLayout;


    protected String ssUrl;//页面url参数 extra_source_url
    /**
     * Read from preferences in onCreate; when false, status bar color and height changes are
     * skipped and setStatusBarExtend hides the placeholder.
     */
    protected boolean modifyStatusBar;
    /**
     * For classes whose name ends with "CIFragment" this holds the "extra_url" argument; for any
     * other class it holds the fully qualified class name.
     */
    protected String ccUrl;

    /**
     * The float result is truncated by the int cast, e.g. 10dp at density 2.75 gives 27.5 and then
     * 27px.
     */
    private int dpToPx(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Used for fragments where isCIFrag() is false: each status bar and title bar setting comes
     * straight from the stored defaults, with no page JSON involved.
     */
    private void applyDefaultTopBarStyle(){
        // A stored value of "0" passes true, which keeps the placeholder visible when status bar
        // changes are enabled; any other value hides it.
        boolean extend = "0".equals(PreferCIUtils.getInstance(this.getRLActivity()).getDefaultStatusBarExtend());
        this.setStatusBarExtend(extend);

        String statusBarBgColor = PreferCIUtils.getInstance(this.getRLActivity()).getDefaultStatusBarBgColor();
        this.setStatusBarHoldBgColor(statusBarBgColor);

        String statusTextColor = PreferCIUtils.getInstance(this.getRLActivity()).getDefaultStatusBarTxtColorType();
        this.setStatusBarHoldTxtColorType(statusTextColor);

        ViewGroup titleBar = this.getRLTitleMainLayout();
        // The background is applied only when the layout has a title bar root; CIMUtil receives
        // the stored value unchanged.
        if (titleBar != null) {
            String titleBg = PreferCIUtils.getInstance(this.getRLActivity()).getDefaultTitleBarBg();
            CIMUtil.setViewBackground(this.getRLActivity(), titleBar, titleBg);
        }

        // One color is applied to the title, the right menu text, the left menu text and the back
        // text; the right1, right2 and logo texts keep their own colors.
        String titleColor = PreferCIUtils.getInstance(this.getRLActivity()).getDefaultTitleBarTitleColor();
        this.setRLTitleColor(titleColor);
        this.setRLRightTextColor(titleColor);
        this.setRLLeftMenuTextColor(titleColor);
        this.setRLLeftTextColor(titleColor);

        String backBtnImg = PreferCIUtils.getInstance(this.getRLActivity()).getDefaultTitleBarBackBtnImg();
        this.setBackBtnImg(backBtnImg);

        String textSize = PreferCIUtils.getInstance(this.getRLActivity()).getDefaultValueByKey("defaultTitleTextSize");
        this.setTitleTextSize(textSize);

        // Runs after all visibility changes above, so the measured button areas match the final
        // state of the bar.
        alignTitleCenter();
    }

    /**
     * Runs from onViewCreated, after bindTitleBarViews, so the view fields it styles are already
     * set; without an arguments Bundle the fragment keeps its onCreate values and an unstyled bar.
     */
    private void readArguments(View view, Bundle savedInstanceState) {
        if (getArguments() == null) return;
        // In debug builds every argument key and value is logged before the fields are read.
        if (logger.debugFlag) {
            for (String key : getArguments().keySet()) {
                logger.e("pdf-----------" + key + "------" + getArguments().get(key));
            }
        }
        this.url = getArguments().getString("extra_url");
        this.action = getArguments().getString("extra_frag_action");
        this.pageBundle = getArguments().getString("extra_page_args");
        this.pageId = getArguments().getString("extra_page_pageID");
        this.lastBaseUrl = getArguments().getString("extra_page_lasturl");
        this.ssUrl = getArguments().getString("extra_source_url", "");
        // For CIFragment subclasses the URL identifies the page; otherwise the class name does.
        this.ccUrl = (getClass().getName().endsWith("CIFragment")) ? getArguments().getString("extra_url") : getClass().getName();

        try {
            // When "extra_page_always_hidden" is 1, the whole title bar root is set to GONE and
            // the method returns, so no status bar height, color or title configuration is
            // applied.
            boolean pageHidden = (getArguments().getInt("extra_page_always_hidden", 0) == 1) ? true : false;
            if (pageHidden) {
                if (this.getRLTitleMainLayout() != null) {
                    this.getRLTitleMainLayout().setVisibility(View.GONE);
                }
                return;
            }

            // The placeholder height is set before styling, so visibility changes made later act
            // on a view that is already sized.
            applyStatusBarHeight();
            // Subclasses returning true from isCIFrag get initTopBarConfig (the page JSON path);
            // all others get the stored defaults.
            if (this.isCIFrag()) {
                logger.e("......initTopBarConfig ......");
                this.initTopBarConfig();
            } else {
                logger.e("......initSimpleTopBarConfig ......");
                applyDefaultTopBarStyle();
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Read from the page JSON key "backToClose" and exposed only through its getter.
     */
    private int backToClose;
    public String tholdBackBtnClick;//当前页面是否拦截back按钮
    /**
     * When this equals "1", clicking the left menu finishes the activity through finish(true)
     * instead of calling onLeftMenuClick and onNavButtonClick.
     */
    private String pageForbiddenPlugin;

    public int getBackToClose() {
        return backToClose;
    }

    public String getPageForbiddenPlugin() {
        return pageForbiddenPlugin;
    }

    /**
     * This and the next few fields are raw strings copied from the page JSON in applyPageConfig
     * and only exposed through getters.
     */
    private String isIgonreViewPort;

    public String getIsIgonreViewPort() {
        return isIgonreViewPort;
    }

    private String ignoreWebViewSSL;

    public String getIgnoreWebViewSSL() {
        return ignoreWebViewSSL;
    }

    private String viewPortContent;

    public String getViewprotContent() {
        return viewPortContent;
    }

    private String headers;

    /**
     * Returns the "headers" value of the page JSON as an unparsed string.
     */
    public String getTheaders() {
        return headers;
    }

    /**
     * Does nothing unless status bar changes are enabled, the placeholder exists and the color is
     * non-empty.
     */
    private void applyStatusBarColor(String color) {
        if (modifyStatusBar) {
            try {
                if (statusBarHold != null && StringUtils.notNull(color)) {
                    String locationStr = PreferCIUtils.getInstance(this.getRLActivity()).getDefaultValueByKey("homeTabLocation");
                    // When the "homeTabLocation" default is "1" or "2", a local broadcast carries
                    // the parsed int color so the receiver can match the placeholder color.
                    if ("1".equals(locationStr) || "2".equals(locationStr)) {
                        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this.getRLActivity());
                        Intent intent = new Intent("com.zaldavan.orm.change_status_bar_color");
                        // Color.parseColor throws on a malformed string such as "red1"; that
                        // happens before the broadcast is sent and before the background changes,
                        // so neither takes place and the catch below logs it.
                        intent.putExtra("color", Color.parseColor(color));
                        localBroadcastManager.sendBroadcast(intent);
                    }
                    statusBarHold.setBackgroundColor(Color.parseColor(color));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    private String statusBarTxtColorType;
    private String statusBarBgColor;
    private String statusBarExtend;
    /**
     * Empty until the page JSON has a "title" key; passed through CIMUtil.textIdToString before
     * display.
     */
    private String title = "";
    /**
     * Stays true until the page JSON sets "title" or setCiTitle is called; while true,
     * syncWebviewTitle may overwrite the title.
     */
    private boolean useWebviewTitle = true;

    private String titleTextSize;
    private String hiddenTitleBar;
    private String hiddenBackBtn;
    private String titleBarBg;
    private String menu;
    private String menuTextColor;
    private String titleColor;
    private String backBtnImg;
    private String navButtons;

    public String getTitleBarBg() {
        // A null background is returned as the string produced by StringUtils.nullToString instead
        // of null.
        return StringUtils.nullToString(titleBarBg);
    }

    // 按左右按钮区域的宽度设置标题两侧边距，使标题居中
    private void alignTitleCenter() {
        // Posting defers the measurement until after layout, when getGlobalVisibleRect returns
        // real sizes; any of the three views being null cancels the adjustment.
        if (this.rlTitleMainLayout == null) return;
        this.rlTitleMainLayout.post(new Runnable() {
            @Override
            public void run() {
                if (leftAllLayout == null) return;
                if (centerText == null) return;
                if (rightAllLayout == null) return;

                Rect leftRect = new Rect();
                leftAllLayout.getGlobalVisibleRect(leftRect);
                Rect rightRect = new Rect();
                rightAllLayout.getGlobalVisibleRect(rightRect);

                int length = 0;
                // The wider side decides the margin. If the left group is wider, the margin is its
                // right edge in screen coordinates, e.g. 150px.
                if (leftRect.width() > rightRect.width()) {
                    length = leftRect.right;
                } else {
                    // Otherwise the margin is the distance from the right group's left edge to the
                    // bar's width, e.g. a 1080px bar with the right group starting at 930px gives
                    // 150px; an empty right group gives 0.
                    length = (rightRect.width() == 0) ? 0 : rlTitleMainLayout.getMeasuredWidth() - rightRect.left;
                }
                // Adds a 10dp gap so the title does not touch the buttons, e.g. 150px plus 27px
                // gives 177px.
                length += dpToPx(getContext(), 10);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) centerText.getLayoutParams();
                // The same margin goes on both sides, so the title stays centered in the bar even
                // when only one side has buttons.
                params.setMargins(length, params.topMargin, length, params.bottomMargin);
                centerText.setLayoutParams(params);
            }
        });
    }

    private void setupBackButton(String img, String text, String color) {
        this.leftLayout.setVisibility(View.VISIBLE);
        if (!StringUtils.isNull(img)) {
            this.leftImage.setVisibility(View.VISIBLE);
            if (img.startsWith("citp://")) {
                Drawable drawable = CIMUtil.getDrawableFromPath(this.getRLActivity(), img);
                // A null drawable from CIMUtil leaves the current back image in place, because
                // setLeftImg ignores null.
                setLeftImg(drawable);
            } else {
                this.leftImage.setVisibility(View.GONE);
                logger.e("error backBtn img : " + img);
            }
        } else {
            this.leftImage.setVisibility(View.GONE);
        }

        // Text appears only when non-empty, and its color changes only when a color is given;
        // otherwise the previous text color stays.
        if (!StringUtils.isNull(text)) {
            this.leftText.setVisibility(View.VISIBLE);
            this.leftText.setText(text);
            if (!StringUtils.isNull(color)) {
                setRLLeftTextColor(color);
            }
        } else {
            this.leftText.setVisibility(View.GONE);
        }
    }


    /**
     * Same pattern as setupBackButton, applied to the left menu slot and setLeftMenuImg.
     */
    private void setupLeftMenuButton(String img, String text, String color) {
        this.leftMenuLayout.setVisibility(View.VISIBLE);
        if (!StringUtils.isNull(img)) {
            this.leftMenuImage.setVisibility(View.VISIBLE);
            if (img.startsWith("citp://")) {
                Drawable drawable = CIMUtil.getDrawableFromPath(this.getRLActivity(), img);
                setLeftMenuImg(drawable);
            } else {
                this.leftMenuImage.setVisibility(View.GONE);
                logger.e("error leftMenuBtn img : " + img);
            }
        } else {
            this.leftMenuImage.setVisibility(View.GONE);
        }

        if (!StringUtils.isNull(text)) {
            this.leftMenuText.setVisibility(View.VISIBLE);
            this.leftMenuText.setText(text);
            if (!StringUtils.isNull(color)) {
                setRLLeftMenuTextColor(color);
            }
        } else {
            this.leftMenuText.setVisibility(View.GONE);
        }
    }


    /**
     * Same pattern for the main right slot ("menu" position); the image goes through setMenuImg.
     */
    private void setupRightButton(String img, String text, String color) {
        this.rightLayout.setVisibility(View.VISIBLE);
        if (!StringUtils.isNull(img)) {
            this.rightImage.setVisibility(View.VISIBLE);
            if (img.startsWith("citp://")) {
                Drawable drawable = CIMUtil.getDrawableFromPath(this.getRLActivity(), img);
                setMenuImg(drawable);
            } else {
                this.rightImage.setVisibility(View.GONE);
                logger.e("error right3MenuBtn img : " + img);
            }
        } else {
            this.rightImage.setVisibility(View.GONE);
        }

        if (!StringUtils.isNull(text)) {
            this.rightText.setVisibility(View.VISIBLE);
            this.rightText.setText(text);
            if (!StringUtils.isNull(color)) {
                setRLRightTextColor(color);
            }
        } else {
            this.rightText.setVisibility(View.GONE);
        }
    }

    /**
     * Same pattern for the "right1" slot.
     */
    private void setupRight1Button(String img, String text, String color) {
        this.right1Layout.setVisibility(View.VISIBLE);
        if (!StringUtils.isNull(img)) {
            this.right1Image.setVisibility(View.VISIBLE);
            if (img.startsWith("citp://")) {
                Drawable drawable = CIMUtil.getDrawableFromPath(this.getRLActivity(), img);
                setRight1Img(drawable);
            } else {
                this.right1Image.setVisibility(View.GONE);
                logger.e("error right1MenuBtn img : " + img);
            }
        } else {
            this.right1Image.setVisibility(View.GONE);
        }

        if (!StringUtils.isNull(text)) {
            this.right1Text.setVisibility(View.VISIBLE);
            this.right1Text.setText(text);
            if (!StringUtils.isNull(color)) {
                setRLRight1TextColor(color);
            }
        } else {
            this.right1Text.setVisibility(View.GONE);
        }
    }

    /**
     * Same pattern for the "right2" slot.
     */
    private void setupRight2Button(String img, String text, String color) {
        this.right2Layout.setVisibility(View.VISIBLE);
        if (!StringUtils.isNull(img)) {
            this.right2Image.setVisibility(View.VISIBLE);
            if (img.startsWith("citp://")) {
                Drawable drawable = CIMUtil.getDrawableFromPath(this.getRLActivity(), img);
                setRight2Img(drawable);
            } else {
                this.right2Image.setVisibility(View.GONE);
                logger.e("error right2MenuBtn img : " + img);
            }
        } else {
            this.right2Image.setVisibility(View.GONE);
        }

        if (!StringUtils.isNull(text)) {
            this.right2Text.setVisibility(View.VISIBLE);
            this.right2Text.setText(text);
            if (!StringUtils.isNull(color)) {
                setRLRight2TextColor(color);
            }
        } else {
            this.right2Text.setVisibility(View.GONE);
        }
    }

    /**
     * Same pattern for the logo slot; the text color goes through setRLLogoTextColor.
     */
    private void setupLogoButton(String img, String text, String color) {
        this.logoLayout.setVisibility(View.VISIBLE);
        if (!StringUtils.isNull(img)) {
            this.logoImage.setVisibility(View.VISIBLE);
            if (img.startsWith("citp://")) {
                Drawable drawable = CIMUtil.getDrawableFromPath(this.getRLActivity(), img);
                setLogoImg(drawable);
            } else {
                this.logoImage.setVisibility(View.GONE);
                logger.e("error MenuBtn img : " + img);
            }
        } else {
            this.logoImage.setVisibility(View.GONE);
        }

        if (!StringUtils.isNull(text)) {
            this.logoText.setVisibility(View.VISIBLE);
            this.logoText.setText(text);
            if (!StringUtils.isNull(color)) {
                this.setRLLogoTextColor(color);
            }
        } else {
            this.logoText.setVisibility(View.GONE);
        }
    }

    /**
     * Empty text only logs a message and leaves the left menu unchanged.
     */
    private void setupLeftMenu(String text, String color) {
        if (StringUtils.notNull(text)) {
            boolean isMenuTextImg = text.contains("http://") ||
                    text.contains("https://") ||
                    text.contains("ci://") ||
                    text.contains("citp://") ||
                    text.contains("file://");
            if (isMenuTextImg) {
                this.getLeftMenuImage().setVisibility(View.VISIBLE);
                this.getLeftMenuText().setVisibility(View.GONE);
                // Web URLs load through IImage with a placeholder drawable; any other image string
                // is resolved by CIMUtil, and a null result keeps the current image.
                if (text.startsWith("http://") || text.startsWith("https://")) {
                    IImage.loadImage(text, this.getLeftMenuImage(), R.drawable.aa_orm_titlebar_menu_img);
                } else {
                    Drawable drawable = CIMUtil.getDrawableFromPath(this.getRLActivity(), text);
                    if (drawable != null) {
                        this.getLeftMenuImage().setImageDrawable(drawable);
                    }
                }
                // Mode 2 shows only the image; mode 1 below shows only the text.
                setLeftMenuBtnShow(true, 2);
            } else {
                this.getLeftMenuImage().setVisibility(View.GONE);
                this.getLeftMenuText().setVisibility(View.VISIBLE);

                if (StringUtils.notNull(color)) {
                    getLeftMenuText().setTextColor(Color.parseColor(color));
                }
                this.getLeftMenuText().setText(text);
                setLeftMenuBtnShow(true, 1);
            }

            // The click check reads pageForbiddenPlugin when clicked, so a later change to that
            // value still takes effect.
            getLeftMenuLayout().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ("1".equals(getPageForbiddenPlugin())) {
                        getRLActivity().finish(true);
                    } else {
                        onLeftMenuClick();
                        onNavButtonClick("left");
                    }
                }
            });

        } else {
            logger.e("左侧按钮 text 设置为空无效");
        }
    }

    /**
     * Sized only when status bar changes are enabled; the height comes from StatusBarUtil for the
     * host activity.
     */
    private void applyStatusBarHeight() {
        try {
            if (modifyStatusBar && statusBarHold != null) {
                ViewGroup.LayoutParams params = statusBarHold.getLayoutParams();
                params.height = StatusBarUtil.getStatusBarHeight(getRLActivity());
                logger.e("---status bar height--" + params.height);
                statusBarHold.setLayoutParams(params);
                // Exceptions, such as a placeholder without layout params, are printed and leave
                // the height unchanged.
                statusBarHold.invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the menu and menuTextColor fields, so callers set them first; a null or empty menu
     * hides the right slot.
     */
    private void setupRightMenu() {
        try {
            if (StringUtils.isNull(menu)) {
                this.getRightLayout().setVisibility(View.GONE);
            } else {
                this.getRightLayout().setVisibility(View.VISIBLE);

                boolean isMenuTextImg = menu.contains("http://") ||
                        menu.contains("https://") ||
                        menu.contains("ci://") ||
                        menu.contains("citp://") ||
                        menu.contains("file://");
                if (isMenuTextImg) {
                    this.getRightImage().setVisibility(View.VISIBLE);
                    this.getRightText().setVisibility(View.GONE);
                    // Web URLs load through IImage with the default menu drawable as placeholder;
                    // other schemes go through CIMUtil, and a null drawable keeps the current
                    // image.
                    if (menu.startsWith("http://") || menu.startsWith("https://")) {
                        IImage.loadImage(menu, this.getRightImage(), R.drawable.aa_orm_titlebar_menu_img);
                    } else {
                        Drawable drawable = CIMUtil.getDrawableFromPath(this.getRLActivity(), menu);
                        if (drawable != null) {
                            this.getRightImage().setImageDrawable(drawable);
                        }
                    }
                } else {
                    this.getRightImage().setVisibility(View.GONE);
                    this.getRightText().setVisibility(View.VISIBLE);
                    if (StringUtils.notNull(menuTextColor)) {
                        getRightText().setTextColor(Color.parseColor(menuTextColor));
                    }
                    // Plain text is converted by CIMUtil.textIdToString before display; the text
                    // color changes only when menuTextColor is set, and an invalid color throws
                    // and skips the text update.
                    this.getRightText().setText(CIMUtil.textIdToString(this.getRLActivity(), menu));
                }

                getRightLayout().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener reads the menu field when clicked, so onMenuClick receives
                        // the latest value set through setCiNavMenu.
                        onMenuClick(menu, 0);
                        onNavButtonClick("menu");
                    }
                });
            }
        } catch (Exception e) {
            logger.e(e);
        }
    }

    /**
     * Each array element is an object with "position", "text", "color" and "image" keys; positions
     * that match no case are ignored.
     */
    private void setupNavButtons(JSONArray navButtonsJson) {
        for (int i = 0; i < navButtonsJson.length(); i++) {
            JSONObject jsonObject = navButtonsJson.optJSONObject(i);
            final String position = JsonUtils.getString(jsonObject, "position");
            String text = JsonUtils.getString(jsonObject, "text");
            String color = JsonUtils.getString(jsonObject, "color");
            String img = JsonUtils.getString(jsonObject, "image");

            // An object with at most one key, e.g. {"position":"right1"}, only hides that slot and
            // moves on to the next element.
            if (jsonObject.length() <= 1) {
                switch (position) {
                    case "back":
                        this.leftLayout.setVisibility(View.GONE);
                        break;
                    case "left":
                        this.leftMenuLayout.setVisibility(View.GONE);
                        break;
                    case "logo":
                        this.logoLayout.setVisibility(View.GONE);
                        break;
                    case "menu":
                        this.rightLayout.setVisibility(View.GONE);
                        break;
                    case "right1":
                        this.right1Layout.setVisibility(View.GONE);
                        break;
                    case "right2":
                        this.right2Layout.setVisibility(View.GONE);
                        break;
                }
                continue;
            }

            // Each matched position shows its slot, then replaces that slot's click listener;
            // position is final so each listener keeps its own value.
            switch (position) {
                case "back"://返回按钮背景只支持单张图片
                    this.setupBackButton(img, text, color);
                    this.leftLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onBackBtnClick(v);
                        }
                    });
                    break;
                // The left slot honours pageForbiddenPlugin the same way setupLeftMenu does.
                case "left":
                    this.setupLeftMenuButton(img, text, color);
                    this.leftMenuLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if ("1".equals(getPageForbiddenPlugin())) {
                                getRLActivity().finish(true);
                            } else {
                                onLeftMenuClick();
                                onNavButtonClick(position);
                            }
                        }
                    });
                    break;
                case "logo":
                    this.setupLogoButton(img, text, color);
                    this.logoLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onNavButtonClick(position);
                        }
                    });
                    break;
                case "menu":
                    this.setupRightButton(img, text, color);
                    this.rightLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Here onMenuClick gets the position string "menu", whereas
                            // setupRightMenu passes the menu text itself.
                            onMenuClick(position, 0);
                            onNavButtonClick(position);
                        }
                    });
                    break;
                case "right1":
                    this.setupRight1Button(img, text, color);
                    this.right1Layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onNavButtonClick(position);
                        }
                    });
                    break;
                case "right2":
                    this.setupRight2Button(img, text, color);
                    this.right2Layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onNavButtonClick(position);
                        }
                    });
                    break;
            }
        }

    }


    /**
     * Runs on the page JSON path via initTopBarConfig; most values take the page JSON first, then
     * the stored default.
     */
    private void applyPageConfig() {
        //页面标题栏设置
        if (StringUtils.isNull(this.pageBundle)) {
            logger.d("--jumpPageArgs---is---null----");
            // An empty argument becomes "{}", so every key is missing and every fallback applies.
            pageBundle = "{}";
        }
        try {
            JSONObject pagePrompt = new JSONObject(pageBundle);
            backToClose = JsonUtils.getInt(pagePrompt, "backToClose");
            pageForbiddenPlugin = JsonUtils.getString(pagePrompt, "pageForbiddenPlugin");
            isIgonreViewPort = JsonUtils.getString(pagePrompt, "isIgonreViewPort");
            ignoreWebViewSSL = JsonUtils.getString(pagePrompt, "ignoreWebViewSSL");
            viewPortContent = JsonUtils.getString(pagePrompt, "viewPortContent");
            statusBarTxtColorType = JsonUtils.getString(pagePrompt, "statusBarTxtColorType");
            if (StringUtils.isNull(statusBarTxtColorType)) {
                statusBarTxtColorType = PreferCIUtils.getInstance(getRLActivity()).getDefaultStatusBarTxtColorType();
            }
            // The resolved value goes to the overridable hook setStatusBarTxtColorType, not to the
            // activity-forwarding setStatusBarHoldTxtColorType.
            this.setStatusBarTxtColorType(statusBarTxtColorType);
            statusBarBgColor = JsonUtils.getString(pagePrompt, "statusBarBgColor");
            if (StringUtils.isNull(statusBarBgColor)) {
                statusBarBgColor = PreferCIUtils.getInstance(getRLActivity()).getDefaultStatusBarBgColor();
            }
            this.setStatusBarHoldBgColor(statusBarBgColor);
            statusBarExtend = JsonUtils.getString(pagePrompt, "statusBarExtend");
            if (StringUtils.isNull(statusBarExtend)) {
                statusBarExtend = PreferCIUtils.getInstance(getRLActivity()).getDefaultStatusBarExtend();
            }
            // "0" keeps the status bar placeholder visible; any other value, including a non-empty
            // default, hides it.
            boolean isExtend = "0".equals(statusBarExtend);
            setStatusBarExtend(isExtend);

            try {
                // The key's presence alone disables WebView title syncing, even when its value is
                // empty.
                if (pagePrompt.has("title")) {
                    useWebviewTitle = false;
                    title = JsonUtils.getString(pagePrompt, "title");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            titleColor = JsonUtils.getString(pagePrompt, "titleColor");
            if (StringUtils.isNull(titleColor)) {
                titleColor = PreferCIUtils.getInstance(this.getRLActivity()).getDefaultTitleBarTitleColor();
            }
            // Final fallback when neither the page nor the defaults give a title color.
            if (StringUtils.isNull(titleColor)) {
                titleColor = "#ffffff";
            }
            headers = JsonUtils.getString(pagePrompt, "headers");
            titleTextSize = JsonUtils.getString(pagePrompt, "titleTextSize");
            // Applied before hiddenTitleBar is checked, so the size is set even for a hidden bar.
            this.setTitleTextSize(titleTextSize);

            hiddenTitleBar = JsonUtils.getString(pagePrompt, "hiddenTitleBar");

            if (StringUtils.isNull(hiddenTitleBar)) {
                hiddenTitleBar = PreferCIUtils.getInstance(this.getRLActivity()).getDefaultHiddenTitleBar();
            }
            // Unlike the neighbouring keys, hiddenBackBtn has no stored default; only "1" hides
            // the back button.
            hiddenBackBtn = JsonUtils.getString(pagePrompt, "hiddenBackBtn");

            titleBarBg = JsonUtils.getString(pagePrompt, "titleBarBg");
            if (StringUtils.isNull(titleBarBg)) {
                titleBarBg = PreferCIUtils.getInstance(this.getRLActivity()).getDefaultTitleBarBg();
            }

            //禁用截屏处理
            String forbiddenFlag = JsonUtils.getString(pagePrompt, "forbiddenScreenCap");
            // "1" blocks screenshots and recording through FLAG_SECURE, any other non-empty value
            // clears it, and a missing key leaves the window flag as it was.
            if (StringUtils.notNull(forbiddenFlag)) {
                if ("1".equals(forbiddenFlag)) {
                    getRLActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);//禁止录屏
                } else {
                    getRLActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);//取消禁止录屏
                }
            }

            menu = JsonUtils.getString(pagePrompt, "menu");
            menuTextColor = JsonUtils.getString(pagePrompt, "menuTextColor");

            tholdBackBtnClick = JsonUtils.getString(pagePrompt, "holdBackBtnClick");

            String disableLongClickCopy = JsonUtils.getString(pagePrompt, "longClickCopy");
            // Copying stays enabled unless the page sets "longClickCopy" to "1"; the result goes
            // to the overridable setLongClickCopy hook.
            boolean longClickCopyEnable = !"1".equals(disableLongClickCopy);
            this.setLongClickCopy(longClickCopyEnable);

            try {
                // A background failure is logged on its own, so the rest of the bar is still
                // configured.
                applyTitleBarBg(titleBarBg);
            } catch (Exception e) {
                logger.e(e);
            }
            // A hidden bar skips the title, back button, menu, nav buttons and centering.
            if ("1".equals(hiddenTitleBar)) {
                showRLTitleBar(false);
            } else {
                try {
                    String btnTitle = CIMUtil.textIdToString(this.getRLActivity(), title);
                    this.setRLTitle(btnTitle);
                    if (StringUtils.notNull(titleColor)) {
                        getCenterText().setTextColor(Color.parseColor(titleColor));
                    }
                } catch (Exception e) {
                    logger.e(e);
                }
                try {
                    if ("1".equals(hiddenBackBtn)) {
                        getLeftLayout().setVisibility(View.GONE);
                    } else {
                        getLeftLayout().setVisibility(View.VISIBLE);
                        getLeftImage().setVisibility(View.VISIBLE);
                        getLeftLayout().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                logger.d("---click---titlebar--backbtn---");
                                onBackBtnClick(view);
                            }
                        });
                    }
                } catch (Exception e) {
                    logger.e(e);
                }

                this.setupRightMenu();
                showRLTitleBar(true);

                // A page-level navButtons value takes priority; the page backBtnImg is read only
                // when it is absent.
                navButtons = JsonUtils.getString(pagePrompt, "navButtons");
                if (StringUtils.isNull(navButtons)) {
                    backBtnImg = JsonUtils.getString(pagePrompt, "backBtnImg");
                }
                // With neither set, the stored "defaultNavButtons" is tried, and only when that is
                // empty does the stored back image apply.
                if (StringUtils.isNull(navButtons) && StringUtils.isNull(backBtnImg)) {
                    PreferCIUtils preferHelper = PreferCIUtils.getInstance(getRLActivity());
                    navButtons = preferHelper.getDefaultValueByKey("defaultNavButtons");
                    if (StringUtils.isNull(navButtons)) {
                        backBtnImg = preferHelper.getDefaultTitleBarBackBtnImg();
                    }
                }
                // A null backBtnImg returns early in setCiNavBackBtnImg, leaving the layout's own
                // back image.
                this.setCiNavBackBtnImg(backBtnImg);

                if (!StringUtils.isNull(navButtons)) {
                    // A malformed array throws JSONException, which the outer catch logs; title
                    // centering is then skipped.
                    setCiNavButtons(new JSONArray(navButtons));
                } else {
                    this.alignTitleCenter();
                }
            }
        } catch (Exception e) {
            logger.e(e);
        }
    }

    /**
     * Unlike applyStatusBarColor, the broadcast carries the unparsed color string, and the tab
     * location is read as an int through PreferCIUtils.getHomeTabLocation.
     */
    private void applyTitleBarBg(String color) {
        CIMUtil.setViewBackground(this.getRLActivity(), this.getRLTitleMainLayout(), color);
        int tabType = PreferCIUtils.getHomeTabLocation(getRLActivity());
        if (tabType == 1 || tabType == 2) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this.getRLActivity());
            Intent intent = new Intent("com.zaldavan.orm.change_title_view_color");
            intent.putExtra("color", color);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private boolean isFirstResume = true;

    public String getCcUrl() {
        return ccUrl;
    }

    /**
     * Layout resource inflated in onCreateView; it should contain the title bar ids that
     * bindTitleBarViews looks up by name.
     */
    public abstract int getLayoutId();

    /**
     * Returning true routes readArguments to the page JSON configuration; the default false uses
     * stored defaults.
     */
    public boolean isCIFrag() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Temporary id; readArguments replaces it when the fragment has arguments.
        this.pageId = System.nanoTime() + "";
        loadingDialog = new LoadingDialog(getActivity());
        // The host activity must be a BaseFragmentActivity, since getRLActivity casts to it.
        modifyStatusBar = PreferCIUtils.getInstance(this.getRLActivity()).getSupportStatusBarTranslucent();
    }

    /**
     * While this returns false and status bar changes are enabled, setStatusBarExtend keeps the
     * placeholder visible whatever it is passed.
     */
    public boolean supportHideStatusBar(){
        return false;
    }

    /**
     * Passing true shows the placeholder. On a device detected by DeviceUtils.isWin11Android it is
     * hidden first; with status bar changes disabled it is hidden. With them enabled it is visible
     * when supportHideStatusBar() is false or hide is true, and hidden otherwise.
     */
    public void setStatusBarExtend(boolean hide) {
        if (statusBarHold == null) return;
        if (DeviceUtils.isWin11Android()) {
            statusBarHold.setVisibility(View.GONE);
            return;
        }
        if (modifyStatusBar) {
            if (!supportHideStatusBar()) {
                statusBarHold.setVisibility(View.VISIBLE);
                return;
            }
            if (hide) {
                logger.e("显示");
                statusBarHold.setVisibility(View.VISIBLE);
                return;
            }
        }
        logger.e("隐藏");
        statusBarHold.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means layout params declared on the XML root are not
        // applied.
        mainView = inflater.inflate(this.getLayoutId(), null);
        if (mainView != null) {
            // View binding must happen here, before onViewCreated calls readArguments, because
            // styling reads these fields.
            bindTitleBarViews();
        }
        return mainView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        readArguments(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isFirstResume) {
            isFirstResume = false;
        }
    }

    public void onAppShow() {
    }

    public void onAppHide() {
    }

    public void onSelectCancel() {
    }

    public void showImageChangedCallback(List<String> path) {
    }

    /**
     * Default back handling finishes the activity through doBack; subclasses override either
     * method to intercept.
     */
    public void onBackBtnClick(View v) {
        doBack(v);
    }
    public void setHoldBackBtnClick(boolean isHold) {

    }
    /**
     * Receives false when the page JSON sets "longClickCopy" to "1"; the base version ignores it.
     */
    public void setLongClickCopy(boolean enabled) {

    }
    public void doBack(View v) {
        this.getRLActivity().finish();
    }

    public void onMenuClick(String menu, int type) {
    }

    public void onLeftMenuClick() {
    }

    public void onBackPressed() {
        this.getRLActivity().finish();
    }

    /**
     * Factory used by showRlDialog; returning null makes showRlDialog show nothing.
     */
    protected android.support.v4.app.DialogFragment onCreateDialog(int id, Bundle args) {
        return null;
    }

    /**
     * Receives "left", "logo", "menu", "right1" or "right2" after the matching title bar button is
     * clicked.
     */
    public void onNavButtonClick(String position) {
    }

    /**
     * Created in onCreate with the host activity and dismissed in onDestroy.
     */
    private LoadingDialog loadingDialog = null;
    /**
     * Dismissed in onPause and released in onDestroy.
     */
    private ActionSheetListDialog actionSheetDialog = null;

    public void showLoading() {
        this.showLoading(true);
    }

    /**
     * A dialog that is already showing is left as is, so a second call cannot change its
     * cancelable flag.
     */
    public void showLoading(boolean isCancel) {
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.setCancelable(isCancel);
            loadingDialog.setCanceledOnTouchOutside(isCancel);
            loadingDialog.show();
        }
    }

    public void showLoading(String text) {
        this.showLoading(text, true);
    }

    /**
     * The text is applied only when the dialog is not already showing, e.g. calling
     * showLoading("Saving") during an open dialog keeps the old text.
     */
    public void showLoading(String text, boolean isCancel) {
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.setCancelable(isCancel);
            loadingDialog.setRLText(text);
            loadingDialog.setCanceledOnTouchOutside(isCancel);
            loadingDialog.show();
        }
    }

    public void dismissLoading() {
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void onNewIntent(Intent intent) {
    }

    public void onTabButtonDoubleClick(View tabButton) {
    }

    public boolean needCount() {
        return false;
    }

    public void refresh(Bundle extras) {
    }

    /**
     * Returns "" when the fragment had arguments without "extra_source_url", and null when it had
     * no arguments at all.
     */
    public String getSourceUrl() {
        return ssUrl;
    }


    /**
     * Returning false reports the key event as not consumed; subclasses override to handle keys.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The action sheet is dismissed on pause so it does not remain open over another page.
        try {
            if (actionSheetDialog != null) {
                actionSheetDialog.dismiss();
            }
        } catch (Exception e) {
            logger.e(e);
        }
    }

    @Override
    public void onDestroy() {
        // The loading dialog is dismissed before super.onDestroy, while the activity it belongs to
        // still exists.
        this.dismissLoading();
        try {
            if (actionSheetDialog != null) {
                actionSheetDialog.dismiss();
                actionSheetDialog = null;
            }
        } catch (Exception e) {
            logger.e(e);
        }
        super.onDestroy();
    }

    /**
     * Returns null once the fragment is detached, and fails with a cast error if the host is
     * another activity type.
     */
    public BaseFragmentActivity getRLActivity() {
        return (BaseFragmentActivity) this.getActivity();
    }

    public void jumpOtherAppScheme(Context context, String ciCode, String pageUrl, String params) {
        try {
            // Forwards with an empty fifth argument; exceptions are printed and the jump is
            // abandoned.
            this.getRLActivity().jumpOtherAppScheme(context, ciCode, pageUrl, params, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void setRLTitle(int resId) {
        if (this.centerText != null) {
            this.centerText.setText(resId);
        }
    }

    public void setRLTitle(String text) {
        if (this.centerText != null) {
            this.centerText.setText(text);
        }
    }

    public void setRLTitleColor(String color) {
        try {
            this.setRLTitleColor(color, this.centerText);
        } catch (Exception e) {
            logger.e(e);
        }
    }

    /**
     * A null or empty color falls back to the stored default title color, then to "#ffffff"; an
     * unparsable color is logged and the text color stays unchanged.
     */
    public void setRLTitleColor(String color, TextView textView) {
        try {
            if (textView == null) return;
            if (StringUtils.isNull(color)) {
                color = PreferCIUtils.getInstance(this.getRLActivity()).getDefaultTitleBarTitleColor();
                if (StringUtils.isNull(color)) {
                    color = "#ffffff";
                }
            }

            textView.setTextColor(Color.parseColor(color));
        } catch (Exception e) {
            logger.e(e);
        }
    }

    /**
     * This and the following color setters apply the same fallback rules to one particular text
     * view of the bar.
     */
    public void setRLRightTextColor(String color) {
        try {
            this.setRLTitleColor(color, this.rightText);
        } catch (Exception e) {
            logger.e(e);
        }
    }

    public void setRLRight1TextColor(String color) {
        try {
            this.setRLTitleColor(color, this.right1Text);
        } catch (Exception e) {
            logger.e(e);
        }
    }

    public void setRLRight2TextColor(String color) {
        try {
            this.setRLTitleColor(color, this.right2Text);
        } catch (Exception e) {
            logger.e(e);
        }
    }

    public void setRLLeftMenuTextColor(String color) {
        try {
            this.setRLTitleColor(color, this.leftMenuText);
        } catch (Exception e) {
            logger.e(e);
        }
    }

    public void setRLLeftTextColor(String color) {
        try {
            this.setRLTitleColor(color, this.leftText);
        } catch (Exception e) {
            logger.e(e);
        }
    }

    public void setRLLogoTextColor(String color) {
        try {
            this.setRLTitleColor(color, this.logoText);
        } catch (Exception e) {
            logger.e(e);
        }
    }

    public ImageView getLeftImage() {
        return leftImage;
    }

    public ImageView getLeftMenuImage() {
        return leftMenuImage;
    }

    public ImageView getRightImage() {
        return rightImage;
    }

    public View getLeftLayout() {
        return leftLayout;
    }

    public View getRightLayout() {
        return rightLayout;
    }

    public View getLeftMenuLayout() {
        return leftMenuLayout;
    }

    /**
     * A null drawable or missing view leaves the current image unchanged; the other image setters
     * below follow the same rule.
     */
    public void setMenuImg(Drawable drawable) {
        if (rightImage != null && drawable != null) {
            rightImage.setImageDrawable(drawable);
        }
    }

    public void setLeftImg(Drawable drawable) {
        if (leftImage != null && drawable != null) {
            leftImage.setImageDrawable(drawable);
        }
    }

    public void setLogoImg(Drawable drawable) {
        if (logoImage != null && drawable != null) {
            logoImage.setImageDrawable(drawable);
        }
    }

    public void setLeftMenuImg(Drawable drawable) {
        if (leftMenuImage != null && drawable != null) {
            leftMenuImage.setImageDrawable(drawable);
        }
    }

    public void setRight1Img(Drawable drawable) {
        if (right1Image != null && drawable != null) {
            right1Image.setImageDrawable(drawable);
        }
    }

    public void setRight2Img(Drawable drawable) {
        if (right2Image != null && drawable != null) {
            right2Image.setImageDrawable(drawable);
        }
    }

    public void setBackBtnImg(String backBtnImg) {
        try {
            if (StringUtils.isNull(backBtnImg)) {
                backBtnImg = PreferCIUtils.getInstance(getRLActivity()).getDefaultTitleBarBackBtnImg();
            }
            if (backBtnImg != null) {
                if (backBtnImg.startsWith("citp://")) {
                    Drawable drawable = CIMUtil.getDrawableFromPath(this.getRLActivity(), backBtnImg);
                    setLeftImg(drawable);
                } else {
                    logger.e("error backbtn img : " + backBtnImg);
                }
            }

        }catch (Exception e){
            logger.e(e);
        }
    }

    public TextView getLeftText() {
        return leftText;
    }

    public TextView getLeftMenuText() {
        return leftMenuText;
    }

    public TextView getRightText() {
        return rightText;
    }

    public TextView getCenterText() {
        return centerText;
    }

    public void setStatusBarHoldTxtColorType(String type) {
        try {
            // Forwards to the host activity, which handles the status bar text color; failures are
            // printed.
            this.getRLActivity().setStatusBarHoldTxtColorType(type);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setStatusBarHoldBgColor(String color) {
        applyStatusBarColor(color);
    }

    /**
     * Returns 0 when no color is set or the stored string cannot be parsed, e.g. "#1a2b3c" gives
     * its ARGB int and "abc" gives 0.
     */
    public int getStatusBarBgColor() {
        if (StringUtils.notNull(this.statusBarBgColor)) {
            try {
                return Color.parseColor(this.statusBarBgColor);
            } catch (Exception e) {
                logger.e(e);
            }
        }
        return 0;
    }

    /**
     * Defaults to type 2, image only.
     */
    public void setLeftBtnShow(boolean visible) {
        this.setLeftBtnShow(visible, 2);
    }

    /**
     * Type 2 shows the image and hides the text; type 3 shows both; any other value shows only the
     * text.
     */
    public void setLeftBtnShow(boolean visible, int type) {
        View leftLayout = this.getLeftLayout();
        if (leftLayout == null) return;
        if (visible) {
            leftLayout.setVisibility(View.VISIBLE);
            if (type == 3) {
                getLeftImage().setVisibility(View.VISIBLE);
            } else if (type == 2) {
                getLeftImage().setVisibility(View.VISIBLE);
                getLeftText().setVisibility(View.GONE);
                return;
            } else {
                getLeftImage().setVisibility(View.GONE);
            }
            getLeftText().setVisibility(View.VISIBLE);
        } else {
            leftLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Defaults to type 1, text only; the right slot below does the same.
     */
    public void setLeftMenuBtnShow(boolean visible) {
        this.setLeftMenuBtnShow(visible, 1);
    }

    public void setLeftMenuBtnShow(boolean visible, int type) {
        applyLeftMenuShow(visible, type);
    }

    public void setRightBtnShow(boolean visible) {
        this.setRightBtnShow(visible, 1);
    }

    public void setRightBtnShow(boolean visible, int type) {
        applyRightShow(visible, type);
    }

    /**
     * Same type table as setLeftBtnShow, applied to the left menu slot.
     */
    private void applyLeftMenuShow(boolean visible, int type) {
        View leftMenuLayout = getLeftMenuLayout();
        if (leftMenuLayout == null) return;
        if (visible) {
            leftMenuLayout.setVisibility(View.VISIBLE);

            if (type == 3) {
                getLeftMenuImage().setVisibility(View.VISIBLE);
            } else if (type == 2) {
                getLeftMenuImage().setVisibility(View.VISIBLE);
                getLeftMenuText().setVisibility(View.GONE);
                return;
            } else {
                getLeftMenuImage().setVisibility(View.GONE);
            }
            getLeftMenuText().setVisibility(View.VISIBLE);
        } else {
            leftMenuLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Same type table, applied to the main right slot.
     */
    private void applyRightShow(boolean visible, int type) {
        View rightLayout = getRightLayout();
        if (rightLayout == null) return;
        if (visible) {
            rightLayout.setVisibility(View.VISIBLE);

            if (type == 3) {
                getRightImage().setVisibility(View.VISIBLE);
            } else if (type == 2) {
                getRightImage().setVisibility(View.VISIBLE);
                getRightText().setVisibility(View.GONE);
                return;
            } else {
                getRightImage().setVisibility(View.GONE);
            }
            getRightText().setVisibility(View.VISIBLE);
        } else {
            rightLayout.setVisibility(View.GONE);
        }
    }

    private void bindTitleBarViews(){
        // Ids are resolved at runtime by name through ResUtils, and every lookup is scoped to the
        // title bar root, so the status bar placeholder must sit inside it.
        this.rlTitleMainLayout = (ViewGroup) mainView.findViewById(ResUtils.getRes(this.getRLActivity()).getResIdID("rl_titlebar_main"));
        if (this.rlTitleMainLayout != null) {
            leftLayout = rlTitleMainLayout.findViewById(ResUtils.getRes(this.getRLActivity()).getResIdID("rl_left_layout"));
            leftMenuLayout = rlTitleMainLayout.findViewById(ResUtils.getRes(this.getRLActivity()).getResIdID("rl_left_menu_layout"));
            rightLayout = rlTitleMainLayout.findViewById(ResUtils.getRes(this.getRLActivity()).getResIdID("rl_right_menu_layout"));
            right1Layout = rlTitleMainLayout.findViewById(ResUtils.getRes(this.getRLActivity()).getResIdID("rl_right_menu_layout_1"));
            right2Layout = rlTitleMainLayout.findViewById(ResUtils.getRes(this.getRLActivity()).getResIdID("rl_right_menu_layout_2"));
            logoLayout = rlTitleMainLayout.findViewById(ResUtils.getRes(this.getRLActivity()).getResIdID("rl_logo_menu_layout"));
            leftText = (TextView) rlTitleMainLayout.findViewById(ResUtils.getRes(this.getRLActivity()).getResIdID("rl_left_text"));
            leftMenuText = (TextView) rlTitleMainLayout.findViewById(ResUtils.getRes(this.getRLActivity()).getResIdID("rl_left_menu_text"));
            rightText = (TextView) rlTitleMainLayout.findViewById(ResUtils.getRes(this.getRLActivity()).getResIdID("rl_right_menu_text"));
            centerText = (TextView) rlTitleMainLayout.findViewById(ResUtils.getRes(this.getRLActivity()).getResIdID("rl_title"));
            right1Text = (TextView) rlTitleMainLayout.findViewById(ResUtils.getRes(this.getRLActivity()).getResIdID("rl_right_menu_text_1"));
            right2Text = (TextView) rlTitleMainLayout.findViewById(ResUtils.getRes(this.getRLActivity()).getResIdID("rl_right_menu_text_2"));
            logoText = (TextView) rlTitleMainLayout.findViewById(ResUtils.getRes(this.getRLActivity()).getResIdID("rl_logo_menu_text"));
            leftImage = (ImageView) rlTitleMainLayout.findViewById(ResUtils.getRes(this.getRLActivity()).getResIdID("rl_left_image"));
            leftMenuImage = (ImageView) rlTitleMainLayout.findViewById(ResUtils.getRes(this.getRLActivity()).getResIdID("rl_left_menu_image"));
            rightImage = (ImageView) rlTitleMainLayout.findViewById(ResUtils.getRes(this.getRLActivity()).getResIdID("rl_right_menu_image"));
            right1Image = (ImageView) rlTitleMainLayout.findViewById(ResUtils.getRes(this.getRLActivity()).getResIdID("rl_right_menu_image_1"));
            right2Image = (ImageView) rlTitleMainLayout.findViewById(ResUtils.getRes(this.getRLActivity()).getResIdID("rl_right_menu_image_2"));
            logoImage = (ImageView) rlTitleMainLayout.findViewById(ResUtils.getRes(this.getRLActivity()).getResIdID("rl_logo_menu_image"));
            statusBarHold = rlTitleMainLayout.findViewById(ResUtils.getRes(this.getRLActivity()).getResIdID("statusBarHold"));
            titleBarHold = rlTitleMainLayout.findViewById(ResUtils.getRes(this.getRLActivity()).getResIdID("titleBarHold"));

            leftAllLayout = rlTitleMainLayout.findViewById(ResUtils.getRes(this.getRLActivity()).getResIdID("rl_left_all_layout"));
            rightAllLayout = rlTitleMainLayout.findViewById(ResUtils.getRes(this.getRLActivity()).getResIdID("rl_right_all_layout"));

        }
    }

    /**
     * Hook called by applyPageConfig with the resolved text color type; the base version does
     * nothing.
     */
    public void setStatusBarTxtColorType(String statusBarTxtColorType) {

    }

    public ViewGroup getRLTitleMainLayout() {
        return this.rlTitleMainLayout;
    }

    /**
     * Toggles titleBarHold only; if that view was not found, the exception is printed and nothing
     * changes.
     */
    public void showRLTitleBar(boolean isShow) {
        try {
            if (isShow) {
                titleBarHold.setVisibility(View.VISIBLE);
            } else {
                titleBarHold.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setCiNavButtons(JSONArray jsonArray) {
        // Buttons are set up first so the centering measures the new button areas.
        setupNavButtons(jsonArray);
        alignTitleCenter();
    }

    /**
     * A null or empty size falls back to the stored default; values are in dp and only values
     * above 1 apply, e.g. "18" gives 18dp, while "1" and "abc" change nothing.
     */
    public void setTitleTextSize(String size){
        try {
            if (centerText == null) return;
            if (StringUtils.isNull(size)){
                size = PreferCIUtils.getInstance(getRLActivity()).getDefaultValueByKey("defaultTitleTextSize");
            }
            if (StringUtils.notNull(size)){
                int value = Integer.parseInt(size);
                if (value > 1){
                    centerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, value);
                }
            }
        }catch (Exception e){
            logger.w(e);
        }
    }
    /*****************************************************暴露API*************************************************/
    public void setCiTitle(String title, String color) {
        // Turns off WebView title syncing, so syncWebviewTitle no longer overwrites this title.
        try {
            useWebviewTitle = false;
            String btnTitle = CIMUtil.textIdToString(this.getRLActivity(), title);
            this.setRLTitle(btnTitle);
            if (StringUtils.notNull(color)) {
                getCenterText().setTextColor(Color.parseColor(color));
            }
        } catch (Exception e) {
            logger.e(e);
        }
    }

    public void syncWebviewTitle(String text){
        ViewGroup rlTitleMainLayout = this.getRLTitleMainLayout();
        // Ignored when the title bar root is missing or not VISIBLE, as after
        // "extra_page_always_hidden"; hiding through hiddenTitleBar affects titleBarHold and does
        // not stop this update.
        if (rlTitleMainLayout == null || rlTitleMainLayout.getVisibility() != View.VISIBLE) {
            return;
        }
        if (useWebviewTitle){
            setRLTitle(text);
        }
    }

    public void setCiTitleBarBg(String color) {
        // Stores the color so getTitleBarBg reports it, then applies it and broadcasts it the same
        // way applyTitleBarBg does.
        titleBarBg = color;
        CIMUtil.setViewBackground(this.getRLActivity(), this.getRLTitleMainLayout(), color);
        int type = PreferCIUtils.getHomeTabLocation(getRLActivity());
        if (type == 1 || type == 2) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this.getRLActivity());
            Intent intent = new Intent("com.zaldavan.orm.change_title_view_color");
            intent.putExtra("color", color);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    public void setCiNavBackBtnImg(String imgPath) {
        if (imgPath == null) return;
        if (imgPath.startsWith("citp://")) {
            Drawable drawable = CIMUtil.getDrawableFromPath(this.getRLActivity(), imgPath);
            setLeftImg(drawable);
        } else {
            logger.e("error backbtn img : " + imgPath);
        }
    }

    /**
     * Replaces both menu fields and rebuilds the right slot, so the next click passes the new menu
     * value.
     */
    public void setCiNavMenu(String menu, String menuTextColor) {
        this.menu = menu;
        this.menuTextColor = menuTextColor;
        setupRightMenu();
    }

    public void setCiNavBackBtn(String btnIsLeft) {
        // "0" shows the back button; any other value, including null, hides it.
        this.getLeftLayout().setVisibility("0".equals(btnIsLeft) ? View.VISIBLE : View.GONE);
    }

    public void showCiLeftMenu(String text, String color) {
        setupLeftMenu(text, color);
    }

    public void showRlDialog(int id, Bundle params){
        try {
            // An existing dialog with the same id is dismissed first, so at most one dialog per id
            // is shown through this method.
            this.dismissRlDialog(id);
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            if (params == null){
                params = new Bundle();
            }
            android.support.v4.app.DialogFragment dialog = this.onCreateDialog(id, params);
            logger.e(dialog);
            if (dialog != null){
                // The tag is the id in decimal, which dismissRlDialog uses to find the dialog
                // again.
                dialog.show(ft, id+"");
            }
        }catch (Exception e){
            logger.e(e);
        }
    }

    public void dismissRlDialog(int id){
        try {
            // A fragment with that tag that is not a DialogFragment fails the cast; the catch logs
            // it.
            android.support.v4.app.DialogFragment prev =
                    (android.support.v4.app.DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag(id + "");
            if (prev != null) {
                prev.dismiss();
            }
        }catch (Exception e){
            logger.e(e);
        }
    }

    /**
     * Override point for the page JSON path; the base version applies pageBundle through
     * applyPageConfig.
     */
    protected void initTopBarConfig() {
        this.applyPageConfig();
    }

    public void requestPermission(PermissionUtils.REQUESTCODE[] requestCode, PermissionUtils.PermissionGrant grantListener) {
        BaseFragmentActivity activity = this.getRLActivity();
        // A detached fragment has no activity, so the request is only logged.
        if (activity != null) {
            activity.requestPermission(requestCode, grantListener);
        } else {
            logger.e("-----error-----error-----");
        }
    }

}
