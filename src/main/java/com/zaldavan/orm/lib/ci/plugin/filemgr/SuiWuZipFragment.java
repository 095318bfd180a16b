/*
 * Opens a zip archive named in the page arguments, unpacks it into the phone cache and lets the
 * user browse the unpacked tree in a three-column grid. onViewCreated resolves the archive path,
 * and applyPageConfig unzips it and sets currentDir to the unzip root. bindTitleBarViews then
 * lists currentDir on a worker thread and passes the list to listHandler, which refills fileBeans
 * and refreshes the adapter. Tapping a folder or going back changes currentDir and lists it again,
 * while tapping a file opens a preview chosen by its suffix. The whole phone cache is emptied when
 * the fragment is destroyed.
 */
package com.zaldavan.orm.lib.ci.plugin.filemgr;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldavan.orm.base.fit.FitFactory;
import com.zaldavan.orm.base.image.IImage;
import com.zaldavan.orm.base.ui.page.BaseFragment;
import com.zaldavan.orm.base.utils.DirUtils;
import com.zaldavan.orm.base.utils.FileUtils;
import com.zaldavan.orm.base.utils.JsonUtils;
import com.zaldavan.orm.base.utils.LocalDataUtil;
import com.zaldavan.orm.base.utils.RLToast;
import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.ZipUtils;
import com.zaldavan.orm.base.utils.logger;
import com.zaldavan.orm.base.utils.safe.ORMBase64;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SuiWuZipFragment extends BaseFragment {
    private RecyclerView recyclerView;
    /**
     * Shared by the handler, the adapter and the item click listener; only the handler changes it,
     * clearing and refilling the same list object so the adapter keeps reading one instance.
     */
    private List<FileBean> fileBeans = new ArrayList<>();
    private FileAdapter adapter = null;

    private String zipPath = null;
    private String zipName = "";
    /**
     * Fixed unpack root; currentDir starts here and back navigation stops at this level.
     */
    private String unzipDir = null;
    private String currentDir = "";

    /**
     * A Handler built without a Looper argument binds to the constructing thread's looper, so
     * messages posted from the listing thread are handled there; only what == 1 carries a file
     * list.
     */
    private Handler listHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                List<FileBean> list = (List<FileBean>) msg.obj;
                fileBeans.clear();
                if (list != null) {
                    fileBeans.addAll(list);
                }
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.orm_file_suiwu_zip;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes everything in the phone cache, which includes the unpacked tree and any archive
        // decoded from localdata.
        FileUtils.deleteDirFiles(DirUtils.getInstance().getPhoneCache());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed on key down and turned into one step up the folder tree instead of the
        // default page close.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            applyDefaultTopBarStyle();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Also consuming back on key up keeps the default handling from running after
            // onKeyDown has already navigated.
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    // Goes up one directory, or closes the page when already at the unzip root.
    private void applyDefaultTopBarStyle() {
        File currentFile = new File(currentDir);
        File rootFile = new File(unzipDir);

        // Comparing parents tells whether currentDir is the unzip root. For example, with unzipDir
        // cache/aa_unzip and currentDir cache/aa_unzip/docs, the parents are cache/aa_unzip and
        // cache, so it moves up; at cache/aa_unzip both parents are cache and the page finishes.
        String currentFilePath = currentFile.getParentFile().getAbsolutePath();
        String rootFilePath = rootFile.getParentFile().getAbsolutePath();
        if (currentFilePath.equals(rootFilePath)) {
            getRLActivity().finish();
        } else {
            currentDir = currentFile.getParentFile().getAbsolutePath();
            bindTitleBarViews();
        }
    }

    @Override
    public void onViewCreated(View mainView, Bundle savedInstanceState) {
        super.onViewCreated(mainView, savedInstanceState);
        recyclerView = (RecyclerView) this.mainView.findViewById(R.id.listView);
        // The adapter exists before any listing starts, so the handler always has an adapter to
        // notify.
        adapter = new FileAdapter();

        setLeftBtnShow(true);
        getLeftLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyDefaultTopBarStyle();
            }
        });

        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                FileBean bean = fileBeans.get(position);
                if (bean.getFile().isFile()) {
                    String fileName = bean.getFile().getName();
                    // Takes the text after the last dot, lowercased: "Report.PDF" gives "pdf". A
                    // name with no dot gives lastIndexOf -1, so the whole name is used; that
                    // matches no case and falls through to the toast.
                    String suffix = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();

                    if ("png".equals(suffix) || "jpg".equals(suffix)) {
                        try {
                            // The preview receives a JSON string with the absolute path as url and
                            // the name without extension as title, and is opened with request code
                            // 1000.
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("url", bean.getFile().getAbsolutePath());
                            jsonObject.put("title", FileUtils.getFileNameNoEx(fileName));
                            FitFactory.getInstance(getRLActivity()).openImagePreview(getRLActivity(), jsonObject.toString(), 1000);
                        } catch (Exception e) {
                            logger.e(e);
                        }
                    } else if ("pdf".equals(suffix)) {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("url", bean.getFile().getAbsolutePath());
                            jsonObject.put("title", FileUtils.getFileNameNoEx(fileName));
                            FitFactory.getInstance(getRLActivity()).openPdfPreview(getRLActivity(), jsonObject.toString(), 1000);
                        } catch (Exception e) {
                            logger.e(e);
                        }
                    } else if ("doc".equals(suffix) || "docx".equals(suffix) || "xls".equals(suffix) || "xlsx".equals(suffix)) {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("url", bean.getFile().getAbsolutePath());
                            jsonObject.put("title", FileUtils.getFileNameNoEx(fileName));
                            FitFactory.getInstance(getRLActivity()).openPdfPreview(getRLActivity(), jsonObject.toString(), 1000);
                        } catch (Exception e) {
                            logger.e(e);
                        }
                    } else {
                        RLToast.showRLToast(getRLActivity(), getString(R.string.orm_file_error_file_suffix));
                    }
                } else {
                    // A directory becomes the new currentDir, the title switches to its name and
                    // the grid is listed again.
                    currentDir = bean.getFile().getAbsolutePath();
                    setRLTitle(FileUtils.getFileNameNoEx(bean.getFile().getName()));
                    bindTitleBarViews();
                }
            }
        });

        GridLayoutManager manager = new GridLayoutManager(getRLActivity(), 3);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
        // Three columns with a spacing value of 50, matching the span count of the layout manager.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(3, 50, false));

        // The arguments must be a JSON string with a non-empty "url". A missing string, unparsable
        // JSON and an empty url each show the same toast and close the page.
        String args = getArguments().getString("extra_page_args");
        if (StringUtils.isNull(args)) {
            RLToast.showRLToast(getRLActivity(), getString(R.string.orm_file_error_zip_file));
            getRLActivity().finish();
            return;
        }

        try {
            JSONObject argsObj = new JSONObject(args);
            zipPath = JsonUtils.getString(argsObj, "url");
        } catch (Exception e) {
            RLToast.showRLToast(getRLActivity(), getString(R.string.orm_file_error_zip_file));
            getRLActivity().finish();
            return;
        }

        if (StringUtils.isNull(zipPath)) {
            RLToast.showRLToast(getRLActivity(), getString(R.string.orm_file_error_zip_file));
            getRLActivity().finish();
            return;
        }

        if (zipPath.startsWith("localdata://")) {
            // Base64 data handed over by openData, consumed once: written to a file to unzip
            String id = LocalDataUtil.uriToid(zipPath);
            zipPath = DirUtils.getInstance().getPhoneCache() + id + ".zip";
            try (FileOutputStream out = new FileOutputStream(zipPath)) {
                out.write(ORMBase64.decode(LocalDataUtil.getInstance().getData(id)));
            } catch (Exception e) {
                logger.e(e);
            }
            LocalDataUtil.getInstance().remove(id);
        }
        logger.e("=================>zipFilePath:" + zipPath);
        applyPageConfig();
    }

    // Unzips the archive into the cache and shows its root directory.
    private void applyPageConfig() {
        // Every archive unpacks into the same cache folder name, aa_unzip.
        unzipDir = DirUtils.getInstance().getPhoneCache() + "aa_unzip";
        try {
            ZipUtils.unZip(zipPath, unzipDir, "");
            File zipFile = new File(zipPath);
            // The title is the archive's file name without extension; for localdata input this is
            // the id.
            zipName = FileUtils.getFileNameNoEx(zipFile.getName());
            setRLTitle(zipName);
            // currentDir is set only after a successful unzip, so a failure closes the page before
            // any listing runs.
            currentDir = unzipDir;
        } catch (Exception e) {
            logger.e(e);
            RLToast.showRLToast(getRLActivity(), getString(R.string.orm_file_error_zip_file));
            getRLActivity().finish();
            return;
        }

        bindTitleBarViews();
    }

    // Lists the current directory off the main thread and posts the result to the handler.
    private void bindTitleBarViews() {
        // Each call starts a new thread to read the directory off the main thread. The result
        // reaches fileBeans only through listHandler, so the list the adapter reads is changed on
        // the handler's thread.
        new Thread() {
            @Override
            public void run() {
                File currentFile = new File(currentDir);
                File[] files = currentFile.listFiles();
                List<FileBean> list = new ArrayList<FileBean>();
                for (int i = 0; i < files.length; i++) {
                    // FileBean takes the activity along with the file and supplies the display
                    // name and icon resource used when binding.
                    FileBean fileBean = new FileBean(getRLActivity(), files[i]);
                    list.add(fileBean);
                }

                Message message = Message.obtain();
                message.what = 1;
                message.obj = list;
                listHandler.sendMessage(message);
            }
        }.start();
    }


    /**
     * Reads the fragment's fileBeans directly instead of holding its own copy, so the handler's
     * refill plus notifyDataSetChanged is enough to refresh it.
     */
    class FileAdapter extends RecyclerView.Adapter<FileAdapter.ViewHolder> {

        private OnItemClickListener listener;

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            if (fileBeans == null) {
                return 0;
            }

            return fileBeans.size();
        }

        @Override
        public FileAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
            // The item view is inflated without a parent.
            View itemView = LayoutInflater.from(getRLActivity()).inflate(R.layout.orm_file_suiwu_zip_item, null);
            FileAdapter.ViewHolder holder = new FileAdapter.ViewHolder(itemView);
            holder.icon = (ImageView) itemView.findViewById(R.id.imageView);
            holder.title = (TextView) itemView.findViewById(R.id.textView);
            return holder;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView icon;
            public TextView title;
            public View rootView;

            public ViewHolder(View view) {
                super(view);
                this.rootView = view;
            }
        }

        @Override
        public void onBindViewHolder(final FileAdapter.ViewHolder holder, final int position) {
            FileBean bean = fileBeans.get(position);
            holder.title.setText(bean.name);

            if (bean.getIconResId() == R.drawable.plugin_file_photo) {
                IImage.loadImage("file://" + bean.getFile().getAbsolutePath(), holder.icon);
            } else {
                holder.icon.setImageResource(bean.getIconResId());
            }

            // The click handler is set on every bind and forwards the bound position to the
            // listener that onViewCreated installs before any items exist.
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(position);
                }
            });
        }
    }

    /**
     * Callback from the adapter to the fragment, carrying the tapped item's position in fileBeans.
     */
    interface OnItemClickListener {
        void onItemClick(int position);
    }
}
