/*
 * start creates a HandlerThread and runs record on it. record opens the muxer, prepares the video
 * encoder and points the virtual display at its input surface. When an audio config exists, it
 * also opens the microphone and prepares the audio encoder. Because the encoders are prepared on
 * that thread, their callbacks, the microphone retries and finish all run on the worker looper, so
 * the muxer, the pending queue and the track fields are used from one thread. Output is held until
 * every expected encoder has reported its format; then the muxer starts and the queue is drained.
 * quit posts finish and waits up to five seconds. Errors also lead to finish, and mQuit stops any
 * further feeding and writing.
 */
package com.drarovex.koreatech.tools.controlcenter.screenrecord;

import android.hardware.display.VirtualDisplay;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Records the virtual display, and the microphone when an audio config is given, into one MP4
 * file. The encoders and the muxer run on a worker thread; the callback is told on the main
 * thread.
 */
class ScreenRecorder {

    interface Callback {
        void onStart();

        void onRecording(long presentationTimeUs);

        void onStop(Throwable error);
    }

    /**
     * Progress goes to the callback at most once per second of presentation time.
     */
    private static final long PROGRESS_INTERVAL_US = 1_000_000L;
    /**
     * The delay before retrying a microphone read that returned nothing.
     */
    private static final long RETRY_READ_MS = 10L;
    /**
     * After this many milliseconds quit returns even if the worker has not ended.
     */
    private static final long QUIT_TIMEOUT_MS = 5000L;

    private final VideoEncodeConfig mVideoConfig;
    private final AudioEncodeConfig mAudioConfig;
    private final VirtualDisplay mVirtualDisplay;
    private final String mDstPath;
    /**
     * Callbacks are posted here, so the Callback always runs on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by quit on the caller's thread and read on the worker, hence atomic.
     */
    private final AtomicBoolean mQuit = new AtomicBoolean(false);

    private Callback mCallback;
    private HandlerThread mWorkerThread;
    private Handler mWorker;

    private VideoEncoder mVideoEncoder;
    private AudioEncoder mAudioEncoder;
    private AudioRecord mAudioRecord;
    private MediaMuxer mMuxer;
    /**
     * Once true, no more tracks are added and output is written instead of queued.
     */
    private boolean mMuxerStarted;
    /**
     * Stays -1 until the encoder's format adds its track; the same holds for the audio track.
     */
    private int mVideoTrack = -1;
    private int mAudioTrack = -1;
    /**
     * Grows to the largest input buffer seen and is reused after that.
     */
    private byte[] mPcm = new byte[0];
    /**
     * The zero point for audio time stamps, in microseconds of System.nanoTime.
     */
    private long mAudioStartUs;
    /**
     * Counts frames, not bytes; at 16 bits a frame is 2 bytes per channel.
     */
    private long mAudioFramesRead;
    /**
     * -1 means nothing has been reported yet, so the first written sample always reports.
     */
    private long mLastReportUs = -1;
    // Output that arrives before both tracks are known waits here: {encoder, index, info}.
    private final Queue<Object[]> mPendingOutput = new ArrayDeque<>();

    /**
     * audio may be null, which records video only.
     */
    ScreenRecorder(VideoEncodeConfig video, AudioEncodeConfig audio, VirtualDisplay display, String dstPath) {
        mVideoConfig = video;
        mAudioConfig = audio;
        mVirtualDisplay = display;
        mDstPath = dstPath;
    }

    void setCallback(Callback callback) {
        mCallback = callback;
    }

    String getSavedPath() {
        return mDstPath;
    }

    void start() {
        mWorkerThread = new HandlerThread("ScreenRecorder");
        mWorkerThread.start();
        mWorker = new Handler(mWorkerThread.getLooper());
        mWorker.post(new Runnable() {
            @Override
            public void run() {
                // A setup failure goes to finish with its exception, so the callback receives
                // onStop(e).
                try {
                    record();
                } catch (Exception e) {
                    finish(e);
                }
            }
        });
    }

    /**
     * Stops the recording and returns once the file is finished. Only the first call acts.
     */
    void quit() {
        // Copied because finish clears mWorkerThread on the worker thread.
        HandlerThread worker = mWorkerThread;
        // A quit before start, or any quit after the first, returns at once.
        if (worker == null || mQuit.getAndSet(true)) {
            return;
        }
        // finish runs after whatever is already queued on the worker.
        mWorker.post(new Runnable() {
            @Override
            public void run() {
                finish(null);
            }
        });
        try {
            // finish calls quitSafely, so the thread ends and join returns before the timeout in
            // the normal case.
            worker.join(QUIT_TIMEOUT_MS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that join cleared.
            Thread.currentThread().interrupt();
        }
    }

    private void record() throws Exception {
        // If the path cannot be opened, this throws, and start's catch passes the exception to
        // finish.
        mMuxer = new MediaMuxer(mDstPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        BaseEncoder.Callback callback = new BaseEncoder.Callback() {
            @Override
            public void onError(Encoder encoder, Exception exception) {
                finish(exception);
            }

            @Override
            void onInputBufferAvailable(BaseEncoder encoder, int index) {
                // The video encoder takes its frames from its input surface.
                if (encoder == mAudioEncoder) {
                    feedMicrophone(index);
                }
            }

            @Override
            void onOutputFormatChanged(BaseEncoder encoder, MediaFormat format) {
                addTrack(encoder, format);
            }

            @Override
            void onOutputBufferAvailable(BaseEncoder encoder, int index, MediaCodec.BufferInfo info) {
                writeOutput(encoder, index, info);
            }
        };
        mVideoEncoder = new VideoEncoder(mVideoConfig);
        // Set before prepare, so the codec runs asynchronously with events on this thread.
        mVideoEncoder.setCallback(callback);
        mVideoEncoder.prepare();
        // From here the display's frames go into the video encoder.
        mVirtualDisplay.setSurface(mVideoEncoder.getInputSurface());
        if (mAudioConfig != null) {
            // Two channels map to stereo; any other count is recorded as mono.
            int channelMask = mAudioConfig.channelCount == 2
                    ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
            int minBuffer = AudioRecord.getMinBufferSize(mAudioConfig.sampleRate, channelMask,
                    AudioFormat.ENCODING_PCM_16BIT);
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, mAudioConfig.sampleRate,
                    channelMask, AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, 4096) * 2);
            if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                // Goes through start's catch to finish, so nothing is left half open.
                throw new IllegalStateException("microphone not available");
            }
            // Recording starts before the encoder is prepared, and the start time is taken right
            // after it.
            mAudioRecord.startRecording();
            mAudioStartUs = System.nanoTime() / 1000;
            mAudioEncoder = new AudioEncoder(mAudioConfig);
            mAudioEncoder.setCallback(callback);
            mAudioEncoder.prepare();
        }
        // onStart is posted only after every encoder is prepared.
        postToMain(new Runnable() {
            @Override
            public void run() {
                mCallback.onStart();
            }
        });
    }

    /**
     * Fills one input buffer of the audio encoder with PCM from the microphone. The time stamp is
     * the start of recording on the monotonic clock, which the display stamps its frames with, plus
     * the frames read so far. A read that brings nothing is tried again shortly.
     */
    private void feedMicrophone(final int index) {
        // After quit, or without audio, the input buffer is left unqueued.
        if (mQuit.get() || mAudioEncoder == null) {
            return;
        }
        ByteBuffer buffer = mAudioEncoder.getInputBuffer(index);
        // clear sets the position to 0 and the limit to the capacity, so remaining() is the full
        // buffer size.
        buffer.clear();
        if (mPcm.length < buffer.remaining()) {
            mPcm = new byte[buffer.remaining()];
        }
        // Reads at most what the buffer holds. A negative result is an AudioRecord error code.
        int read = mAudioRecord.read(mPcm, 0, buffer.remaining());
        if (read <= 0) {
            // Retries with the same index later; the buffer stays held until it is queued.
            mWorker.postDelayed(new Runnable() {
                @Override
                public void run() {
                    feedMicrophone(index);
                }
            }, RETRY_READ_MS);
            return;
        }
        buffer.put(mPcm, 0, read);
        // Uses the frames read before this chunk. E.g. at 44100 Hz with 44100 frames already read,
        // the stamp is the start plus 1,000,000 µs.
        long ptsUs = mAudioStartUs + mAudioFramesRead * 1_000_000L / mAudioConfig.sampleRate;
        // E.g. 4096 bytes of stereo make 1024 frames.
        mAudioFramesRead += read / (2L * mAudioConfig.channelCount);
        mAudioEncoder.queueInputBuffer(index, read, ptsUs, 0);
    }

    private void addTrack(BaseEncoder encoder, MediaFormat format) {
        // A started muxer accepts no new tracks, so late format changes are dropped.
        if (mQuit.get() || mMuxerStarted) {
            return;
        }
        // Each encoder adds its track at most once.
        if (encoder == mVideoEncoder && mVideoTrack < 0) {
            mVideoTrack = mMuxer.addTrack(format);
        } else if (encoder == mAudioEncoder && mAudioTrack < 0) {
            mAudioTrack = mMuxer.addTrack(format);
        }
        // With video only, the muxer starts on the video format. With audio as well, it waits
        // until both tracks exist.
        if (mVideoTrack >= 0 && (mAudioEncoder == null || mAudioTrack >= 0)) {
            mMuxer.start();
            mMuxerStarted = true;
            Object[] pending;
            // Queued output is written in arrival order now that the muxer runs.
            while ((pending = mPendingOutput.poll()) != null) {
                writeOutput((BaseEncoder) pending[0], (Integer) pending[1], (MediaCodec.BufferInfo) pending[2]);
            }
        }
    }

    private void writeOutput(BaseEncoder encoder, int index, MediaCodec.BufferInfo info) {
        if (mQuit.get()) {
            return;
        }
        if (!mMuxerStarted) {
            // The buffer index stays held by this code until the queue is drained.
            mPendingOutput.add(new Object[]{encoder, index, info});
            return;
        }
        // Codec config data already went to the muxer with the track format.
        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
            // The position and limit frame exactly the sample's bytes inside the codec buffer.
            ByteBuffer data = encoder.getOutputBuffer(index);
            data.position(info.offset);
            data.limit(info.offset + info.size);
            // The track is picked by which encoder produced the buffer.
            mMuxer.writeSampleData(encoder == mVideoEncoder ? mVideoTrack : mAudioTrack, data, info);
            reportProgress(info.presentationTimeUs);
        }
        // Released both when written and when skipped, so the codec gets every buffer back.
        encoder.releaseOutputBuffer(index);
    }

    private void reportProgress(final long presentationTimeUs) {
        // E.g. with the last report at 2,000,000 µs, 2,500,000 is skipped and 3,000,000 is
        // reported.
        if (mLastReportUs >= 0 && presentationTimeUs - mLastReportUs < PROGRESS_INTERVAL_US) {
            return;
        }
        mLastReportUs = presentationTimeUs;
        postToMain(new Runnable() {
            @Override
            public void run() {
                mCallback.onRecording(presentationTimeUs);
            }
        });
    }

    /**
     * Runs on the worker thread: releases the microphone, the encoders and the muxer, then tells
     * the callback once, with the first error seen.
     */
    private void finish(Throwable error) {
        // A later call, such as an error after quit, finds the field null and does nothing.
        if (mWorkerThread == null) {
            return;
        }
        // Callbacks still queued after this point skip feeding and writing.
        mQuit.set(true);
        // The display is detached before its encoder is stopped.
        mVirtualDisplay.setSurface(null);
        if (mAudioRecord != null) {
            try {
                // An error from stop is ignored so that release still runs.
                mAudioRecord.stop();
            } catch (Exception ignored) {
            }
            mAudioRecord.release();
            mAudioRecord = null;
        }
        // Video, then audio. A stop error is kept only when no earlier error exists, and release
        // runs either way.
        for (BaseEncoder encoder : new BaseEncoder[]{mVideoEncoder, mAudioEncoder}) {
            if (encoder != null) {
                try {
                    encoder.stop();
                } catch (Exception e) {
                    error = error == null ? e : error;
                }
                encoder.release();
            }
        }
        if (mMuxer != null) {
            try {
                // MediaMuxer.stop throws on a muxer that never started, so it is only called after
                // start.
                if (mMuxerStarted) {
                    mMuxer.stop();
                }
            } catch (Exception e) {
                error = error == null ? e : error;
            }
            mMuxer.release();
            mMuxer = null;
        }
        // The looper ends after the messages already due, which lets quit's join return.
        mWorkerThread.quitSafely();
        mWorkerThread = null;
        // A final copy is needed for the runnable.
        final Throwable result = error;
        postToMain(new Runnable() {
            @Override
            public void run() {
                mCallback.onStop(result);
            }
        });
    }

    private void postToMain(Runnable runnable) {
        // Without a callback nothing is posted. mCallback is read again when the runnable runs.
        if (mCallback != null) {
            mMainHandler.post(runnable);
        }
    }
}
