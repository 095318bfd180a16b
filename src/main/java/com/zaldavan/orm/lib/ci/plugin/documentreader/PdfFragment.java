package com.zaldavan.orm.lib.ci.plugin.documentreader;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zaldavan.orm.base.ui.page.BaseFragment;
import com.zaldavan.orm.base.ui.page.NtFragActivity;
import com.zaldavan.orm.base.utils.JsonUtils;
import com.zaldavan.orm.base.utils.LocalDataUtil;
import com.zaldavan.orm.base.utils.RLToast;
import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.UrlChange;
import com.zaldavan.orm.base.utils.logger;
import com.zaldavan.orm.base.utils.safe.ORMBase64;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageScrollListener;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;

import java.io.File;

import org.json.JSONObject;

public class PdfFragment extends BaseFragment {
    /**
     * Both views are set in onViewCreated from the layout given by getLayoutId; the loaders and
     * onConfigurationChanged dereference them, so they must only run after that point.
     */
    private PDFView pdfView;
    private TextView pageIndicator;

    /**
     * Only shows the cipdocumentreader_toast string as a toast on the hosting activity; it changes
     * no styling and does not close the page by itself.
     */
    private void applyDefaultTopBarStyle() {
        RLToast.showRLToast(getRLActivity(), getString(R.string.cipdocumentreader_toast));
    }

    /**
     * Renders a PDF from a local file with annotations, a MyScrolllHandle bound to the same
     * indicator, 10 spacing between pages and a fit-to-width once the first render is done.
     */
    private void loadFile(File file) {
        pdfView.setBackgroundColor(Color.WHITE);
        pdfView.fromFile(file)
                .onPageScroll(new OnPageScrollListener() {
                    @Override
                    public void onPageScrolled(int page, float positionOffset) {
                        // The label is recomputed on every scroll event from the scroll offset,
                        // adding 1 to the page index the viewer returns; for example, index 2 in a
                        // 7-page file shows "3/7".
                        pageIndicator.setText((pdfView.getPageAtPositionOffset(positionOffset) + 1) + "/" + pdfView.getPageCount());
                    }
                })
                .enableAnnotationRendering(true)
                .scrollHandle(new MyScrolllHandle(pageIndicator))
                .spacing(10)
                .onRender(new OnRenderListener() {
                    @Override
                    public void onInitiallyRendered(int nbPages, float pageWidth, float pageHeight) {
                        pdfView.fitToWidth();
                    }
                })
                .load();
    }

    /**
     * Decodes a Base64 string to bytes and renders them with the same settings as loadFile, except
     * that the indicator follows page-change events, so page 0 of 4 shows "1/4". Any exception
     * from decoding or loading shows the toast and finishes the hosting activity. It is the only
     * error path in this class that closes the page.
     */
    private void applyStatusBarColor(String base64) {
        pdfView.setBackgroundColor(Color.WHITE);
        try {
            pdfView.fromBytes(ORMBase64.decode(base64))
                    .onPageChange(new OnPageChangeListener() {
                        @Override
                        public void onPageChanged(int page, int pageCount) {
                            pageIndicator.setText((page + 1) + "/" + pageCount);
                        }
                    })
                    .enableAnnotationRendering(true)
                    .scrollHandle(new MyScrolllHandle(pageIndicator))
                    .spacing(10)
                    .onRender(new OnRenderListener() {
                        @Override
                        public void onInitiallyRendered(int nbPages, float pageWidth, float pageHeight) {
                            pdfView.fitToWidth();
                        }
                    })
                    .load();
        } catch (Exception e) {
            applyDefaultTopBarStyle();
            getRLActivity().finish();
        }
    }

    /**
     * If params is non-empty, valid JSON, it becomes the base object; otherwise an empty one is
     * used. title, action, url and the flags hiddenTitleBar and statusBarExtend (both "0") are
     * then written over it, so a params key with one of those names is replaced. The result
     * travels as a string under extra_page_args, the key onViewCreated reads.
     */
    public static Intent getIntent(Activity activity, String url, String title, String action, String params) {
        Bundle bundle = new Bundle();
        JSONObject object = null;
        try {
            if (StringUtils.notNull(params)) {
                object = new JSONObject(params);
            } else {
                object = new JSONObject();
            }
        } catch (Exception e) {
            // Invalid JSON in params is dropped without failing the launch.
            object = new JSONObject();
        }
        try {
            object.put("title", title);
            object.put("action", action);
            object.put("hiddenTitleBar", "0");
            object.put("statusBarExtend", "0");
            object.put("url", url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        bundle.putString("extra_page_args", object.toString());
        return NtFragActivity.initIntent(activity, PdfFragment.class, bundle);
    }


    @Override
    public int getLayoutId() {
        // The layout must contain the ids pdfView and tv_pdfview_page looked up in onViewCreated.
        return R.layout.orm_document_reader_pdf_main;
    }

    @Override
    public boolean supportHideStatusBar() {
        return true;
    }

    @Override
    public boolean isCIFrag() {
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The refit is posted to the main thread 200 ms later instead of running here. It stops
        // any fling in progress and refits the width around the page that was current.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                pdfView.stopFling();
                int currPage = pdfView.getCurrentPage();
                pdfView.fitToWidth(currPage);
            }
        }, 200);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        logger.e("pdf-----------1");
        pdfView = (PDFView) mainView.findViewById(R.id.pdfView);
        pageIndicator = (TextView) mainView.findViewById(R.id.tv_pdfview_page);
        // Without arguments nothing is loaded and no message is shown.
        if (null != getArguments()) {
            String extraArgs = getArguments().getString("extra_page_args");
            // Missing or empty extraArgs only shows the toast; the page stays open and blank.
            if (StringUtils.isNull(extraArgs)) {
                applyDefaultTopBarStyle();
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(extraArgs);
                    String content = JsonUtils.getString(jsonObject, "title");
                    String btnLabel = JsonUtils.getString(jsonObject, "action");
                    String url = JsonUtils.getString(jsonObject, "url");


                    // A non-empty action turns on the right button with that label; tapping it
                    // returns RESULT_OK to the caller and closes the activity.
                    if (!StringUtils.isNull(btnLabel)) {
                        setRightBtnShow(true, 1);
                        getRightText().setText(btnLabel);
                        getRightLayout().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            }
                        });
                    }

                    // The title is set first; the branches below replace it with the asset path or
                    // the file name only when it is empty.
                    setRLTitle(content);


                    // An empty url leaves the viewer blank with no toast.
                    if (StringUtils.notNull(url)) {
                        if (url.startsWith("localdata://")) {
                            // PDF content handed over as Base64 data, consumed once
                            String id = LocalDataUtil.uriToid(url);
                            String data = LocalDataUtil.getInstance().getData(id);
                            LocalDataUtil.getInstance().remove(id);
                            // Missing or empty data only shows the toast; otherwise the data is
                            // treated as Base64 PDF bytes.
                            if (StringUtils.isNull(data)) {
                                applyDefaultTopBarStyle();
                            } else {
                                applyStatusBarColor(data);
                            }

                        } else {
                            // Only non-localdata URLs are normalised through UrlChange.formatURL
                            // before the prefix checks.
                            url = UrlChange.formatURL(url);
                            if (url.startsWith("file:///android_asset/")) {
                                url = url.replace("file:///android_asset/", "");
                                if (StringUtils.isNull(content)) {
                                    setRLTitle(url);
                                }
                                // FileTask is given the asset path and reports a file path to
                                // onFinish; the PDF loads only if that file exists, otherwise the
                                // toast is shown.
                                new FileTask(getRLActivity(), url, new FileTaskCallback() {
                                    @Override
                                    public void onFinish(String filePath) {
                                        File file = new File(filePath);
                                        if (file.exists()) {
                                            loadFile(file);
                                        } else {
                                            applyDefaultTopBarStyle();
                                        }
                                    }
                                }).execute();
                            } else {
                                // Only absolute paths are tried; a relative path, or an absolute
                                // one with no file behind it, falls through to the toast. The
                                // early return skips that toast after a successful load.
                                if (url.startsWith("/")) {
                                    File file = new File(url);
                                    if (file.exists()) {
                                        if (StringUtils.isNull(content)) {
                                            setRLTitle(file.getName());
                                        }
                                        loadFile(file);
                                        return;
                                    }
                                }
                                applyDefaultTopBarStyle();
                            }
                        }

                    }
                } catch (Exception e) {
                    // Any exception, such as extraArgs not being valid JSON, is logged and
                    // reported with the toast.
                    logger.e(e);
                    applyDefaultTopBarStyle();
                }
            }
        }
    }
}
