/*
 * Shows unfinished downloads as a list backed by downloadList, which the adapter shares. Rows are
 * loaded from DownloadResolver on a worker thread and handed to the handler, which replaces the
 * list and refreshes it. After that, onDownloadChange keeps the list current: it removes completed
 * items, rebinds a visible row found by its downloadId tag, or appends new items. Tapping a row's
 * play view starts or pauses the task through DlFactory depending on its status. A long press
 * records selectedPosition and opens a dialog whose delete item removes that entry.
 */
package com.zaldavan.orm.lib.cibase.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaldavan.orm.base.dl.DlFactory;
import com.zaldavan.orm.base.dl.DownloadInfo;
import com.zaldavan.orm.base.image.IImage;
import com.zaldavan.orm.base.ui.adapter.IAdapter;
import com.zaldavan.orm.base.ui.adapter.IAdapterClick;
import com.zaldavan.orm.base.ui.adapter.TagBean;
import com.zaldavan.orm.base.ui.dialog.ActionSheetListDialog;
import com.zaldavan.orm.base.ui.page.BaseFragment;
import com.zaldavan.orm.base.utils.ResUtils;
import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.logger;
import com.zaldavan.orm.lib.ci.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <pre>
 *     desc   : 下载中的文件
 * </pre>
 */
public class DownloadUnFinishFragment extends BaseFragment implements DownloadProgress {
    /**
     * layout Id
     *
     * @return
     */
    @Override
    public int getLayoutId() {
        return R.layout.orm_widget_download_fragment;
    }

    /**
     * view
     */
    private ListView listView = null;
    /**
     * 数据
     */
    private DownloadResolver downloadResolver = null;
    /**
     * 适配器
     */
    private MyAdapter adapter = null;
    /**
     * 数据源
     */
    private List<DownloadInfo> downloadList = new ArrayList<DownloadInfo>();
    /**
     * 删除弹出框
     */
    private ActionSheetListDialog actionDialog = null;
    /**
     * adapter选中位置
     */
    private int selectedPosition = -1;

    /**
     * The receiver below applies the same remove, rebind or append rules as onDownloadChange to
     * the "info" extra of an intent.
     */
    public DownloadUnFinishFragment() {
        //下载状态广播接收器(创建后未注册)
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                DownloadInfo info = (DownloadInfo) intent.getSerializableExtra("info");
                if (info == null) {
                    return;
                }
                if (info.status == -3) {
                    //下载成功移除
                    downloadList.remove(info);
                    adapter.notifyDataSetChanged();
                } else {
                    View view = listView.findViewWithTag(info.downloadId);
                    if (view != null) {
                        //如果view存在,更新
                        int position = downloadList.indexOf(info);
                        DownloadInfo downloadInfo = downloadList.get(position);
                        downloadInfo.progress = info.progress;
                        downloadInfo.status = info.status;
                        downloadInfo.localPath = info.localPath;
                        downloadInfo.speed = info.speed;
                        bindItemView(view, downloadInfo);
                    } else {
                        //如不存在,就要添加
                        if (!downloadList.contains(info)) {
                            downloadList.add(info);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        };
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //初始化存储模块
        downloadResolver = new DownloadResolver(getRLActivity());
        //初始化弹出对话框
        actionDialog = new ActionSheetListDialog(getRLActivity());
        try {
            // The dialog gets one cancel entry and a single delete item, so any non-negative
            // position in the click listener means delete; canceledOnTouchOutside is passed as the
            // string "0".
            JSONObject data = new JSONObject();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("title", ResUtils.getRes(getRLActivity()).getString("aa_orm_cancel"));
            jsonObject.put("color", "#000000");
            data.put("cancel", jsonObject);
            JSONArray itemArr = new JSONArray();
            JSONObject item1 = new JSONObject();
            item1.put("title", ResUtils.getRes(getRLActivity()).getString("aa_orm_delete"));
            item1.put("color", "#ff2d2d");
            itemArr.put(item1);
            data.put("item", itemArr);
            data.put("canceledOnTouchOutside", "0");
            actionDialog.setData(data, "");
        } catch (Exception e) {
            logger.e(e);
        }
        actionDialog.setOnItemClickListener(new ActionSheetListDialog.OnItemClickListener() {
            @Override
            public void onItemClickListener(String data, int position) {
                // selectedPosition comes from the latest long press. The entry is removed and the
                // adapter refreshed at once, so the row disappears before DlFactory pauses the
                // task and deletes its file and data.
                if (position < 0) return;
                DownloadInfo info = downloadList.remove(selectedPosition);
                //停止下载
                DlFactory.getInstance(getRLActivity()).pause(info.downloadId);
                adapter.notifyDataSetChanged();
                //删除文件数据
                DlFactory.getInstance(getRLActivity()).deleteFile(info.downloadId);
            }
        });
        // The load starts here, after onCreateView has created the list view and adapter, so the
        // handler's notifyDataSetChanged has an adapter to refresh.
        this.applyDefaultTopBarStyle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        listView = (ListView) view.findViewById(R.id.listView);
        adapter = new MyAdapter(getRLActivity(), new IAdapterClick() {
            @Override
            public void onAdapterViewClick(View view, int groupPosition, int childPosition, int position) {
                // groupPosition is used as the index into downloadList. Error (-1), warn (-4) and
                // paused (-2) items are restarted; any other status, including waiting and
                // downloading, is paused. The same three codes select the start button in
                // bindItemView.
                DownloadInfo info = downloadList.get(groupPosition);
                switch (info.status) {
                    case -1:
                    case -4:
                    case -2:
                        //重新开始
                        DlFactory.getInstance(getRLActivity()).start(info.downloadId);
                        break;
                    default:
                        DlFactory.getInstance(getRLActivity()).pause(info.downloadId);
                        break;
                }
            }

            @Override
            public void onAdapterViewLongClick(View view, int groupPosition, int childPosition, int position) {
                super.onAdapterViewLongClick(view, groupPosition, childPosition, position);
                // The index is kept in a field because the dialog's click listener runs later and
                // has no other way to know which entry to delete.
                selectedPosition = groupPosition;
                actionDialog.show();
            }
        }, downloadList);
        listView.setAdapter(adapter);
        return view;
    }

    /**
     * 下载状态改变
     *
     * @param info
     */
    @Override
    public void onDownloadChange(DownloadInfo info) {
        if (info == null) {
            return;
        }
        // Completed items leave this list. remove, indexOf and contains match through
        // DownloadInfo.equals, because the incoming info is a separate object from the one held in
        // the list.
        if (info.status == -3) {
            //下载成功移除
            downloadList.remove(info);
            adapter.notifyDataSetChanged();
        } else {
            // getView tags each row with its downloadId, so a visible row is found and rebound in
            // place without a full adapter refresh. Only progress, status, localPath and speed are
            // copied onto the listed object. An item with no visible row is appended only if the
            // list does not already hold it.
            View view = listView.findViewWithTag(info.downloadId);
            if (view != null) {
                //如果view存在,更新
                int position = downloadList.indexOf(info);
                DownloadInfo downloadInfo = downloadList.get(position);
                downloadInfo.progress = info.progress;
                downloadInfo.status = info.status;
                downloadInfo.localPath = info.localPath;
                downloadInfo.speed = info.speed;
                bindItemView(view, downloadInfo);
            } else {
                //如不存在,就要添加
                if (!downloadList.contains(info)) {
                    downloadList.add(info);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * 加载未完成的下载任务
     */
    private void applyDefaultTopBarStyle() {
        //执行数据库的查询
        new Thread() {
            @Override
            public void run() {
                // The query runs off the main thread, and the result is posted as LOADDATA so the
                // list changes only on the handler's thread.
                List<DownloadInfo> list = downloadResolver.queryAllDownloadInfo(false);
                handler.sendMessage(handler.obtainMessage(LOADDATA, list));
            }
        }.start();
    }


    private static final int LOADDATA = 1;
    /**
     * 刷新界面
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The handler is bound to the looper of the thread that created the fragment. A null
            // result still clears the list and leaves it empty.
            switch (msg.what) {
                case LOADDATA:
                    List<DownloadInfo> list = (List<DownloadInfo>) msg.obj;
                    downloadList.clear();
                    if (list != null) {
                        downloadList.addAll(list);
                    }
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    };
    /**
     * 数据adapter
     */
    class MyAdapter extends IAdapter<List<DownloadInfo>> {

        public MyAdapter(Context context, IAdapterClick adapterClick, List<DownloadInfo> data) {
            super(context, adapterClick, data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DownloadInfo info = datas.get(position);
            // Recycled views keep their old bindings, so the title, image, click targets and
            // downloadId tag are all set again for each position. The image view is hidden when
            // picUrl is empty.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.orm_widget_download_unfinish_fragment_item, null);
            }
            /*定义控件*/
            ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
            TextView title = (TextView) convertView.findViewById(R.id.title);
            /*绑定view*/
            title.setText(info.title);
            if (StringUtils.isNull(info.picUrl)) {
                imageView.setVisibility(View.GONE);
            } else {
                imageView.setVisibility(View.VISIBLE);
                IImage.loadImage(info.picUrl,imageView);
            }
            bindItemView(convertView, info);
            setAdapterItemClick(convertView.findViewById(R.id.play), new TagBean(position));
            setAdapterItemLongClick(convertView, new TagBean(position));
            // findViewWithTag in onDownloadChange matches this tag, so it must track the item now
            // shown in this view.
            convertView.setTag(info.downloadId);
            return convertView;
        }
    }

    /**
     * 绑定itemview
     *
     * @param convertView
     * @param info
     */
    private void bindItemView(View convertView, DownloadInfo info) {
        // Only the progress bar, status text and play button background are touched here, so
        // in-place updates do not reload the title or image. Error, warn and paused show the
        // paused text with the start button, and 1 shows the waiting text. Every other status
        // shows the downloading text followed by the percentage (for example 45%) and the pause
        // button.
        TextView play = (TextView) convertView.findViewById(R.id.play);
        TextView tvProgress = (TextView) convertView.findViewById(R.id.tvProgress);
        ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progressbar);
        progressBar.setProgress(info.progress);
        switch (info.status) {
            case -1:
            case -4:
            case -2:
                //开始
                tvProgress.setText(ResUtils.getRes(getRLActivity()).getString("cw_download_pause"));
                play.setBackgroundResource(R.drawable.orm_widget_start_btn);
                break;
            case 1:
                //等待下载
                tvProgress.setText(ResUtils.getRes(getRLActivity()).getString("cw_download_waitdownload"));
                play.setBackgroundResource(R.drawable.orm_widget_pause_btn);
                break;
            default:
                //暂停
                tvProgress.setText(ResUtils.getRes(getRLActivity()).getString("cw_download_downloading") + info.progress + "%");
                play.setBackgroundResource(R.drawable.orm_widget_pause_btn);
                break;
        }
    }
}
