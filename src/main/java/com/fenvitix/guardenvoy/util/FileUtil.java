/*
 * Static helpers that read a file's extension, upload a bitmap or an audio file to a file server
 * and return the URL the server reports, and create a MediaStore image entry whose Uri is kept for
 * later. Both upload methods follow the same path. They read the saved user id and token from
 * preferences and build a query URL with type, id, token, suffix, file type and size. They then
 * POST the raw bytes as the body and parse the first response line as JSON to return body.fileurl.
 * The MediaStore Uri lives in a static field, so getLocalPublicTmpPicUri sees only what the latest
 * generateLocalPublicTmpPicUri call stored.
 */
package com.fenvitix.guardenvoy.util;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.fenvitix.guardenvoy.HealthDayApplication;
import com.fenvitix.guardenvoy.HealthDayLog;
import com.fenvitix.guardenvoy.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.json.JSONObject;

public class FileUtil {


    // generate a Uri for :  MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    private static Uri localPublicTmpPicUri;

    /**
     * Returns the lowercase text after the last dot, without the dot. For example, "Photo.JPG"
     * gives "jpg" and "archive.tar.gz" gives "gz".
     */
    public static String getExtension(File file) {
        final String ext;
        if (file == null) {
            ext = "";
        } else {
            // Only the name part is examined, so dots in parent directory names never count.
            final String name = file.getName().replace(File.separatorChar, '/');
            final int lastDot = name.lastIndexOf('.');
            // lastDot -1 means no dot and 0 means a leading-dot name like ".nomedia"; a dot as the
            // last character leaves nothing after it, and all three give "".
            if ((lastDot <= 0) || (lastDot >= (name.length() - 1))) {
                ext = "";
            } else {
                ext = name.substring(lastDot + 1).toLowerCase();
            }
        }
        return ext;
    }

    /**
     * Uses the same rules as getExtension but keeps the dot, so "Photo.JPG" gives ".jpg". The
     * empty cases still return "" with no dot.
     */
    public static String getExtensionWithDot(File file) {
        final String ext;
        if (file == null) {
            ext = "";
        } else {
            final String name = file.getName().replace(File.separatorChar, '/');
            final int lastDot = name.lastIndexOf('.');
            if ((lastDot <= 0) || (lastDot >= (name.length() - 1))) {
                ext = "";
            } else {
                ext = name.substring(lastDot).toLowerCase();
            }
        }
        return ext;
    }

    /**
     *  upload pic to file_server with HTTP,  then return file_server's file_url
     *  type : 1 , fix to HttpURL
     *
     * @param srcBitmap target bitmap
     * @return file_server's file_url  or  null when execute failed
     */
    public static String uploadPicWithBitmapAndFileType(Bitmap srcBitmap, int fileType) throws Exception {

        HealthDayLog.i("uploadPicWithBitmap"," ====calling====");
        // Preference defaults of 0 and "" are sent as they are when these keys were never saved.
        int userId = Util.getPrefKeyValue("use_uid", 0);
        String userToken = Util.getPrefKeyValue("use_token", "");

        Uri.Builder builder = Uri.parse(Util.URI_FILE_SERVER).buildUpon();
        // type is always 1, whatever fileType is; the caller's value travels separately as
        // filetype.
        builder.appendQueryParameter("type", String.valueOf(1));
        builder.appendQueryParameter("id", String.valueOf(userId));
        builder.appendQueryParameter("token", userToken);
        builder.appendQueryParameter("suffix", ".JPEG");
        builder.appendQueryParameter("filetype", String.valueOf(fileType));
        // The JPEG is made first, so the declared size is the length of the bytes sent below.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Quality 100 is the highest JPEG setting. The whole encoded image is held in memory
        // before any network work starts.
        srcBitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        builder.appendQueryParameter("filesize", String.valueOf(jpeg.size()));

        URL url = new URL(builder.build().toString());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        // Output must be enabled before getOutputStream can be called for the POST body.
        connection.setDoOutput(true);

        // Closing the buffered stream also closes the connection's output stream. A write error is
        // logged and rethrown to the caller.
        try (BufferedOutputStream out = new BufferedOutputStream(connection.getOutputStream(), 8192)) {
            jpeg.writeTo(out);
            out.flush();
            HealthDayLog.i("uploadPicWithBitmap"," Compress OK");
        } catch (IOException e) {
            HealthDayLog.e("uploadPicWithBitmap","Compress failed", e);
            throw e;
        }

        String file_url = null;
        // Only status 200 is parsed. Any other status, such as 500, disconnects and returns null
        // instead of throwing.
        int respCode = connection.getResponseCode();
        if (respCode == HttpURLConnection.HTTP_OK) {
            HealthDayLog.i("uploadPicWithBitmap"," Response OK");
            StringBuilder response = new StringBuilder();
            String line;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                // Only the first line of the response is read, so the JSON is expected on one
                // line. An empty body leaves the string empty and JSONObject then throws.
                if ((line = reader.readLine()) != null) {
                    response.append(line);
                }
            }

            // The expected shape is {"body":{"fileurl":"..."}}. getJSONObject throws JSONException
            // if body is absent or not an object.
            JSONObject jsonObject = new JSONObject(response.toString());
            JSONObject jData = jsonObject.getJSONObject("body");
            // A 200 response without fileurl throws rather than returning null, so null from this
            // method means only a non-200 status.
            if (jData.has("fileurl")) {
                file_url = jData.getString("fileurl");
            } else {
                HealthDayLog.e("uploadPicWithBitmap","No fileurl found in response");
                throw new Exception("No fileurl found in response");
            }
        } else {
            connection.disconnect();
        }
        return file_url;
    }




    /**
     * upload audio file to file_server with HTTP,  then return file_server's file_url
     * type : 1 , fix to HttpURL
     *
     * @param localAudioFilePath target audio file path
     * @return file_server's file_url  or  null when execute failed
     */
    public static String uploadAudioWithFileType(String localAudioFilePath, int fileType) throws Exception {

        HealthDayLog.i("uploadAudioWithFileType"," ====calling====");
        int userId = Util.getPrefKeyValue("use_uid", 0);
        String userToken = Util.getPrefKeyValue("use_token", "");
        File localAudioFile = new File(localAudioFilePath);

        Uri.Builder builder = Uri.parse(Util.URI_FILE_SERVER).buildUpon();
        builder.appendQueryParameter("type", String.valueOf(1));
        builder.appendQueryParameter("id", String.valueOf(userId));
        builder.appendQueryParameter("token", userToken);
        // The suffix is fixed at .amr whatever the file actually contains.
        builder.appendQueryParameter("suffix", ".amr");
        builder.appendQueryParameter("filetype", String.valueOf(fileType));
        // length() is 0 for a missing file; reading it below then fails the upload.
        builder.appendQueryParameter("filesize", String.valueOf(localAudioFile.length()));

        URL url = new URL(builder.build().toString());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        connection.setDoOutput(true);

        try (BufferedOutputStream out = new BufferedOutputStream(connection.getOutputStream(), 8192)) {
            // Copies in 8 KB chunks, so unlike the bitmap upload the file never has to fit in
            // memory.
            try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(localAudioFile), 8192)) {
                byte[] buff = new byte[8192];
                int len;
                // read returns -1 at end of file. The last chunk may be shorter than 8192 bytes,
                // so only len bytes are written.
                while ((len = in.read(buff)) != -1) {
                    out.write(buff, 0, len);
                }
                out.flush();
                HealthDayLog.i("uploadAudioWithFileType","Audio File read OK");
            }
        } catch (IOException e) {
            // FileNotFoundException is an IOException, so file open, file read and network write
            // errors all land here.
            HealthDayLog.e("uploadAudioWithFileType","Audio File read failed", e);
            throw e;
        }

        String file_url = null;
        int respCode = connection.getResponseCode();
        if (respCode == HttpURLConnection.HTTP_OK) {
            HealthDayLog.i("uploadAudioWithFileType"," Response OK");
            StringBuilder response = new StringBuilder();
            String line;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                if ((line = reader.readLine()) != null) {
                    response.append(line);
                }
            }

            JSONObject jsonObject = new JSONObject(response.toString());
            JSONObject jData = jsonObject.getJSONObject("body");
            if (jData.has("fileurl")) {
                file_url = jData.getString("fileurl");
            } else {
                HealthDayLog.e("uploadAudioWithFileType","No fileurl found in response");
                throw new Exception("No fileurl found in response");
            }
        } else {
            connection.disconnect();
        }
        // As with the bitmap upload, null means the server answered with a status other than 200.
        return file_url;
    }


    /**
     * read localPublicTmpPicUri
     * @return  null if never called  generateLocalPublicTmpPicUri() before
     */
    public static Uri getLocalPublicTmpPicUri() {
        return localPublicTmpPicUri;
    }

    /**
     * Inserts a new image row into MediaStore and keeps its Uri in the static field.
     * ContentResolver.insert may return null, and that null is stored and returned as well.
     */
    public static Uri generateLocalPublicTmpPicUri() {
        ContentValues contentValues = new ContentValues();
        // RELATIVE_PATH is a MediaStore column only from API 29, where it places the item under
        // the shared pictures path from Util.
        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Util.LOCAL_MEDIA_PICTURE_RELATIVE_PATH);
        // Prefixing the current time in milliseconds keeps names distinct for calls made at least
        // a millisecond apart.
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, new Date().getTime() + "_gc_tmp.jpeg");
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");

        // The application context is used, so this works without an Activity.
        localPublicTmpPicUri = HealthDayApplication.getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        return localPublicTmpPicUri;
    }

}
