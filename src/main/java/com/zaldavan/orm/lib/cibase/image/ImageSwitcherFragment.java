/*
 * Lets the user pick images from the device's external media store, shown grouped by folder. On
 * view creation it reads the single- or multi-select flag and the maximum count from the
 * arguments. applyDefaultTopBarStyle then queries MediaStore on a background thread, filling
 * folderImages and folderItems before posting message 1 to the handler. The handler then shows the
 * "all" list in the grid. A popup list of folders refills the same currentPaths list that the grid
 * adapter reads. In single-select mode a tap returns at once; in multi-select mode the finish
 * button returns selectedPaths as the activity result under "extra_first".
 */
package com.zaldavan.orm.lib.cibase.image;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zaldavan.orm.base.image.IImage;
import com.zaldavan.orm.base.ui.adapter.IAdapter;
import com.zaldavan.orm.base.ui.adapter.IAdapterClick;
import com.zaldavan.orm.base.ui.adapter.TagBean;
import com.zaldavan.orm.base.ui.page.BaseFragment;
import com.zaldavan.orm.base.utils.RLToast;
import com.zaldavan.orm.base.utils.ResUtils;
import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.lib.ci.R;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImageSwitcherFragment extends BaseFragment {
    // 用来加载图片文件夹的map
    private HashMap<String, List<String>> folderImages = new HashMap<String, List<String>>();
    // 图片加载动画
    private ProgressDialog loadingDialog2 = null;
    // 显示图片的gridview
    private GridView imageGrid = null;
    // 已经选择的图片
    private List<String> selectedPaths = new ArrayList<String>();
    // 适配器
    private ChildAdapter childAdapter = null;
    // 当前目录下的图片
    private List<String> currentPaths = new ArrayList<String>();
    // 当前目录
    private String currentFolder = null;
    // 目录选择弹出窗口
    private PopupWindow categoryPopup = null;
    // 目录内容
    private ListView categoryList;
    private MyAdapter folderAdapter = null;
    // 目录列表
    private List<ImageItem> folderItems = new ArrayList<ImageItem>();
    // 是否多次选择
    private boolean multiSelect = false;
    // 最大选择数
    private int maxCount = 1;

    // 类别选择
    private TextView categoryButton;
    // 完成按钮
    private TextView finishButton;
    /**
     * Runs on the thread that created the fragment and receives message 1 once the background scan
     * has filled folderImages and folderItems, so those collections are only read here after the
     * worker has finished writing them.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (folderImages == null || folderImages.isEmpty()) {
                    return;
                }
                currentPaths.clear();
                currentPaths.addAll(folderImages.get(ResUtils.getRes(getRLActivity()).getString("cw_isf_all")));
                currentFolder = ResUtils.getRes(getRLActivity()).getString("cw_isf_all");
                childAdapter.notifyDataSetChanged();
                loadingDialog2.dismiss();
                applyPageConfig();
            }
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.orm_widget_ba_image_switcher;
    }

    // 当点击手机的返回键要先作的处理
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the folder popup first and consumes the key, so a second press is needed to
        // leave the page.
        if (keyCode == KeyEvent.KEYCODE_BACK && categoryPopup.isShowing()) {
            categoryPopup.dismiss();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        setRLTitle(ResUtils.getRes(getRLActivity()).getString("cw_isf_title"));
        // 获取从父页面传过来的标记是单选or多选,最大数量
        multiSelect = getArguments().getBoolean("extra_first", false);
        // Missing arguments fall back to single-select with a limit of one.
        maxCount = getArguments().getInt("extra_second", 1);

        imageGrid = (GridView) mainView.findViewById(R.id.gridView);
        // The grid adapter is given currentPaths itself; later code clears and refills this list
        // in place rather than assigning a new one, so the adapter keeps seeing the current
        // folder.
        childAdapter = new ChildAdapter(getRLActivity(), null, currentPaths);
        imageGrid.setAdapter(childAdapter);
        imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View container, int position, long id) {
                String imageUrl = currentPaths.get(position);
                if (!multiSelect) {
                    // 单选不用通过listView更新界面
                    selectedPaths.add(imageUrl);
                    // 通过intent传递结果
                    Intent intent = new Intent();
                    // In single-select mode selectedPaths holds just this one path, because the
                    // activity finishes right after.
                    intent.putExtra("extra_first", (Serializable) selectedPaths);
                    getRLActivity().setResult(Activity.RESULT_OK, intent);
                    getRLActivity().finish();
                } else {
                    // The checkbox is not clickable (see ChildAdapter), so this grid click is the
                    // only place selection changes and the checkbox mirrors selectedPaths.
                    CheckBox checkBox = (CheckBox) container.findViewById(R.id.child_checkbox);
                    boolean checked = checkBox.isChecked();
                    // 如果选择数还小于最大选择数
                    if (selectedPaths.size() < maxCount) {
                        // Below the limit a tap toggles; at the limit only unticking works, e.g.
                        // with maxCount 3 and three ticked, tapping an unticked image does nothing
                        // while tapping a ticked one removes it.
                        if (!checked) {
                            selectedPaths.add(imageUrl);
                            checkBox.setChecked(true);
                        } else {
                            selectedPaths.remove(imageUrl);
                            checkBox.setChecked(false);
                        }
                    } else {
                        // 大于最大选择数
                        if (checked) {
                            selectedPaths.remove(imageUrl);
                            checkBox.setChecked(false);
                        }
                    }
                    // Refreshes the count shown on the finish button after each toggle.
                    bindTitleBarViews();
                }
            }
        });

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getRLActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // The folder list is inflated without a parent because it becomes the content view of a
        // PopupWindow rather than part of the fragment layout.
        categoryList = (ListView) LayoutInflater.from(getRLActivity()).inflate(R.layout.orm_widget_ba_image_switcher_fenlei, null);
        categoryList.setBackgroundColor(Color.WHITE);

        folderAdapter = new MyAdapter(getRLActivity(), new IAdapterClick() {
            @Override
            public void onAdapterViewClick(View view, int position, int parentPosition, int childPosition) {
                // Switches the grid to the tapped folder; position indexes folderItems, where
                // position 0 is the "all" entry added first by the scan.
                ImageItem item = folderItems.get(position);
                currentFolder = item.name;
                applyPageConfig();
                currentPaths.clear();
                currentPaths.addAll(folderImages.get(currentFolder));
                childAdapter.notifyDataSetChanged();
                categoryPopup.dismiss();
            }

            @Override
            public void onAdapterViewLongClick(View view, int position, int parentPosition, int childPosition) {

            }
        }, folderItems);
        categoryList.setAdapter(folderAdapter);
        //文件分类宽度
        int categoryListWidth = displayMetrics.widthPixels;
        // Full screen width and two thirds of the screen height, e.g. 1920 pixels high gives a
        // 1280-pixel popup.
        categoryPopup = new PopupWindow(categoryList, categoryListWidth, displayMetrics.heightPixels * 2 / 3);
        categoryPopup.setAnimationStyle(R.style.aa_orm_ActionSheetDialogAnimation);// 动画
        categoryPopup.setFocusable(true);
        categoryPopup.setOutsideTouchable(true);
        categoryPopup.setBackgroundDrawable(new ColorDrawable(0x00000000));
        categoryButton = (TextView) mainView.findViewById(R.id.catogeryBtn);
        categoryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (categoryPopup.isShowing()) {
                    categoryPopup.dismiss();
                } else {
                    Rect parent = new Rect();
                    ((View) view.getParent()).getGlobalVisibleRect(parent);
                    // Places the popup's top edge so its bottom meets the top of the button's
                    // parent bar, e.g. bar top 1800 and height 1280 gives y = 520.
                    categoryPopup.showAtLocation(view, Gravity.NO_GRAVITY, 0, parent.top - categoryPopup.getHeight());
                }
            }
        });

        //完成
        finishButton = (TextView) mainView.findViewById(R.id.finishBtn);
        finishButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (categoryPopup.isShowing())
                    categoryPopup.dismiss();
                // 通过intent传递结果
                Intent intent = new Intent();
                // Returns whatever is ticked, possibly an empty list, with RESULT_OK.
                intent.putExtra("extra_first", (Serializable) selectedPaths);
                getRLActivity().setResult(Activity.RESULT_OK, intent);
                getRLActivity().finish();
            }
        });
        // Only multi-select shows the finish button, seeded with the "0/max" count.
        if (multiSelect) {
            bindTitleBarViews();
            finishButton.setVisibility(View.VISIBLE);
        } else {
            mainView.findViewById(R.id.finishBtn).setVisibility(View.GONE);
        }
        // The scan starts last because its handler message uses childAdapter, loadingDialog2 and
        // categoryButton, which must already be set up.
        applyDefaultTopBarStyle();
    }

    private void bindTitleBarViews() {
        // Produces e.g. the localized prefix followed by "2/9)" with two of nine allowed images
        // ticked.
        finishButton.setText(ResUtils.getRes(getRLActivity()).getString("cw_isf_complete") + selectedPaths.size() + "/" + maxCount + ")");
    }

    private void applyPageConfig() {
        categoryButton.setText(currentFolder);
    }

    /**
     * 在后台线程中扫描外部存储的图片并按文件夹分组
     */
    private void applyDefaultTopBarStyle() {
        // 如果sd卡不存在
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Without mounted external storage no dialog is shown and no scan runs, so the grid
            // stays empty.
            RLToast.showRLToast(getRLActivity(), ResUtils.getRes(getRLActivity()).getString("cw_isf_no_sdcard"));
            return;
        }
        // Dismissed by the handler when message 1 arrives.
        loadingDialog2 = ProgressDialog.show(getRLActivity(), null, ResUtils.getRes(getRLActivity()).getString("cw_isf_progress"));
        new Thread(new Runnable() {
            @Override
            public void run() {
                Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                ContentResolver mContentResolver = getRLActivity().getContentResolver();
                // Newest-modified first, so index 0 of every list built below is the most recent
                // image and serves as that folder's cover.
                Cursor cursor = mContentResolver.query(mImageUri, null, null, null, MediaStore.Images.Media.DATE_MODIFIED + " desc");
                List<String> allImages = new ArrayList<String>();
                while (cursor.moveToNext()) {
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    File parentFile = new File(path).getParentFile();
                    // Grouping uses only the directory name, so same-named directories under
                    // different paths share one entry.
                    String folderName = parentFile.getName();
                    if (!folderImages.containsKey(folderName)) {
                        List<String> list = new ArrayList<String>();
                        list.add(path);
                        folderImages.put(folderName, list);
                    } else {
                        folderImages.get(folderName).add(path);
                    }
                    allImages.add(path);
                }
                // 将"全部图片"添加进目录列表
                ImageItem item = new ImageItem();
                item.childCount = allImages.size();
                item.name = ResUtils.getRes(getRLActivity()).getString("cw_isf_all");
                // The "all" entry gets no cover path when the store returned no images.
                if (allImages.isEmpty()) {
                    item.url = "";
                } else {
                    // 获取第一张图片
                    item.url = allImages.get(0);
                }

                // The "all" entry is added before the per-folder entries, so it is always first in
                // the popup; the others follow HashMap iteration order, not date.
                folderItems.add(item);
                // 获取其他图片文件夹的信息
                for (String key : folderImages.keySet()) {
                    ImageItem singleFolder = new ImageItem();
                    List<String> list = folderImages.get(key);
                    singleFolder.childCount = list == null ? 0 : list.size();
                    singleFolder.name = key;
                    if (list == null || list.isEmpty()) {
                        singleFolder.url = "";
                    } else {
                        singleFolder.url = list.get(0);
                    }
                    folderItems.add(singleFolder);
                }
                // Stored only after the keySet loop, so the loop does not add a second folder
                // entry for "all".
                folderImages.put(ResUtils.getRes(getRLActivity()).getString("cw_isf_all"), allImages);
                cursor.close();
                // Hands control back to the handler, which displays the "all" list.
                handler.sendEmptyMessage(1);
            }
        }).start();
    }

    // ---------------------子项目------------------------------
    // gridview的子项的容器
    class ChildAdapter extends IAdapter<List<String>> {
        public ChildAdapter(Context c, IAdapterClick adapterClick, List<String> items) {
            super(c, adapterClick, items);
        }

        @Override
        public View getView(int flag, View reuseView, ViewGroup rootView) {
            // flag is the grid position into currentPaths; views are recycled, so every field is
            // reset on each call.
            final String imageUrl = datas.get(flag);
            if (reuseView == null) {
                reuseView = inflater.inflate(R.layout.orm_widget_v_grid_child_item, null);
            }
            ImageView childImage = (ImageView) reuseView.findViewById(R.id.child_image);
            CheckBox checkBox = (CheckBox) reuseView.findViewById(R.id.child_checkbox);
            IImage.loadImage(imageUrl, childImage);
            if (multiSelect) {
                checkBox.setVisibility(View.VISIBLE);
            } else {
                checkBox.setVisibility(View.GONE);
            }
            // 重设图片选择状态
            checkBox.setChecked(selectedPaths.contains(imageUrl));
            // Ticked state is recomputed from selectedPaths for recycled views, and the box
            // ignores taps so the grid item click handler owns toggling.
            checkBox.setClickable(false);
            return reuseView;
        }
    }

    class MyAdapter extends IAdapter<List<ImageItem>> {
        public MyAdapter(Context context, IAdapterClick click, List<ImageItem> items) {
            super(context, click, items);
        }

        @Override
        public View getView(int flag, View reuseView, ViewGroup rootView) {
            final ImageItem item = datas.get(flag);
            if (reuseView == null) {
                reuseView = inflater.inflate(R.layout.orm_widget_ba_image_switcher_grid_item, null);
            }
            ImageView imageView = (ImageView) reuseView.findViewById(R.id.imageView);
            TextView name = (TextView) reuseView.findViewById(R.id.title);
            TextView count = (TextView) reuseView.findViewById(R.id.count);
            // Shows the folder's newest image as its cover, with its name and image count.
            IImage.loadImage(item.url, imageView);
            name.setText(StringUtils.nullToString(item.name));
            count.setText(item.childCount + ResUtils.getRes(getRLActivity()).getString("cw_isf_zhang"));
            // Tags the row with its position, which the folder-click callback given in
            // onViewCreated uses to index folderItems.
            setAdapterItemClick(reuseView, new TagBean(flag));
            return reuseView;
        }
    }
}
