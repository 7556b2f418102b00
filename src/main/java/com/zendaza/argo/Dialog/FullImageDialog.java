/*
 * Shows one image file in a full-screen dialog with zoom and scroll, and lets the user close it,
 * save a copy to the download folder, or send a copy through the system share sheet. onCreate
 * inflates the layout and loads the file with Glide. onWindowFocusChanged then reads the bitmap's
 * size and sets the initial fit on a FullImageViewZoomScroll that receives the view's touch
 * events. Loading, fitting, saving and sharing all read mImagePath.
 */
package com.zendaza.argo.Dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Others.FullImageViewZoomScroll;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

/**
 * Call setImagePath before show(), because onCreate reads the path. Download and share both work on
 * a copy, never on the original file.
 */
public class FullImageDialog extends AppCompatDialog {
    private final String TAG = "FullImageDialog";

    private ImageView mImageView;
    private String mImagePath;

    public FullImageDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are inflated here rather than in the constructor, so findViewById returns null
        // until the dialog is first shown.
        setContentView(R.layout.full_image_dialog);
        mImageView = findViewById(R.id.full_image_view);
        findViewById(R.id.close_button).setOnClickListener(v -> dismiss());
        findViewById(R.id.download_Button).setOnClickListener(v -> {
            fileDownload();
        });
        findViewById(R.id.share_button).setOnClickListener(v -> {
            fileShare();
        });
        setImage();
    }

    public void setImagePath(String path){
        mImagePath = path;
    }

    /**
     * A file that does not exist leaves the image view empty; a null path throws inside the try,
     * and the exception is only printed.
     */
    private void setImage() {
        try {
            CustomLog.e(TAG, "setImage : " + mImagePath);
            File file = new File(mImagePath);
            if(file.exists()) {
                Uri source = Uri.fromFile(file);
                // DiskCacheStrategy.SOURCE keeps only the original file data in Glide's disk
                // cache, not the resized results.
                Glide.with(getContext()).load(source).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(mImageView);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on every focus change, whether focus is gained or lost, and each run installs a fresh
     * zoom helper and touch listener, which resets the fit. The image size picks the fit: 1920 by
     * 1080 or a square image fits to width, while 1080 by 1920 fits the whole page.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        FullImageViewZoomScroll zoomScroll = new FullImageViewZoomScroll(mImageView);
        mImageView.setOnTouchListener((view, motionEvent) -> {
            zoomScroll.onTouch(motionEvent);
            // Returning false leaves the touch unconsumed, so the view's other touch handling
            // still runs.
            return false;
        });

        int[] sizeArr = Utils.getBitmapSize(mImagePath);
        zoomScroll.setImageWidth(sizeArr[0]);
        zoomScroll.setImageHeight(sizeArr[1]);

        if(sizeArr[0] >= sizeArr[1]) {
            zoomScroll.setWidthFit();
        }
        else {
            zoomScroll.setPageFit();
        }
    }

    /**
     * Copies the file into CONTENT_DOWNLOAD_PATH and returns its file Uri, or null on failure; the
     * click handler ignores the result. ".jpg" is always appended, so "a.png" is saved as
     * "a.png.jpg".
     */
    private Uri fileDownload() {
        CustomLog.e(TAG, "fileDownload Start");
        File src = null;
        File dest = null;

        FileInputStream fis = null;
        FileOutputStream fos = null;

        FileChannel srcChannel = null;
        FileChannel destChannel = null;

        Uri uri = null;

        try {
            src = new File(mImagePath);
            // A missing source is only logged. The FileInputStream below then throws into the
            // catch, which shows the failure toast, and no scan follows.
            if(!src.exists()) {
                CustomLog.e(TAG, "fileDownload Error");
            }
            String fileName = src.getName();
            // The folder path is joined without a separator and the folder is not created here, so
            // it must already exist and end with a separator; otherwise opening the output throws
            // and the failure toast shows.
            dest = new File(ArgoConstants.CONTENT_DOWNLOAD_PATH +fileName + ".jpg");
            fis = new FileInputStream(src);
            fos = new FileOutputStream(dest);

            srcChannel = fis.getChannel();
            destChannel = fos.getChannel();

            srcChannel.transferTo(0, srcChannel.size(), destChannel);

            Utils.showSimpleToast(getContext(), R.string.LN_CHAT_SAVE_FILE);
            uri = Uri.fromFile(dest);

            // Asks the media scanner to index the new file so gallery apps can list it.
            getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showSimpleToast(getContext(), R.string.LN_CHAT_SAVE_FILE_FAIL);
        } finally {
            // Channels close before their streams; a close error is only printed and does not
            // change the returned Uri.
            try {
                if(destChannel != null) {
                    destChannel.close();
                }
                if(srcChannel != null) {
                    srcChannel.close();
                }
                if(fos != null) {
                    fos.flush();
                    fos.close();
                }
                if(fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return uri;
    }

    /**
     * Copies the image into CONTENT_SHARE_PATH with the same ".jpg" naming and opens a chooser
     * with an ACTION_SEND intent for the copy; failures are only logged, with no toast.
     */
    private void fileShare() {
        CustomLog.e(TAG, "fileShare Start");
        File src = null;
        File dest = null;

        FileInputStream fis = null;
        FileOutputStream fos = null;

        FileChannel srcChannel = null;
        FileChannel destChannel = null;

        src = new File(mImagePath);
        File folder = new File(ArgoConstants.CONTENT_SHARE_PATH);
        // mkdir creates only the last folder level, so the parent of CONTENT_SHARE_PATH must
        // already exist.
        if( ! folder.exists()) {
            folder.mkdir();
        }
        dest = new File( ArgoConstants.CONTENT_SHARE_PATH + File.separator + src.getName() + ".jpg");

        try {
            fis = new FileInputStream(src);
            fos = new FileOutputStream(dest);
            srcChannel = fis.getChannel();
            destChannel = fos.getChannel();

            srcChannel.transferTo(0, srcChannel.size(), destChannel);

            Uri photoURI = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                photoURI = FileProvider.getUriForFile(getContext(), ArgoConstants.FILE_PROVIDER_NAME, dest);
            } else {
                photoURI = Uri.fromFile(dest);
            }

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("image/jpeg");
            intent.putExtra(Intent.EXTRA_STREAM, photoURI);

            Intent chooser = Intent.createChooser(intent, "Share");
            getContext().startActivity(chooser);

        } catch(Exception e) {
            CustomLog.e(TAG, "fileShare error");
            e.printStackTrace();
        } finally {
            try {
                if(destChannel != null) {
                    destChannel.close();
                }
                if(srcChannel != null) {
                    srcChannel.close();
                }
                if(fos != null) {
                    fos.flush();
                    fos.close();
                }
                if(fis != null) {
                    fis.close();
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
}
