/*
 * Copies the media behind a content Uri into a fixed app directory and returns a file Uri for the
 * copy. getMediaFileName picks the target name from three sources in turn: the uCrop FileUtils
 * path, then the DISPLAY_NAME column of a content query, then the Uri's own path. Only the last
 * path segment is kept. copyMediaContent uses that name, deletes any existing file with it and
 * streams the bytes across. copyMediaImage and copyMediaVideo differ only in the ArgoConstants
 * directory they pass.
 */
package com.zendaza.argo.Utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.zendaza.argo.Base.ArgoConstants;
import com.yalantis.ucrop.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class MediaStoreCopyUtil {
    private static final String TAG = "MediaStoreCopyUtil";
    public static String getMediaFileName(Context context, Uri uri) {
        String result = null;

        try{
            // Any exception here is logged and swallowed, leaving result null so the fallbacks
            // below run.
            result = FileUtils.getPath(context.getApplicationContext(), uri);
        }
        catch(Exception e)
        {
            CustomLog.d(TAG, "[getFileName] FileUtils.getPath() Error!!");
        }


        if (result == null) {
            String scheme = uri.getScheme();
            if (scheme.equals("content")) {
                // Only the display-name column is requested; the cursor is closed in the finally
                // block even when reading fails.
                Cursor cursor = context.getContentResolver().query(uri, new String[] {
                        android.provider.MediaStore.Images.ImageColumns.DISPLAY_NAME
                }, null, null, null);
                try {
                    if (cursor != null) {

                        try{
                            if (cursor.moveToFirst()) {
                                // If the column is absent, getColumnIndex returns -1 and getString
                                // throws; the catch below logs this and leaves result null.
                                result = cursor.getString(cursor.getColumnIndex(
                                        android.provider.MediaStore.Images.ImageColumns.DISPLAY_NAME));
                            }
                        }
                        catch(Exception e)
                        {
                            CustomLog.d(TAG, "[getFileName] context.getContentResolver().query().getString() Error!!");
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

        }
        if (result == null) {
            // Last fallback: the path part of the Uri itself.
            result = uri.getPath();
        }

        if (result != null) {
            // For example, "/storage/emulated/0/DCIM/a.jpg" becomes "a.jpg"; a display name with
            // no separator is kept whole.
            int cut = result.lastIndexOf(File.separator);
            if (cut != -1) {
                result = result.substring(cut + 1);
            }

        } else {
            // Fixed name used when no source produced a name.
            result = "argo_file.tmp";
        }

        return result;
    }

    public static Uri copyMediaImage(Context context, Uri sourceContentUri) throws IOException {
        return copyMediaContent(context,ArgoConstants.CONTENT_SHARE_PATH, sourceContentUri);
    }

    public static Uri copyMediaVideo(Context context, Uri sourceContentUri) throws IOException {
        return copyMediaContent(context,ArgoConstants.CONTENT_VIDEO_PATH, sourceContentUri);
    }

    public static Uri copyMediaContent(Context context, String copyPath, Uri sourceContentUri) throws IOException {
        String targetFileName = getMediaFileName(context,sourceContentUri);

        // The cast requires the provider to return a FileInputStream; any other stream type throws
        // ClassCastException.
        FileInputStream sourceContentStream = (FileInputStream) context.getContentResolver().openInputStream(sourceContentUri);
        // The returned Uri is a file Uri of copyPath plus the chosen name, built before any
        // copying.
        Uri resultUri = new Uri.Builder().scheme("file").path(copyPath).appendPath(targetFileName).build();

        File directory = new File(copyPath);
        if (!directory.exists()) {
            // If the directory cannot be created, opening the output stream below throws
            // FileNotFoundException.
            directory.mkdirs();
        }

        File file = new File(directory, targetFileName);
        if (file.exists()) {
            // An existing file with the same name is replaced, so two sources that resolve to one
            // name overwrite each other.
            file.delete();
        }

        FileChannel inputChannel = null;
        FileChannel outputChannel = null;
        try {
            inputChannel = sourceContentStream.getChannel();
            outputChannel = new FileOutputStream(file).getChannel();
            // Reads to the end of the stream, so a pipe (whose size reads as 0) or a file larger than
            // one transfer is copied whole.
            ByteBuffer buffer = ByteBuffer.allocate(8192);
            while (inputChannel.read(buffer) != -1) {
                // flip exposes the bytes just read for writing, and clear makes the whole buffer
                // free for the next read.
                buffer.flip();
                outputChannel.write(buffer);
                buffer.clear();
            }
        } finally {
            // Each channel is closed even when the copy throws, and closing it also releases the
            // stream it came from.
            if (inputChannel != null) {
                inputChannel.close();
            }
            if (outputChannel != null) {
                outputChannel.close();
            }
        }

        // Only the Uri is returned; the copy's size and success show through the absence of an
        // IOException.
        return resultUri;
    }


}
