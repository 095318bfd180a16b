/*
 * Base activity that lets a subclass get images from the camera or an in-app gallery picker,
 * optionally crop them with the system crop action, then rotate and compress them off the main
 * thread before passing the resulting paths to showImageChangedCallback. showChooseWay starts the
 * flow: if needCamara is true it requests camera and storage permissions and shows a bottom popup,
 * otherwise it opens the picker directly. Each external step is launched with
 * startActivityForResult under one of three request codes, and onActivityResult routes on those
 * codes. photoCamaraPath and changedImageFile carry state from each launch to its result.
 * Subclasses steer the flow through the overridable hooks needChangeImage, canSelectManyPic,
 * selectPicCount, getImageW, getImageH and needCamara, and learn of aborts through onSelectCancel.
 */
package com.zaldavan.orm.lib.cibase.image;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.zaldavan.orm.base.image.IImage;
import com.zaldavan.orm.base.permission.FileProvider;
import com.zaldavan.orm.base.ui.dialog.LoadingDialog;
import com.zaldavan.orm.base.ui.page.BaseFragmentActivity;
import com.zaldavan.orm.base.ui.page.NtFragActivity;
import com.zaldavan.orm.base.utils.DirUtils;
import com.zaldavan.orm.base.utils.FileUtils;
import com.zaldavan.orm.base.utils.PermissionUtils;
import com.zaldavan.orm.base.utils.RLToast;
import com.zaldavan.orm.base.utils.logger;
import com.zaldavan.orm.lib.ci.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class RLPicActivity extends BaseFragmentActivity {
    private static final String IMAGE_UNSPECIFIED = "image/*";// 图片种类；
    /**
     * Request codes that onActivityResult uses to tell which launched activity returned: camera
     * capture, crop, or the gallery picker.
     */
    private static final int RESULTCODE_CAMARA = 401;
    private static final int RESULTCODE_ZOON = 402;
    private static final int RESULTCODE_LOCALIMAGE = 403;

    // 图片压缩的质量，0(0%) - 100(100%)
    private static final int PICTURE_QUALITY = 80;

    // 存上拍摄照片路径
    private String photoCamaraPath;
    private String photoCamaraName = "";
    private File changedImageFile = null;// 剪切完成后的图片
    /**
     * Read by the popup's dismiss listener; the camera and gallery buttons clear it before
     * dismissing, so that dismissal does not report a cancel while a selection is still under way.
     */
    private boolean needDismissCallCancel = true;//点击相册，相机时，不在回调统一取消事件

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the camera output path after the activity is recreated, because the camera
        // branch of onActivityResult finds the photo only through this field and not through the
        // result intent.
        if (savedInstanceState != null) {
            photoCamaraPath = savedInstanceState.getString("photoCamaraPath");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so the RESULTCODE_CAMARA branch still knows where the photo was written if the
        // activity is recreated while another app is in front.
        outState.putString("photoCamaraPath", photoCamaraPath);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * onActivityResult()是接收选择了图片之后返回的数据的方法
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 如果返回为0，则说明没有作出任何修改，或者点击后退什么未做即退出
        if (resultCode == 0) {
            // A zero result code is Activity.RESULT_CANCELED; whatever the request code, the
            // stored camera state is reset and the subclass is told through onSelectCancel.
            photoCamaraName = "";
            photoCamaraPath = "";
            onSelectCancel();
            return;
        }
        // Any other result code counts as success, and the branches below choose the image path by
        // request code.
        try {
            // 如果返回的数据来自相机，则正常是有结果的,直接显示到UI上
            if (requestCode == RESULTCODE_CAMARA) {
                // 不需要剪切或可多选时直接处理图片
                if (!needChangeImage() || canSelectManyPic()) {
                    // Without cropping, or when several pictures may be chosen, the captured file
                    // goes straight to background processing; delete is false, so the original
                    // capture is kept.
                    prepareImage(photoCamaraPath, false);
                    return;
                }

                // Cropping starts only if the camera actually wrote the file; if it is missing,
                // nothing else happens for this result.
                File f = new File(photoCamaraPath);
                if (f.exists()) {
                    // 去剪切图片了,相机中选取图片修改后保存的
                    startPhotoZoomForBitmap(Uri.fromFile(f));
                }
            } else if (requestCode == RESULTCODE_ZOON) {
                // The crop output is used only if the crop activity returned data and the file
                // created in startPhotoZoomForBitmap exists; otherwise the result is dropped
                // without a callback.
                if (data != null && changedImageFile != null
                        && changedImageFile.exists()) {
                    prepareImage(changedImageFile.getAbsolutePath(), false);
                }
            } else if (requestCode == RESULTCODE_LOCALIMAGE) {
                logger.e("data------>" + data);
                if (data != null) {
                    // 现在只适配单张修改，多张不进行实现
                    List<String> imagePath = (List<String>) data
                            .getSerializableExtra("extra_first");
                    // The picker returns its selection as a serializable list of path strings
                    // under extra_first; without cropping, or in multi-select mode, all returned
                    // paths are processed together.
                    if (!needChangeImage() || canSelectManyPic()) {
                        prepareImage(imagePath, false);
                        return;
                    }

                    // 相册中选取图片修改后未保存的
                    this.photoCamaraPath = imagePath.get(0);
                    // Only the first picked path goes on to cropping; it is stored in
                    // photoCamaraPath, and the name keeps everything from the last slash on, e.g.
                    // /sdcard/a/b.jpg gives /b.jpg.
                    this.photoCamaraName = photoCamaraPath.substring(photoCamaraPath.lastIndexOf("/"));
                    File f = new File(photoCamaraPath);
                    if (f.exists()) {
                        // 去剪切图片了
                        startPhotoZoomForBitmap(Uri.fromFile(f));
                    } else {
                        // 文件不存在未选择图片
                        RLToast.showRLToast(RLPicActivity.this,
                                getString(R.string.cw_post_error_image));
                    }
                } else {
                    // 未选择图片
                    RLToast.showRLToast(RLPicActivity.this,
                            getString(R.string.cw_post_error_image));
                }
            }
        } catch (Exception e) {
            // Any failure while handling a result is logged and reported as a cancel.
            logger.e(e);
            onSelectCancel();
        }
    }

    /**
     * Wraps one path in a list so single and multiple results go through the same processing.
     */
    private void prepareImage(String filePath, final boolean delete) {
        List<String> paths = new ArrayList<>();
        paths.add(filePath);
        prepareImage(paths, delete);
    }

    /**
     * Runs IImage.adjustOritation on every path in a background task while a LoadingDialog is
     * shown, collecting the returned paths in input order. With delete true each source file is
     * removed after its processed copy is made; every caller in this class passes false. The list
     * reaches showImageChangedCallback on the main thread in onPostExecute, and the dialog is
     * dismissed there or in onCancelled.
     */
    private void prepareImage(final List<String> filePaths, final boolean delete) {
        // 后台调整图片方向并压缩
        new AsyncTask<Void, Integer, String>() {

            // Filled in doInBackground and read only in onPostExecute, which runs after the
            // background work has finished.
            List<String> resultPaths = new ArrayList<>();//最终结果返回
            LoadingDialog loadingDialog = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Created in onPreExecute because that runs on the main thread, where a dialog
                // must be built and shown.
                loadingDialog = new LoadingDialog(getRLActivity());
                loadingDialog.show();
            }

            @Override
            protected String doInBackground(Void... params) {
                for (String filePath : filePaths) {
                    // PICTURE_QUALITY (80) is passed as the compression quality; the callback
                    // receives the returned path, not the input path.
                    String newPath = IImage.adjustOritation(filePath, PICTURE_QUALITY);
                    resultPaths.add(newPath);
                    // 删除多余的图片
                    if (delete) {
                        FileUtils.deleteFile(filePath);
                    }
                }
                // The task's own String result is always null, because the outputs are carried in
                // resultPaths.
                return null;
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                loadingDialog.dismiss();
            }

            @Override
            protected void onPostExecute(String s1) {
                super.onPostExecute(s1);
                // The callback runs before the dialog is dismissed, so work done in
                // showImageChangedCallback happens while the loading dialog is still visible.
                showImageChangedCallback(resultPaths);
                loadingDialog.dismiss();
            }
        }.execute();
    }

    /**
     * 选择图片来源
     */
    public void showChooseWay(View v) {
        //是否需要相机，不需要时直接从相册选择
        if (needCamara()) {
            // The view v serves only as the anchor for the bottom popup; selectPic does not use
            // it.
            showPopupWindowJuBao(getRLActivity(), v);
        } else {
            selectPic();
        }
    }

    /**
     * The file name is the current time in milliseconds followed by _photo.jpg, placed in the
     * DirUtils picture directory; the full path is kept in photoCamaraPath so onActivityResult can
     * find the capture.
     */
    private void selectCamara() {
        photoCamaraName = System.currentTimeMillis()
                + "_photo.jpg";
        photoCamaraPath = DirUtils.getInstance().getPicDir()
                + photoCamaraName;
        Intent cameraIntent = new Intent(
                android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        Uri imageUri;
        // The output URI given to the camera depends on the API level: a FileProvider content URI
        // from Q on, a MediaStore row pointing at the path from N up to Q, and a plain file URI
        // below N.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // MediaStore no longer takes a file path (_data) from apps; the camera writes through the FileProvider
            imageUri = FileProvider.getUriForFile(this, getPackageName() + ".ormfileprovider", new File(photoCamaraPath));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //拍照的照片还是保存在SD卡里面
            ContentValues contentValues = new ContentValues(1);
            // The DATA column gives the media store the file path to use, so the photo is written
            // to photoCamaraPath, where the camera branch of onActivityResult reads it.
            contentValues.put(MediaStore.Images.Media.DATA, photoCamaraPath);
            imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        } else {
            imageUri = Uri.fromFile(new File(photoCamaraPath));
        }
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        cameraIntent.setFlags(4194304);
        startActivityForResult(cameraIntent, RESULTCODE_CAMARA);
    }

    private void selectPic() {
        // Opens ImageSwitcherFragment only when at least one picture may be chosen, so a count of
        // zero or less makes this call do nothing. The multi-select flag and the count go in as
        // extra_first and extra_second, and the selection returns under RESULTCODE_LOCALIMAGE.
        if (selectPicCount() > 0) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("extra_first", canSelectManyPic());
            bundle.putInt("extra_second", selectPicCount());
            NtFragActivity.accessInForResult(this, ImageSwitcherFragment.class, bundle, RESULTCODE_LOCALIMAGE);
        }
    }

    /**
     * Defaults to true, so after a capture or a single pick the image is sent to the crop step
     * unless canSelectManyPic returns true.
     */
    public boolean needChangeImage() {
        return true;
    }

    /**
     * Maximum number of pictures passed to the picker; a value of 0 turns off gallery selection in
     * selectPic.
     */
    public int selectPicCount() {
        return 1;//默认是一张图片
    }

    /**
     * 多张图片的可以快速复写一下，因为只要改动一下，返回的image也会有所差异
     */
    public boolean canSelectManyPic() {
        // When true, cropping is skipped even if needChangeImage is true, and every selected path
        // is processed.
        return false;
    }

    /**
     * 暂未适配多张选择自定义大小
     * 默认裁剪的图片宽，需要自行修改
     */
    public int getImageW() {
        // Read in pixels from a dimension resource and used as both the crop aspect ratio and the
        // output size, so 300 by 200 gives a 3:2 crop written at 300x200.
        return getResources().getDimensionPixelSize(R.dimen.orm_widget_image_default_width);
    }

    /**
     * 默认裁剪的图片高，需要自行修改
     */
    public int getImageH() {
        return getResources().getDimensionPixelSize(R.dimen.orm_widget_image_default_hight);
    }

    /**
     * 剪切图片
     *
     * @param uri
     * @function:启动ZOOM程序
     */
    private void startPhotoZoomForBitmap(Uri uri) {
        // 照片的原始资源地址
        // 使用intent调用系统提供的剪裁功能-----调用Android中自带的照片剪裁
        logger.e("changed to :" + getImageW() + "---" + getImageH());
        // From N on, the incoming file URI is rewrapped as a FileProvider content URI with read
        // and write grants, because file URIs cannot be shared with other apps on those versions.
        Intent intent = new Intent("com.android.camera.action.CROP");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // uri.getPath() recovers the file path from the file URI that the callers build with
            // Uri.fromFile.
            uri = FileProvider.getUriForFile(this, getPackageName() + ".ormfileprovider", new File(uri.getPath()));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        intent.setDataAndType(uri, "image/*");
        // 设置裁剪
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", getImageW());
        intent.putExtra("aspectY", getImageH());
        // outputX,outputY 是照片的输出后的大小
        intent.putExtra("outputX", getImageW());
        intent.putExtra("outputY", getImageH());
        intent.putExtra("scale", true);//黑边
        intent.putExtra("scaleUpIfNeeded", true);//黑边
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        //新建一个文件，保存剪裁后的图片
        String path = DirUtils.getInstance().getPicDir() + System.currentTimeMillis() + "_photo_changed.jpg";
        // changedImageFile is set before the crop activity starts, so the RESULTCODE_ZOON branch
        // can check that the cropped file exists.
        Uri outUri = Uri.fromFile((changedImageFile = new File(path)));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            outUri = FileProvider.getUriForFile(this, getPackageName() + ".ormfileprovider", changedImageFile);
            // Putting the output URI in ClipData lets the read and write grant flags added above
            // apply to it as well as to the input data URI.
            intent.setClipData(ClipData.newRawUri(MediaStore.EXTRA_OUTPUT, outUri));
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);
        startActivityForResult(intent, RESULTCODE_ZOON);
    }

    /**
     * 需要使用相机或只需要相册选择图片来获取图片
     */
    public boolean needCamara() {
        // When false, showChooseWay skips the permission request and the popup and opens the
        // picker directly.
        return true;
    }

    //弹出相机相册空间权限空间
    private void showPopupWindowJuBao(final Activity pActivity, View v) {
        //最终弹框点击之后需要先申请权限再操作
        requestPermission(new PermissionUtils.REQUESTCODE[]{PermissionUtils.REQUESTCODE.CODE_CAMERA,
                        PermissionUtils.REQUESTCODE.CODE_STORAGE},
                new PermissionUtils.PermissionGrant() {
                    // The popup is built in the granted callback of the camera and storage
                    // permission request; a denial reports onSelectCancel instead.
                    @Override
                    public void onPermissionGranted(PermissionUtils.REQUESTCODE requestCode) {
                        //默认关闭弹框时回调取消
                        needDismissCallCancel = true;
                        final View view = LayoutInflater.from(pActivity).inflate(R.layout.orm_widget_ba_camara_gallery_pop, null);
                        // The last argument makes the window focusable, so touching outside it or
                        // pressing back dismisses it and runs the dismiss listener.
                        final PopupWindow window = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                        // 设置可触摸
                        window.setTouchable(true);
                        // needDismissCallCancel was set to true just before the popup was built,
                        // so any dismissal that does not go through the camera or gallery button
                        // reports a cancel.
                        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                if (needDismissCallCancel) {
                                    onSelectCancel();
                                }
                            }
                        });
                        window.setTouchInterceptor(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                // Returning false passes every touch on to the popup's normal
                                // handling.
                                return false;
                            }
                        });
                        view.findViewById(R.id.camaraBtn).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // The flag is cleared before dismiss so the dismiss listener does
                                // not report a cancel while the camera is being opened.
                                needDismissCallCancel = false;
                                window.dismiss();
                                selectCamara();
                            }
                        });
                        view.findViewById(R.id.galleryBtn).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                needDismissCallCancel = false;
                                window.dismiss();
                                selectPic();
                            }
                        });
                        view.findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Cancel dismisses while the flag is still true from when the
                                // popup opened, so the listener reports onSelectCancel.
                                window.dismiss();
                                needDismissCallCancel = true;
                            }

                        });
                        window.setBackgroundDrawable(pActivity.getResources().getDrawable(R.drawable.orm_widget_rl_baise_tu));
                        window.showAtLocation(v, Gravity.BOTTOM, 0, 0);
                    }

                    @Override
                    public void onPermissionDenied(PermissionUtils.REQUESTCODE requestCode) {
                        // A denied permission ends the flow as a cancel.
                        onSelectCancel();
                    }

                    @Override
                    public boolean isDefaultHandleDenied() {
                        return true;
                    }
                });
    }

    /**
     * 图片处理完成后的回调
     */
    public void showImageChangedCallback(List<String> filePath) {

    }

    /**
     * Empty hook, called when a result code is 0, when the popup is dismissed without a choice,
     * when permission is denied, or when result handling throws.
     */
    public void onSelectCancel() {

    }
}
