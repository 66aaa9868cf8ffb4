/*
 * Exports a trimmed copy of a video in the background, optionally with a color effect and with
 * either the source's own sound or a chosen music track. onHandleIntent reads the trim range and
 * options from the intent, probes the frame size, opens the music grabber and the recorder, then
 * starts an ImageGrabber thread that decodes, scales and rotates frames into a 12-entry blocking
 * queue while the service thread takes, filters and records them. After the video, audio is
 * appended either from the source video or from the music file, replayed until it covers the
 * recorded length. Then the recorder is closed, the file scanned and a notification posted. The
 * two threads share the trim bounds, sizes and orientation, all set before the producer starts;
 * the frame and audio-recording loops stop once AppFlags.isVideoDeleteConversionProgress is set,
 * which also makes the service delete its output file.
 */
package com.fenrevel.colorvideoeffects;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.fenrevel.colorvideoeffects.mycreations.ActivityMyCreations;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.global.opencv_imgproc;
import org.bytedeco.opencv.opencv_core.IplImage;
import org.bytedeco.javacv.FFmpegFrameFilter;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FFmpegLogCallback;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameFilter;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;
import org.bytedeco.javacv.OpenCVFrameConverter;

public class ServiceVideoProcessing extends IntentService {


    /**
     * Output time in microseconds of the last recorded entry, relative to min in both the video
     * phase and the source-sound phase; divided by totalVideoTime to give the percent.
     */
    public static long processingFrame = 0;
    IPLBuffer iplBuffer;
    /**
     * Trim bounds, read as milliseconds from the intent and kept in microseconds, the unit of the
     * grabber and recorder timestamps.
     */
    long min, max;
    /**
     * Source frame size from the probe, and the target size, which equals it unless the shorter
     * side is at least 720, in which case that side becomes 720.
     */
    int oldH = 0, oldW = 0, newH = 0, newW = 0;
    Thread grabberThread;
    public static int type = 1;
    private FFmpegFrameFilter filter;
    int imageWidth, imageHeight;
    public static float val = 1.0f;
    /**
     * Trim length in microseconds; totalTime is reset by each new instance and gains each handled
     * intent's span, which totalVideoTime then copies.
     */
    static long totalVideoTime = 0;
    static long totalTime = 0;
    public FFmpegFrameRecorder recorder;
    public FFmpegFrameGrabber imageGrabber;

    /**
     * progressTemp counts consumed entries for the early nudge; prevProgress holds the highest
     * percent published, so AppFlags.progressVal never goes down within a phase.
     */
    int progressTemp = 0, prevProgress = 0;

    boolean flag = false;
    public FFmpegFrameGrabber soundGrabber;
    /**
     * timeStamp is the output time relative to min and incCounter is the source timestamp. A null
     * image marks a missing frame, or with incCounter at max the producer's end.
     */
    private class IplImageWithInfo {
        IplImage iplImages;
        long timeStamp;
        long incCounter;

        public IplImageWithInfo(IplImage iplImages, long timeStamp, long incCounter) {
            this.iplImages = iplImages;
            this.timeStamp = timeStamp;
            this.incCounter = incCounter;
        }
    }

    private class IPLBuffer {
        /**
         * The bound makes put block the producer once twelve entries are waiting, so at most that
         * many decoded images sit in memory at a time.
         */
        private static final int BUFFER_SIZE = 12;
        private ArrayBlockingQueue<IplImageWithInfo> queue = new ArrayBlockingQueue<IplImageWithInfo>(BUFFER_SIZE);

        public void put(IplImageWithInfo info) throws InterruptedException {
            queue.put(info);
        }

        public IplImageWithInfo get() throws InterruptedException {
            return queue.take();
        }

        /**
         * Frees images still queued, as after a cancel when the consumer stops taking. It takes
         * only as many entries as were queued when it began.
         */
        public void releaseQueue() {
            int size = queue.size();
            for (short i = 0; i < size; i++) {
                try {
                    IplImageWithInfo obj = queue.take();
                    if (obj.iplImages != null) {
                        obj.iplImages.release();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }


    }

    /**
     * This is the producer: it decodes, resizes and rotates frames from min to max into the
     * buffer, then queues an end marker and stops its grabber.
     */
    private class ImageGrabber implements Runnable {
        IPLBuffer iplBuffer;

        public ImageGrabber(IPLBuffer iplBuffer) {
            this.iplBuffer = iplBuffer;
        }

        @Override
        public void run() {
            OpenCVFrameConverter.ToIplImage converterToImage = new OpenCVFrameConverter.ToIplImage();
            // The producer opens its own grabber on the input file, separate from the grabbers the
            // service thread uses.
            prepareImageGrabber();
            int nullCounter = 0;
            long timeStamp;
            IplImage iplImage = null, tempImage, convertedImage = null;
            long counter;
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                // Seeks to the trim start; with min 0 the stream is read from its beginning. A
                // failed seek is ignored, so reading then starts wherever the stream is.
                if (min > 0)
                    imageGrabber.setTimestamp(min);
            } catch (Exception e) {

            }

            // counter holds the source timestamp of the last frame read, so the loop ends only
            // after a frame at or after max has been queued.
            for (counter = min; counter < max; ) {

                if (AppFlags.isVideoDeleteConversionProgress) {
                    break;
                }
                try {
                    Frame frame = null;
                    try {
                        frame = imageGrabber.grab();
                    } catch (FrameGrabber.Exception e) {
                        // A failed grab is retried once. A second failure reaches the outer catch,
                        // which ends the producer.
                        frame = imageGrabber.grab();
                    }
                    // Audio frames are skipped, missing frames are reported to the consumer
                    if (frame == null || frame.audioChannels >= 1) {
                        // A null frame does not move counter, so its marker repeats the last
                        // timestamp; audio frames neither add to nor reset nullCounter.
                        if (frame == null) {
                            nullCounter++;
                            iplBuffer.put(new IplImageWithInfo(null, 0, counter));
                            if (nullCounter >= 10)
                                break;
                        }
                        continue;
                    }
                    iplImage = converterToImage.convert(frame);
                    // Scaling happens only when the probe chose a smaller size, e.g. 1920x1080
                    // becomes 1280x720; the scaled copy replaces the converter's image.
                    if (iplImage != null && (oldH != newH || oldW != newW)) {
                        convertedImage = IplImage.create(newW, newH, iplImage.depth(), iplImage.nChannels());
                        opencv_imgproc.cvResize(iplImage, convertedImage);
                        iplImage = convertedImage;

                    }

                    counter = imageGrabber.getTimestamp();

                    // Output time is measured from the trim start, e.g. a frame at 12,500,000 µs
                    // with min 10,000,000 µs is recorded at 2,500,000 µs; a frame timed before min
                    // gets 0 instead of a negative time.
                    timeStamp = counter - min;
                    if (timeStamp < 0)
                        timeStamp = 0;

                    if (iplImage == null) {
                        nullCounter++;
                        iplBuffer.put(new IplImageWithInfo(null, 0, counter));
                        if (nullCounter >= 10)
                            break;
                        continue;
                    }
                    nullCounter = 0;

                    // Transpose then flip turns the frame a quarter turn: flip code 1 (around the
                    // y-axis) turns it clockwise, used for 90 and every value but 270, and flip
                    // code 0 (around the x-axis) turns it counterclockwise for 270.
                    tempImage = IplImage.create(iplImage.height(), iplImage.width(), iplImage.depth(), iplImage.nChannels());
                    opencv_core.cvTranspose(iplImage, tempImage);

                    if (orientation == 270) {
                        opencv_core.cvFlip(tempImage, tempImage, 0);
                    } else {
                        opencv_core.cvFlip(tempImage, tempImage, 1);
                    }
                    // For 0 and 180 a second transpose and flip follows the clockwise turn: code 0
                    // turns it back to upright for 0, and code 1 turns it again to a half turn for
                    // 180. Width and height come out as in the source, matching a recorder
                    // prepared as width by height.
                    if (orientation == 0 || orientation == 180) {
                        iplImage = IplImage.create(tempImage.height(), tempImage.width(), tempImage.depth(), tempImage.nChannels());
                        opencv_core.cvTranspose(tempImage, iplImage);
                        if (orientation != 180)
                            opencv_core.cvFlip(iplImage, iplImage, 0);
                        else
                            opencv_core.cvFlip(iplImage, iplImage, 1);
                        // The queued image now belongs to the consumer, which releases it after
                        // recording; the intermediate image and the scaled copy are released here.
                        iplBuffer.put(new IplImageWithInfo(iplImage, timeStamp, counter));
                        tempImage.release();
                        if (convertedImage != null) {
                            try {
                                convertedImage.release();
                            } catch (Exception e) {

                            }
                        }

                    } else {
                        // For 90 and 270 the quarter-turned image, with width and height swapped,
                        // is queued directly, matching a recorder prepared as height by width.
                        iplBuffer.put(new IplImageWithInfo(tempImage, timeStamp, counter));
                        if (convertedImage != null) {
                            try {
                                convertedImage.release();
                            } catch (Exception e) {

                            }
                        }
                    }
                } catch (InterruptedException e) {

                    // An interrupted put loses that entry and the loop goes on.
                    e.printStackTrace();
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                    break;
                }

            }
            // However the producer ends, a null entry at max ends the consumer, which still records
            // and releases the shared resources itself.
            try {
                iplBuffer.put(new IplImageWithInfo(null, 0, max));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                imageGrabber.stop();
                imageGrabber.release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();

            }
            garbageCollectMethod();
        }

    }

    /**
     * Current percent as an int; it also decides when the consumer loop requests a collection.
     */
    static int inc = 0;


    /**
     * Set to the latest constructed instance so serviceClose can stop the running service from
     * outside.
     */
    public static ServiceVideoProcessing servceobj;

    Handler handler = new Handler();
    PowerManager.WakeLock wakeLock;
    File dir;
    String fname;

    /**
     * Rotation in degrees from the video's metadata; it keeps its previous value, 0 for a new
     * instance, when the key is missing or unreadable. It must be set before the producer starts,
     * which reads it for every frame.
     */
    int orientation;
    String inputVideoFile, inputAudioFile, inputAudioFileorignal, orignalaudioFile, outputVideoFile;
    /**
     * Start position in the music track in milliseconds; frames before it are skipped on every
     * pass.
     */
    int musicPosition = 0;
    boolean isOrignalSound = false;
    String effectName = "None";


    /**
     * Resets the static progress state whenever the system creates a new instance, so a fresh
     * export starts at zero.
     */
    public ServiceVideoProcessing() {
        super("ServiceVideoProcessing");
        processingFrame = 0;
        totalVideoTime = 0;
        totalTime = 0;
        servceobj = this;
        inc = 0;
        AppFlags.vidProcess = 0;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        // The foreground start happens before the intent is handed to the worker thread, so the
        // export runs as a foreground service; both branches use notification id 4531.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        } else {
            Notification notification = new Notification(R.drawable.ic_launcher, "Color Video Effects", System.currentTimeMillis());
            Intent notificationIntent = new Intent(this, ActivityProgressShow.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            startForeground(4531, new Notification.Builder(this).setContentIntent(pendingIntent).setSmallIcon(R.mipmap.ic_launcher).setContentTitle("Color Video Effects, Trim video").setContentText("Exporting Video...").getNotification());
        }
        return super.onStartCommand(intent, flags, startId);

    }

    @Override
    protected void onHandleIntent(Intent intent) {


        // SCREEN_DIM_WAKE_LOCK keeps the CPU running and the screen on, dimmed, for the whole
        // export; it has no timeout and is let go only in releaseResource.
        PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        this.wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "app:ColorVidEffects");
        if (!this.wakeLock.isHeld()) {
            this.wakeLock.acquire();
        }


        // The flags are set before any work; a cancel from elsewhere sets
        // isVideoDeleteConversionProgress, which the frame and audio loops poll.
        AppFlags.isVideoConversionProgress = true;
        AppFlags.isVideoDeleteConversionProgress = false;
        inputVideoFile = intent.getStringExtra("videoUri");
        inputAudioFile = intent.getStringExtra("audioUri");
        musicPosition = intent.getIntExtra("musicPosition", 0);
        isOrignalSound = intent.getBooleanExtra("isOrignalSound", false);
        effectName = intent.getStringExtra("effectName");
        OpenCVFrameConverter.ToIplImage converterToImage = new OpenCVFrameConverter.ToIplImage();


        AppFlags.strVidPath = inputVideoFile;
        min = intent.getLongExtra("min", 0);
        max = intent.getLongExtra("max", 0);


        // Millisecond bounds become microseconds, e.g. max 15000 gives 15,000,000.
        min = min * 1000;
        max = max * 1000;

        // A temporary grabber is opened only to learn the source frame size from the first frame
        // that converts to an image. Each of up to eleven tries grabs until a frame converts or
        // the stream ends; if none converts, oldH and oldW stay 0.
        try {
            FFmpegFrameGrabber temFrameGrabber = new FFmpegFrameGrabber(inputVideoFile);
            temFrameGrabber.start();
            IplImage iplImage;
            for (int i = 0; i <= 10; i++) {
                iplImage = null;
                while (iplImage == null) {
                    try {
                        Frame frame = temFrameGrabber.grab();
                        // At the end of the file every grab gives null, so the probe ends there.
                        if (frame == null)
                            break;
                        iplImage = converterToImage.convert(frame);
                    } catch (FrameGrabber.Exception e) {
                    }
                }
                if (iplImage != null) {
                    oldH = iplImage.height();
                    oldW = iplImage.width();
                    break;
                }
            }
            try {
                temFrameGrabber.stop();
                temFrameGrabber.release();
                temFrameGrabber = null;
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
            garbageCollectMethod();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();

        }
        garbageCollectMethod();
        newH = oldH;
        newW = oldW;
        // The shorter side is capped at 720 and the other is scaled in proportion with integer
        // division, e.g. a 1080x1920 portrait gives 720x1280; a shorter side under 720, or a
        // square frame, keeps the size.
        if (oldH > oldW && oldW >= 720) {
            newW = 720;
            newH = oldH * 720 / oldW;
        } else if (oldW > oldH && oldH >= 720) {
            newH = 720;
            newW = oldW * 720 / oldH;
        }

        // The music grabber must be open before prepareRecorder, which reads its audio channel
        // count.
        if (inputAudioFile != null) {
            prepareSoundGrabber();
        }
        prepareRecorder();
        totalVideoTime = totalTime += max - min;

        // Reads the rotation again, as prepareRecorder did, before the producer thread that
        // depends on it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(inputVideoFile);
                orientation = Short.parseShort(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                retriever.release();

            } catch (Exception e) {

            }
        }

        // From here two threads run: the producer fills iplBuffer and this thread drains it.
        iplBuffer = new IPLBuffer();
        grabberThread = new Thread(new ImageGrabber(iplBuffer));
        grabberThread.start();

        Frame temp = null;


        // The filter exists only for an effect other than "None" once the recorder was prepared, and
        // it must be started before the first push.
        try {
            if (!effectName.equalsIgnoreCase("None") && filter != null)
                filter.start();
        } catch (FrameFilter.Exception e) {
            e.printStackTrace();
        }
        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
        }
        IplImageWithInfo obj = null;
        int nullCounter = 0;

        // incrementCounter follows the source timestamp of each entry, so the end marker, which
        // carries max, ends this loop.
        long incrementCounter =  min;

        for (; incrementCounter < max; ) {

            if (AppFlags.isVideoDeleteConversionProgress) {
                break;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
            try {
                try {
                    obj = iplBuffer.get();
                    // A null entry moves incrementCounter to its timestamp; ten in a row end the
                    // loop.
                    if (obj.iplImages == null) {
                        nullCounter++;
                        if (nullCounter < 10) {
                            incrementCounter = obj.incCounter;
                        } else {
                            break;
                        }
                    } else {
                        nullCounter = 0;
                        incrementCounter = obj.incCounter;
                        // The recorder time comes from the entry, so frames keep their source
                        // spacing from the trim start instead of being spaced by the frame rate.
                        recorder.setTimestamp(obj.timeStamp);
                        temp = converterToImage.convert(obj.iplImages);
                        try {
                            if (!effectName.equalsIgnoreCase("None")) {
                                // Push then pull passes the frame through the effect graph; if
                                // either throws, temp is still the unfiltered frame and is
                                // recorded as it is.
                                filter.push(temp);
                                temp = filter.pull();
                            }
                        } catch (FrameFilter.Exception e) {
                            e.printStackTrace();
                        }
                        recorder.record(temp);
                        // The consumer owns each image it takes and releases it once it is
                        // recorded.
                        obj.iplImages.release();
                        processingFrame = obj.timeStamp;
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                    garbageCollectMethod();
                    continue;
                } catch (FrameRecorder.Exception e) {
                    // On a recorder error the frame is dropped, its image freed, and the loop goes
                    // on.
                    if (obj.iplImages != null)
                        obj.iplImages.release();
                    e.printStackTrace();
                    garbageCollectMethod();
                    continue;
                }
                // Percent of the trim span, e.g. 3,000,000 µs recorded of 10,000,000 gives 30.0.
                // The format uses the default locale, so where the decimal mark is a comma the
                // parse throws and the value is truncated instead.
                double percent = (double) processingFrame * 100 / totalVideoTime;

                try {
                    percent = Double.parseDouble(String.format("%.1f", percent));
                } catch (Exception e) {
                    percent = (int) percent;
                }
                // vidProcess 0 marks the video phase; the source-sound phase sets 1.
                AppFlags.vidProcess = 0;
                inc = (int) percent;
                if (prevProgress <= inc) {
                    AppFlags.progressVal = inc;
                    prevProgress = inc;
                }
                // Nudges the early progress forward while frames are still few
                progressTemp++;
                // Every 50 entries, while both values are under 8, prevProgress and inc go up by
                // one; progressVal is then updated only once the real percent reaches the raised
                // prevProgress.
                if (progressTemp == 50) {

                    if (prevProgress < 8 && inc < 8)
                        inc = ++prevProgress;
                    progressTemp = 0;
                }
            } finally {
                // Requests a collection whenever the percent is a multiple of ten, which includes
                // every entry while it is still 0.
                if (inc % 10 == 0)
                    garbageCollectMethod();
            }

        }
        garbageCollectMethod();
        FFmpegFrameGrabber grabber;
        try {
            // The source's sound is copied only after all video frames, through a second grabber
            // on the source video, and is skipped after a cancel.
            if (isOrignalSound && !AppFlags.isVideoDeleteConversionProgress) {
                grabber = new FFmpegFrameGrabber(inputVideoFile);
                try {
                    grabber.start();
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                }
                if (min > 0)
                    grabber.setTimestamp(min);
                // The audio end is the recorded video length past the seek position, e.g.
                // 10,000,000 µs of video from min 5,000,000 stops near 15,000,000 µs of source
                // time; the file length bounds it too.
                long maxTimeStamp = recorder.getTimestamp() + grabber.getTimestamp();
                long lengthInTime = grabber.getLengthInTime();

                // Progress restarts from 0 for this phase, now measured as the audio position past
                // min.
                prevProgress = 0;
                while (grabber.getTimestamp() <= maxTimeStamp && grabber.getTimestamp() < lengthInTime) {

                    if (AppFlags.isVideoDeleteConversionProgress) {
                        break;
                    }
                    Frame f1;
                    try {
                        // Video frames are skipped; a null frame at the end of the stream makes
                        // the field access throw, and the catch ends the loop.
                        if ((f1 = grabber.grabFrame()).image != null)
                            continue;
                        recorder.record(f1);
                        AppFlags.vidProcess = 1;
                        processingFrame = grabber.getTimestamp() - min;
                    } catch (Exception e) {
                        break;
                    }
                    double percent = (double) processingFrame * 100 / totalVideoTime;

                    try {
                        percent = Double.parseDouble(String.format("%.1f", percent));
                    } catch (Exception e) {
                        percent = (int) percent;
                    }
                    inc = (int) percent;
                    if (prevProgress <= inc) {
                        AppFlags.progressVal = inc;
                        prevProgress = inc;
                    }
                }
                try {
                    grabber.stop();
                    grabber.release();
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (FrameGrabber.Exception e) {

        }
        if (inputAudioFile != null) {
            int tri = 0;
            long temFrameTimeStamp = 0;
            long ts = 0;
            // doneProcessing sums the audio span of finished passes, ts is the recorded length to
            // cover, and temFrameTimeStamp is where the current pass started.
            long doneProcessing = 0;
            boolean initialized = true;
            long durationInTimeStamp = 0;
            // The music track is replayed from its start position until it covers the recorded video
            while (true) {
                try {
                    // Each pass closes and reopens the music grabber, so reading restarts from the
                    // top of the track.
                    if (inputAudioFile != null && soundGrabber != null) {
                        soundGrabber.stop();
                        soundGrabber.release();
                        soundGrabber = null;
                        System.gc();
                    }
                } catch (FrameGrabber.Exception e) {
                }
                prepareSoundGrabber();
                try {
                    // musicPosition is in milliseconds and is compared against grabber
                    // microseconds; frames are read and dropped until the start is reached or more
                    // than ten null frames come in a row.
                    if (musicPosition > 0) {
                        tri = 0;
                        temFrameTimeStamp = 0;
                        while (true) {
                            if (musicPosition * 1000 > temFrameTimeStamp) {
                                temp = soundGrabber.grabFrame();
                                temFrameTimeStamp = soundGrabber.getTimestamp();
                                if (temp != null) {
                                    tri = 0;
                                } else {
                                    tri += 1;
                                    if (tri > 10) {
                                        break;
                                    }
                                }
                            } else {
                                break;
                            }
                        }
                    }
                    // Track length and target are taken once, on the first pass; ts is the
                    // recorder's current time, the length recorded so far.
                    if (initialized) {
                        durationInTimeStamp = soundGrabber.getLengthInTime();
                        ts = recorder.getTimestamp();
                        initialized = false;
                    }

                    int audioCounter = 0;
                    // A pass records while the audio written so far, finished passes plus this
                    // pass's span from temFrameTimeStamp, is within ts. Example: with a 25 s
                    // video, a 20 s track and musicPosition 5000, the first pass covers 5 s to 20
                    // s (15 s); the second restarts at 5 s and stops just past 15 s, bringing the
                    // total just past 25 s.
                    while ((soundGrabber.getTimestamp() + doneProcessing) - (temFrameTimeStamp) <= ts) {
                        try {
                            if (soundGrabber.getTimestamp() >= durationInTimeStamp || AppFlags.isVideoDeleteConversionProgress) {
                                break;
                            }
                            Frame f = soundGrabber.grabFrame();
                            if (f.image != null)
                                continue;
                            else {
                                recorder.record(f);
                            }
                        } catch (FrameRecorder.Exception e) {
                            // A recorder or grabber error releases the resources at once and ends
                            // this pass.
                            e.printStackTrace();
                            releaseResource();
                            break;
                        } catch (FrameGrabber.Exception e) {
                            e.printStackTrace();
                            releaseResource();
                            break;
                        } catch (Exception e) {
                            // Other exceptions, such as a null frame at the track's end, are
                            // tolerated twice; a third ends the pass.
                            audioCounter++;
                            if (audioCounter > 2)
                                break;
                        }
                    }

                    // This pass's span is added so the next pass knows how much is still missing. A
                    // pass that covered nothing, as from a start at or past the track's end, would
                    // only repeat, so it ends the music.
                    doneProcessing += (soundGrabber.getTimestamp() - temFrameTimeStamp);
                    if (doneProcessing <= ts && soundGrabber.getTimestamp() > temFrameTimeStamp && !AppFlags.isVideoDeleteConversionProgress)
                        continue;
                    else
                        break;

                } catch (Exception e) {
                    // A track that could not be opened has no length, and a recorder that could not
                    // be prepared no timestamp: either ends the music.
                    e.printStackTrace();
                    break;
                }

            }


        }

        try {
            // After a cancel, including a failed recorder setup, the partial output named in
            // AppFlags.strname is removed.
            if (AppFlags.isVideoDeleteConversionProgress)
                deleteFileFromSDCard(AppFlags.strname);
        } catch (Exception e) {

        }

        // A cancel can leave images in the queue that the consumer never took; they are freed
        // here.
        if (AppFlags.isVideoDeleteConversionProgress)
            iplBuffer.releaseQueue();
        AppFlags.isVideoConversionProgress = false;
        try {
            scanMediaCard();
        } catch (Exception e) {
        }
        final String NOTIFICATION_CHANNEL_ID = "my_channel_01";
        // The closing notification reports success or cancel and, when tapped, opens My Creations
        // with the main launcher as its parent.
        String mainTitle = getString(R.string.app_name);
        String con;
        if (AppFlags.isVideoDeleteConversionProgress)
            con = "Exporting video Cancel";
        else
            con = "Export Successful";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID).setSmallIcon(R.drawable.ic_launcher).setContentTitle("Color Video Effects, " + "Trim Video").setContentText(con);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, mainTitle, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(mChannel);
        }
        builder.setContentText(con).setProgress(0, 0, false);
        builder.setAutoCancel(true);
        Intent resultIntent = new Intent(this, ActivityMyCreations.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(ActivityMainLauncher.class);
        stackBuilder.addNextIntent(resultIntent);
        // From API 31 a pending intent must state its mutability, so FLAG_MUTABLE is added there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(resultPendingIntent);
        } else {
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(resultPendingIntent);
        }

        // Notification 1 is posted and then cancelled straight away; it is separate from the
        // foreground notification 4531.
        notificationManager.notify(1, builder.build());
        notificationManager.cancel(1);
        // releaseResource stops the recorder, which finishes the file, and resets AppFlags; the
        // scan after it therefore sees the completed file.
        releaseResource();
        try {
            scanMediaCard();
        } catch (Exception e) {
        }
    }


    /**
     * Output goes under Movies on API 30 and up, otherwise under the storage root. My Creations
     * lists this folder.
     */
    public static String outputDirPath() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.Q ?
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath()+"/CE_ColorVideoEffect"
                : Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_ColorVideoEffect";
    }

    /**
     * Builds the output path and prepares the recorder, plus the filter when an effect is chosen.
     * It must run after newW and newH are set and, with music, after prepareSoundGrabber, since it
     * reads the target size and the music channel count.
     */
    private void prepareRecorder() {
        // Each file is named by the current millisecond time.
        dir = new File(outputDirPath());
        if (!dir.exists())
            dir.mkdirs();
        outputVideoFile = dir.getAbsolutePath() + "/CE_Video_" + System.currentTimeMillis() + ".mp4";

        // strname is set before anything can fail, so a failed setup still names the file to
        // delete.
        AppFlags.strname = outputVideoFile;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(inputVideoFile);
                orientation = Short.parseShort(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                retriever.release();

            } catch (Exception e) {

            }
        }
        FFmpegFrameGrabber grabber = null;
        try {
            IplImage iplImage = null;
            OpenCVFrameConverter.ToIplImage converterToImage = new OpenCVFrameConverter.ToIplImage();
            grabber = new FFmpegFrameGrabber(inputVideoFile);
            grabber.start();
            // The first frame that converts to an image fixes the recorder size; frames that
            // convert to null, such as audio, are skipped, and a stream with no image throws.
            iplImage = converterToImage.convert(grabber.grab());
            while (iplImage == null) {
                Frame frame = grabber.grab();
                if (frame == null)
                    throw new FrameGrabber.Exception("No video frame in " + inputVideoFile);
                iplImage = converterToImage.convert(frame);
            }
            if (iplImage != null) {
                // Uses the same scaling as the producer, so the recorder size matches the frames
                // it receives.
                if (oldH != newH || oldW != newW) {
                    IplImage convertedImage = IplImage.create(newW, newH, iplImage.depth(), iplImage.nChannels());
                    opencv_imgproc.cvResize(iplImage, convertedImage);
                    iplImage = convertedImage;
                }
            }
            imageWidth = iplImage.width();
            imageHeight = iplImage.height();
            // Rotated videos are recorded with swapped dimensions
            if (orientation == 0 || orientation == 180) {
                if (!effectName.equalsIgnoreCase("None"))
                    filter = new FFmpegFrameFilter(new AppFlags().colorEffect(effectName), imageWidth, imageHeight);
                // Audio channels come from the music file when one is given, from the source video
                // for its own sound, and otherwise the recorder has no audio stream.
                if (inputAudioFile == null) {
                    if (isOrignalSound)
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight, grabber.getAudioChannels());
                    else
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight);
                } else {
                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight, soundGrabber.getAudioChannels());
                }

            } else {
                if (!effectName.equalsIgnoreCase("None"))
                    filter = new FFmpegFrameFilter(new AppFlags().colorEffect(effectName), imageHeight, imageWidth);
                if (inputAudioFile == null) {
                    if (isOrignalSound)
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth, grabber.getAudioChannels());
                    else
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth);
                } else {
                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth, soundGrabber.getAudioChannels());
                }

            }
            // Output is MPEG-4 video in an mp4 container at 3,500,000 bit/s and at
            // AppFlags.frameValue frames per second, truncated to an int.
            FFmpegLogCallback.set();
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            recorder.setFormat("mp4");
            recorder.setVideoBitrate(3500000);
            recorder.setFrameRate((int) AppFlags.frameValue);
            recorder.start();
        } catch (FrameRecorder.Exception e) {
            // Nothing can be written, so the export ends as a cancel does and reports no success.
            AppFlags.isVideoDeleteConversionProgress = true;
            e.printStackTrace();
        } catch (FrameGrabber.Exception e) {
            AppFlags.isVideoDeleteConversionProgress = true;
            e.printStackTrace();
        } finally {
            // The probe grabber is closed whether or not the setup worked.
            try {
                grabber.stop();
                grabber.release();
                grabber = null;
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the producer's grabber; a failure is only logged.
     */
    private void prepareImageGrabber() {
        try {
            imageGrabber = new FFmpegFrameGrabber(inputVideoFile);
            imageGrabber.start();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes everything the export holds and resets AppFlags, including the cancel flag, for the
     * next run. It can run twice, after an audio error and at the end; the isHeld check keeps a
     * second release from throwing on an unheld wake lock.
     */
    private void releaseResource() {
        try {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            if (inputAudioFile != null && soundGrabber != null) {
                soundGrabber.stop();
                soundGrabber.release();

            }
            garbageCollectMethod();

            try {

                if (recorder != null) {
                    // Stopping the recorder writes out the mp4 file.
                    recorder.stop();
                    recorder.release();
                }

            } catch (FrameRecorder.Exception e) {

            }

        } catch (FrameGrabber.Exception e) {

        }
        try {
            if (!effectName.equalsIgnoreCase("None") && filter != null)
                filter.stop();
        } catch (FrameFilter.Exception e) {
            e.printStackTrace();
        }
        AppFlags.isVideoConversionProgress = false;
        AppFlags.isVideoDeleteConversionProgress = false;
        // frameValue returns to 24 for the next export.
        AppFlags.frameValue=24;
        AppFlags.vidProcess = 0;
    }

    /**
     * Asks the media scanner to index the output so other apps can see it; the completion callback
     * clears isVideoConversionProgress.
     */
    private void scanMediaCard() {
        try {

            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{outputVideoFile}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    AppFlags.isVideoConversionProgress = false;

                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Opens the music track from its start; it runs once before the recorder and again for each
     * music pass.
     */
    private void prepareSoundGrabber() {
        try {
            soundGrabber = new FFmpegFrameGrabber(inputAudioFile);
            soundGrabber.start();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Stops the latest constructed instance.
     */
    public static void serviceClose() {
        servceobj.stopSelf();
    }

    /**
     * Removes the MediaStore row whose file path equals imgPath, deletes the file, then rescans
     * the path on a new thread so the media database drops any remaining entry.
     */
    private void deleteFileFromSDCard(String imgPath) {


        ContentResolver contentResolver = getContentResolver();
        String WHERE_CLAUSE = MediaStore.Video.Media.DATA + "=?";
        contentResolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, WHERE_CLAUSE, new String[]{imgPath});
        File fdelete = new File(imgPath);
        if (fdelete.exists()) {
            fdelete.delete();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaScannerConnection.scanFile(getApplicationContext(), new String[]{imgPath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {

                    }
                });
            }
        }).start();

    }

    static IplImage hsvThreshold(IplImage frame) {
        IplImage transformed = IplImage.create(frame.width(), frame.width(), frame.depth(), frame.nChannels());
        opencv_imgproc.cvCvtColor(frame, transformed, opencv_imgproc.CV_RGB2GRAY);
        return transformed;
    }

    private IplImage setOverlay(IplImage img) {
        IplImage img2 = cvLoadImage(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/imgg/img0001.png"));
        IplImage img3 = IplImage.create(img.height(), img.width(), img.depth(), img.nChannels());
        opencv_core.cvTranspose(img2, img3);
        opencv_core.cvCopy(img3, img);

        opencv_core.cvResetImageROI(img);
        return img;
    }

    /**
     * Only asks the runtime for a collection, which the runtime is free to ignore.
     */
    public void garbageCollectMethod() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    Runtime.getRuntime().gc();

                } catch (Exception e) {
                    System.gc();
                }
            } else {
                System.gc();
            }
        } catch (Exception e) {
            System.gc();
        }
    }

    /**
     * The channel has no importance and the notification minimum priority, so the foreground
     * notification the service needs stays quiet; tapping it opens ActivityProgressShow.
     */
    private void startMyOwnForeground() {
        String NOTIFICATION_CHANNEL_ID = "my_channel_01";
        String channelName = "My Background Service";
        NotificationChannel mChannel;
        mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        mChannel.setLightColor(Color.BLUE);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(mChannel);
        Intent notificationIntent = new Intent(this, ActivityProgressShow.class);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        }
        // Later builder calls replace earlier ones, so the title ends as "Color Video Effects" and
        // the icon as the drawable ic_launcher.
        Notification notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID).setContentIntent(pendingIntent).setSmallIcon(R.mipmap.ic_launcher).setContentTitle("SColor Video Effects").setContentText("Exporting Video...").setOngoing(true).setSmallIcon(R.drawable.ic_launcher).setContentTitle("Color Video Effects").setPriority(Notification.PRIORITY_MIN).setCategory(Notification.CATEGORY_SERVICE).build();
        startForeground(4531, notification);
    }

    // Overlay images are not loaded; always yields null.
    private IplImage cvLoadImage(File file) {
        return null;
    }
}
