/*
 * Shows the finished downloads and lets the user open or delete them. loadData calls
 * DownloadResolver.queryAllDownloadInfo(true) on a worker thread and hands the result to a
 * main-thread handler, which replaces the contents of infos. Tapping a row's play view opens the
 * file according to its fileType. A long press stores the row position and shows an action sheet
 * whose delete item removes that entry and asks DlFactory to delete the file. The list is loaded
 * in onActivityCreated and reloaded on every download change relayed through DownloadProgress.
 */
package com.zaldavan.orm.lib.cibase.download;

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
import android.widget.TextView;

import com.zaldavan.orm.base.dl.DlFactory;
import com.zaldavan.orm.base.dl.DownloadInfo;
import com.zaldavan.orm.base.image.IImage;
import com.zaldavan.orm.base.ui.adapter.IAdapter;
import com.zaldavan.orm.base.ui.adapter.IAdapterClick;
import com.zaldavan.orm.base.ui.adapter.TagBean;
import com.zaldavan.orm.base.ui.dialog.ActionSheetListDialog;
import com.zaldavan.orm.base.ui.page.BaseFragment;
import com.zaldavan.orm.base.utils.DocumentUtils;
import com.zaldavan.orm.base.utils.FileUtils;
import com.zaldavan.orm.base.utils.RLToast;
import com.zaldavan.orm.base.utils.ResUtils;
import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.logger;
import com.zaldavan.orm.lib.ci.R;
import com.zaldavan.orm.lib.cibase.image.PreImageViewFragment;
import com.zaldavan.orm.lib.cibase.player.play.PlayerUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * 类描述：下载界面的下载完成列表
 * 
 * 功能详细描述：下载完成状态的查询和点击处理
 * 
 *
 */
public class DownloadFinishFragment extends BaseFragment implements DownloadProgress {

    private ListView listView = null;
    private DownloadResolver resolver = null;
    private MyAdapter adapter = null;
    private List<DownloadInfo> infos = new ArrayList<DownloadInfo>();
	private ActionSheetListDialog actionDialog=null;
	/**
	 * Stays -1 until a long press; the delete listener uses it as an index into infos.
	 */
	private int selectedPosition = -1;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment,
     * which in DownloadActivity is the main thread, so infos and the adapter are only changed
     * there.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 1){
                // A null query result leaves the list empty rather than keeping the previous rows.
                List<DownloadInfo> list = (List<DownloadInfo>)msg.obj;
                infos.clear();
                if(list!=null){
                    infos.addAll(list);
                }
                // adapter is created in onCreateView, which runs before onActivityCreated starts
                // the first load.
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.orm_widget_download_fragment;
    }

    /**
     * 加载状态为已经完成的数据
     */
    public void loadData() {
        new Thread(){
            @Override
            public void run() {
                // resolver is only assigned in onActivityCreated, so loadData must not run before
                // that; the query stays off the main thread, and only its result comes back as
                // message 1.
                handler.sendMessage(handler.obtainMessage(1, resolver.queryAllDownloadInfo(true)));
            }
        }.start();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //创建菜单弹框
		actionDialog=new ActionSheetListDialog(getRLActivity());
		// Describes the sheet as a cancel entry plus an item array holding a single delete entry;
		// if building the JSON fails, the dialog is left without this data and the error is
		// logged.
		try {
			JSONObject jsonObject=new JSONObject();
			JSONObject cancel=new JSONObject();
			cancel.put("title", ResUtils.getRes(getRLActivity()).getString("aa_orm_cancel"));
			cancel.put("color", "#000000");
			jsonObject.put("cancel", cancel);
	        JSONArray array = new JSONArray();
	        JSONObject item;
	        item = new JSONObject();
	        item.put("title", ResUtils.getRes(getRLActivity()).getString("aa_orm_delete"));
	        item.put("color", "#ff2d2d");
	        array.put(item);
	        jsonObject.put("item", array);
	        jsonObject.put("canceledOnTouchOutside", "0");
			actionDialog.setData(jsonObject, "");
		} catch (Exception e) {
			logger.e(e);
		}
		
		actionDialog.setOnItemClickListener(new ActionSheetListDialog.OnItemClickListener() {
			@Override
			public void onItemClickListener(String tag, int positon) {
				// Negative positions are ignored; every other position is treated as delete, the
				// sheet's only item.
				if (positon < 0) return;
				// The entry is removed by the index stored at long-press time, and its downloadId
				// is then used for the file deletion; if infos was reloaded in between, that index
				// points into the new list.
				DownloadInfo info = infos.remove(selectedPosition);
				adapter.notifyDataSetChanged();
				DlFactory.getInstance(getRLActivity()).deleteFile(info.downloadId);
			}
		});
        resolver = new DownloadResolver(getRLActivity());
        loadData();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View contentView = super.onCreateView(inflater, container, savedInstanceState);
        listView = (ListView)contentView.findViewById(R.id.listView);

        adapter = new MyAdapter(getRLActivity(), new IAdapterClick() {
			@Override
			public void onAdapterViewClick(View convertView, int position,
					int groupPosition, int childPosition) {
				// position is used directly as an index into infos, so infos must hold the rows
				// the adapter is showing.
				DownloadInfo info = infos.get(position);
				try {
					//不同类型的文件，进行相应展示操作
					if(info.fileType==0)
					{
						PlayerUtils.doOfflinePlay(getRLActivity(), info.resId, info.title, info.localPath,null,0L, 0, 0, 0,1);
					}
					else if(info.fileType == 1)
					{
						try {
							// The music player is launched by action string with a one-element
							// audioList and fileIndex 0, so it gets just this file; the inner
							// catch logs a failed launch, such as when no activity handles the
							// action.
							Intent intent = new Intent("com.zaldavan.orm.lib.ci.action.PMusicPlayerActivity");
							String[] path = new String[1];
							path[0] = info.localPath;
							intent.putExtra("audioList", path);
							intent.putExtra("fileIndex", 0);
							getRLActivity().startActivity(intent);
						} catch (Exception e) {
							logger.e(e);
						}
					}
					else if(info.fileType == 2 || info.fileType == 3)
					{
						DocumentUtils.openDocument(getRLActivity(), info.localPath);
					}
					else if(info.fileType == 4)
					{
						PreImageViewFragment.accessIn(getRLActivity(), info.localPath);
					}
					else if(info.fileType == 6)
					{
						FileUtils.installAPK(info.localPath, getRLActivity());
					}else
					{
						// Any other fileType, for example 5, only shows an error toast.
						RLToast.showRLToast(getRLActivity(), ResUtils.getRes(getRLActivity()).getString("cw_download_error_file_type"));
					}
				} catch (Exception e) {
					logger.e(e);
				}
			}

			@Override
			public void onAdapterViewLongClick(View convertView, int position,
					int groupPosition, int childPosition) {
				// Only remembers the row; the actual removal happens in the action sheet listener
				// set in onActivityCreated.
				selectedPosition = position;
				actionDialog.show();
			}
        }, infos);
        listView.setAdapter(adapter);

        return contentView;
    }


    @Override
    public void onDownloadChange(DownloadInfo info) {
        // Any change reloads the whole list, whichever download the info describes.
        loadData();
    }


    /**
     * 展示数据的适配器
     * 
     * 
     */
    class MyAdapter extends IAdapter<List<DownloadInfo>> {

        public MyAdapter(Context context, IAdapterClick adapterClick, List<DownloadInfo> data) {
            super(context, adapterClick, data);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DownloadInfo bean = datas.get(position);
            // Rows are recycled, so a reused view still carries the previous row's image; that is
            // why both branches below set the visibility explicitly.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.orm_widget_download_finish_fragment_item, null);
            }

            TextView titleView = (TextView)convertView.findViewById(R.id.title);
            ImageView imageView =(ImageView)convertView.findViewById(R.id.imageView);
            TextView playView =(TextView)convertView.findViewById(R.id.play);
            titleView.setText(bean.title);

            if(StringUtils.isNull(bean.picUrl)){
                imageView.setVisibility(View.GONE);
            }
            else{
                imageView.setVisibility(View.VISIBLE);
                IImage.loadImage(bean.picUrl, imageView);
            }

            // Types 0 and 1, the two the click handler plays, get the play label; every other type
            // gets the open-file label, including types that only lead to an error toast.
            if(bean.fileType == 1 || bean.fileType == 0){
                playView.setText(ResUtils.getRes(getRLActivity()).getString("cw_download_play"));
            }else{
                playView.setText(ResUtils.getRes(getRLActivity()).getString("cw_download_open_file"));
            }

            //增加播放按钮的点击事件
            setAdapterItemClick(convertView.findViewById(R.id.play), new TagBean(position));
            setAdapterItemLongClick(convertView, new TagBean(position));
            return convertView;
        }
    }
}
