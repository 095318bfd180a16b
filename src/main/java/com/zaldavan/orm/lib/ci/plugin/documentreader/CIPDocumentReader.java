/*
 * Lets page script show and act on documents. It can embed a PdfView over or beside the web view,
 * or open files in the in-app PDF screen, an office-document activity, an image or zip preview, or
 * the system's document handler. It can also render every PDF page to PNG and send files to the
 * Android print service. Each script-facing method takes a String array plus a CIArgs callback;
 * openDocumentReader and openData keep that callback in jsArgs, route through openReader, and
 * onActivityResult answers it when a screen started with request code 1000 returns. Asset paths
 * are copied out by FileTask before opening.
 */
package com.zaldavan.orm.lib.ci.plugin.documentreader;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.support.v4.print.PrintHelper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.zaldavan.orm.base.CIArgs;
import com.zaldavan.orm.base.CIInterface;
import com.zaldavan.orm.base.CIPlugin;
import com.zaldavan.orm.base.annotation.ORMPluginAction;
import com.zaldavan.orm.base.annotation.ORMPluginInteface;
import com.zaldavan.orm.base.fit.FitFactory;
import com.zaldavan.orm.base.image.IImage;
import com.zaldavan.orm.base.utils.DeviceUtils;
import com.zaldavan.orm.base.utils.DirUtils;
import com.zaldavan.orm.base.utils.DocumentUtils;
import com.zaldavan.orm.base.utils.FileUtils;
import com.zaldavan.orm.base.utils.LocalDataUtil;
import com.zaldavan.orm.base.utils.PermissionUtils;
import com.zaldavan.orm.base.utils.RLToast;
import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.UrlChange;
import com.zaldavan.orm.base.utils.logger;
import com.zaldavan.orm.base.utils.safe.ORMBase64;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * document对全格式文档的支持 注册PDF预览
 * CIPDFPreviewer = com.zaldavan.orm.lib.ci.plugin.documentreader.PdfFragment
 */
@ORMPluginAction.Actions(
        @ORMPluginAction(actionId = "CIPDFPreviewer",
                actionValue = "com.zaldavan.orm.lib.ci.plugin.documentreader.PdfFragment")
)
public class CIPDocumentReader extends CIPlugin {
    /**
     * The single embedded viewer; addPdfView detaches the previous one before assigning a new one,
     * so repeated calls replace rather than stack viewers.
     */
    private PdfView pdfView;
    /**
     * Holds the callback of the most recent openDocumentReader or openData call; a second open
     * before the first screen returns makes onActivityResult answer the newer caller only.
     */
    private CIArgs jsArgs; //接收pdf关闭是的回调
    /**
     * When true the viewer is added inside the web view with AbsoluteLayout params, so it moves
     * with the page; when false it goes into the web view's grandparent FrameLayout.
     */
    private boolean followWebView;//是否跟随webview滚动移动
    /**
     * openReader keeps the last successfully parsed value across calls, so a call whose viewer
     * argument is missing or unparsable reuses the previous mode.
     */
    private int viewMode = 1;//阅读方式，1=用自带视图打开
    /**
     * Right-top action text passed to the opened screens; it survives from an earlier call when a
     * later call supplies fewer than four values.
     */
    private String action = "";

    /**
     * 构造方法
     */
    public CIPDocumentReader(CIInterface cipCxt) {
        super(cipCxt);
    }

    /**
     * The lifecycle hooks do no work and all report false.
     */
    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public boolean onPause() {
        return false;
    }

    @Override
    public boolean onResume() {
        return false;
    }

    @Override
    public boolean onDestroy() {
        return false;
    }

    /**
     * 添加pdfview到webview
     *
     * @param values 格式[json.string]
     *               {
     *               "width":0.5, //大于1传具体值,小于Or等于1传比例
     *               "height":0.5,
     *               "x":100,
     *               "y":100,
     *               "follow":1, //跟随滚动
     *               "filePath":"file:///android_asset/demo.pdf"
     *               "filePath":"/demo.pdf"
     *               }
     */
    @ORMPluginInteface
    public void
    addPdfView(final String[] values, final CIArgs cipArgs) {
        // Only values[0] is read, as a JSON string; an empty array does nothing.
        if (values != null && values.length >= 1) {
            // Screen size from the default display is the base for fractional sizes and positions
            // below.
            WindowManager wm = cipCxt.getCIActivity().getWindowManager();
            int sw = wm.getDefaultDisplay().getWidth();
            int sh = wm.getDefaultDisplay().getHeight();
            int w = 0;
            int h = 0;
            int x = 0;
            int y = 0;
            String filePath;
            try {
                // Removes the previous viewer from whatever parent holds it before a new one is
                // built.
                if (pdfView != null && pdfView.getParent() != null) {
                    ViewGroup parent = (ViewGroup) pdfView.getParent();
                    parent.removeView(pdfView);
                }
                JSONObject jsm = new JSONObject(values[0]);
                // Missing, zero or negative width becomes 1, meaning full screen width; values up
                // to 1 are fractions, values above 1 are pixels. Example with sw=1080: 0.5 gives
                // 540, 300 gives 300, 0 gives 1080.
                double width = jsm.optDouble("width", 0);
                width = width < 0 ? 0 : width;
                width = width == 0 ? 1 : width;
                w = (int) (sw * width);
                if (width > 1) {
                    w = (int) width;
                }
                // Missing or zero height becomes full screen height; otherwise the same
                // fraction-or-pixel rule as width applies, e.g. sh=1920 and 0.25 gives 480.
                double height = jsm.optDouble("height", 0);
                height = height == 0 ? 1 : height;
                h = (int) (sh * height);
                if (height > 1) {
                    h = (int) height;
                }
                // Negative offsets are clamped to 0; values up to 1 are fractions of the screen
                // size, larger ones are pixels. Example: x=0.1 on a 1080-wide screen gives 108,
                // x=1 gives 1080, x=40 gives 40.
                double xx = jsm.optDouble("x", 0);
                double yy = jsm.optDouble("y", 0);
                xx = xx < 0 ? 0 : xx;
                yy = yy < 0 ? 0 : yy;
                x = (int) (sw * xx);
                y = (int) (sh * yy);
                if (xx > 1) {
                    x = (int) xx;
                }
                if (yy > 1) {
                    y = (int) yy;
                }
                filePath = jsm.optString("filePath");
                // "follow" defaults to 1, so the viewer scrolls with the page unless another value
                // is sent.
                followWebView = 1 == jsm.optInt("follow", 1);
                // The new viewer gets the id looked up from resources under this name.
                int idResId = finder.getResIdID("cipvideo_frag_id");
                final PdfView view = new PdfView(cipCxt.getCIActivity());
                view.setId(idResId);
                AbsoluteLayout.LayoutParams layoutParams = null;
                // These RelativeLayout params carry the margins and are what the non-following
                // branch actually passes to addView.
                RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(w, h);
                layoutParams2.leftMargin = x;
                layoutParams2.topMargin = y;
                pdfView = view;
                // Following mode positions the viewer at x,y in the web view's own coordinates, so
                // it scrolls with the page content.
                if (followWebView) {
                    layoutParams = new AbsoluteLayout.LayoutParams(w, h, x, y);
                    view.setTag("ViewoPlayerViewTag");
                    if (view.getParent() != null) {
                        cipCxt.getWebView().removeView(view);
                    }
                    cipCxt.getWebView().addView(view, layoutParams);
                } else {
                    int w1 = layoutParams2.width;
                    int h1 = layoutParams2.height;
                    FrameLayout.LayoutParams l1 = new FrameLayout.LayoutParams(w1, h1);
                    l1.gravity = 0;
                    l1.leftMargin = x;
                    l1.topMargin = y;
                    if (view.getParent() != null) {
                        ViewGroup viewGroup = (ViewGroup) view.getParent();
                        viewGroup.removeView(pdfView);
                    }
                    // Assumes the web view's grandparent is a FrameLayout; if it is not, the cast
                    // throws and the exception is only logged below.
                    FrameLayout pv = (FrameLayout) cipCxt.getWebView().getParent().getParent();
                    pv.addView(pdfView, layoutParams2);
                }
                // After normalising the path, only names ending in .pdf are loaded; any other name
                // leaves the attached viewer empty.
                filePath = StringUtils.nullToString(UrlChange.formatURL(filePath));
                if (filePath.endsWith(".pdf")) {
                    // Asset files cannot be read by path, so FileTask strips the prefix, copies
                    // the asset to storage and delivers the copied path back on the main thread.
                    if (filePath.startsWith("file:///android_asset/")) {
                        filePath = filePath.replace("file:///android_asset/", "");
                        FileTask fp = new FileTask(cipCxt.getCIActivity(), filePath,
                                new FileTaskCallback() {
                                    @Override
                                    public void onFinish(String path) {
                                        if (view != null) {
                                            view.setFile(path);
                                        }
                                    }
                                });
                        fp.execute();
                    } else if (filePath.startsWith("/")) {
                        view.setFile(filePath);
                    } else {
                        RLToast.showRLToast(
                                cipCxt.getCIActivity(),
                                finder.getString("cipdocumentreader_toast"));
                    }
                }
            } catch (Exception e) {
                // Bad JSON or a failed layout step is only logged; a viewer attached before the
                // failure stays on screen.
                logger.e(e);
            }
        }
    }

    @Override
    public String getPluginName() {
        return "cipDocumentReader";
    }

    /**
     * 用自带阅化工具或者默认文档阅读应用打开文档
     *
     * @param values 全路径文件路径数组
     *               格式: [url,viewer,title,action,extras]
     *               url 打开的文件路径
     *               viewer 打开方式 1=用自带视图打开
     *               title 标题文字
     *               action 右上角自定义text
     *               extras 备用
     * @param cipArgs 点击关闭pdf回调cipArgs, 是否可以打开文档回调cipArgs
     */
    @ORMPluginInteface
    public void openDocumentReader(String[] values, final CIArgs cipArgs) {
        // The callback is stored before opening so onActivityResult can report on it later.
        this.jsArgs = cipArgs;
        openReader(values);
    }

    /**
     * 打开data并传入文件类型来预览
     *
     * @param values 格式[data.string,filetype,charset,title,rightaction,extras]
     *               (rightaction: 右上角自定义text)
     */
    @ORMPluginInteface
    public void openData(String[] values, final CIArgs cipArgs) {
        // Only the data is required; the type defaults to "pdf" and the other arguments default to
        // empty strings.
        this.jsArgs = cipArgs;
        if (values != null && values.length >= 1) {
            String data = values[0];
            String type = "pdf";
            if (values.length >= 2) {
                type = values[1];
            }
            String charset = "";
            if (values.length >= 3) {
                charset = values[2];
            }
            String title = "";
            if (values.length >= 4) {
                title = values[3];
            }
            String rightAction = "";
            if (values.length >= 5) {
                rightAction = values[4];
            }
            String extras = "";
            if (values.length >= 6) {
                extras = values[5];
            }
            // With a charset other than "base64", the text is turned into bytes in that charset
            // and Base64-encoded before storing; without one, or with "base64", the data is stored
            // as given. An unsupported charset answers "0" and stops.
            if (!StringUtils.isNull(charset) && !charset.toLowerCase().equals("base64")) {
                try {
                    data = ORMBase64.encodeToString(data.getBytes(charset));
                } catch (Exception e) {
                    logger.e(e);
                    execJs(cipArgs, "0");
                    return;
                }
            }
            // The data is kept in LocalDataUtil and its id turned into a uri carrying the type,
            // which openReader then opens in viewer mode 1.
            String fp = LocalDataUtil.idToUri(LocalDataUtil.getInstance().setData(data), type);
            openReader(new String[]{fp, "1", title, rightAction, extras});
        }
    }

    /**
     * 文件类型打开预览
     */
    private void openReader(String values[]) {
        try {
            // Empty input returns without answering the callback.
            if (values == null || values.length < 1) return;
            String filePath = values[0];
            if (values.length >= 2) {
                try {
                    // Appending "" turns a null argument into "null", which fails to parse; the
                    // error is logged and viewMode keeps its old value.
                    viewMode = Integer.parseInt(values[1] + "");
                } catch (Exception e) {
                    logger.e(e);
                }
            }
            String t = "";
            try {
                if (values.length >= 3) {
                    t = values[2];
                }
            } catch (Exception e) {
                logger.e(e);
            }
            try {
                if (values.length >= 4) {
                    action = values[3];
                }
            } catch (Exception e) {
                logger.e(e);
            }
            String extras = null;
            try {
                if (values.length >= 5) {
                    extras = values[4];
                }
            } catch (Exception e) {
                logger.w(e);
            }
            // Local-data uris are routed by the type code from LocalDataUtil.uriToType: 3 goes to
            // image preview, 1 or 2 to the PDF screen, 4 to zip preview, -1 shows a toast, and any
            // other code does nothing. Every route uses request code 1000, so onActivityResult
            // reports its result.
            if (filePath.startsWith("localdata://")) {
                try {
                    JSONObject o = new JSONObject();
                    o.put("url", filePath);
                    int i = LocalDataUtil.uriToType(filePath);
                    if (i == 3) {
                        // Previews receive a JSON object of the form {"url": filePath}.
                        FitFactory
                                .getInstance(
                                        cipCxt.getCIActivity())
                                .openImagePreview(
                                        cipCxt.getCIActivity(),
                                        o.toString(),
                                        1000);
                    } else if (i == 1 || i == 2) {
                        startActivityForResult(
                                PdfFragment.getIntent(
                                        cipCxt.getCIActivity(),
                                        filePath,
                                        t,
                                        action,
                                        extras),
                                1000);
                    } else if (i == 4) {
                        FitFactory.getInstance(cipCxt.getCIActivity())
                                  .openZipPreview(
                                          cipCxt.getCIActivity(),
                                          o.toString(),
                                          1000);
                    } else {
                        if (i == -1) {
                            RLToast.showRLToast(
                                    cipCxt.getCIActivity(),
                                    cipCxt
                                            .getCIActivity()
                                            .getString(
                                                    R.string.cipdocumentreader_toast));
                        }
                    }
                } catch (Exception e) {
                    logger.e(e);
                }
                return;
            }
            // Other paths are normalised; only asset paths and absolute paths are accepted,
            // everything else shows a toast.
            filePath = UrlChange.formatURL(filePath);
            if (filePath.startsWith("file:///android_asset/") || filePath.startsWith("/")) {
                // For any mode other than 1 nothing opens and the callback is not answered.
                if (viewMode == 1) {
                    //*.pdf打开自带视图
                    if (filePath.endsWith(".pdf")) {
                        // The PDF screen is given the original values[0], not the normalised
                        // filePath.
                        startActivityForResult(
                                PdfFragment.getIntent(
                                        cipCxt.getCIActivity(),
                                        values[0],
                                        t,
                                        action,
                                        extras),
                                1000);
                    } else {
                        //*.doc;*.docx;*.ppt;*.pptx;*.xls;*.xlsx;用第三方tbs打开
                        if (isOfficeDocument(filePath)) {
                            // Office files go to an activity for this action inside this app's own
                            // package; if none resolves, openFile hands the file to the system
                            // handler instead.
                            Intent intent = new Intent("com.zaldavan.tbs.reader");
                            intent.setPackage(cipCxt.getCIActivity().getPackageName());
                            Bundle bundle = buildExtras(filePath, t, action, extras);
                            intent.putExtras(bundle);
                            ComponentName componentName = intent.resolveActivity(cipCxt.getCIActivity().getPackageManager());
                            if (componentName != null) {
                                startActivityForResult(intent, 1000);
                            } else {
                                openFile(filePath);
                            }
                        } else {
//					                    如果是assets系统文件需要进行复制然后再打开
                            openFile(filePath);
                        }
                    }
                }
            } else {
                RLToast.showRLToast(
                        cipCxt.getCIActivity(),
                        finder.getString("cipdocumentreader_toast"));
            }
        } catch (Exception e) {
            logger.e(e);
        }
    }

    /**
     * 是否为office系统文档
     */
    private boolean isOfficeDocument(String filePath) {
        // Only these lowercase extensions match, so "REPORT.DOC" is not treated as an office file.
        return (filePath.endsWith(".doc") || filePath.endsWith(".docx")
                || filePath.endsWith(".ppt") || filePath.endsWith(".pptx")
                || filePath.endsWith(".xls") || filePath.endsWith(".xlsx"));
    }

    /**
     * Starts from the extras JSON when it parses, otherwise from an empty object. It then sets
     * title, action and url, forces hiddenTitleBar and statusBarExtend to "0", and stores the
     * result under "extra_page_args". Example: extras {"a":1} yields
     * {"a":1,"title":…,"action":…,"hiddenTitleBar":"0","statusBarExtend":"0","url":…}.
     */
    private Bundle buildExtras(String url, String title, String action, String array) {
        Bundle bundle = new Bundle();
        JSONObject jsonObject;
        try {
            if (StringUtils.notNull(array)) {
                jsonObject = new JSONObject(array);
            } else {
                jsonObject = new JSONObject();
            }
        } catch (Exception e) {
            jsonObject = new JSONObject();
        }
        try {
            jsonObject.put("title", title);
            jsonObject.put("action", action);
            jsonObject.put("hiddenTitleBar", "0");
            jsonObject.put("statusBarExtend", "0");
            jsonObject.put("url", url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        bundle.putString("extra_page_args", jsonObject.toString());
        return bundle;
    }


    private void openFile(String filePath) {
        // If the asset copy fails, FileTask skips the callback, so nothing opens beyond its toast.
        if (filePath.startsWith("file:///android_asset/")) {
            // AssetManager expects a path relative to the assets folder
            new FileTask(cipCxt.getCIActivity(), filePath.replace("file:///android_asset/", ""),
                    new FileTaskCallback() {
                        @Override
                        public void onFinish(String path) {
                            openLocalFile(path);
                        }
                    }).execute();
        } else {
            openLocalFile(filePath);
        }
    }

    /**
     * A missing file shows the toast; an existing one is opened by absolute path through
     * DocumentUtils.
     */
    private void openLocalFile(String path) {
        File f = new File(path);
        if (!f.exists()) {
            RLToast.showRLToast(
                    cipCxt.getCIActivity(),
                    finder.getString("cipdocumentreader_toast"));
        } else {
            DocumentUtils.openDocument(cipCxt.getCIActivity(), f.getAbsolutePath());
        }
    }

    /**
     * 将pdf转为图片
     */
    @ORMPluginInteface
    public void
    pdfToImage(final String[] values, final CIArgs cipArgs) {
        // The work runs on a new thread; the callback receives a JSON array of PNG paths, or "" on
        // any failure or missing input.
        if (values != null && values.length >= 1) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        JSONArray jsonArray = new JSONArray();
                        String path = UrlChange.formatForLoadURL(values[0]);
                        File file = new File(path);
                        if (!file.exists()) {
                            execJs(cipArgs, "");
                            return;
                        }
                        PdfiumCore pdfiumCore = new PdfiumCore(cipCxt.getCIActivity());
                        ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                        PdfDocument pdfDocument;
                        // The descriptor is closed if Pdfium cannot open the document, and the
                        // error is rethrown to the outer catch, which answers "".
                        try {
                            pdfDocument = pdfiumCore.newDocument(fd);
                        } catch (Exception e) {
                            fd.close();
                            throw e;
                        }
                        int pageCount = pdfiumCore.getPageCount(pdfDocument);
                        // Each call writes into a fresh folder under the picture directory, named
                        // by the current time in milliseconds.
                        File cache = new File(DirUtils.getInstance().getPicDir() + "/" + System.currentTimeMillis());
                        if (!cache.exists()) {
                            cache.mkdirs();
                        }
                        int width;
                        int height;
                        // Each page is rendered at its size in points used as pixels; an A4 page
                        // of 595x842 points gives a 595x842 bitmap.
                        for (int i = 0; i < pageCount; i++) {
                            try {
                                pdfiumCore.openPage(pdfDocument, i);
                                width = pdfiumCore.getPageWidthPoint(pdfDocument, i);
                                height = pdfiumCore.getPageHeightPoint(pdfDocument, i);
                                Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                                pdfiumCore.renderPageBitmap(pdfDocument, bmp, i, 0, 0, width, height, true);
                                // The name is the PDF's base name plus the page index, e.g.
                                // report.pdf page 0 becomes report_0.png.
                                String filePath = cache.getAbsolutePath() + "/" + FileUtils.getFileNameNoEx(file.getName())+"_" + i + ".png";
                                IImage.bitmapToFile(bmp, filePath, false, 100);
                                // The bitmap is recycled right after writing to limit memory
                                // across many pages.
                                if (!bmp.isRecycled()) {
                                    bmp.recycle();
                                }
                                jsonArray.put(filePath);
                            } catch (Exception e) {
                                // The result is all or nothing: PNGs already written are deleted,
                                // the document is closed and "" is returned.
                                logger.e(e);
                                for (int j = 0; j < jsonArray.length(); j++) {
                                    String imgPath = jsonArray.optString(j);
                                    File imgFile = new File(imgPath);
                                    if (imgFile.exists()) {
                                        imgFile.delete();
                                    }
                                }
                                pdfiumCore.closeDocument(pdfDocument);
                                execJs(cipArgs, "");
                                return;
                            }
                        }
                        // Only after every page succeeds is the full path list sent.
                        pdfiumCore.closeDocument(pdfDocument);
                        execJs(cipArgs, jsonArray.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                        execJs(cipArgs, "");
                    }
                }
            }.start();
        } else {
            execJs(cipArgs, "");
        }
    }


    @ORMPluginInteface
    public void print(final String[] values, final CIArgs cipArgs) {
        // Printing runs only after storage permission is granted.
        this.requestPermission(PermissionUtils.REQUESTCODE.CODE_STORAGE, new PermissionUtils.PermissionGrant() {
            @Override
            public void onPermissionGranted(PermissionUtils.REQUESTCODE requestCode) {
                if (values != null && values.length >= 1) {
                    String path = UrlChange.formatForLoadURL(values[0]);
                    File file = new File(path);
                    // The branch is chosen by file name: .pdf goes to PrintManager through
                    // PDFPrintAdapter in colour mode, anything else is decoded as an image and
                    // fitted to the page. The job name is the app name joined directly to the file
                    // name.
                    if (file.getName().endsWith(".pdf")) {
                        //使用android4.4上的打印
                        PrintManager printManager = (PrintManager) cipCxt.getCIActivity()
                                                                         .getSystemService(Context.PRINT_SERVICE);
                        PrintAttributes.Builder builder = new PrintAttributes.Builder();
                        builder.setColorMode(PrintAttributes.COLOR_MODE_COLOR);
                        printManager.print(DeviceUtils.getAppName(cipCxt.getCIActivity()) + file.getName(),
                                new PDFPrintAdapter(cipCxt.getCIActivity(), path), builder.build());
                    } else {
                        try {
                            PrintHelper printHelper = new PrintHelper(cipCxt.getCIActivity());
                            printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
                            Bitmap bitmap = BitmapFactory.decodeFile(path);
                            // A file that cannot be decoded as a bitmap is silently not printed.
                            if (bitmap != null) {
                                printHelper.printBitmap(DeviceUtils.getAppName(cipCxt.getCIActivity()) + file.getName(), bitmap);
                            }
                        } catch (Exception e) {
                            logger.w(e);
                        }
                    }
                }
            }

            @Override
            public void onPermissionDenied(PermissionUtils.REQUESTCODE requestCode) {

            }

            // Returning true leaves a denial to the default handling in the permission helper.
            @Override
            public boolean isDefaultHandleDenied() {
                return true;
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1000 is shared by every screen started here; RESULT_OK answers "1" and
        // anything else, including back-out, answers "0".
        if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {
                execJs(jsArgs, "1");
            } else {
                execJs(jsArgs, "0");
            }
        }
    }

}
