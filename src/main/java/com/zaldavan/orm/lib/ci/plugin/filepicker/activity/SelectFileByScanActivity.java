package com.zaldavan.orm.lib.ci.plugin.filepicker.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldavan.orm.base.ui.page.BaseFragment;
import com.zaldavan.orm.base.utils.DirUtils;
import com.zaldavan.orm.lib.ci.R;
import com.zaldavan.orm.lib.ci.plugin.filepicker.FilePicker;
import com.zaldavan.orm.lib.ci.plugin.filepicker.model.EssFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 扫描存储卡上指定类型的文件，选中后以 extra_result_selection 返回 ArrayList&lt;EssFile&gt;
 */
public class SelectFileByScanActivity extends BaseFragment {
	private List<File> files = new ArrayList<File>();
	private ArrayList<EssFile> selected = new ArrayList<EssFile>();
	private FileAdapter adapter;
	private TextView confirmText;

	@Override
	public int getLayoutId() {
		return R.layout.orm_file_picker_scan;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setRLTitle(getString(R.string.orm_file_scan_title));
		setLeftBtnShow(true);
		getLeftLayout().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getRLActivity().finish();
			}
		});
		RecyclerView listView = (RecyclerView) mainView.findViewById(R.id.fileList);
		listView.setLayoutManager(new LinearLayoutManager(getActivity()));
		adapter = new FileAdapter();
		listView.setAdapter(adapter);
		confirmText = (TextView) mainView.findViewById(R.id.tvComfirm);
		confirmText.setText(String.format(getString(R.string.cipfilemgr_comfirm), "0"));
		confirmText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!selected.isEmpty()) {
					Intent data = new Intent();
					data.putParcelableArrayListExtra("extra_result_selection", selected);
					getRLActivity().setResult(Activity.RESULT_OK, data);
				}
				getRLActivity().finish();
			}
		});

		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				final List<File> found = new ArrayList<File>();
				String root = DirUtils.getSDcardPath();
				if (root != null) {
					collect(new File(root), found);
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						files.addAll(found);
						adapter.notifyDataSetChanged();
					}
				});
			}
		}.start();
	}

	private void collect(File dir, List<File> found) {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File file : children) {
			if (file.getName().startsWith(".")) {
				continue;
			}
			if (file.isDirectory()) {
				collect(file, found);
			} else if (matchesType(file.getName())) {
				found.add(file);
			}
		}
	}

	private boolean matchesType(String name) {
		String lower = name.toLowerCase();
		for (String type : FilePicker.getFileTypes()) {
			String t = type.trim().toLowerCase();
			if (t.length() > 0 && lower.endsWith(t.startsWith(".") ? t : "." + t)) {
				return true;
			}
		}
		return false;
	}

	private int indexOfSelected(String path) {
		for (int i = 0; i < selected.size(); i++) {
			if (selected.get(i).getPath().equals(path)) {
				return i;
			}
		}
		return -1;
	}

	class FileAdapter extends RecyclerView.Adapter<FileAdapter.MyViewHolder> {
		class MyViewHolder extends RecyclerView.ViewHolder {
			ImageView icon;
			TextView nameView;
			ImageView checkbox;

			public MyViewHolder(View itemView) {
				super(itemView);
				icon = (ImageView) itemView.findViewById(R.id.plugin_file_iv_file_icon);
				nameView = (TextView) itemView.findViewById(R.id.plugin_file_tv_file_name);
				checkbox = (ImageView) itemView.findViewById(R.id.plugin_file_checkbox);
				itemView.findViewById(R.id.plugin_file_iv_arrow).setVisibility(View.GONE);
				icon.setImageResource(R.drawable.format_unkown);
				checkbox.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public int getItemCount() {
			return files.size();
		}

		@Override
		public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new MyViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.plugin_file_n_filelist_item, null));
		}

		@Override
		public void onBindViewHolder(MyViewHolder holder, final int position) {
			final File file = files.get(position);
			holder.nameView.setText(file.getName());
			holder.checkbox.setImageResource(indexOfSelected(file.getAbsolutePath()) >= 0
					? R.drawable.btn_checkbox_pressed : R.drawable.btn_checkbox_normal);
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 已选满时不再加选
					int index = indexOfSelected(file.getAbsolutePath());
					if (index >= 0) {
						selected.remove(index);
					} else if (selected.size() < FilePicker.getMaxCount()) {
						selected.add(new EssFile(file.getAbsolutePath()));
					}
					notifyItemChanged(position);
					confirmText.setText(String.format(getString(R.string.cipfilemgr_comfirm), "" + selected.size()));
				}
			});
		}
	}
}
