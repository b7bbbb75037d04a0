/*
 * Loads images into ImageView targets through Picasso from URL strings, Uris, files and drawable
 * ids, downsamples and saves pictures as JPEG files, builds a square crop Intent, and shrinks
 * oversized JPEG files under a byte limit. The instance methods share no state beyond the lazily
 * created singleton. The static compression path starts in compressWithMaxKB, which repeatedly
 * calls decodeAndScale and re-encodes in memory, then falls back to compressWithMinimumSize. Both
 * decode paths first read bounds with inJustDecodeBounds and then decode with an inSampleSize, so
 * large images are subsampled while decoding rather than after.
 */
package com.fenvitix.guardenvoy.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.fenvitix.guardenvoy.HealthDayLog;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 该类提供了:<br>
 * 1.通过path或Uri或资源ID展示图片<br>
 * 2.裁剪图片<br>
 * 3.保存图片<br>
 * 4.特殊聊天界面图片的显示方法,防止OOM<br>
 */

public class ImageUtil {

    public static final String TAG = "ImageUtil";


    private static ImageUtil mInstance;


    private ImageUtil() {

    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static ImageUtil getInstance() {
        if (mInstance == null) {
            mInstance = new ImageUtil();
        }
        return mInstance;
    }

    /**
     * 加载网络图片资源
     *
     * @param context context
     * @param url     图片路径
     * @param target  目标imageview
     */
    public void loadImage(Context context, String url, ImageView target) {
        // Null, empty or whitespace-only URLs return without touching the target, so the view
        // keeps whatever image it already showed.
        if (url == null || TextUtils.isEmpty(url.trim())) {
            return;
        }
        Picasso.get().load(url).into(target);
    }

    public void loadImage(Context context, String url, ImageView target, Callback callback) {
        // Same guard as the overload above; on an empty URL the callback is not invoked at all, so
        // it cannot signal that case to the caller.
        if (url == null || TextUtils.isEmpty(url.trim())) {
            return;
        }
        Picasso.get().load(url).into(target, callback);
    }

    /**
     * 加载Uri资源
     *
     * @param context context
     * @param uri     图片路径
     * @param target  目标imageview
     */
    public void loadImage(Context context, Uri uri, ImageView target) {
        if (uri == null) {  //如果出现Uri为空(某些设备上，通过照片裁切，输出Uri变空)
            return;
        }
        Picasso.get().load(uri).into(target);
    }

    /**
     * 加载本地SD卡资源
     *
     * @param context context<br>
     * @param path    path<br>
     * @param target  ImageView<br>
     */
    public void loadImage(Context context, File path, ImageView target) {
        // A missing file is only logged, and the target keeps its current image.
        if (path.exists()) {
            Picasso.get().load(path).into(target);
        } else {
            HealthDayLog.e(TAG, "文件不存在!");
        }
    }

    public void loadImage(Context context, File path, ImageView target, Callback callback) {
        // When the file does not exist, only a log entry is written and the callback is never
        // called.
        if (path.exists()) {
            Picasso.get().load(path).into(target, callback);
        } else {
            HealthDayLog.e(TAG, "文件不存在!");
        }
    }

    /**
     * 加载本地R.drawable资源
     *
     * @param context    context<br>
     * @param resourceId R.drawable id<br>
     * @param target     ImageView<br>
     */
    public void loadImage(Context context, int resourceId, ImageView target) {
        Picasso.get().load(resourceId).into(target);
    }

    /**
     * 聊天界面特殊处理(防止OOM)<br>
     *
     * @param context context<br>
     * @param uri     图片地址<br>
     * @param target  ImageView<br>
     */
    public void loadImgeForChatMsg(Context context, String uri, ImageView target) {
        // centerInside with resize to the view's max width and height keeps the aspect ratio while
        // fitting those bounds, and RGB_565 halves per-pixel memory compared with ARGB_8888.
        Picasso.get().load(uri).centerInside().resize(target.getMaxWidth(), target.getMaxHeight()).config(Bitmap.Config.RGB_565).into(target);
    }

    /**
     * 聊天界面特殊处理(防止OOM)<br>
     *
     * @param context context<br>
     * @param file    本地file path<br>
     * @param target  ImageView<br>
     */
    public void loadImageForChatMsg(Context context, File file, ImageView target) {
        Picasso.get().load(file).centerInside().resize(target.getMaxWidth(), target.getMaxHeight()).config(Bitmap.Config.RGB_565).into(target);
    }

    /**
     * 聊天界面特殊处理(防止OOM)<br>
     *
     * @param context context<br>
     * @param uri     图片路径Uri<br>
     * @param target  ImageView<br>
     */
    public void loadImgeForChatMsg(Context context, Uri uri, ImageView target) {
        // Unlike the String and File variants, no RGB_565 config is set here, so Picasso's default
        // bitmap config applies.
        Picasso.get().load(uri).centerInside().resize(target.getMaxWidth(), target.getMaxHeight()).into(target);
    }

    /**
     * 按比例缩小图片并保存至文件<br>
     *
     * @param context     context<br>
     * @param bmp         图片路径<br>
     * @param pixelW      最大宽度<br>
     * @param pixelH      最大高度<br>
     * @param quality     压缩质量<br>
     * @param savePicPath 存储路径<br>
     * @param picName     存储图片名字<br>
     * @return File<br>
     */
    public File saveFile(Context context, String bmp, float pixelW, float pixelH, int quality, String savePicPath, String picName) {
        File file = null;
        // Decoded before the storage check. The returned file is null when external storage is not
        // mounted, when the picture cannot be decoded and when writing it fails.
        Bitmap rationBmp = ratio(bmp, pixelW, pixelH);
        //如果SD卡不可用，记录日志
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            HealthDayLog.e(TAG, "SD卡不可用");
        } else if (rationBmp == null) {
            HealthDayLog.e(TAG, "图片无法解码");
        } else {
            //如果SD卡可用，进行图片的保存操作
            File dir = new File(savePicPath);
            if (!dir.exists()) {
                dir.mkdir();
            }
            // The name always gets a .jpeg suffix, and an existing file with that name is
            // overwritten by the stream below.
            file = new File(dir, picName + ".jpeg");
            try {
                //如果指定文件不存在则新创建此文件
                if (!file.exists()) {
                    file.createNewFile();
                }
                //写入数据至此文件
                try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
                    // quality goes straight to compress, which expects a value from 0 to 100.
                    rationBmp.compress(Bitmap.CompressFormat.JPEG, quality, bos);
                    bos.flush();
                }
                // The bitmap is recycled only after a successful write; on IOException it is left
                // to the garbage collector.
                rationBmp.recycle();
            } catch (IOException e) {
                e.printStackTrace();
                file = null;
            }
        }
        return file;
    }

    /**
     * 按照最大宽高比例缩小图片<br>
     *
     * @param imgPath 路径<br>
     * @param pixelW  最大宽度<br>
     * @param pixelH  最大高度<br>
     * @return mBitmap<br>
     */
    public Bitmap ratio(String imgPath, float pixelW, float pixelH) {
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        //开始读入图片，此时把options.inJustDecodeBounds 设回true，即只读边不读图
        newOpts.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call returns no bitmap and only fills outWidth and
        // outHeight, which calculateInSampleSize reads next.
        BitmapFactory.decodeFile(imgPath, newOpts);
        newOpts.inPreferredConfig = Bitmap.Config.RGB_565;  //RGB_565内存占用为ARGB_8888的一半
        newOpts.inJustDecodeBounds = false;
        int be = calculateInSampleSize(pixelW, pixelH, newOpts);
        // Non-positive results, such as those produced by a negative pixelW, fall back to 1,
        // meaning no subsampling.
        if (be <= 0) {
            be = 1;
        }
        // The decoder rounds inSampleSize down to a power of two, so be = 5 decodes at a quarter
        // of each side.
        newOpts.inSampleSize = be;//设置缩放比例
        //重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了
        Bitmap mBitmap = BitmapFactory.decodeFile(imgPath, newOpts);

        // Null when the path cannot be decoded, which saveFile checks before writing.
        return mBitmap;
    }

    /**
     * 获得缩放倍数<br>
     *
     * @param pixelW  pixelW<br>
     * @param pixelH  pixelH<br>
     * @param newOpts newOpts<br>
     * @return inSampleSize<br>
     */
    private static int calculateInSampleSize(float pixelW, float pixelH, BitmapFactory.Options newOpts) {
        int w = newOpts.outWidth;
        int h = newOpts.outHeight;
        int inSampleSize = 1;

        // Example: a 4000x3000 image with pixelW 800 gives round(4000 / 800) = 5. Only the longer
        // side is compared with its own limit, and square images (w == h) match neither branch, so
        // they stay at 1 whatever their size.
        if (w > h && w > pixelW) {                  //如果宽度大的话根据宽度固定大小缩放
            inSampleSize = Math.round((float) newOpts.outWidth * 1.0f / (float) pixelW);
        } else if (w < h && h > pixelH) {           //如果高度高的话根据高度固定大小缩放
            inSampleSize = Math.round((float) newOpts.outHeight * 1.0f / (float) pixelH);
        }
        return inSampleSize;
    }

    /**
     * 以最高质量将bitmap保存至文件
     */
    private File saveAsFile(Bitmap bitmap, String savePicPath, String picName) {
        File file = null;
        File dir = new File(savePicPath);
        if (!dir.exists()) {
            dir.mkdir();
        }
        file = new File(dir, picName + ".jpeg");
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            //写入数据至此文件
            FileOutputStream fos = new FileOutputStream(file);
            // JPEG at quality 100 is still a lossy re-encode; the bitmap is recycled afterwards,
            // so the caller must not draw it again.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            bitmap.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * 裁剪图片<br>
     *
     * @param originalPicUri uri<br>
     */
    public static Intent cropProfilePic(Uri originalPicUri) {
        // Only builds the Intent for the crop action with a 1:1 aspect; launching it and reading
        // the result are up to the caller.
        Intent intent = new Intent("com.android.camera.action.CROP", originalPicUri);
        intent.setDataAndType(originalPicUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // 360 / 2 evaluates to 180 pixels for each side.
        intent.putExtra("outputX", 360 / 2);
        intent.putExtra("outputY", 360 / 2);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", false);
        // On devices whose manufacturer string matches, the cropped image is written to a
        // temporary Uri from FileUtil and read/write grants are added; all other devices get the
        // result back inline through return-data.
        if (Build.MANUFACTURER.equals("Xiaomi")) {              // 小米机型
            Uri uri = FileUtil.generateLocalPublicTmpPicUri();
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {                                                // 非小米机型
            intent.putExtra("return-data", true);
        }
        return intent;
    }

    /**
     * 最大1M
     */
    private static final long MAX_SIZE_BYTES = 1024 * 1024;

    /**
     * 最大压缩尝试次数
     */
    private static final int MAX_COMPRESSION_ATTEMPTS = 5;

    /**
     * 最低质量
     */
    private static final int MIN_QUALITY = 40;

    /**
     * 初始质量
     */
    private static final int INITIAL_QUALITY = 85;

    // 维持原始图片的宽高比，并压缩图片到指定大小以内
    public static File compressWithMaxKB(File photoFile, int maxKB, String storeDirPath) throws IOException {
        // Computed in int, so a maxKB of 2097152 or more overflows.
        int maxBytes = maxKB * 1024;
        // Files already within the limit are returned as is without any format check; only
        // oversized files must be JPEG.
        if (photoFile.length() > maxBytes) {
            // 先获取图片尺寸信息而不加载完整位图
            BitmapFactory.Options optionsForSize = new BitmapFactory.Options();
            optionsForSize.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(photoFile.getAbsolutePath(), optionsForSize);

            int originalWidth = optionsForSize.outWidth;
            int originalHeight = optionsForSize.outHeight;
            String mimeType = optionsForSize.outMimeType;

            // 只处理JPEG格式
            if (!"image/jpeg".equalsIgnoreCase(mimeType)) {
                throw new IOException("只支持JPEG格式图片压缩");
            }

            // 计算压缩比例（基于原始宽高、文件大小和目标大小）
            double sizeRatio = (double) maxBytes / photoFile.length();
            // Worked example: a 4 MB file with maxKB 1024 gives sizeRatio 0.25, sqrt 0.5 and
            // scaleRatio 0.425, so attempt 1 targets 0.425 of each side and attempt 2 about 0.18.
            double scaleRatio = Math.sqrt(sizeRatio) * 0.85; // 留出空间给质量因素

            // 创建一个临时文件用于压缩
            File compressedFile = File.createTempFile("compressed_", ".jpg", new File(storeDirPath));

            int currentQuality = INITIAL_QUALITY;
            int attempts = 0;
            // Long.MAX_VALUE forces at least one pass through the loop.
            long currentSize = Long.MAX_VALUE;

            // 循环查找最合适的压缩参数
            while (currentSize > maxBytes && attempts < MAX_COMPRESSION_ATTEMPTS && currentQuality >= MIN_QUALITY) {
                attempts++;

                // 每次尝试同时缩小尺寸
                double currentScale = Math.pow(scaleRatio, attempts);

                // 计算新的宽高，保持原始宽高比
                int targetWidth = (int) (originalWidth * currentScale);
                int targetHeight = (int) (originalHeight * currentScale);

                // 解码并缩放图片，控制内存使用
                Bitmap scaledBitmap = decodeAndScale(photoFile, targetWidth, targetHeight);

                // 使用ByteArrayOutputStream进行质量压缩
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, currentQuality, baos);
                byte[] imageBytes = baos.toByteArray();

                // Size is measured on the encoded bytes in memory, so nothing touches the disk
                // until an attempt fits.
                currentSize = imageBytes.length;

                // 检查是否已达到目标大小
                if (currentSize <= maxBytes) {
                    // 写入文件并返回结果
                    try (java.io.FileOutputStream output = new java.io.FileOutputStream(compressedFile)) {
                        output.write(imageBytes);
                    }
                    // The result is the temp file, not photoFile; the original file is left
                    // untouched.
                    return compressedFile;
                }

                // 否则释放当前位图并继续尝试
                scaledBitmap.recycle();
                baos.close();

                // 调整质量以进行下一次尝试
                int qualityStep = (attempts == 1) ? 15 : 10; // 第一次尝试降低更多
                currentQuality -= qualityStep;
            }

            // 如果常规压缩无法达到要求，使用最小尺寸和最低质量作为后备方案
            return compressWithMinimumSize(photoFile, compressedFile, maxBytes);
        }

        return photoFile;
    }

    // 安全地加载和缩放位图，防止OOM
    private static Bitmap decodeAndScale(File photoFile, int targetWidth, int targetHeight) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoFile.getAbsolutePath(), options);

        // 计算采样率
        options.inSampleSize = calculateInSampleSize(options, targetWidth, targetHeight);
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565; // 使用更小的内存格式

        // 加载缩放后的位图
        Bitmap bitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath(), options);

        // 如果仍然过大，进行精确缩放
        if (bitmap != null) {
            float widthRatio = (float) targetWidth / bitmap.getWidth();
            float heightRatio = (float) targetHeight / bitmap.getHeight();
            // The smaller ratio makes the result fit inside both targets; e.g. a 2000x1000 bitmap
            // with targets 850x425 gives ratios 0.425 and 0.425, so the final ratio is 0.425.
            float finalRatio = Math.min(widthRatio, heightRatio);

            // Ratios of 1 or more keep the bitmap as decoded, so it is never enlarged.
            if (finalRatio < 1.0f) {
                Matrix matrix = new Matrix();
                matrix.postScale(finalRatio, finalRatio);
                Bitmap scaledBitmap = Bitmap.createBitmap(
                        bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                // The source is recycled only after the scaled copy exists.
                bitmap.recycle();
                return scaledBitmap;
            }
        }

        // Null when the file cannot be decoded.
        return bitmap;
    }

    // 计算采样率
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Doubles while both halved sides still meet the request; e.g. 4000x3000 to 1000x750
            // passes at 1 and 2, stops at 4, and the result 4 decodes at exactly 1000x750.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    // 当常规压缩无法达到目标时的极限压缩方法
    private static File compressWithMinimumSize(File photoFile, File outputFile, int maxBytes) throws IOException {
        // 使用较小的尺寸
        int targetWidth = 800;
        // decodeAndScale keeps the aspect ratio, so the result fits within 800x800 and smaller
        // images keep their size.
        int targetHeight = 800;

        Bitmap scaledBitmap = decodeAndScale(photoFile, targetWidth, targetHeight);

        // 使用最低质量
        try (FileOutputStream fos = new FileOutputStream(outputFile)) {
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, MIN_QUALITY, fos);
        }

        // 再次检查大小，如果仍然过大，以更低质量重新压缩
        if (outputFile.length() > maxBytes) {
            // Opening a new FileOutputStream truncates the earlier output before rewriting it.
            try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 30, fos);
            }
        }

        scaledBitmap.recycle();
        return outputFile;
    }

}
