/*
 * Downloads episodes one at a time from a queue persisted through EpisodesRepository, as an
 * Android service that is both started and bound. The shared static list mList holds the queue,
 * and only its head is downloaded. startDownload spawns a thread running process, which fetches
 * the server list, resumes into a .tmp file with an HTTP Range request, and renames the finished
 * file to .nk4. Pause, cancel and startNext stop that thread through the volatile interrupt flag,
 * and the thread then calls onDownloadInterrupt to requeue, pause or cancel the item. Progress and
 * results go to a notification and to the registered Callback objects, always posted to the main
 * looper.
 */
package mx.ralririo.services.downloads;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import mx.ralririo.MainPage;
import mx.ralririo.NekoPage;
import mx.ralririo.R;
import mx.ralririo.SplashPage;
import mx.ralririo.classes.InfoVideos;
import mx.ralririo.classes.RalriRio;
import mx.ralririo.common.Utils;
import mx.ralririo.common.utils.Log;
import mx.ralririo.common.utils.network.NetworkUtils;
import mx.ralririo.core.db.EpisodesRepository;
import mx.ralririo.core.models.DownloadSummary;
import mx.ralririo.core.models.EpisodeInfo;
import mx.ralririo.services.notification.IntentService;
import mx.ralririo.sync.RESTResponse;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class DownloadService extends IntentService {


    /**
     * The notification buttons broadcast these actions and mReceiver matches them
     * case-insensitively, so both strings must stay built on the same prefix.
     */
    public static final String ACTION_REMOTE_GENERIC = Utils.buildPkgString("download.");
    public static final String ACTION_REMOTE_PLAYPAUSE = ACTION_REMOTE_GENERIC + "PlayPause";
    public static final String ACTION_REMOTE_CANCEL = ACTION_REMOTE_GENERIC + "Cancel";
    private static final String TAG = "DownloadService";
    /**
     * Static, so every service instance and the nested Client share it; each notification loop
     * iterates it inside synchronized (mCallbacks) on the main thread.
     */
    private final static ArrayList<Callback> mCallbacks = new ArrayList<>();
    /**
     * Only index 0 is ever downloaded. Finished, failed and cancelled entries are moved to the end
     * so the next item comes up. It is created in onCreate as a CopyOnWriteArrayList, whose
     * iterators walk a snapshot, so the download thread and UI calls can change it while another
     * loop is reading it.
     */
    private static List<DownloadSummary> mList;
    private final IBinder mBinder = new LocalBinder();
    /**
     * In milliseconds; progress is reported at most this often from inside the read loop.
     */
    private static final int UPDATE_THRESHOLD = 300;//time between updates ui
    /**
     * Set by initNotification from the current downloadId, and used by every progress, done and
     * error notice for that item.
     */
    private int notificationId;
    /**
     * Set true by the download thread and cleared by completion, error and cancel. pause leaves it
     * true, which is how onDownloadInterrupt tells a pause from a cancel.
     */
    private volatile boolean isDownloading;
    /**
     * Read by the download thread after each chunk and after each attempt. pause and cancel set
     * it, while startDownload and resume clear it before a new thread starts.
     */
    private volatile boolean interrupt = false;
    private Thread downloadThread;
    private PowerManager.WakeLock wakeLock;
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotificationManager;
    /**
     * The body of every download thread, which works only on the current head of mList. It loops
     * over attempts, and each pass fetches the server list again, downloads from
     * servers[serverIndex] into a .tmp file and, when the file reaches the expected size, finishes
     * the item and starts the next one.
     */
    private final Runnable process = new Runnable() {

        @Override
        public void run() {
            DownloadSummary current = getCurrentItem();
            if (current != null) {
                isDownloading = true;
                // retryCount counts failed attempts, and the loop stops at 3; isOK marks a
                // finished file; serverIndex picks which server of the fetched list is tried.
                int retryCount = 0;
                boolean isOK = false;
                int serverIndex = 0;
                initNotification(current.downloadId);

                // Held however long the download takes; released once the attempts end.
                wakeLock.acquire();
                // The file name is the md5 helper's result for the zero-padded number and the
                // title without colons; for example number 7 and title "Title: Part" give "07 -
                // Title Part".
                String md5 = Utils.md5(String.format("%02d - %s", current.number, current.title.replace(":", "")));
                // An item with no folder takes the DOWNLOADS_PATH preference, or the external
                // storage root, and the choice is saved so later attempts and cancels find the
                // same temp file.
                if (current.path == null || current.path.isEmpty()) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NekoPage.getAppContext());
                    current.path = prefs.getString("DOWNLOADS_PATH", Environment.getExternalStorageDirectory().toString());
                    mEpisodeRepository.addOrUpdateUser(current);
                }
                // The app-specific files folder under that root is created first, so that
                // FileOutputStream can open the temp file there.
                String path1 = current.path + File.separator + "Android" + File.separator + "data" + File.separator + getPackageName() + File.separator + "files";
                int totalFound = 0;

                File root = new File(path1);
                if (!root.exists()) {
                    root.mkdirs();
                }
                // The temp file survives pauses and failed attempts, and its length is the offset
                // the next attempt resumes from.
                String path = current.path + File.separator + "Android" + File.separator + "data" + File.separator + getPackageName() + File.separator + "files" + File.separator + md5 + ".tmp";
                File outputFile = new File(path);
                while (!interrupt) {
                    // These are reset for every attempt; count holds the byte count of the last
                    // read.
                    int downloadPorcent = 0;
                    int count;
                    // set when this attempt's failure is already counted
                    boolean failed = false;
                    // time elapsed since the last progress update
                    long timeUpdate = 0L;

                    RESTResponse resp;
                    List<InfoVideos> infoVideos;
                    // Indeterminate bar with no buttons while the server list is fetched.
                    showProgressNotify(current.title, "Obteniendo servidores", false, false, false);
                    // The source and episode number go in the POST body as key/value pairs,
                    // together with the user token.
                    resp = NetworkUtils.restQuery("https://ralririo.mx/api/v1/GetEpisodes/", SplashPage.getUserToken(NekoPage.getAppContext()),
                            "POST", "Source", current.source, "Number", current.number + "");
                    // Only a failed reply whose message is exactly "150" switches to the second
                    // source: its text is wrapped in square brackets, the item is flagged
                    // isFromJK, and the result is parsed the same way.
                    if (!resp.isSuccess() && resp.getMessage().equals("150")) {
                        String jksource = NetworkUtils.grabSource("https://jkanime.net/doc/source/" + current.source + "/" + current.number + "/?a=1");
                        current.isFromJK = true;
                        infoVideos = RalriRio.getInstancia().getVideoNeko("[" + jksource + "]", current);
                    } else {
                        infoVideos = RalriRio.getInstancia().getVideoNeko(resp.getMessage(), current);
                    }

                    // An empty server list ends the attempt loop at once. retryCount 3 makes the
                    // code below mark the item as an error and report it.
                    if (infoVideos == null || infoVideos.size() == 0) {
                        // The count is set to 3 rather than incremented, so the error branch after
                        // the loop fires without further attempts.
                        retryCount = 3;
                        break;
                    }
                    // serverIndex is kept within the list size by the modulo in the failure
                    // branch.
                    if (serverIndex < infoVideos.size()) {
                        BufferedOutputStream bout = null;
                        FileOutputStream out = null;
                        try {
                            try {
                                boolean exists = false;
                                showProgressNotify(current.title, "Preparando Descarga", false, false, false);
                                // A redirect-type server is a page that names the video, as the player reads it.
                                InfoVideos video = infoVideos.get(serverIndex);
                                URL url = new URL(video.getUriType() == InfoVideos.URI_REDIRECT ? NetworkUtils.getRedirectUrl(video.getVideoUri().toString()) : video.getVideoUri().toString());
                                HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
                                showProgressNotify(current.title, "Preparando archivo", false, false, false);
                                // The partial file from earlier attempts, if any, sets the first
                                // byte asked for, so a paused item continues where it stopped.
                                exists = outputFile.exists();

                                int resumeLength = exists ? (int) outputFile.length() : 0;
                                httpConnection.setRequestProperty("Range", "bytes=" + resumeLength + "-");

                                // The response code is read after connect, and only a 206 answer
                                // keeps the resume offset.
                                httpConnection.connect();
                                // A server that ignores Range answers the whole file (not 206): it
                                // then replaces the partial file instead of being appended to it.
                                if (httpConnection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL)
                                    resumeLength = 0;
                                showProgressNotify(current.title, "Obteniendo información", false, false, false);
                                // For a 206 answer this is only the remaining part; -1 when the
                                // server sends no length.
                                totalFound = httpConnection.getContentLength();
                                InputStream inputStream = httpConnection.getInputStream();

                                // The file is opened in append mode only when resuming; otherwise
                                // it is truncated and written from byte 0.
                                BufferedInputStream bin = new BufferedInputStream(inputStream);
                                if (resumeLength != 0)
                                    out = new FileOutputStream(outputFile, true);
                                else
                                    out = new FileOutputStream(outputFile);
                                bout = new BufferedOutputStream(out, 1024);

                                // 1 KB reads; bout buffers the same size, so writes reach the file
                                // about once per chunk.
                                byte[] data = new byte[1024];
                                // timeCount stays at the attempt start, so the speed is an average
                                // over the whole attempt. lastUpdate moves with each progress
                                // report.
                                long lastUpdate = System.currentTimeMillis();
                                long timeCount = System.currentTimeMillis();
                                int speedBytes = 0;
                                // When resuming, the partial length is added back to get the full
                                // size; for example 80,000,000 bytes on disk plus a 206 length of
                                // 120,000,000 gives 200,000,000.
                                if (resumeLength <= 0) {
                                    showProgressNotify(current.title, "Iniciando descargando", false, true, false);
                                    Log.d(TAG, "Iniciando descarga");
                                } else {
                                    showProgressNotify(current.title, "Reanudando descargando", false, true, false);
                                    Log.d(TAG, "Reanudando descarga");
                                    totalFound += resumeLength;
                                }
                                SimpleDateFormat dt = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
                                Log.d(TAG, "Tamaño: " + totalFound);
                                Log.d(TAG, "Descargado: " + resumeLength);
                                Log.d(TAG, "Inicio: " + dt.format(new Date(timeCount)));
                                // read returns -1 at end of stream, which ends the loop; a 0-byte
                                // read just loops again.
                                while ((count = bin.read(data)) >= 0) {
                                    bout.write(data, 0, count);
                                    resumeLength += count;
                                    speedBytes += count;
                                    // The chunk just read is written before the flag is checked,
                                    // so the temp file holds every byte read and the next resume
                                    // starts after it.
                                    if (interrupt)
                                        break;
                                    // timeUpdate is computed at the end of each pass, so the first
                                    // report comes at least 300 ms after the connection opens.
                                    if (timeUpdate >= UPDATE_THRESHOLD) {
                                        // The latest chunk is left out of the byte count for the
                                        // speed.
                                        double progressSpeed = getDownloadSpeed(timeCount, speedBytes - count);
                                        // Integer percent of the full size, 0 while the size is
                                        // unknown. For example, 50,000,000 of 200,000,000 bytes
                                        // is 50,000,000 / 2,000,000 = 25.
                                        downloadPorcent = totalFound >= 100 ? resumeLength / (totalFound / 100) : 0;
                                        // Stored on the item as well as sent to callbacks, so a UI
                                        // that reads the list later sees the last values.
                                        current.downloadPorcent = downloadPorcent;
                                        current.downloadSpeed = progressSpeed;
                                        onDownloadUpdate(current);
                                        // Speed is in bytes per millisecond, so remaining bytes
                                        // divided by it gives milliseconds, then seconds. For
                                        // example, 150,000,000 bytes left at 500.0 gives 300,000
                                        // ms, which is 300 s. At speed 0 it is -1, which the
                                        // notification shows as still calculating.
                                        long secondsLeft = progressSpeed > 0 ? (long) ((totalFound - resumeLength) / progressSpeed) / 1000 : -1L;

                                        updateNotification(current, downloadPorcent, secondsLeft);
                                        lastUpdate = System.currentTimeMillis();
                                    }
                                    timeUpdate = System.currentTimeMillis() - lastUpdate;
                                }
                                // A server that sends no length (-1): the whole file is what has
                                // arrived when the stream ends.
                                if (httpConnection.getContentLength() < 0 && !interrupt)
                                    totalFound = resumeLength;
                                Log.d(TAG, "Termino: " + dt.format(new Date(System.currentTimeMillis())));
                                // Flushed here so the file length checked after the try matches
                                // the bytes written.
                                bout.flush();
                            } catch (Exception ex) {
                                // A failed attempt that was not caused by pause or cancel is
                                // counted, switches server and reports the retry. An interrupted
                                // one is not counted, because the stream is expected to break
                                // then.
                                ex.printStackTrace();
                                if (!interrupt) {
                                    retryCount++;
                                    failed = true;
                                    // the next try takes the next server, after the last the first
                                    serverIndex = (serverIndex + 1) % infoVideos.size();
                                    onDownloadFailed(current, retryCount);
                                }
                            }
                        } catch (Throwable t) {
                            // Anything that escapes the inner catch, including a throw from its
                            // handler, lands here. The streams are closed and the same completion
                            // check as the normal path runs before the throwable is rethrown,
                            // ending the thread.
                            if (bout != null) {
                                try {
                                    bout.close();
                                    // A file whose length equals the expected total counts as
                                    // finished; a paused or broken stream leaves it short.
                                    if (outputFile.length() == totalFound) {
                                        String path2 = current.path + "/Android/data/" + getPackageName() + "/files/";
                                        File notTmp = new File(path2, md5 + ".nk4");
                                        // The .nk4 name marks the finished file; if renaming
                                        // fails, the item keeps its .tmp file and its state.
                                        boolean success = outputFile.renameTo(notTmp);
                                        if (success) {
                                            current.status = 4;
                                            current.path = notTmp.getAbsolutePath();
                                            mEpisodeRepository.addOrUpdateUser(current);
                                            current.downloadPorcent = 100;
                                            FFmpegMediaMetadataRetriever mmr = new FFmpegMediaMetadataRetriever();
                                            mmr.setDataSource(notTmp.getAbsolutePath());
                                            String durationMs = mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION);
                                            // Duration metadata is in milliseconds and the frame
                                            // time in microseconds, hence the * 1000; for example
                                            // 1,440,000 ms gives a frame at 720,000,000 µs.
                                            Bitmap b = mmr.getFrameAtTime(
                                                    Long.parseLong(durationMs) / 2 * 1000,
                                                    FFmpegMediaMetadataRetriever.OPTION_CLOSEST_SYNC); // frame from the middle of the video

                                            // Saved in the disk cache under the video path, which
                                            // doneNotification then loads as the large icon.
                                            NekoPage.getImageLoader().getDiskCache().save(notTmp.getAbsolutePath(), b);

                                            b.recycle();
                                            mmr.release();
                                            // Moving the finished item to the end makes the next
                                            // queued entry the head for startDownload.
                                            mList.remove(current);
                                            mList.add(current);
                                            doneNotification(current);
                                            if (mEpisodeRepository.setFavoriteAnime(current)) {
                                                onDownloadComplete(current, notTmp.getAbsolutePath(), true);
                                            } else {
                                                onDownloadComplete(current, notTmp.getAbsolutePath(), false);
                                            }
                                        }
                                    }
                                } catch (IOException ioe) {
                                    // ignored, the original error is rethrown below
                                }
                            }
                            if (out != null) {
                                try {
                                    out.close();
                                } catch (IOException ioe) {
                                    ioe.printStackTrace();
                                }
                            }
                            // The original throwable propagates after cleanup, so this thread does
                            // no further attempts.
                            throw t;
                        }
                        // Normal end of an attempt: the stream ended, the reader was interrupted,
                        // or the inner catch recorded a failure.
                        if (bout != null) {
                            try {
                                bout.close();
                                if (outputFile.length() == totalFound) {
                                    String path2 = current.path + "/Android/data/" + getPackageName() + "/files/";
                                    File notTmp = new File(path2, md5 + ".nk4");
                                    boolean success = outputFile.renameTo(notTmp);
                                    if (success) {
                                        // isOK makes the check after this block leave the attempt
                                        // loop without a further pass.
                                        isOK = true;
                                        current.status = 4;
                                        current.path = notTmp.getAbsolutePath();
                                        mEpisodeRepository.addOrUpdateUser(current);
                                        current.downloadPorcent = 100;
                                        FFmpegMediaMetadataRetriever mmr = new FFmpegMediaMetadataRetriever();
                                        mmr.setDataSource(notTmp.getAbsolutePath());
                                        String durationMs = mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION);
                                        Bitmap b = mmr.getFrameAtTime(
                                                Long.parseLong(durationMs) / 2 * 1000,
                                                FFmpegMediaMetadataRetriever.OPTION_CLOSEST_SYNC); // frame from the middle of the video

                                        NekoPage.getImageLoader().getDiskCache().save(notTmp.getAbsolutePath(), b);

                                        b.recycle();
                                        mmr.release();
                                        // Counters are reset after a success; the loop ends at
                                        // once anyway because isOK is set.
                                        retryCount = 0;
                                        serverIndex = 0;
                                        mList.remove(current);
                                        mList.add(current);
                                        doneNotification(current);
                                        // The repository call's result is passed to the callbacks
                                        // as isFav. onDownloadComplete clears isDownloading and
                                        // starts the next item from this thread.
                                        if (mEpisodeRepository.setFavoriteAnime(current)) {
                                            onDownloadComplete(current, notTmp.getAbsolutePath(), true);
                                        } else {
                                            onDownloadComplete(current, notTmp.getAbsolutePath(), false);
                                        }
                                    }
                                } else {
                                    // A short file that was not caused by a pause or cancel, nor
                                    // counted already as a failed attempt, counts as one. The next
                                    // pass asks for servers again and resumes from the partial file.
                                    if (!interrupt && !failed)
                                        retryCount++;
                                }
                            } catch (IOException ioe) {
                                // A failure to close the file counts as a failed attempt.
                                retryCount++;
                            }
                        }
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                            }
                        }
                    }
                    // A pass ends the loop once retryCount reaches 3 or the file is finished;
                    // otherwise the next pass asks for servers again.
                    if (retryCount >= 3 || isOK) {
                        break;
                    }
                }
                if (!interrupt) {
                    // A retry count of exactly 3 with no success marks the item as an error with
                    // no path, moves it to the end and starts the next item through
                    // onDownloadError. An interrupted thread skips this and lets
                    // onDownloadInterrupt decide.
                    if (retryCount == 3 && !isOK) {
                        current.status = 3;//Error
                        current.path = "";
                        mEpisodeRepository.addOrUpdateUser(current);
                        mList.remove(current);
                        mList.add(current);
                        onDownloadError(current);
                    }
                }
            }
            // Released on every exit path that returns normally, including interrupted ones.
            wakeLock.release();
            // Pause, cancel and startNext all end here: the thread has stopped writing, so
            // onDownloadInterrupt can safely change the queue and the temp file.
            if (interrupt) {
                onDownloadInterrupt(current.downloadId);
            }
        }
    };
    private DownloadSummary newDownload;
    private EpisodesRepository mEpisodeRepository = null;
    private Handler mainHandler;
    /**
     * Handles the buttons on the progress notification: play/pause toggles on the current
     * interrupt state, and cancel acts on the current head.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if (action != null) {
                if (action.equalsIgnoreCase(DownloadService.ACTION_REMOTE_PLAYPAUSE)) {
                    if (!interrupt)
                        pause();
                    else
                        resume();
                } else if (action.equalsIgnoreCase(DownloadService.ACTION_REMOTE_CANCEL)) {
                    cancel(getCurrentItem());
                }
            }
        }
    };

    /**
     * The cast only works for a binder returned by onBind in this process.
     */
    public static DownloadService getService(IBinder binder) {
        return ((LocalBinder) binder).getService();
    }

    @Override
    public IBinder onBind(Intent intent) {

        return mBinder;
    }

    /**
     * Requeues an item that is not complete and is neither downloading (1) nor queued (2), so in
     * practice a cancelled or failed one. It becomes status 2 and goes to the front when nothing
     * is downloading, or to the end behind a running download.
     */
    public void retryDownload(DownloadSummary download) {
        if (download.status != 4) {
            {
                if (mList.contains(download) && (download.status != 2 && download.status != 1)) {
                    download.downloadPaused = true;
                    download.status = 2;
                    mEpisodeRepository.addOrUpdateUser(download);
                    mList.remove(download);
                    DownloadSummary current = getCurrentItem();
                    if (current != null) {
                        if (current.status != 1) {
                            // At the front, checkNextDownload sees it as the head with status 2,
                            // switches it to 1 and starts it.
                            mList.add(0, download);
                        } else {
                            mList.add(download);
                        }
                    } else {
                        mList.add(download);
                    }
                    mainHandler.post(() -> {
                        synchronized (mCallbacks) {
                            for (Callback cb : mCallbacks) {
                                cb.onDownloadUpdateUI();
                            }
                        }
                    });
                    // When a download is already running, the item waits its turn in the queue
                    // instead.
                    if (!isDownloading)
                        startDownload();
                }

            }
        }
    }

    /**
     * Adds an episode to the queue, or re-adds it. An existing entry with the same id is removed
     * but keeps its downloadId. The new entry is placed after as many entries as have status 1 or
     * 2, and starts at once if nothing is downloading.
     */
    public void addEpisodeToDownload(EpisodeInfo episodeInfo) {
        int downloadId = -1;
        if (mList != null && mList.size() > 0) {
            // Removing inside the loop is allowed because the iterator of the CopyOnWriteArrayList
            // walks a snapshot.
            for (DownloadSummary downloadSummary : mList) {
                if (downloadSummary.id == episodeInfo.id) {
                    downloadId = downloadSummary.downloadId;
                    mList.remove(downloadSummary);
                    break;
                }
            }
        }
        DownloadSummary download = new DownloadSummary(episodeInfo);
        // Any episode whose status is not 1 is added as paused.
        if (episodeInfo.status != 1) {
            download.downloadPaused = true;
        }
        // Whether the entry is already present is decided by DownloadSummary's equals.
        if (!mList.contains(download)) {
            // For example, a queue with statuses 1, 2, 2, 4 counts 3, so the new item goes in at
            // index 3, after the active and queued ones.
            int pos = 0;
            if (mList.size() > 0) {
                for (DownloadSummary downloadSummary : mList) {
                    if (downloadSummary != null) {
                        if (downloadSummary.status == 1 && downloadSummary.status != 4) {
                            pos += 1;
                        }
                        if (downloadSummary.status == 2 && downloadSummary.status != 4) {
                            pos += 1;
                        }
                    }
                }
            }
            mList.add(pos, download);
            if (downloadId == -1) {
                // A new item takes the list size after insertion, minus one; for example, becoming
                // the fifth entry gives id 4.
                download.downloadId = mList.size() - 1;
            } else {
                download.downloadId = downloadId;
            }
            if (!isDownloading)
                startDownload();
        }
    }

    /**
     * Linear search by downloadId; returns null when no entry matches.
     */
    public DownloadSummary getDownloadById(int downloadId) {
        for (DownloadSummary download : mList) {
            if (download.downloadId == downloadId)
                return download;
        }
        return null;
    }

    /**
     * Called on the download thread after it stops, and by cancel when no thread runs. It acts
     * only if the head is still the item that was interrupted, and chooses among three outcomes: a
     * startNext switch, a pause, or a cancel.
     */
    private void onDownloadInterrupt(int downloadId) {
        DownloadSummary download = getCurrentItem();
        if (download != null) {
            if (download.downloadId == downloadId) {
                // newDownload is set only by startNext(). The requested item moves to index 0,
                // the interrupted item goes back to the queue right after it as status 2, and the
                // queue restarts.
                if (newDownload != null) {
                    // The interrupted item keeps its temp file, so it resumes later from where it
                    // stopped.
                    download.status = 2;//Agregado a la cola.
                    mEpisodeRepository.addOrUpdateUser(download);
                    download.downloadPaused = true;
                    mList.remove(download);
                    if (newDownload != null) {
                        int pos = mList.indexOf(newDownload);
                        if (pos != 0) {
                            mList.remove(newDownload);
                            mList.add(0, newDownload);
                        }
                    }
                    // Index 1 puts the interrupted item right behind the requested one;
                    // newDownload is cleared so the next interrupt is not treated as a switch.
                    mList.add(1, download);

                    errorNotification(mBuilder, notificationId, download.title, "La descarga fue agregada a cola por el usuario.");

                    isDownloading = false;
                    newDownload = null;
                    startDownload();
                } else {
                    // pause does not clear isDownloading, so a true value here means a pause: the
                    // item stays at the head with its temp file and the notification offers
                    // Resume.
                    if (isDownloading) {
                        download.downloadPaused = true;
                        showProgressNotify(download.title, "La descarga a sido pausada.", true, true, true);
                    } else {
                        // The cancel path, reached because cancel() clears isDownloading first.
                        // The temp file is deleted, the item is reset to status 0 with no path and
                        // moved to the end, and the queue continues.
                        String md5 = Utils.md5(String.format("%02d - %s", download.number, download.title)
                                .replace(":", ""));
                        File currentTemp = new File(download.path + "/Android/data/" + getPackageName() + "/files/", md5 + ".tmp");
                        if (currentTemp.exists()) {
                            currentTemp.delete();
                        }
                        download.status = 0;
                        download.path = "";
                        mEpisodeRepository.addOrUpdateUser(download);
                        // The head is removed by index; its equality with download was checked
                        // above through downloadId.
                        mList.remove(0);
                        mList.add(download);
                        onDownloadCanceled(download);
                        // startDownload only starts the new head if it has status 1 or 2.
                        startDownload();
                    }
                }
            }
        }
    }

    /**
     * The id matches the one initNotification gives the same item, so errorNotification replaces
     * its progress notice.
     */
    private void onDownloadCanceled(DownloadSummary download) {
        errorNotification(new NotificationCompat.Builder(this, "NK_CHANNEL_DOWNL"), download.downloadId + 9486, download.title, "La descarga a sido cancelada por el usuario.");
        mainHandler.post(() -> {
            synchronized (mCallbacks) {
                for (Callback cb : mCallbacks) {
                    cb.onDownloadCanceled(download.downloadId);
                }
            }
        });
    }

    /**
     * Clears isDownloading before startDownload, since checkNextDownload does nothing while it is
     * set.
     */
    private void onDownloadComplete(DownloadSummary download, String path, boolean isFav) {
        isDownloading = false;
        mainHandler.post(() -> {
            synchronized (mCallbacks) {
                for (Callback cb : mCallbacks) {
                    cb.onDownloadComplete(download.downloadId, path, isFav);
                }
            }
        });
        startDownload();
    }

    /**
     * Reuses the progress builder and id, so the error replaces the progress notice.
     */
    private void onDownloadError(DownloadSummary download) {
        isDownloading = false;
        errorNotification(mBuilder, notificationId, download.title, "Se ha cancelado la descarga debido a un problema.");
        mainHandler.post(() -> {
            synchronized (mCallbacks) {
                for (Callback cb : mCallbacks) {
                    cb.onDownloadError(download.downloadId);
                }
            }
        });
        startDownload();
    }

    /**
     * Only reports the retry; the attempt loop carries on with the next server, so nothing new is
     * started here.
     */
    private void onDownloadFailed(DownloadSummary download, int retryCount) {
        showProgressNotify(download.title, "Error detectado, cambiado servidor...", true, false, false);
        mainHandler.post(() -> {
            synchronized (mCallbacks) {
                for (Callback cb : mCallbacks) {
                    cb.onDownloadFailed(download.downloadId, retryCount);
                }
            }
        });
    }

    /**
     * The callback receives the item's stored percent and speed, as the thread last set them.
     */
    private void onDownloadUpdate(DownloadSummary download) {
        mainHandler.post(() -> {
            synchronized (mCallbacks) {
                for (Callback cb : mCallbacks) {
                    cb.onDownloadUpdate(download.downloadId, download.downloadPorcent, download.downloadSpeed);
                }
            }
        });
    }

    /**
     * The thread is started only when the head is ready. isDownloading is set by the thread itself
     * once it runs.
     */
    private void startDownload() {
        if (checkNextDownload()) {
            interrupt = false;
            downloadThread = new Thread(process);
            downloadThread.start();
        }
    }

    /**
     * Returns the average speed in bytes per millisecond since timeCount, rounded half-up to two
     * decimals.
     */
    private double getDownloadSpeed(long timeCount, long totalBytes) {
        double speed;
        try {
            // For example, 2,000,000 bytes over 4,000 ms gives 2,000,000 * 1000 / 4000 / 1000 =
            // 500.00. With zero elapsed time the result is Infinity or NaN, which BigDecimal
            // rejects, so the catch returns 0.
            speed = totalBytes * 1000.0f / (System.currentTimeMillis() - timeCount) /
                    1000.0f;
            BigDecimal bd = new BigDecimal(speed);
            bd = bd.setScale(2, RoundingMode.HALF_UP);
            speed = bd.doubleValue();
        } catch (Exception e) {
            speed = 0;
        }
        return speed;
    }

    /**
     * Returns null on an empty queue.
     */
    private DownloadSummary getCurrentItem() {
        if (mList.size() > 0) {
            return mList.get(0);
        }
        return null;
    }

    /**
     * Returns true only when nothing is downloading and the head is status 1 or 2. A queued head
     * is promoted to 1 and saved. Any other head status stops the queue until an item is moved to
     * the front.
     */
    private boolean checkNextDownload() {
        if (!isDownloading) {
            DownloadSummary down = getCurrentItem();
            if (down != null) {
                if (down.status == 1) {
                    down.downloadPaused = false;
                    mainHandler.post(() -> {
                        synchronized (mCallbacks) {
                            for (Callback cb : mCallbacks) {
                                cb.onDownloadUpdateUI();
                            }
                        }
                    });
                    return true;
                } else if (down.status == 2) {
                    down.downloadPaused = false;
                    down.status = 1;
                    mEpisodeRepository.addOrUpdateUser(down);
                    mainHandler.post(() -> {
                        synchronized (mCallbacks) {
                            for (Callback cb : mCallbacks) {
                                cb.onDownloadUpdateUI();
                            }
                        }
                    });
                    return true;
                } else if (down.status == 3) {//Error

                }
            }
        }
        return false;
    }

    /**
     * Must run before any other notification method, because it sets notificationId,
     * mNotificationManager and mBuilder; process calls it first for each item.
     */
    private void initNotification(int downloadId) {
        notificationId = downloadId + 9486;
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        final String mChannel = "NK_CHANNEL_DOWNL";
        // Notification channels exist only from Android O; creating the same channel again does
        // not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(mChannel, "Progreso de descarga", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Muestra el porcentaje de descarga de los episodios.");
            channel.setShowBadge(false);
            mNotificationManager.createNotificationChannel(channel);
        }
        mBuilder = new NotificationCompat.Builder(this, mChannel);
        // Ongoing, so the user cannot swipe the progress notice away while the item is active.
        mBuilder.setOngoing(true);

        mBuilder
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_stat_nklogo);
    }

    /**
     * isPaused removes the bar, and otherwise the bar is indeterminate. lastAction adds Pause or
     * Resume, chosen by the interrupt flag, plus Cancel. cancelBeforeNotify removes the old notice
     * first.
     */
    private void showProgressNotify(String title, String body, boolean isPaused, boolean lastAction, boolean cancelBeforeNotify) {
        if (cancelBeforeNotify) {
            mNotificationManager.cancel(notificationId);
        }
        mBuilder
                .clearActions()
                .setContentTitle(title)
                .setContentText(body);

        if (isPaused) {
            mBuilder.setProgress(0, 0, false);
        } else {
            mBuilder.setProgress(0, 0, true);
        }

        if (lastAction) {
            // Both PendingIntents use request code 0 but have different actions, so the system
            // keeps them apart; FLAG_UPDATE_CURRENT refreshes them if they already exist.
            final PendingIntent pIntentPlayPause = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_REMOTE_PLAYPAUSE), PendingIntent.FLAG_UPDATE_CURRENT);
            final PendingIntent pIntentCancel = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_REMOTE_CANCEL), PendingIntent.FLAG_UPDATE_CURRENT);
            if (!interrupt)
                mBuilder.addAction(R.drawable.ic_popup_pause, "Pausar", pIntentPlayPause);
            else
                mBuilder.addAction(R.drawable.ic_popup_play, "Reanudar", pIntentPlayPause);
            mBuilder.addAction(R.drawable.ic_popup_cancel, "Cancelar", pIntentCancel);
        }
        mBuilder.setColor(NekoPage.getAppResources().getColor(R.color.colorAccent));
        // Posting under the same id replaces the previous notice for this item.
        mNotificationManager.notify(notificationId, mBuilder.build());
    }

    /**
     * Skipped once interrupted, so a late update cannot overwrite the paused notice.
     */
    private void updateNotification(DownloadSummary download, int progress, long seconds) {
        if (interrupt) {
            return;
        }
        mBuilder.setProgress(100, progress, false);
        mBuilder.setContentInfo(progress + "%");
        mBuilder.setColor(NekoPage.getAppResources().getColor(R.color.colorAccent));
        // -1 means no speed yet. More than 60 s shows whole minutes, truncated, so 119 s reads as
        // 1 minute; 60 s or less shows seconds.
        if (seconds == -1L) {
            mBuilder
                    .setContentText("Calculando tiempo restante...")
                    .setContentTitle(download.title);
        } else if (seconds > 60) {
            mBuilder
                    .setContentText((((int) (seconds / 60)) + " minutos restantes."))
                    .setContentTitle(download.title);
        } else {
            mBuilder
                    .setContentText((seconds + " segundos restantes."))
                    .setContentTitle(download.title);
        }

        //Display the notification
        mNotificationManager.notify(notificationId, mBuilder.build());
    }

    /**
     * Turns the progress notice into a tappable "complete" notice that opens MainPage for the
     * episode.
     */
    private void doneNotification(DownloadSummary d) {
        mNotificationManager.cancel(notificationId);
        // d.path is the .nk4 path by now, and the middle frame was saved in the disk cache under
        // that key just before.
        Bitmap largeIcon = NekoPage.getImageLoader().loadImageSync(d.path);
        int w = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width) + 49;
        int h = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        largeIcon.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] bytes = stream.toByteArray();
        // The icon is round-tripped through PNG bytes and then scaled; only the decoded copy is
        // recycled.
        Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        Bitmap resize = Bitmap.createScaledBitmap(bmp, w, h, false);
        bmp.recycle();

        EpisodeInfo episode = new EpisodeInfo(d.title, d.image, d.source, d.number);

        Intent notificationIntent = new Intent(this, MainPage.class)
                .putExtras(episode.toBundle())
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // notificationId as request code keeps each item's content intent separate.
        PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder
                .clearActions()
                .setAutoCancel(true)
                .setLargeIcon(resize)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_stat_nklogo)
                .setContentTitle(d.title)
                .setContentInfo("")
                .setColor(NekoPage.getAppResources().getColor(R.color.colorAccent))
                .setContentText("Descarga completa!")
                .setTicker("Descarga completa!")
                .setProgress(0, 0, false)
                .setOngoing(false);
        mNotificationManager.notify(notificationId, mBuilder.build());
    }

    /**
     * Takes its own builder and id so the cancel path can post without the shared progress
     * builder.
     */
    private void errorNotification(NotificationCompat.Builder builder, int id, String title, String msg) {
        mNotificationManager.cancel(id);
        builder
                .clearActions()
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_stat_nklogo)
                .setContentTitle(title)
                .setColor(NekoPage.getAppResources().getColor(R.color.colorAccent))
                .setContentText(msg)
                .setTicker("Error")
                .setContentInfo("")
                .setProgress(0, 0, false)
                .setOngoing(false);
        mNotificationManager.notify(id, builder.build());
    }

    //******PUBLIC METHODS******
    public boolean isDownloading() {
        return isDownloading;
    }

    /**
     * Sets the flag first so the thread stops after its current chunk. The Thread interrupt also
     * wakes a thread blocked in a call that responds to interruption.
     */
    public void pause() {
        interrupt = true;
        if (downloadThread != null)
            downloadThread.interrupt();
        downloadThread = null;
    }

    /**
     * Only acts after pause. A new thread runs process from the start, which fetches servers again
     * and resumes from the temp file.
     */
    public void resume() {
        if (interrupt) {
            DownloadSummary current = getCurrentItem();
            if (current != null) {
                current.downloadPaused = false;
                showProgressNotify(current.title, "Reanudando...", false, false, true);
            }
            interrupt = false;
            downloadThread = new Thread(process);
            downloadThread.start();
        }
    }

    /**
     * newDownload must be set before the current item is cancelled so that onDownloadInterrupt
     * requeues it instead of deleting it.
     */
    public void startNext(DownloadSummary download) {
        // Going through cancel makes the running thread call onDownloadInterrupt, which then sees
        // newDownload.
        this.newDownload = download;
        cancel(getCurrentItem());
    }

    /**
     * Throws if pos is out of range, since it indexes the list directly.
     */
    public void cancel(int pos) {
        DownloadSummary download = mList.get(pos);
        if (download != null) {
            cancel(download);
        }
    }

    /**
     * The current item with a running thread is interrupted, and the thread itself then calls
     * onDownloadInterrupt. Without a thread (paused) it is cancelled directly. Another item is cancelled only
     * when queued (status 2): its temp file is deleted and it moves to the end.
     */
    public void cancel(DownloadSummary download) {
        // Items are matched by downloadId, not by identity.
        DownloadSummary current = getCurrentItem();
        if (current != null) {
            if (current.downloadId == download.downloadId) {
                // A running thread is stopped, and onDownloadInterrupt runs on it afterwards.
                if (downloadThread != null) {
                    cancel();
                } else {
                    isDownloading = false;
                    onDownloadInterrupt(current.downloadId);
                }
            } else {
                if (download.status == 2) {
                    String md5 = Utils.md5(String.format("%02d - %s", download.number, download.title)
                            .replace(":", ""));
                    File currentTemp = new File(download.path + "/Android/data/" + getPackageName() + "/files/", md5 + ".tmp");
                    if (currentTemp.exists()) {
                        currentTemp.delete();
                    }
                    download.status = 0;
                    download.path = "";
                    mEpisodeRepository.addOrUpdateUser(download);
                    mList.remove(download);
                    mList.add(download);
                    onDownloadCanceled(download);
                }
            }
        }
    }

    /**
     * Clearing isDownloading here makes onDownloadInterrupt take the cancel path instead of the
     * pause path.
     */
    private void cancel() {
        interrupt = true;
        isDownloading = false;
        downloadThread.interrupt();
        downloadThread = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All callback deliveries are posted through this handler so listeners run on the main
        // thread.
        mainHandler = new Handler(Looper.getMainLooper());
        final IntentFilter filter = new IntentFilter();
        // Highest priority, so this receiver is among the first to see these broadcasts.
        filter.setPriority(Integer.MAX_VALUE);
        filter.addAction(ACTION_REMOTE_PLAYPAUSE);
        filter.addAction(ACTION_REMOTE_CANCEL);
        filter.addAction(NekoPage.SLEEP_INTENT);
        registerReceiver(mReceiver, filter);

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // Partial wake lock, which keeps the CPU running with the screen off; it is acquired
            // per item by process.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RalriRio:downloadWakeLock");
        }
        Log.d(TAG, "onCreate");

        mEpisodeRepository = EpisodesRepository.get(this);
        Log.d(TAG, "Obteniendo Lista de Descargas");
        // The queue is rebuilt from the repository each time the service is created, and
        // downloading starts at once if it is not empty.
        mList = new CopyOnWriteArrayList<>(mEpisodeRepository.getEpisodesInQueue());
        if (mList.size() > 0) {
            startDownload();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with the registration in onCreate.
        unregisterReceiver(mReceiver);
    }

    /**
     * Duplicates are ignored, so one listener gets each event once.
     */
    public synchronized void addCallback(Callback cb) {
        if (!mCallbacks.contains(cb)) {
            mCallbacks.add(cb);
        }
    }

    public synchronized void removeCallback(Callback cb) {
        mCallbacks.remove(cb);
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, and onCreate then
     * reloads the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }

    /**
     * Returns the service object itself, so clients in this process call its methods directly.
     */
    private class LocalBinder extends Binder {
        DownloadService getService() {
            return DownloadService.this;
        }
    }

    /**
     * Every method is called on the main thread through mainHandler.
     */
    public interface Callback {
        void onDownloadReady(List<DownloadSummary> down);

        void onDownloadUpdate(int downloadId, int percent, double speed);

        void onDownloadComplete(int downloadId, String path, boolean isFav);

        void onDownloadCanceled(int downloadId);

        void onDownloadError(int downloadId);

        void onDownloadUpdateUI();

        void onDownloadFailed(int downloadId, int retries);
    }

    /**
     * Connects a component to the service and reports the bound instance through its own Callback.
     */
    public static class Client {
        private final Context mContext;
        private final Callback mCallback;
        private boolean mBound = false;

        public Client(Context context, Callback callback) {
            if (context == null || callback == null) {
                throw new IllegalArgumentException(
                        "Context and callback can't be null");
            }
            mContext = context;
            mCallback = callback;
        }

        private static Intent getServiceIntent(Context context) {
            return new Intent(context, DownloadService.class);
        }

        private static void startService(Context context) {
            context.startService(getServiceIntent(context));
        }

        private static void stopService(Context context) {
            context.stopService(getServiceIntent(context));
        }

        public static void restartService(Context context) {
            stopService(context);
            startService(context);
        }

        public interface Callback {
            void onConnected(DownloadService service);

            void onDisconnected();
        }

        /**
         * Starting before binding keeps the service alive after all clients unbind; calling
         * connect twice without disconnect throws.
         */
        void connect() {
            if (mBound)
                throw new IllegalStateException("already connected");
            startService(mContext);
            mBound = mContext.bindService(getServiceIntent(mContext), mServiceConnection, Context.BIND_AUTO_CREATE);
        }

        /**
         * mBound is cleared before unbinding so a late onServiceConnected is ignored.
         */
        void disconnect() {
            if (!mBound)
                return;
            mBound = false;
            mContext.unbindService(mServiceConnection);
        }

        private final ServiceConnection mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection that arrives after disconnect is dropped.
                if (!mBound)
                    return;
                DownloadService service = DownloadService.getService(binder);
                if (service != null) {
                    mCallback.onConnected(service);
                }
                // Once connected, every registered service callback receives the current queue
                // through onDownloadReady.
                if (mList != null) {
                    synchronized (mCallbacks) {
                        for (DownloadService.Callback cb : mCallbacks) {
                            cb.onDownloadReady(mList);
                        }
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Called when the service process dies, not on unbind; the client must call
                // connect again.
                mBound = false;

                mCallback.onDisconnected();
            }
        };
    }
}
