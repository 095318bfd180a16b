/*
 * A file browser and picker page: it lists one directory at a time, with a breadcrumb row for its
 * path and a search box that filters by name. `currentDir` is shared state; navigation, search and
 * back-press all change it and then call `applyStatusBarColor`, which rebuilds `pathParts`,
 * `files` and the selection and notifies both adapters. In browse mode, tapping a file returns its
 * absolute path to the calling activity. In select mode (argument "flag"), files are toggled into
 * `selectedPaths` and the confirm button returns them as a JSON string under the same
 * "returnExplorerPath" extra. Setup in `onViewCreated` must create the adapters and `confirmText`
 * before the first refresh, because that refresh touches all of them.
 */
package com.zaldavan.orm.lib.ci.plugin.filemgr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zaldavan.orm.base.ui.page.BaseFragment;
import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.logger;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NFileexplorerFragment extends BaseFragment {
	
	/** 默认的文件路径 */
	private String startPath = "/sdcard";
	/**
	 * Fallback when no "path" argument is given; the back handler also compares against it to
	 * decide when to close the page.
	 */
	private String defaultPath = "/sdcard";
	private RecyclerView pathListView = null;
	private RecyclerView fileListView = null;
	/** 保存路径的部分 */
	private List<String> pathParts = new ArrayList<String>();
	/** 挂在的文件和文件夹列表 */
	private List<File> files = new ArrayList<File>();
	/**
	 * The directory being listed; it is replaced on each navigation step, and every later refresh
	 * reads it.
	 */
	private File currentDir = null;
	/** 文件适配器 */
	private FileAdapter fileAdapter;
	/** 路径适配器 */
	private FilePathAdapter pathAdapter;
	/** 选择模式还是浏览模式 */
	private boolean selectMode = false;
	/** 保存当前已选文件 */
	private List<String> selectedPaths = new ArrayList<String>();
	/** 文件过滤后缀 */
	private String fileSuffix = "";
	/**
	 * Shows the selected-file count; every refresh resets it to 0, along with the selection.
	 */
	private TextView confirmText = null;

	// 刷新当前文件夹，按关键字过滤
	private void applyStatusBarColor(final String keyword) {
		// The title and breadcrumbs are rebuilt before the listing, so the path row updates even
		// when the directory cannot be read.
		setRLTitle(currentDir.getName());
		pathParts.clear();
		pathParts.add("/");
		// The leading slash is dropped before splitting, so "/sdcard/Download" becomes
		// "sdcard/Download" and yields parts ["/", "sdcard", "Download"]; a single level such as
		// "/sdcard" takes the else branch and gives ["/", "sdcard"].
		String path = currentDir.getAbsolutePath().replaceFirst("/", "");
		if (path.contains("/")) {
			String[] allparts = path.split("/");
			pathParts.addAll(Arrays.asList(allparts));
		} else {
			if (!StringUtils.isNull(path)) {
				pathParts.add(path);
			}
		}
		pathAdapter.notifyDataSetChanged();
		// Scrolls the horizontal path row to its last part, so the deepest folder stays visible on
		// long paths.
		pathListView.scrollToPosition(pathParts.size() - 1);
		// Without a keyword, every directory is kept, and a file is kept only if it ends with
		// `fileSuffix` (when a suffix is set). Both tests are case-sensitive, so ".txt" does not
		// match "NOTES.TXT".
		File[] fs = currentDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				// 不显示以.开头的文件夹或文件
				if (pathname.getName().startsWith(".")) {
					return false;
				}
				if (StringUtils.isNull(keyword)) {
					if (pathname.isDirectory()) {
						return true;
					} else {
						if (StringUtils.isNull(fileSuffix)) {
							return true;
						} else {
							if (pathname.getName().endsWith(fileSuffix)) {
								return true;
							} else {
								return false;
							}
						}
					}
				} else {
					// A directory whose name contains the keyword is kept at once. Any other
					// directory falls through to the same name tests as files, so with a suffix
					// set it passes only if its own name also ends with that suffix.
					if (pathname.isDirectory()) {
						if (pathname.getName().contains(keyword)) {
							return true;
						}
					}
					if (StringUtils.isNull(fileSuffix)) {
						if (pathname.getName().contains(keyword)) {
							return true;
						} else {
							return false;
						}
					} else {
						if (pathname.getName().endsWith(fileSuffix) && pathname.getName().contains(keyword)) {
							return true;
						} else {
							return false;
						}
					}
				}
			}
		});
		List<File> sorfs = null;
		// `listFiles` gives null when the directory cannot be listed, so an empty list is used and
		// the page shows no entries.
		if (fs == null || fs.length == 0) {
			sorfs = new ArrayList<File>();
		} else {
			// `Arrays.asList` wraps the array in a fixed-size list; sorting in place works on it,
			// and it is only read afterwards.
			sorfs = Arrays.asList(fs);
			// 文件夹在前面
			Collections.sort(sorfs, new Comparator<File>() {
				@Override
				public int compare(File file1, File file2) {
					logger.e("sort file1:" + file1.getName() + " file2:" + file2.getName());
					int boo = 0;
					// Directories come before files; within the same kind, names use
					// `String.compareTo`, which is case-sensitive. For example, dirs "b" and "a"
					// plus file "A.txt" sort as "a", "b", "A.txt". Each comparison is also written
					// to the log.
					if (file1.isDirectory() && file2.isFile()) {
						boo = -1;
					} else {
						if (file1.isFile() && file2.isDirectory()) {
							boo = 1;
						} else {
							boo = file1.getName().compareTo(file2.getName());
						}
					}
					return boo;
				}
			});
		}
		// A new listing clears the selection, so selected paths never point into a directory that
		// is no longer shown.
		selectedPaths.clear();
		confirmText.setText(String.format(getString(R.string.cipfilemgr_comfirm), "0"));
		files.clear();
		files.addAll(sorfs);
		fileAdapter.notifyDataSetChanged();
	}

	/** 文件路径列表适配器 */
	class FilePathAdapter extends RecyclerView.Adapter<FilePathAdapter.MyViewHolder> {
		class MyViewHolder extends RecyclerView.ViewHolder {
			View rootView;
			ImageView arrow;
			TextView label;

			public MyViewHolder(View itemView) {
				super(itemView);
				rootView = itemView;
				arrow = (ImageView) itemView.findViewById(R.id.arrow);
				label = (TextView) rootView.findViewById(R.id.textView);
			}
		}

		@Override
		public int getItemCount() {
			if (pathParts == null) {
				return 0;
			} else {
				return pathParts.size();
			}
		}

		@Override
		public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View filepathItem = LayoutInflater.from(getRLActivity()).inflate(R.layout.plugin_file_n_file_path_item, null);
			return new MyViewHolder(filepathItem);
		}

		@Override
		public void onBindViewHolder(MyViewHolder holder, int position) {
			// The first part is the root "/", so no separator arrow is drawn before it. Breadcrumb
			// items have no click handling.
			holder.arrow.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
			holder.label.setText(pathParts.get(position));
		}
	}

	/** 文件/文件夹列表适配器 */
	class FileAdapter extends RecyclerView.Adapter<FileAdapter.MyViewHolder> {
		/**
		 * Holds the views of one list row. The checkbox image is updated on bind from
		 * `selectedPaths`, not stored in the holder.
		 */
		class MyViewHolder extends RecyclerView.ViewHolder {
			View rootView;
			ImageView icon;
			TextView nameView;
			ImageView arrow;
			ImageView checkbox;

			public MyViewHolder(View itemView) {
				super(itemView);
				rootView = itemView;
				icon = (ImageView) rootView.findViewById(R.id.plugin_file_iv_file_icon);
				nameView = (TextView) rootView.findViewById(R.id.plugin_file_tv_file_name);
				arrow = (ImageView) rootView.findViewById(R.id.plugin_file_iv_arrow);
				checkbox = (ImageView) rootView.findViewById(R.id.plugin_file_checkbox);
				checkbox.setTag(false);
			}
		}

		@Override
		public int getItemCount() {
			if (files == null) {
				return 0;
			} else {
				return files.size();
			}
		}

		@Override
		public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View filepathItem = LayoutInflater.from(getRLActivity()).inflate(R.layout.plugin_file_n_filelist_item, null);
			return new MyViewHolder(filepathItem);
		}

		@Override
		public void onBindViewHolder(MyViewHolder holder, final int position) {
			final File file = files.get(position);
			holder.nameView.setText(file.getName());
			// The listener captures this row's `file` and `position` at bind time. A directory tap
			// navigates into it and clears any search keyword.
			holder.rootView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (file.isDirectory()) {
						currentDir = file;
						applyStatusBarColor("");
					} else {
						// A select-mode tap toggles the file's absolute path, so tapping twice
						// leaves it unselected; `notifyItemChanged` rebinds the row to redraw its
						// checkbox.
						if (selectMode) {
							if (selectedPaths.contains(file.getAbsolutePath())) {
								selectedPaths.remove(file.getAbsolutePath());
							} else {
								selectedPaths.add(file.getAbsolutePath());
							}
							fileAdapter.notifyItemChanged(position);
							confirmText.setText(String.format(getString(R.string.cipfilemgr_comfirm), "" + selectedPaths.size()));
						} else {
							// In browse mode, one tap on a file ends the page, with that file's
							// absolute path as the result.
							Intent data = new Intent();
							data.putExtra("returnExplorerPath", file.getAbsolutePath());
							getRLActivity().setResult(Activity.RESULT_OK, data);
							getRLActivity().finish();
						}
					}
				}
			});
			if (file.isDirectory()) {
				holder.arrow.setVisibility(View.VISIBLE);
				holder.checkbox.setVisibility(View.GONE);
				Glide.with(NFileexplorerFragment.this).load(R.drawable.format_folder).dontAnimate().into(holder.icon);
			} else {
				String suffix = "";
				// The suffix starts at the last dot and includes it: "report.final.pdf" gives
				// ".pdf", which maps to type 6 and the PDF icon. A name with no dot skips the
				// mapping and gets the unknown icon.
				if (file.getName().indexOf(".") != -1) {
					suffix = file.getName().substring(file.getName().lastIndexOf("."));
				}
				holder.arrow.setVisibility(View.GONE);
				// In select mode the checkbox image mirrors whether the absolute path is in
				// `selectedPaths`.
				if (selectMode) {
					holder.checkbox.setVisibility(View.VISIBLE);
					if (selectedPaths.contains(file.getAbsolutePath())) {
						holder.checkbox.setImageResource(R.drawable.btn_checkbox_pressed);
					} else {
						holder.checkbox.setImageResource(R.drawable.btn_checkbox_normal);
					}
				}
				if (!StringUtils.isNull(suffix)) {
					int type = applyTitleBarBg(suffix);
					loadFormatIcon(type, holder.icon, file);
				} else {
					Glide.with(NFileexplorerFragment.this).load(R.drawable.format_unkown).dontAnimate().into(holder.icon);
				}
			}
		}

		/**
		 * Turns a type code from `applyTitleBarBg` into an icon. Codes 2 and 3 load the file
		 * itself through Glide as a thumbnail, with fallback drawables; every other code, 0
		 * included, loads a fixed drawable.
		 */
		private void loadFormatIcon(int type, ImageView img, File file) {
			switch (type) {
			case 1:
				Glide.with(NFileexplorerFragment.this).load(R.drawable.format_apk).dontAnimate().into(img);
				break;
			case 2:
				// For video files, the media drawable is shown while loading and also if decoding
				// fails.
				Glide.with(NFileexplorerFragment.this).load(file).error(R.drawable.format_media).dontAnimate().placeholder(R.drawable.format_media).into(img);
				break;
			case 3:
				Glide.with(NFileexplorerFragment.this).load(file).error(R.drawable.format_picture).dontAnimate().placeholder(R.drawable.format_picture_broken).into(img);
				break;
			case 4:
				Glide.with(NFileexplorerFragment.this).load(R.drawable.format_music).dontAnimate().into(img);
				break;
			case 5:
				Glide.with(NFileexplorerFragment.this).load(R.drawable.format_text).dontAnimate().into(img);
				break;
			case 6:
				Glide.with(NFileexplorerFragment.this).load(R.drawable.format_pdf).dontAnimate().into(img);
				break;
			case 7:
				Glide.with(NFileexplorerFragment.this).load(R.drawable.format_chm).dontAnimate().into(img);
				break;
			case 8:
				Glide.with(NFileexplorerFragment.this).load(R.drawable.format_zip).dontAnimate().into(img);
				break;
			case 9:
				Glide.with(NFileexplorerFragment.this).load(R.drawable.format_html).dontAnimate().into(img);
				break;
			case 10:
				Glide.with(NFileexplorerFragment.this).load(R.drawable.format_word).dontAnimate().into(img);
				break;
			case 11:
				Glide.with(NFileexplorerFragment.this).load(R.drawable.format_ppt).dontAnimate().into(img);
				break;
			case 12:
				Glide.with(NFileexplorerFragment.this).load(R.drawable.format_excel).dontAnimate().into(img);
				break;
			default:
				Glide.with(NFileexplorerFragment.this).load(R.drawable.format_unkown).dontAnimate().into(img);
				break;
			}
		}
	}

	/**
	 * 判断文件类型
	 * 
	 * @param suffix
	 * @return
	 */
	private int applyTitleBarBg(String suffix) {
		// Maps a dot-prefixed suffix to the type codes that `loadFormatIcon` switches on, so the
		// two must stay in step. Matching is exact, so ".PDF" or ".Mp3" falls to the default.
		switch (suffix) {
		case ".doc":
		case ".docx":
			return 10;
		case ".xls":
		case ".xlsx":
			return 12;
		case ".pps":
		case ".ppt":
		case ".pptx":
			return 11;
		case ".apk":
			return 1;
		case ".3gp":
		case ".asf":
		case ".avi":
		case ".m4u":
		case ".m4v":
		case ".mov":
		case ".mp4":
		case ".mpe":
		case ".mpeg":
		case ".mpg":
		case ".mpg4":
			return 2;
		case ".bmp":
		case ".gif":
		case ".jpeg":
		case ".jpg":
		case ".png":
			return 3;
		case ".m3u":
		case ".m4a":
		case ".m4b":
		case ".m4p":
		case ".mp2":
		case ".mp3":
		case ".mpga":
		case ".ogg":
		case ".rmvb":
		case ".wav":
		case ".wma":
		case ".wmv":
			return 4;
		case ".c":
		case ".conf":
		case ".cpp":
		case ".h":
		case ".java":
		case ".js":
		case ".log":
		case ".xml":
		case ".prop":
		case ".rc":
		case ".txt":
		case ".sh":
		case ".ini":
			return 5;
		case ".pdf":
			return 6;
		case ".chm":
			return 7;
		case ".gtar":
		case ".gz":
		case ".z":
		case ".zip":
		case ".tar":
		case ".tgz":
		case ".rar":
			return 8;
		case ".htm":
		case ".html":
			return 9;
		default:
			// 0 has no case in `loadFormatIcon`, so it gets the unknown icon there.
			return 0;
		}
	}

	@Override
	public int getLayoutId() {
		return R.layout.plugin_file_n_main;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed here: it moves up one directory, or closes the page at the stop
		// point.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			applyDefaultTopBarStyle();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 返回上一级目录，已在起始目录时关闭页面
	 */
	private void applyDefaultTopBarStyle() {
		try {
			File parent = currentDir.getParentFile();
			String dirstr = currentDir.getAbsolutePath() + "/";
			String pathstr = startPath;
			// A trailing slash is stripped before comparing, so a start path of
			// "/sdcard/Download/" matches the directory "/sdcard/Download".
			if (startPath.endsWith("/")) {
				pathstr = startPath.substring(0, startPath.length() - 1);
			}
			// The page closes instead of going up when the user is at the start directory or at
			// the filesystem root, where `getParentFile` is null. This keeps navigation from
			// climbing above the path it was opened with.
			if (dirstr.equals(defaultPath) || currentDir.getAbsolutePath().equals(pathstr) || parent == null) {
				getRLActivity().finish();
			} else {
				currentDir = parent;
				applyStatusBarColor("");
			}
		} catch (Exception e) {
			// Any exception while going up is logged, and the page stays on the current directory.
			logger.e(e);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The arguments Bundle is expected: "flag" turns on select mode, "path" sets the start
		// directory, and "ends" sets the file suffix filter.
		selectMode = getArguments().getBoolean("flag", false);
		startPath = getArguments().getString("path", defaultPath);
		fileSuffix = getArguments().getString("ends", "");
		if (selectMode) {
			// The select-all, clear and confirm bar is shown only in select mode.
			mainView.findViewById(R.id.bottomLayout).setVisibility(View.VISIBLE);
		} else {
			mainView.findViewById(R.id.bottomLayout).setVisibility(View.GONE);
		}
		mainView.findViewById(R.id.selectAll).setOnClickListener(clickListener);
		mainView.findViewById(R.id.selectNotAll).setOnClickListener(clickListener);
		mainView.findViewById(R.id.comfirm).setOnClickListener(clickListener);
		mainView.findViewById(R.id.etSearch).setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Acts only on the key-up of Enter, so one press searches once. The keyboard is
				// hidden first, and a blank query leaves the current listing unchanged.
				if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					String key = ((EditText) v).getText().toString().trim();
					if (!StringUtils.isNull(key)) {
						applyStatusBarColor(key);
					}
				}
				// Returning false lets the EditText still handle the key itself.
				return false;
			}
		});

		pathListView = (RecyclerView) mainView.findViewById(R.id.filePathList);
		fileListView = (RecyclerView) mainView.findViewById(R.id.fileList);
		confirmText = (TextView) mainView.findViewById(R.id.tvComfirm);
		confirmText.setText(String.format(getString(R.string.cipfilemgr_comfirm), "0"));

		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		fileListView.setLayoutManager(layoutManager);
		fileAdapter = new FileAdapter();
		fileListView.setAdapter(fileAdapter);
		fileListView.addItemDecoration(new DividerItemDecoration(getRLActivity(), DividerItemDecoration.VERTICAL));

		LinearLayoutManager layoutManager2 = new LinearLayoutManager(getActivity());
		layoutManager2.setOrientation(LinearLayoutManager.HORIZONTAL);
		pathListView.setLayoutManager(layoutManager2);
		pathAdapter = new FilePathAdapter();
		pathListView.setAdapter(pathAdapter);

		// Runs after both adapters and `confirmText` exist, because `applyStatusBarColor` updates
		// all three.
		currentDir = new File(startPath);
		applyStatusBarColor("");
		setLeftBtnShow(true);
		getLeftLayout().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getRLActivity().doBack(null);
			}
		});
	}

	/**
	 * Handles the bottom bar. Each branch updates `selectedPaths`, then refreshes the rows and the
	 * count text.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Select-all takes only the files shown in the current, possibly filtered listing;
			// directories are skipped, so the count is the number of visible files.
			if (v.getId() == R.id.selectAll) {
				selectedPaths.clear();
				for (int i = 0; i < files.size(); i++) {
					File file = files.get(i);
					if (file.isFile()) {
						selectedPaths.add(file.getAbsolutePath());
					}
				}
				fileAdapter.notifyDataSetChanged();
				confirmText.setText(String.format(getString(R.string.cipfilemgr_comfirm), "" + selectedPaths.size()));
			} else if (v.getId() == R.id.selectNotAll) {
				selectedPaths.clear();
				fileAdapter.notifyDataSetChanged();
				confirmText.setText(String.format(getString(R.string.cipfilemgr_comfirm), "" + selectedPaths.size()));
			} else if (v.getId() == R.id.comfirm) {
				// Confirming with nothing selected closes the page without setting any result.
				if (selectedPaths.isEmpty()) {
					getRLActivity().finish();
				} else {
					String data = buildResultJson(selectedPaths);
					// The result intent reuses the action of the intent that opened the activity;
					// the selection is passed as one JSON string.
					Intent intent = new Intent(getRLActivity().getIntent().getAction());
					intent.putExtra("returnExplorerPath", data);
					getRLActivity().setResult(Activity.RESULT_OK, intent);
					getRLActivity().finish();
				}
			}
		}
	};

	/**
	 * @param list
	 * @return
	 */
	private String buildResultJson(List<String> list) {
		// Keys are the list indices as strings, in selection order: two picks give the keys "0"
		// and "1" with their paths as values.
		JSONObject json = new JSONObject();
		for (int i = 0; i < list.size(); i++) {
			try {
				json.put(String.valueOf(i), list.get(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return json.toString();
	}
}
