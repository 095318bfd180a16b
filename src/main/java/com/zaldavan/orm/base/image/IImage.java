/*
 * Collects static helpers for Android images and video frames: decoding thumbnails, reading EXIF
 * rotation, shrinking and rotating large photos before re-encoding them to a file, converting
 * between Bitmap, bytes and Base64 strings, and loading images into views through Glide. The save
 * and share paths are asynchronous. Glide downloads a URL and re-encodes it to bytes, a private
 * helper writes those bytes to a file, and the file is then either registered with the media
 * gallery or handed to a share chooser. Outcomes of those paths are reported through
 * OnImageLoadStatusListener using the STATUS_ constants. adjustOritation chains calculateSize,
 * getImageDigree and bitmapToFile into one pipeline, and the class holds no mutable state.
 */
package com.zaldavan.orm.base.image;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.SimpleTarget;
import com.zaldavan.orm.base.permission.FileProvider;
import com.zaldavan.orm.base.utils.DirUtils;
import com.zaldavan.orm.base.utils.ResUtils;
import com.zaldavan.orm.base.utils.logger;
import com.zaldavan.orm.base.utils.safe.ORMBase64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * 用来处理图片及视频
 * 
 * 1，图片旋转问题 2，图片压缩 3，视频截图 4，图片类型转换 5，base64 图片转码 6，通过URL 加载图片
 * 
 *
 */
public class IImage {



    /**
     * 指定大小返回缩略图
     * 
     * @param path
     * @param width
     * @param height
     * @return
     */
    public static final Bitmap getImageThumbnail(String path, int width, int height) {
        // Decodes the file twice. The first pass, with inJustDecodeBounds, only fills outWidth and
        // outHeight. The second pass samples the file down by the smaller of the two whole-number
        // ratios, and extractThumbnail then center-crops and scales to exactly width by height.
        // Example: a 4000x3000 file requested at 200x200 gives beWidth 20 and beHeight 15, so
        // inSampleSize is 15. width and height must be non-zero, or the divisions throw.
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        bitmap = BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
        int h = options.outHeight;
        int w = options.outWidth;
        int beWidth = w / width;
        int beHeight = h / height;
        int be = 1;
        if (beWidth < beHeight) {
            be = beWidth;
        } else {
            be = beHeight;
        }
        // A ratio is 0 when the source is smaller than the requested size (e.g. 100/200), so the
        // sample size falls back to 1, meaning no subsampling.
        if (be <= 0) {
            be = 1;
        }
        options.inSampleSize = be;
        // After this decode, the extractThumbnail call below recycles this intermediate bitmap
        // (OPTIONS_RECYCLE_INPUT), so only the returned thumbnail stays usable.
        bitmap = BitmapFactory.decodeFile(path, options);
        // 利用ThumbnailUtils来创建缩略图，这里要指定要缩放哪个Bitmap对象
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        return bitmap;
    }

    /**
     * 获取视频当前时长的截图
     * 
     * @param filePath
     * @param width
     * @param height
     * @param kind
     * @return
     */
    public static final Bitmap getVideoThumbnail(String filePath, int width, int height, int kind) {
        // kind is passed straight to ThumbnailUtils.createVideoThumbnail. The frame it returns is
        // then cropped and scaled to width by height, and the first frame bitmap is recycled.
        // Returns null, after logging, when no frame can be extracted.
        Bitmap bitmap;
        // 获取视频的缩略图
        bitmap = ThumbnailUtils.createVideoThumbnail(filePath, kind);
        if (bitmap != null) {
            // Prints the frame's native size to standard output before it is resized.
            System.out.println("w" + bitmap.getWidth());
            System.out.println("h" + bitmap.getHeight());
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        } else {
            logger.e("获取视频截图失败！！！");
        }
        return bitmap;
    }

    /**
     * 获取当前时长的截图
     * 
     * @param filePath
     * @param kind
     * @return
     */
    public static final Bitmap getVideoThumbnail(String filePath, int kind) {
        // Same as the four-argument overload, but returns the frame at the size
        // createVideoThumbnail produces for kind, with no further cropping; null when extraction
        // fails.
        Bitmap bitmap;
        // 获取视频的缩略图
        bitmap = ThumbnailUtils.createVideoThumbnail(filePath, kind);
        if (bitmap == null) {
            logger.e("获取视频截图失败！！！");
        }
        return bitmap;
    }


    /**
     * 获取图片的旋转角度
     * 
     * @param path
     * @return
     */
    public static int getImageDigree(String path) {
        // Maps the EXIF orientation tag to the angle the image must be rotated by: 0, 90, 180 or
        // 270. An unreadable file (IOException) leaves exifInterface null and yields 0. A missing
        // tag, or any orientation value other than the three rotation cases (including mirrored
        // ones), also yields 0.
        int degree = 0;
        ExifInterface exifInterface = null;
        try {
            exifInterface = new ExifInterface(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (exifInterface != null) {
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        }
        return degree;
    }


    /**
     * 计算缩放比
     * 
     * @param options
     */
    private static float calculateSize(BitmapFactory.Options options) {
        // Returns one uniform scale factor that caps the short side. Portrait images (height
        // greater than width) are limited to 720 pixels wide; all others, squares included, to
        // 1280 pixels high; images already within the cap get 1. Examples: 1080x1920 portrait
        // gives 720/1080 ≈ 0.667, 4000x3000 landscape gives 1280/3000 ≈ 0.427, and 1920x1080 gives
        // 1. Reads only the outWidth and outHeight filled by a bounds-only decode.
        float height = options.outHeight;
        float width = options.outWidth;
        float size = 1;
        if (height > width) {
            if (width > 720) {
                size = 720f / width;
            }
        } else if (height > 1280) {
            size = 1280f / height;
        }
        return size;
    }


    /**
     * Status codes reported to OnImageLoadStatusListener. STATUS_OK means the image was written
     * and its path is known. STATUS_FAIL means a null URL, or an exception while writing or
     * sharing. STATUS_NOFILE means Glide could not load the URL, or the share URI was null.
     */
    public static final int STATUS_OK = 1;
    public static final int STATUS_FAIL = 2;
    public static final int STATUS_NOFILE = 3;

    /**
     * Callback for the save and share helpers. url and wx_id are echoed back unchanged from the
     * call, and filePath is non-null only with STATUS_OK.
     */
    public interface OnImageLoadStatusListener {
        public void onStatusChange(String url, int status, String filePath, String wx_id);
    }


    public static final void savaUrlFileToAlbum(final Context context, final String url, final OnImageLoadStatusListener onImageLoadStatusListener) {
        // Convenience overload that passes a null wx_id.
        savaUrlFileToAlbum(context, url, onImageLoadStatusListener, null);
    }
    /**
     * 保存到相册
     * 
     * @param context
     * @param url
     */
    public static final void savaUrlFileToAlbum(final Context context, final String url, final OnImageLoadStatusListener onImageLoadStatusListener, final String wx_id) {

        // A null URL reports STATUS_FAIL right away without starting Glide. Otherwise Glide
        // decodes the URL to a bitmap and re-encodes it at quality 100: as PNG only when the URL
        // ends with lowercase ".png", and as JPEG otherwise. The same test later picks the file
        // extension, so format and extension agree.
        if (url != null) {
            Glide.with(context).load(url).asBitmap().toBytes(url.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100).into(new SimpleTarget<byte[]>() {
                @Override
                public void onResourceReady(final byte[] resource, GlideAnimation<? super byte[]> glideAnimation) {
                    try {
                        // Runs in Glide's result callback. It writes the bytes into DCIM, then
                        // registers the file with the gallery before reporting STATUS_OK with the
                        // absolute path. Any exception in these steps reports STATUS_FAIL instead.
                        String localFile = savaFileBytesToAlbum(resource, url.endsWith(".png"));
                        logger.e("---localFile----" + localFile);
                        updateGallery(context, localFile);
                        if (onImageLoadStatusListener != null) {
                            onImageLoadStatusListener.onStatusChange(url, STATUS_OK, localFile, wx_id);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (onImageLoadStatusListener != null) {
                            onImageLoadStatusListener.onStatusChange(url, STATUS_FAIL, null, wx_id);
                        }
                    }
                }


                @Override
                public void onLoadCleared(Drawable placeholder) {
                    super.onLoadCleared(placeholder);
                }

                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    super.onLoadFailed(e, errorDrawable);
                    // Load failures, such as an unreachable URL or undecodable data, are reported
                    // as STATUS_NOFILE rather than STATUS_FAIL.
                    if (onImageLoadStatusListener != null) {
                        onImageLoadStatusListener.onStatusChange(url, STATUS_NOFILE, null, wx_id);
                    }
                }

                @Override
                public void onLoadStarted(Drawable placeholder) {
                    super.onLoadStarted(placeholder);
                }
            });
        } else {
            if (onImageLoadStatusListener != null) {
                onImageLoadStatusListener.onStatusChange(url, STATUS_FAIL, null, wx_id);
            }
        }
    }


    private static String savaFileBytesToAlbum(byte[] bytes, boolean isPNG) throws IOException {
        // Writes to the DCIM folder of external storage under a millisecond-timestamp name; a file
        // that already exists is opened and truncated, so a second save in the same millisecond
        // replaces the first. The stream is closed in finally, and an IOException still propagates
        // to the caller, which turns it into STATUS_FAIL.
        String localFilePath = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM
                + File.separator;
        File localFile = new File(localFilePath, System.currentTimeMillis() + (isPNG ? ".png" : ".jpg"));
        if (!localFile.exists()) {
            localFile.createNewFile();
        }
        FileOutputStream fos = new FileOutputStream(localFile);
        try {
            fos.write(bytes);
            fos.flush();
        } finally {
            fos.close();
        }
        return localFile.getAbsolutePath();
    }

    public static final void savaUrlFileToShare(final Activity activity, final String url, final OnImageLoadStatusListener onImageLoadStatusListener) {
        // Convenience overload that passes a null wx_id.
        savaUrlFileToShare(activity, url, onImageLoadStatusListener, null);
    }
    /**
     * 在界面上让选择分享到哪里
     * 
     * @param activity
     * @param url
     */
    public static final void savaUrlFileToShare(final Activity activity, final String url, final OnImageLoadStatusListener onImageLoadStatusListener, final String wx_id) {
        // Downloads and re-encodes the image exactly as savaUrlFileToAlbum does, but writes it to
        // a cache file and opens a system share chooser. The listener is called only on failure
        // paths; a successful share reports nothing.
        if (url != null) {
            Glide.with(activity).load(url).asBitmap().toBytes(url.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100).into(new SimpleTarget<byte[]>() {
                @Override
                public void onResourceReady(final byte[] resource, GlideAnimation<? super byte[]> glideAnimation) {
                    try {
                        File localFile = savaFileBytesToTempFile(resource, url.endsWith(".png"));
                        Uri imageUri;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            imageUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".ormfileprovider", localFile);
                        } else {
                            imageUri = Uri.fromFile(localFile);
                        }
                        if (imageUri != null) {
                            // The subject, the body text and the chooser title are looked up by
                            // resource name through ResUtils, and the stream extra carries the
                            // image URI.
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("image/*");
                            sendIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, ResUtils.getRes(activity).getString("cw_iimage_share"));
                            sendIntent.putExtra(Intent.EXTRA_TEXT, ResUtils.getRes(activity).getString("cw_iimage_share_image"));
                            sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(Intent.createChooser(sendIntent, ResUtils.getRes(activity).getString("cw_iimage_share")));
                        } else {
                            if (onImageLoadStatusListener != null) {
                                onImageLoadStatusListener.onStatusChange(url, STATUS_NOFILE, null, wx_id);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (onImageLoadStatusListener != null) {
                            onImageLoadStatusListener.onStatusChange(url, STATUS_FAIL, null, wx_id);
                        }
                    }
                }

                @Override
                public void onLoadCleared(Drawable placeholder) {
                    super.onLoadCleared(placeholder);
                }

                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    super.onLoadFailed(e, errorDrawable);
                    if (onImageLoadStatusListener != null) {
                        onImageLoadStatusListener.onStatusChange(url, STATUS_NOFILE, null, wx_id);
                    }
                }

                @Override
                public void onLoadStarted(Drawable placeholder) {
                    super.onLoadStarted(placeholder);
                }
            });
        } else {
            if (onImageLoadStatusListener != null) {
                onImageLoadStatusListener.onStatusChange(url, STATUS_FAIL, null, wx_id);
            }
        }
    }

    private static File savaFileBytesToTempFile(byte[] bits, boolean isPNG) throws IOException {
        // Uses one fixed file name per format in the app cache directory, so each share overwrites
        // the previous temporary image of that format.
        String fileName = "temp_share_file" + (isPNG ? ".png" : ".jpg");
        String localFilePath = DirUtils.getInstance().getCacheDir() + File.separator;
        File localFile = new File(localFilePath, fileName);
        if (!localFile.exists()) {
            localFile.createNewFile();
        }
        FileOutputStream fos = new FileOutputStream(localFile);
        try {
            fos.write(bits);
            fos.flush();
        } finally {
            fos.close();
        }
        return localFile;
    }



    private static int getDefaultImgId(ImageView imageView) {
        // Looks up the default error drawable by resource name rather than by a generated id, via
        // ResUtils for the view's context.
        return ResUtils.getRes(imageView.getContext()).getResDrawableID("aa_orm_default_img");
    }

    /**
     * Looks up a color resource id by name; it serves as Glide's placeholder while the image
     * loads.
     */
    private static int getLoadingColorId(ImageView imageView) {
        return ResUtils.getRes(imageView.getContext()).getResColorID("aa_orm_picker_imageloading");
    }


    /**
     * 加载uri图片
     * 
     * @param uri
     * @param imageView
     */
    public static final void loadImage(Uri uri, ImageView imageView) {

        // Fills in the named loading color and the default error image. The Uri, String and int
        // resource overloads all end in their four-argument form.
        loadImage(uri, imageView, getLoadingColorId(imageView), getDefaultImgId(imageView));
    }

    public static final void loadImage(Uri uri, ImageView imageView, int loadingResId) {
        loadImage(uri, imageView, loadingResId, getDefaultImgId(imageView));
    }

    public static final void loadImage(Uri uri, ImageView imageView, int loadingResId, int errorResId) {
        // crossFade animates the switch from placeholder to image. DiskCacheStrategy.ALL keeps
        // both the source data and the resized result on disk, so later loads of the same uri can
        // skip refetching.
        Glide.with(imageView.getContext()).load(uri).crossFade().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(loadingResId).error(errorResId).into(imageView);
    }

    /**
     * 加载链接的图片
     * 
     * @param url
     * @param imageView
     */
    public static final void loadImage(String url, ImageView imageView) {

        // Same defaults as the Uri overload, keyed by the url string.
        loadImage(url, imageView, getLoadingColorId(imageView), getDefaultImgId(imageView));
    }

    public static final void loadImage(String url, ImageView imageView, int loadingResId) {
        loadImage(url, imageView, loadingResId, getDefaultImgId(imageView));
    }

    public static final void loadImage(String url, ImageView imageView, int loadingResId, int errorResId) {
        // Identical Glide pipeline to the Uri version, with the url string as the model.
        Glide.with(imageView.getContext()).load(url).crossFade().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(loadingResId).error(errorResId).into(imageView);
    }

    /**
     * 加载图片（使用Drawable加载的方式）
     * 
     * @param url
     * @param imageView
     */
    public static final void loadImageDrawable(String url, final ImageView imageView) {
        // Loads as a Bitmap with no placeholder, error image or disk-cache setting, so Glide's
        // defaults apply. The superclass call already sets the bitmap on the view. It is then
        // replaced by a BitmapDrawable that wraps the same bitmap with the view's resources, which
        // gives it the display density.
        Glide.with(imageView.getContext()).load(url).asBitmap().into(new BitmapImageViewTarget(imageView) {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                super.onResourceReady(resource, glideAnimation);
                imageView.setImageDrawable(new BitmapDrawable(imageView.getContext().getResources(), resource));
            }
        });
    }


    /**
     * 加载资源图片
     * 
     * @param resId
     * @param imageView
     */
    public static final void loadImage(int resId, ImageView imageView) {
        loadImage(resId, imageView, getLoadingColorId(imageView), getDefaultImgId(imageView));
    }

    public static final void loadImage(int resId, ImageView imageView, int loadingResId) {
        loadImage(resId, imageView, loadingResId, getDefaultImgId(imageView));
    }

    public static final void loadImage(int resId, ImageView imageView, int loadingResId, int errorResId) {
        // Even a local drawable resource is cached on disk with DiskCacheStrategy.ALL, like the
        // remote loads.
        Glide.with(imageView.getContext()).load(resId).crossFade().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(loadingResId).error(errorResId).into(imageView);
    }

    /**
     * 把 bitmap 转换成 base64 格式
     * 
     * @param bitmap
     * @param quality
     * @param format
     *            格式(png,jpg)
     * @return
     */
    public static final String bitmapToString(Bitmap bitmap, int quality, String format) {
        // Only the exact strings "png" and "PNG" select PNG; any other value, including "Png" or
        // null, encodes as JPEG.
        boolean isPNG = false;
        if ("png".equals(format) || "PNG".equals(format)) {
            isPNG = true;
        }
        return bitmapToString(bitmap, quality, isPNG);
    }
    public static final String bitmapToString(Bitmap bitmap, int quality, boolean isPNG) {
        // Compresses into memory, then Base64-encodes the bytes with ORMBase64; PNG compression
        // ignores quality. A null bitmap returns null, and so does any exception, after it is
        // logged.
        if (bitmap != null) {
            try {
                ByteArrayOutputStream bStream = new ByteArrayOutputStream();
                if (isPNG) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, quality, bStream);
                } else {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bStream);
                }
                byte[] bytes = bStream.toByteArray();
                bStream.close();
                return ORMBase64.encodeToString(bytes);
            } catch (Exception e) {
                logger.e(e);
            }
        }
        return null;
    }

    /**
     * 把 base64 格式的字符串转换成 bitmap
     * 
     * @param string
     * @return
     */
    public static final Bitmap stringToBitmap(String string) {
        Bitmap bitmap = null;
        try {

            // Reverse of bitmapToString: Base64 decoding followed by decodeByteArray. Returns null
            // when decoding throws (the error is logged), and also when the bytes are not a
            // decodable image.
            byte[] bytes = ORMBase64.decode(string);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            logger.e(e);
        }
        return bitmap;
    }

    /**
     * 更新手机的图片库（资料库）
     * 
     * @param context
     * @param filePath
     */
    public static void updateGallery(Context context, String filePath) {
        try {
            MediaStore.Images.Media.insertImage(context.getContentResolver(), filePath, new File(filePath).getName(), null);
            logger.i("filePath : ====== > " + filePath);
            logger.i("fileName : ====== > " + new File(filePath).getName());
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.parse("file://" + filePath);
            mediaScanIntent.setData(contentUri);
            context.sendBroadcast(mediaScanIntent);
        } catch (FileNotFoundException e) {
            logger.i(e);
        }
    }

    /**
     * 图片文件转换成 bytes
     * 
     * @param bitmap
     * @return
     */
    public static byte[] bitmap2Bytes(Bitmap bitmap) {
        // Always encodes as PNG at quality 100, which is lossless, so the bytes can be larger than
        // a compressed source; null in gives null out.
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    /**
     * bytes 转换成 Bitmap
     * 
     * @param bytes
     * @return
     */
    public static Bitmap bytes2Bimap(byte[] bytes) {
        // Null or empty arrays return null without calling the decoder; bytes that are not an
        // image also come back null from decodeByteArray.
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * 图片文件转换成 bitmap 并压缩
     * 
     * @param filePath
     * @return
     */
    public static String adjustOritation(String filePath, int quality) {
        // The extension only decides the output format: names ending in .png (case-insensitive)
        // stay PNG, and everything else is written as JPEG. toFilePath starts as the input path
        // and is replaced only after a processed file has been written.
        String toFilePath = filePath;
        boolean isJPG = true;
        if (filePath.toLowerCase(Locale.getDefault()).endsWith(".png")) {
            isJPG = false;
            toFilePath = filePath;
        } else {
            toFilePath = filePath;
        }
        // Files of 300 KB (307200 bytes) or less are returned as they are, with no rotation
        // applied even if EXIF asks for one. A missing file has length 0, so it too comes back
        // unchanged.
        try {
            // 判断如果文件大于300kb 就把图片处理下
            if (!(new File(filePath).length() > 300 * 1024)) {
                logger.e("------old--image----");
                return filePath;
            }
            logger.e("------chang--image----");
            // Bounds-only decode: it fills outWidth and outHeight for calculateSize without
            // allocating pixels, and inTempStorage gives the decoder a 16 KB scratch buffer.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            options.inTempStorage = new byte[16 * 1024];

            BitmapFactory.decodeFile(filePath, options);
            Matrix matrix = new Matrix();
            float resize = calculateSize(options);
            logger.e("---resize----" + resize);

            // Scale and rotation are composed in one matrix, scale first, and applied in a single
            // createBitmap. If neither is needed, the original path is returned and nothing is
            // written.
            boolean isHandle = false;
            if (resize != 1) {
                matrix.postScale(resize, resize);
                isHandle = true;
            }

            int rotation = getImageDigree(filePath);
            logger.e("---digree----" + rotation);
            if (rotation != 0) {
                matrix.postRotate(rotation);
                isHandle = true;
            }
            options.inJustDecodeBounds = false;
            if (isHandle) {
                // This decode runs at full resolution, since no inSampleSize is set. An
                // OutOfMemoryError here is caught below, and the original path is returned.
                Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
                String name = new File(filePath).getName();
                if (name.contains(".")) {
                    name = name.substring(0, name.lastIndexOf("."));
                }
                // Output goes to the picture directory under the source's base name plus the
                // format's extension, e.g. photo.jpeg becomes photo.jpg there. getPicDir's result
                // is concatenated with no separator added.
                String pathDir = DirUtils.getInstance().getPicDir() + name + (isJPG ? ".jpg" : ".png");
                logger.e("-1--w--h--" + bitmap.getWidth() + "--" + bitmap.getHeight());
                // Example: a 3000x4000 portrait photo with EXIF rotate 90 is scaled by 0.24 to
                // 720x960, then rotated to 960x720. The filter flag smooths the scaling.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                logger.e("-2--w--h--" + bitmap.getWidth() + "--" + bitmap.getHeight());
                bitmapToFile(bitmap, pathDir, isJPG, quality);
                // The transformed bitmap is recycled once it is saved; only its path is returned.
                bitmap.recycle();
                toFilePath = pathDir;
            }
        } catch (final Exception e) {
            logger.e(e);
        } catch (final OutOfMemoryError error) {
            logger.e(error);
        }
        return toFilePath;
    }


    /**
     * 图片文件转换
     * 
     * @param bitmap
     * @param filePath
     * @param isJPG
     * @param quality
     * @throws IOException
     */
    public static void bitmapToFile(Bitmap bitmap, String filePath, boolean isJPG, int quality) throws IOException {

        // Opens the target file, creating or truncating it, and compresses the bitmap into it;
        // quality matters only for JPEG. The stream is closed in finally, and an IOException
        // propagates, so adjustOritation catches it and keeps the original path.
        FileOutputStream fos = null;
        try {
            if (isJPG) {
                fos = new FileOutputStream(filePath);
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            } else {
                fos = new FileOutputStream(filePath);
                bitmap.compress(Bitmap.CompressFormat.PNG, quality, fos);
            }
            fos.flush();
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
        // Logs the written file's size in bytes.
        logger.e("--size-3--" + new File(filePath).length());
    }

    public static final String addBase64StartWith(String base64Data, String format) {
        String str = null;
        // Builds a data URI. Only the exact string "png" gives image/png, so "PNG" or "jpg" both
        // produce image/jpeg. base64Data is appended unchanged, and a null value becomes the text
        // "null".
        if ("png".equals(format)) {
            str = "data:image/png;base64," + base64Data;
        } else {
            str = "data:image/jpeg;base64," + base64Data;
        }
        return str;
    }

    public static final String addBase64StartWith(String base64Data, boolean isPng) {
        String str = null;
        // Boolean form of the same prefixing. It matches bitmapToString's isPNG flag, so an
        // encoded string and its prefix can share one choice.
        if (isPng) {
            str = "data:image/png;base64," + base64Data;
        } else {
            str = "data:image/jpeg;base64," + base64Data;
        }
        return str;
    }
}
