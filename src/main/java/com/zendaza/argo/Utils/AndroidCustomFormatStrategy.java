/*
 * Supplies output formats for an android-transcoder run. Video whose shorter side is above 360
 * pixels is re-encoded as AVC, scaled so its longer side is 640 with the aspect ratio kept.
 * Smaller video is passed through by returning null. Audio is passed through the same way unless
 * both an audio bitrate and a channel count were given. The constructors chain down to the
 * three-argument one, which defaults to 1,000,000 bit/s video and the AS_IS audio markers.
 */
package com.zendaza.argo.Utils;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import net.ypresto.androidtranscoder.format.MediaFormatStrategy;

public class AndroidCustomFormatStrategy implements MediaFormatStrategy{

    private static final String TAG = "CustomFormatStrategy";
    private static final int DEFAULT_VIDEO_BITRATE = 1000 * 1000;
    /**
     * Target size of the output's longer side; the other side is scaled from it by the source's
     * aspect ratio.
     */
    private static final int LONGER_LENGTH = 640;
    /**
     * A source whose shorter side is at or below this value is not re-encoded.
     */
    private static final int SHORTER_LENGTH = 360;
    /**
     * A value of -1 means the source audio is kept; if either audio setting holds it,
     * createAudioOutputFormat returns null.
     */
    public static final int AUDIO_BITRATE_AS_IS = -1;
    public static final int AUDIO_CHANNELS_AS_IS = -1;
    private final int mVideoBitrate;
    private final int mAudioBitrate;
    private final int mAudioChannels;

    public AndroidCustomFormatStrategy() {
        this(DEFAULT_VIDEO_BITRATE);
    }

    public AndroidCustomFormatStrategy(int videoBitrate) {
        this(videoBitrate, AUDIO_BITRATE_AS_IS, AUDIO_CHANNELS_AS_IS);
    }

    public AndroidCustomFormatStrategy(int videoBitrate, int audioBitrate, int audioChannels) {
        mVideoBitrate = videoBitrate;
        mAudioBitrate = audioBitrate;
        mAudioChannels = audioChannels;
    }





    @Override
    public MediaFormat createVideoOutputFormat(MediaFormat inputFormat) {
        int width = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
        int height = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);
        int longerLength = LONGER_LENGTH;
        int shorterLength;
        int longerVal;
        int shorterVal;

        if (width >= height) {
            longerVal = longerLength;
            // For 1920x1080, this gives 1080/1920*640 = 360, so the output is 640x360; the cast
            // truncates any fraction.
            shorterVal = (int) ((float) height / (float) width * longerLength);
            shorterLength = height;
        } else {
            // Here longerVal and shorterVal hold the output width and height, not longer and
            // shorter lengths. For 1080x1920, width = 1080/1920*640 = 360 and height = 640.
            longerVal = (int) ((float) width / (float) height * longerLength);
            shorterVal = longerLength;
            shorterLength = width;
        }

        // The shorter side of the source decides whether to pass it through
        if (shorterLength <= SHORTER_LENGTH) {
            Log.d(TAG, "This video is less or equal to 480p, pass-through. (" + width + "x" + height + ")");
            // A null format tells the transcoder to copy this track without re-encoding.
            return null;
        }

        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, longerVal, shorterVal);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mVideoBitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 3);
        // The encoder takes its frames from an input Surface rather than from byte buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        return format;
    }

    @Override
    public MediaFormat createAudioOutputFormat(MediaFormat inputFormat) {
        // Both an audio bitrate and a channel count must be set for audio to be re-encoded; the
        // sample rate always comes from the source.
        if (mAudioBitrate == AUDIO_BITRATE_AS_IS || mAudioChannels == AUDIO_CHANNELS_AS_IS) return null;

        // Use original sample rate.
        final MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE), mAudioChannels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mAudioBitrate);
        return format;
    }
}
