/*
 * Picks an image from the gallery or from a camera capture, shrinks it so its longer side is at
 * most 500 pixels, turns it upright, and hands it to a listener as a Base64 string of PNG bytes.
 * Each public method passes an anonymous ActivityResult to SocialHiveImpl.ActivityRequestManager:
 * its Request starts the external activity from HiveActivity.getRecentActivity() under a fixed
 * request code, RequestCode returns that same code, and onActivityResult feeds the image URI to
 * getPictureCallback. getPictureCallback reads bounds and rotation (from MediaStore for content
 * URIs, from EXIF for file URIs), decodes a scaled bitmap, then calls getRotatedBitmap and
 * getByteArrFromBitmap. Success reaches the listener as a default ResultAPI with the data, failure
 * as a -99 ResultAPI with null data.
 */
package com.galvivo.impl.social;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.base.Logger;
import com.galvivo.impl.SocialHiveImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class HivePicture {

    /**
     * Starts an image pick through an ACTION_PICK intent; the result arrives later through the
     * listener, not as a return value.
     */
    public void getPictureFromGallery(final HivePictureResultListener listener) {
        SocialHiveImpl.ActivityRequestManager.sendRequest(new SocialHiveImpl.ActivityResult() {
            public static final int REQUEST_CODE_PICK_FROM_ALBUM = 0xa1b0;

            @Override
            public boolean Request() {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("vnd.android.cursor.dir/image");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // The same constant is returned by RequestCode, which pairs this launch with its
                // result.
                HiveActivity.getRecentActivity().startActivityForResult(intent, REQUEST_CODE_PICK_FROM_ALBUM);

                return true;
            }

            @Override
            public int RequestCode() {
                return REQUEST_CODE_PICK_FROM_ALBUM;
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                Logger.i("ALBUM ExternalStorageState : " + Environment.getExternalStorageState());

                StringBuilder sb = new StringBuilder();
                try {
                    // 500 caps the longer side in pixels. If the picker returns no Intent,
                    // data.getData() throws here and the catch reports a failure.
                    sb.append(getPictureCallback(data.getData(), 500));

                    listener.onHivePictureResult(new ResultAPI(), sb.toString());

                } catch (Exception e) {
                    Logger.i("Failed : " + e.getLocalizedMessage());

                    // The Base64 argument is null on every failure path.
                    listener.onHivePictureResult(new ResultAPI(-99, ResultAPI.Code.SocialHIVEResponseFailGetPictureFromGallery, e.getLocalizedMessage()), null);

                }
            }

        });
    }

    /**
     * Captures a photo with the system camera into a temporary JPEG, then encodes it the same way
     * as a gallery pick.
     */
    public void getPictureFromCamera(final HivePictureResultListener listener) {
        SocialHiveImpl.ActivityRequestManager.sendRequest(new SocialHiveImpl.ActivityResult() {

            public static final int REQUEST_CODE_PICK_FROM_CAMERA = 0xca00;
            // Both fields are set in Request and read in onActivityResult, so this instance
            // carries the capture file across the activity round trip.
            Uri mImageCaptureUri;
            File imageTemp;

            @Override
            public boolean Request() {

                try {
                    // The empty file is created in the app's external files directory before the
                    // camera starts, so the camera has a target to write into.
                    imageTemp = File.createTempFile("tmp_", ".jpeg", HiveActivity.getRecentActivity().getExternalFilesDir(null));
                    //File 객체의 URI를 얻는다.
                    if(Build.VERSION.SDK_INT >= 24)
                    {
                        mImageCaptureUri = FileProvider.getUriForFile(HiveActivity.getRecentActivity(), HiveActivity.getRecentActivity().getApplicationContext().getPackageName() + ".provider", imageTemp);
                    }
                    else
                    {
                        mImageCaptureUri = Uri.fromFile(imageTemp);
                    }

                    //임시 파일 삭제하도록 처리한다.
                    imageTemp.deleteOnExit();

                } catch (IOException e) {
                    e.printStackTrace();
                    // Failure is reported here and false returned, so no camera activity is
                    // launched.
                    listener.onHivePictureResult(new ResultAPI(-99, ResultAPI.Code.SocialHIVEResponseFailGetPictureFromCamera, e.getLocalizedMessage()), null);
                    return false;
                }

                //카메라 캡처 요청
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // EXTRA_OUTPUT makes the camera write the full-size image into the temp file
                // instead of returning a small thumbnail in the result Intent.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                HiveActivity.getRecentActivity().startActivityForResult(intent, REQUEST_CODE_PICK_FROM_CAMERA);
                return true;
            }

            @Override
            public int RequestCode() {
                return REQUEST_CODE_PICK_FROM_CAMERA;
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                StringBuilder sb = new StringBuilder();

                mImageCaptureUri = Uri.fromFile(imageTemp);

                try {
                    sb.append(getPictureCallback(mImageCaptureUri, 500));

                    listener.onHivePictureResult(new ResultAPI(), sb.toString());

                } catch (Exception e) {
                    Logger.i("Failed : " + e.getLocalizedMessage());

                    listener.onHivePictureResult(new ResultAPI(-99, ResultAPI.Code.SocialHIVEResponseFailGetPictureFromCamera, e.getLocalizedMessage()), null);

                }


                // Runs after the listener on both success and failure, removing the temp file; the
                // logs show whether it existed and whether deletion succeeded.
                File file = new File(mImageCaptureUri.getPath());
                Logger.d("file.exists() : " + file.exists());
                Logger.d("file.delete() : " + file.delete());
            }
        });
    }

    /**
     * Receives the outcome of a pick; base64PictureData is the one-line Base64 of PNG bytes on
     * success and null on failure.
     */
    public interface HivePictureResultListener {
        public void onHivePictureResult(ResultAPI resultAPI, String base64PictureData);
    }

    /**
     * Decodes the image at uri scaled so neither side exceeds MaxLongLength, rotates it upright
     * and returns its PNG bytes as one-line Base64. Only schemes containing "content" or "file"
     * are accepted; anything else throws, and callers turn every exception into a failure result.
     */
    private String getPictureCallback(Uri uri, int MaxLongLength) throws Exception {
        Logger.i(uri.toString());

        Activity mActivity = HiveActivity.getRecentActivity();

        long size;
        int w, h, degree = 0;
        String mime, scheme;

        BitmapFactory.Options mbfOptions = new BitmapFactory.Options();

        scheme = uri.getScheme();

        // Content URIs, such as gallery picks, take their size, MIME type and rotation from a
        // MediaStore query.
        if(scheme != null && scheme.contains("content")) {
            String[] projection;

            // WIDTH and HEIGHT are requested only from Jelly Bean on and are not read below; the
            // dimensions come from the bounds decode.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                projection = new String[] { MediaStore.Images.Media.DATA,
                        MediaStore.MediaColumns.SIZE,
                        MediaStore.MediaColumns.DISPLAY_NAME,
                        MediaStore.MediaColumns.TITLE,
                        MediaStore.MediaColumns.MIME_TYPE,
                        MediaStore.MediaColumns.ORIENTATION,
                        MediaStore.MediaColumns.WIDTH,
                        MediaStore.MediaColumns.HEIGHT };
            } else {
                projection = new String[] { MediaStore.Images.Media.DATA,
                        MediaStore.MediaColumns.SIZE,
                        MediaStore.MediaColumns.DISPLAY_NAME,
                        MediaStore.MediaColumns.TITLE,
                        MediaStore.MediaColumns.MIME_TYPE,
                        MediaStore.MediaColumns.ORIENTATION };
            }

            Cursor c = mActivity.getContentResolver().query(uri, projection, null, null , null);
            if (c == null)
                throw new Exception("not found image.");
            c.moveToFirst();

            size = c.getLong(c.getColumnIndex(MediaStore.MediaColumns.SIZE));
            mime = c.getString(c.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE));
            // The ORIENTATION column already holds degrees, so unlike the file branch no EXIF
            // mapping is needed.
            degree = c.getInt(c.getColumnIndex(MediaStore.MediaColumns.ORIENTATION));

            c.close();

            // A fresh Options object reports zero width and height, so this bounds-only decode
            // runs for every content URI and fills outWidth and outHeight without allocating
            // pixels.
            if(mbfOptions.outWidth == 0 || mbfOptions.outHeight == 0) {
                InputStream is = mActivity.getContentResolver().openInputStream(uri);
                mbfOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(is, null, mbfOptions);
                is.close();
            }
        }
        else {
            if(scheme != null && scheme.contains("file")) {
                mbfOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(uri.getPath(), mbfOptions);

                // Rotation and fallback dimensions come from the JPEG's EXIF tags.
                ExifInterface exif = new ExifInterface(uri.getPath());
                int orientationInt = exif.getAttributeInt("Orientation", ExifInterface.ORIENTATION_NORMAL);
                degree = getDegreeFromOrientation(orientationInt);

                w = exif.getAttributeInt("ImageWidth", 0);
                h = exif.getAttributeInt("ImageLength", 0);

                // BitmapFactory sets outWidth and outHeight to -1 when it cannot read the bounds;
                // the EXIF ImageWidth and ImageLength values, defaulting to 0, then stand in.
                if (mbfOptions.outWidth == -1) mbfOptions.outWidth = w;
                if (mbfOptions.outHeight == -1) mbfOptions.outHeight = h;
            }
            else
                throw new Exception("unknwon uri scheme." + uri.toString());
        }

        Logger.i("Bitmap original w : " + mbfOptions.outWidth + " h :" + mbfOptions.outHeight);

        // Fits the longer side: a 2000x1500 image with limit 500 gives min(0.25, 0.333) = 0.25,
        // while a 400x300 image gives 1.25 and is decoded unscaled.
        float ratio = 1;

        {
            // 큰쪽에 대해서 작은 비율을 구한다.
            ratio = Math.min( MaxLongLength /((float)mbfOptions.outWidth), MaxLongLength /((float)mbfOptions.outHeight));
        }

        // BitmapFactory scales by inTargetDensity / inDensity; ratio 0.25 gives 2500 / 10000,
        // decoding 2000x1500 as 500x375. The large inDensity keeps the loss from the int cast
        // small.
        if(ratio < 1){
            //  비율에 따라 리사이징 한다.
            mbfOptions.inDensity = 10000;
            mbfOptions.inTargetDensity =(int)( mbfOptions.inDensity * ratio);
        }

        // Must be cleared, or the second decode would again return only bounds and no bitmap.
        mbfOptions.inJustDecodeBounds = false;

        // Opened through the content resolver for both schemes, since it also opens file URIs.
        InputStream isImage = mActivity.getContentResolver().openInputStream(uri);
        Bitmap mbmpRotate = BitmapFactory.decodeStream(isImage, null, mbfOptions);
        isImage.close();

        android.util.DisplayMetrics metrics= new android.util.DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Replaces the target density left by the scaled decode with the screen density; the pixel
        // size stays as decoded.
        mbmpRotate.setDensity(metrics.densityDpi);

        Logger.i("Bitmap (w:" + mbmpRotate.getWidth() + ", h:" + mbmpRotate.getHeight() + ") " + mbmpRotate.getRowBytes() * mbmpRotate.getHeight() + " bytes, Density : " + mbmpRotate.getDensity() + " Picture Orientation is " + degree);

        // Rotation runs after scaling, so it works on the smaller bitmap.
        if(degree != 0)
            mbmpRotate = getRotatedBitmap(mbmpRotate, degree);

        byte[] bytesArr = getByteArrFromBitmap(mbmpRotate);
        // NO_WRAP keeps the Base64 text on one line with no line breaks.
        return new String(Base64.encode(bytesArr, android.util.Base64.NO_WRAP));
    }

    /**
     * Maps the EXIF rotate-90, rotate-180 and rotate-270 constants to degrees; any other value,
     * including ORIENTATION_NORMAL and the flipped orientations, yields 0.
     */
    private int getDegreeFromOrientation(int orientation) {

        int degree = 0;

        //orientation이 6 3 8 중 하나이면 회전 각도를 반환한다.

        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            degree = 90;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            degree = 180;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            degree = 270;
        }

        return degree;
    }

    /**
     * Encodes losslessly as PNG. A null bitmap returns null, an IOException is only printed, and
     * any other exception yields an empty array.
     */
    private byte[] getByteArrFromBitmap(Bitmap bitmap) {
        byte[] byteArr = null;

        if (bitmap == null)
            return byteArr;

        try {
            ByteArrayOutputStream mOutputStream;

            mOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, mOutputStream);

            byteArr = mOutputStream.toByteArray();

            mOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            byteArr = new byte[0];
        }

        return byteArr;
    }

    /**
     * Returns a copy rotated by degree about its centre with filtering on; for 90 or 270 the sides
     * swap, so 500x375 becomes 375x500. The input is recycled when a new bitmap is made, so only
     * the returned one may be used; on OutOfMemoryError the unrotated original comes back.
     */
    private Bitmap getRotatedBitmap(Bitmap bitmap,  int degree) {

        if (degree != 0 && bitmap != null) {
            Matrix m = new Matrix();
            m.setRotate(degree, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);

            try {
                Bitmap converted = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                // createBitmap may return the same object, and recycling it then would destroy the
                // result.
                if (bitmap != converted) {
                    bitmap.recycle();
                    bitmap = converted;
                }
            } catch (OutOfMemoryError ex) {
                Logger.i("getRotatedBitmap Failed. out if Memory");
            }
        }

        return bitmap;
    }
}
