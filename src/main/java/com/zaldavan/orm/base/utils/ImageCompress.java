/*
 * Shrinks a photo to a JPEG in the picture folder that DirUtils provides. firstCompress and
 * thirdCompress each read the image bounds and EXIF angle and choose a target width, height and a
 * size limit in KB. Both hand these to a private path that decodes the file with a sample size,
 * rotates the bitmap upright and saves it, lowering JPEG quality until the output fits the limit.
 * thirdCompress can return the input file unchanged when it is already small, and both need
 * DirUtils.initDirUtils to have run first.
 */
package com.zaldavan.orm.base.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 通过分辨率来压缩
 *
 */
public class ImageCompress {

    /**
     * choose Compress
     * 质量压缩是在保持像素的前提下改变图片的位深及透明度等，来达到压缩图片的目的
     * 质量压缩方法对于图片的改变也不大，文件的大小一般是相对初始的文件的大小相对压缩的
     * 但这个方法对于特别大的图片时，压缩的效率就有偏低了，可能会出现压缩超时（或压缩后的
     * 尺寸还是非常的大）的情况，因为它压缩的成都有限且压缩的次数有限
     * 是这样说：jpg、png等格式的图片文件，在读取的时候是以字节的形式将其转换为Bitmap的,
     * 质量压缩方法只能改变位深或减弱透明度，此方法压是相对有限的，而且是采取询问的方式
     * 慢慢来逼近图片尺寸，质量呈现跳跃性的变化
     * 1.选择出合适的采样大小
     * 2.计算图片实际的压缩kb是否超过我们要求的kb
     * 3.如果超出则比采样比选择高的继续压缩，没有超出要求的kb 则这时退出压缩
     */

    /**
     * 采样率算法
     * 只根据压缩后的长宽进行采样率的计算
     * 得到合适的采样率
     */
    private static Bitmap compress(String imgPath, int w, int h) {
        // The first decode reads only the bounds, so options.outWidth and outHeight hold the
        // full-size dimensions used below.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        //只读取宽高信息(不会加载到内存中)
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgPath, options);
        int outHeight = options.outHeight;
        int outWidth = options.outWidth;
        int inSampleSize = 1;
        if (outHeight > h || outWidth > w) {
            final int halfHeight = outHeight / 2;
            final int halfWidth = outWidth / 2;
            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > h && (halfWidth / inSampleSize) > w) {
                // Doubles the sample while half the size divided by it still exceeds both targets;
                // for 4000x3000 with w=1280 and h=960 this stops at 2.
                inSampleSize *= 2;
            }
        }
        //设置采样率
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false; // 这里一定要将其设置回false
        //重新读入图片，读取缩放后的bitmap，注意这次要把options.inJustDecodeBounds 设为 false
        int heightRatio = (int) Math.ceil(options.outHeight / (float) h);
        int widthRatio = (int) Math.ceil(options.outWidth / (float) w);
        if (heightRatio > 1 || widthRatio > 1) {
            if (heightRatio > widthRatio) {
                options.inSampleSize = heightRatio;
            } else {
                options.inSampleSize = widthRatio;
            }
        }
        options.inJustDecodeBounds = false;
        // The decoder treats inSampleSize as a whole-number divisor, so the bitmap it returns is
        // only near w by h, not exactly that size.
        return BitmapFactory.decodeFile(imgPath, options);
    }

    /**
     * 处理旋转后的图片
     *
     * @param originpath 原图路径
     * @param outPath    输出路径
     * @param expectW    期望宽度
     * @param expectH    期望高度
     * @param angle      原图的旋转角度
     * @param size       尺寸限制
     * @return
     */
    private static File compress(String originpath, String outPath, int expectW, int expectH, int angle, long size) {
        // Decode, rotate and save run in this order, so the size limit applies to the bitmap after
        // it has been rotated.
        Bitmap newBitMap = compress(originpath, expectW, expectH);
        newBitMap = rotatingImage(angle, newBitMap);
        return saveImage(outPath, newBitMap, size);
    }

    /**
     * 耗时、耗内存
     * 如果没有特定要求，建议是用这个,妥妥儿的搞定是吧
     */
    public static File firstCompress(File file) {
        // The output is always named "<name without suffix>.jpg" in the picture folder, so an
        // earlier result with the same name is overwritten.
        String filePath = file.getAbsolutePath();
        //图片的名称
        String outfilename = getFileNameNoSuffix(file);
        if (StringUtils.isNull(outfilename)) {
            outfilename = System.currentTimeMillis() + "";
        }
        String outPath = DirUtils.getInstance().getPicDir() + outfilename + ".jpg";

        // The default limit is a fifth of the input size in KB, for example 2048 KB gives 409, and
        // it is kept only by the elongated branches.
        long size = file.length() / 1024 / 5;//期望的图片大小 1/5  stander value
        int exp_w = 0;  //期望的图片宽度size stander value
        int exp_h = 0;  //期望的图片高度size
        int angle = getImageSpinAngle(filePath);//获取图片的旋转信息
        int[] wh = getImageSize(filePath);
        // wh[0] is width and wh[1] is height; per is always the short side over the long side.
        if (wh[0] <= wh[1]) {  //图片width <= hegiht
            double per = (double) wh[0] / (double) wh[1];
            //判断图片宽高是不是在一定范围
            //4032 * 3024 -> per = 0.75
            //4640 * 3488 -> per = 0.7518
            //1280 * 720 -> per = 0.5625
            //720 * 600 -> per = 0.83333
            //1080 * 4381 -> per = 0.246
            if (per <= 1 && per > 0.5625) {//高跟宽相差不大的
                // Example: 3024x4032 gives per 0.75, so the width stays at the 1280 cap and the
                // height becomes 1280*4032/3024 = 1706, with a 60 KB limit.
                exp_w = wh[0] > 1280 ? 1280 : wh[0];//不同图片的尺寸
                exp_h = exp_w * wh[1] / wh[0];
                size = 60;
            } else if (per <= 0.5625) {//高宽相差大的
                // Elongated images cap the short side at 720 and scale the long side to keep the
                // ratio.
                exp_h = wh[1] > 720 ? 720 : wh[1];
                exp_w = exp_h * wh[0] / wh[1];
            } else {
                // For non-negative sizes only 0/0 reaches here. A limit of 0 makes saveImage lower
                // the quality as far as its loop allows.
                size = 0;
            }
        } else {//宽 > 高
            double per = (double) wh[1] / (double) wh[0];
            if (per <= 1 && per > 0.5625) {//宽高相差不大的
                exp_h = wh[1] > 1280 ? 1280 : wh[1];
                exp_w = exp_h * wh[0] / wh[1];
                size = 60;
            } else if (per <= 0.5625) {//高宽相差大的
                // The same caps as above, with width and height swapped because this image is
                // wider than it is tall.
                exp_w = wh[0] > 720 ? 720 : wh[0];
                exp_h = exp_w * wh[1] / wh[0];
            } else {
                size = 0;
            }
        }
        return compress(filePath, outPath, exp_w, exp_h, angle, size);
    }

    /**
     * 获取文件名称
     */
    public static String getFileNameNoSuffix(File file) {
        // A file name without a dot is returned whole.
        int dot = file.getName().lastIndexOf(".");
        // Only the last dot counts, so "a.b.png" gives "a.b".
        String filename = dot < 0 ? file.getName() : file.getName().substring(0, dot);
        return filename;
    }

    /**
     * 获取图片的尺寸,不会缓存到内存中
     */
    public static int[] getImageSize(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // 表示只读取宽高
        options.inJustDecodeBounds = true;
        options.inSampleSize = 1;
        // This decodes bounds only and allocates no pixels; the result is {width, height}.
        BitmapFactory.decodeFile(filePath, options);
        // 获取图片的宽和高
        int width = options.outWidth;
        int height = options.outHeight;
        int[] rest_wh = new int[2];
        rest_wh[0] = width;
        rest_wh[1] = height;
        return rest_wh;
    }

    /**
     * 获取图片旋转角度
     */
    private static int getImageSpinAngle(String filePath) {
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(filePath);
            // Flip and transpose orientations, like a missing tag or a read error, give 0, so no
            // rotation is applied.
            int ori = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            //根据图片的方向，旋转bitmap为正向
            if (ori == ExifInterface.ORIENTATION_ROTATE_180) {
                degree = 180;
            } else if (ori == ExifInterface.ORIENTATION_ROTATE_90) {
                degree = 90;
            } else if (ori == ExifInterface.ORIENTATION_ROTATE_270) {
                degree = 270;
            }
        } catch (IOException e) {
            logger.e(e);
        }
        return degree;
    }

    /**
     * 图片旋转
     */
    private static Bitmap rotatingImage(int angle, Bitmap bitmap) {
        //rotate image
        Matrix matrix = new Matrix();
        // The angle is used as it is, so 90 turns the bitmap a quarter turn clockwise;
        // createBitmap builds the rotated copy with filtering.
        matrix.postRotate(angle);
        //create a new bitmap from origin bitmap ,rotating angle
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * 保存图片
     */
    private static File saveImage(String savepath, Bitmap bitmap, long size) {
        // savepath must contain "/", because its parent folder is found by cutting at the last
        // slash.
        if (bitmap == null) {
            throw new NullPointerException("bitmap cannot be null");
        }
        //锦上添花，还是自己创建文件为好些
        File file = new File(savepath.substring(0, savepath.lastIndexOf("/")));
        if (!file.exists()) {
            // Returns null when the output folder cannot be created or the image cannot be
            // written.
            if (!file.mkdirs()) return null;
        }
        //存储输出流
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        //将bitmap压缩至输出流中
        int options = 100;
        // Quality starts at 100 and drops by 6 each pass: 100, 94, … down to 4, the first value
        // not above 6.
        while (true) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
            // Size is whole KB rounded down, so 60.9 KB counts as 60 against the limit.
            int length = baos.toByteArray().length / 1024;
            //不断降低压缩的质量
            if (length > size && options > 6) {
                // Reset is needed because compress appends to the stream, and without it each pass
                // would add to the last one.
                baos.reset();
                options -= 6;
            } else break;
        }
        // The bitmap is recycled before writing, which is fine because only the encoded bytes in
        // baos are used from here on.
        bitmap.recycle();
        FileOutputStream fos = null;
        try {
            // Returns null if writing fails; a stream that fails to close is only logged.
            fos = new FileOutputStream(savepath);
            fos.write(baos.toByteArray());
            fos.flush();
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return new File(savepath);
    }


    /**
     * 第三种压缩，根据图片宽高比计算压缩尺寸及目标大小
     */
    public static File thirdCompress(File file) {
        //图片的名称
        String outfilename = getFileNameNoSuffix(file);
        // This names the output the same way firstCompress does, so the two methods write to the
        // same file for the same input.
        if (StringUtils.isNull(outfilename)) {
            outfilename = System.currentTimeMillis() + "";
        }
        String outPath = DirUtils.getInstance().getPicDir() + outfilename + ".jpg";
        String filePath = file.getAbsolutePath();
        // 压缩前处理，获得合适的压缩尺寸以及压缩质量
        // 获取原图片的角度
        int angle = getImageSpinAngle(filePath);
        // Each call decodes the bounds again; width and height are rounded up to even numbers
        // below.
        int w = getImageSize(filePath)[0];
        int h = getImageSize(filePath)[1];
        if (w % 2 == 1) {// 如果宽度是奇数则a+1
            w += 1;
        }
        if (h % 2 == 1) {// 如果高度是奇数则+1
            h += 1;
        }
        int min = w > h ? h : w; // 短边
        int max = w > h ? w : h; // 长边
        // scale is the short side over the long side, in (0, 1].
        double scale = ((double) min / max);
        long size = 60;
        double ww, hh, q;
        // Near-square images (ratio above 9:16) are split by long-side bands: below 1664, 1664 to
        // 4989, 4990 to 10239, and larger.
        if (scale <= 1 && scale > 0.5625) {
            if (max < 1664) {
                // Small near-square files under 150 KB are returned as they are, with no copy in
                // the picture folder.
                if (file.length() / 1024 < 150) {
                    return file;
                }
                q = ((double) (min * max) / Math.pow(1664, 2)) * 150;
                ww = min;
                hh = max;
                size = q < 60 ? 60 : (long) q;
            } else if (max >= 1664 && max < 4990) {
                // Example: 4032x3024 gives ww=1512 and hh=2016, and q=1512*2016/2495²*300 ≈ 146.9,
                // so the limit is 146 KB.
                ww = min / 2;
                hh = max / 2;
                q = ((ww * hh) / Math.pow(2495, 2)) * 300;
                size = q < 60 ? 60 : (long) q;
            } else if (max >= 4990 && max < 10240) {
                ww = min / 4;
                hh = max / 4;
                q = ((ww * hh) / Math.pow(2560, 2)) * 300;
                size = q < 100 ? 100 : (long) q;
            } else {
                // Very large images divide both sides by the whole number of times 1280 fits into
                // the long side.
                int mul = max / 1280 == 0 ? 1 : max / 1280;
                ww = min / mul;
                hh = max / mul;
                q = ((ww * hh) / Math.pow(2560, 2)) * 300;
                size = q < 100 ? 100 : (long) q;
            }
        } else if (scale <= 0.5625 && scale > 0.5) {
            // Ratios from 1:2 to 9:16 skip compression only when both the long side is under 1280
            // and the file is under 200 KB.
            if (max < 1280 && file.length() / 1024 < 200) {
                return file;
            }
            int mul = max / 1280 == 0 ? 1 : max / 1280;
            ww = min / mul;
            hh = max / mul;
            q = ((ww * hh) / Math.pow(1920, 2)) * 400;
            size = q < 100 ? 100 : (long) q;
        } else {
            double longSide = 1280.0 / scale;
            // Long images: longSide is the long side a 1280 short side would have at this ratio.
            // Example: 1080x4380 gives scale 0.2466, longSide ≈ 5191, mul = ceil(4380/5191) = 1,
            // and q ≈ 1080*4380/(5191*1280)*500 ≈ 356, so the limit is 355 KB.
            int mul = (int) Math.ceil(max / longSide);
            ww = min / mul;
            hh = max / mul;
            q = ((ww * hh) / (longSide * 1280.0)) * 500;
            size = q < 100 ? 100 : (long) q;
        }
        // ww and hh are short and long sides, so they are mapped back to width and height by
        // orientation; min/mul uses whole-number division before widening.
        return compress(filePath, outPath, (int) (w > h ? hh : ww), (int) (w > h ? ww : hh), angle, size);
    }
}
