/*
 * Uploads files, given as content Uris, to the box's upload websocket one at a time, with one
 * shared instance per uid. uploadFile queues an Upload with its Callback, then opens the socket if
 * it is closed or starts the next file if it is ready. Each file starts with an upload_start
 * request. When the reply accepts it, sendData streams the file in chunks on the main looper, and
 * the end of the stream sends upload_finalize. A finalize or cancel reply returns the state to
 * ready, and nextUpload takes the next queued file. mSocketState, the queue and the current-upload
 * fields are shared by main-looper send runs and listener callbacks, all under this instance's
 * lock.
 */
package fr.evlevel.android.fbxosapi;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import fr.evlevel.android.fbxosapi.entity.CommonResponse;
import fr.evlevel.android.fbxosapi.entity.OpenSessionResponse;
import fr.evlevel.android.fbxosapi.utils.DocumentUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.ByteString;

public class FileUploadWebSocket {

    private final static String TAG = "FileUploadWebSocket";

    // Maximum size of each data chunk sent on the socket
    private final static int UPLOAD_SEND_CHUNK_SIZE = 512000;

    /**
     * Keyed by getEvlevelUid; getInstance reads it and adds to it.
     */
    public static final HashMap<String, FileUploadWebSocket> instances = new HashMap<>();

    /**
     * There is one instance per Evlevel uid. Later calls with the same uid return it with its
     * first configuration and client.
     */
    public static FileUploadWebSocket getInstance(Context context, FbxConfiguration configuration) {
        FileUploadWebSocket instance = instances.get(configuration.getEvlevelUid());
        if (instance == null) {
            // The level is fixed when the client is built, so a later change to sLogs does not
            // change what this instance's client logs.
            HttpLoggingInterceptor.Level logLevel = EvlevelOsService.Factory.sLogs ? HttpLoggingInterceptor.Level.HEADERS : HttpLoggingInterceptor.Level.NONE;
            OkHttpClient okHttpClient = OkHttpClientFactory.createClient(context, configuration.getEvlevelUid(), logLevel);
            instance = new FileUploadWebSocket(context, okHttpClient, configuration);
            instances.put(configuration.getEvlevelUid(), instance);
        }
        return instance;
    }

    /**
     * Used to read file info and to open input streams through the content resolver.
     */
    public final Context mContext;
    /**
     * Send runs are posted to the main looper, while listener callbacks arrive on the socket's
     * threads. The synchronized methods share this instance's lock, which the callbacks and the
     * conflict answers take as well.
     */
    public Handler mHandler = new Handler(Looper.getMainLooper());
    public final OkHttpClient mOkHttpClient;
    public FbxConfiguration mConfiguration;
    /**
     * serializeNulls writes a null force as an explicit field. The naming policy maps requestId to
     * request_id, errorCode to error_code, fileSize to file_size and totalLen to total_len, for
     * both requests and replies.
     */
    public Gson mGson;

    /**
     * Set by openSocket. createUpload, finalizeUpload, cancelUpload and sendData all send on it,
     * so they need the socket to have been opened first.
     */
    public WebSocket mWebSocket;
    public WebSocketListener mSocketListener;
    /**
     * Pre-incremented for each request, so the first request id is 1.
     */
    public int mRequestIdCounter = 0;

    /**
     * Upload api can handle one upload transfer at a time
     */
    public SocketState mSocketState = SocketState.closed;

    /**
     * Used first in, first out: nextUpload removes index 0. Upload does not override equals, so
     * mCallbacks matches entries by instance.
     */
    public ArrayList<Upload> mUploadQueue = new ArrayList<>();
    public HashMap<Upload, Callback> mCallbacks = new HashMap<>();

    public Upload mCurrentUpload;
    public Callback mCurrentCallback;
    /**
     * Opened lazily by the first sendData run of a file. It is closed and nulled at end of stream,
     * in abort and in nextUpload.
     */
    public InputStream mFileReader;
    /**
     * Null until the server replies to upload_start, whether it accepts the file or reports a
     * conflict.
     */
    public UploadState mCurrentUploadState;
    /**
     * Running total of chunk sizes. Only the log lines read it.
     */
    public int mSentBytes;

    /**
     * Builds the Gson and the listener only. The socket is opened by the first uploadFile call.
     */
    public FileUploadWebSocket(Context context, OkHttpClient httpClient, FbxConfiguration configuration) {
        mContext = context;
        mOkHttpClient = httpClient;
        mConfiguration = configuration;

        mGson = new GsonBuilder()
                .serializeNulls()
                .disableHtmlEscaping()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();

        mSocketListener = new WebSocketListener() {

            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                // Locks the outer instance so these callbacks, which run on OkHttp threads, take
                // turns with the main-looper send runs.
                synchronized (FileUploadWebSocket.this) {
                    if (EvlevelOsService.Factory.sLogs)
                        EvlevelOsService.Factory.sLogger.d(TAG, "opened");
                    mSocketState = SocketState.ready;
                    // Files queued while the socket was opening start here.
                    nextUpload();
                }
            }

            @Override
            public void onMessage(final WebSocket webSocket, final String text) {
                synchronized (FileUploadWebSocket.this) {
                    if (EvlevelOsService.Factory.sLogs)
                        EvlevelOsService.Factory.sLogger.d(TAG, "<=== string message received: " + text);
                    final RequestResponse response = mGson.fromJson(text, RequestResponse.class);
                    if (response.success) {
                        switch (response.action) {
                            // The server accepted the file. The state is built with the file size
                            // from the reply, the caller is told, and sending starts at once.
                            case upload_start:
                                mSocketState = SocketState.uploading;
                                mCurrentUploadState = new UploadState(mCurrentUpload.getFileInfo(mContext).name, mCurrentUpload.destination, response.fileSize);
                                notifyUploadState(UploadState.State.uploading);
                                sendData();
                                break;
                            case upload_data:
                                // Data acknowledgements are dropped once the state has left
                                // uploading, for example after cancelUpload has set cancelling.
                                if (mCurrentUploadState != null && mSocketState == SocketState.uploading && response.result != null) {
                                    mCurrentUploadState.notifyProgress(response.result.totalLen, mCurrentUpload.getFileInfo(mContext).size);
                                    // Posts another send run. sendData also re-posts itself, and
                                    // its 1MB queue check together with the state check limits how
                                    // much is buffered.
                                    mHandler.post(mSendRunnable);
                                }
                                break;
                            case upload_finalize:
                                // Only acted on after finalizeUpload has set finalizing. A reply
                                // with complete false skips the complete notification but still
                                // moves on to the next file.
                                if (mSocketState == SocketState.finalizing) {
                                    if (response.result.complete) {
                                        if (EvlevelOsService.Factory.sLogs)
                                            EvlevelOsService.Factory.sLogger.d(TAG, "Upload complete");
                                        notifyUploadState(UploadState.State.complete);
                                    }
                                    mSocketState = SocketState.ready;
                                    nextUpload();
                                }
                                break;
                            case upload_cancel:
                                mSocketState = SocketState.ready;
                                nextUpload();
                                break;
                        }
                    }
                    else {
                        // On a conflict the state stays uploading, as createUpload set it, so
                        // nextUpload does nothing. Queued files wait until the caller calls
                        // resumeUpload or skipUpload on the state passed with the conflict
                        // notification.
                        if (response.action == Action.upload_start && response.errorCode == ErrorCode.destination_conflict) {
                            mCurrentUploadState = new UploadState(mCurrentUpload.getFileInfo(mContext).name, mCurrentUpload.destination, response.fileSize) {
                                @Override
                                public void resumeUpload(UploadState.Force mode) {
                                    synchronized (FileUploadWebSocket.this) {
                                        mSocketState = SocketState.ready;
                                        if (mode == UploadState.Force.resume) {
                                            // fileSize from the conflict reply becomes the offset
                                            // that sendData skips. With 300000, the first chunk
                                            // read starts at byte 300000 of the file.
                                            mCurrentUpload.resumeOffset = response.fileSize;
                                            // The state is set to ready first, and createUpload
                                            // then resends upload_start with the chosen force and
                                            // sets uploading again.
                                            createUpload(mCurrentUpload.destination, mCurrentUpload.getFileInfo(mContext).name, mCurrentUpload.getFileInfo(mContext).size, UploadState.Force.resume);
                                        }
                                        else {
                                            // resumeOffset keeps its current value, which is 0
                                            // unless an earlier resume set it.
                                            createUpload(mCurrentUpload.destination, mCurrentUpload.getFileInfo(mContext).name, mCurrentUpload.getFileInfo(mContext).size, UploadState.Force.overwrite);
                                        }
                                    }
                                }

                                @Override
                                public void skipUpload() {
                                    synchronized (FileUploadWebSocket.this) {
                                        // The file is reported complete without sending data, and
                                        // the next queued file starts.
                                        mSocketState = SocketState.ready;
                                        notifyUploadState(UploadState.State.complete);
                                        nextUpload();
                                    }
                                }
                            };
                            notifyUploadState(UploadState.State.conflict);
                        }
                        else {
                            // Other errors are parsed with the shared Gson. The state returns to ready
                            // and the next queued file starts.
                            OpenSessionResponse errorResponse = EvlevelOsService.Factory.gson.fromJson(text, new TypeToken<OpenSessionResponse>() {
                            }.getType());
                            mCurrentCallback.onError(errorResponse);
                            mSocketState = SocketState.ready;
                            nextUpload();
                        }
                    }
                }
            }

            // Binary frames from the server are ignored.
            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                synchronized (FileUploadWebSocket.this) {
                    if (EvlevelOsService.Factory.sLogs)
                        EvlevelOsService.Factory.sLogger.d(TAG, "closing: (" + code + ") " + reason);
                    // Queued files then wait until uploadFile finds the state closed and opens the
                    // socket again.
                    mSocketState = SocketState.closed;
                }
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                synchronized (FileUploadWebSocket.this) {
                    if (EvlevelOsService.Factory.sLogs)
                        EvlevelOsService.Factory.sLogger.d(TAG, "closed: (" + code + ") " + reason);
                    mSocketState = SocketState.closed;
                }
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                synchronized (FileUploadWebSocket.this) {
                    if (EvlevelOsService.Factory.sLogs)
                        EvlevelOsService.Factory.sLogger.e(TAG, "failure", t);

                    // The null check covers failures before any file has started.
                    if (mCurrentCallback != null)
                        mCurrentCallback.onFailure(new Exception(t));
                    // abort closes the reader and cancels the socket but keeps the queue. The next
                    // uploadFile reopens the socket, and onOpen starts the remaining queued files.
                    abort();
                }
            }
        };
    }

    /**
     * Requires mCurrentUploadState and mCurrentCallback to be set. The same UploadState object is
     * passed to onSuccess each time, with only its state changed.
     */
    public synchronized void notifyUploadState(UploadState.State state) {
        mCurrentUploadState.mState = state;
        mCurrentCallback.onSuccess(mCurrentUploadState);
    }

    /**
     * One shared instance, so a single removeCallbacks drops every pending post of it.
     */
    public final Runnable mSendRunnable = new Runnable() {
        @Override
        public void run() {
            sendData();
        }
    };

    /**
     * Upload a file. If connection is currently opening, it will be queued
     * and uploaded when connection status is ready
     */
    public synchronized void uploadFile(String destination, Uri file, Callback callback) {

        if (EvlevelOsService.Factory.sLogs)
            EvlevelOsService.Factory.sLogger.d(TAG, "Upload file " + file + " (state=" + mSocketState + ")");

        // Each call makes a new Upload, even for a Uri that is already queued, so each one keeps
        // its own callback.
        Upload upload = new Upload(destination, file);
        mUploadQueue.add(upload);
        mCallbacks.put(upload, callback);

        // In opening, uploading, finalizing or cancelling the file only waits in the queue, until
        // a later reply calls nextUpload.
        if (mSocketState == SocketState.closed)
            openSocket();
        else if (mSocketState == SocketState.ready)
            nextUpload();
    }

    public synchronized void abort() {
        if (EvlevelOsService.Factory.sLogs)
            EvlevelOsService.Factory.sLogger.d(TAG, "Abort upload");
        // Stops pending send runs before the reader they would read from is closed.
        mHandler.removeCallbacks(mSendRunnable);
        if (mFileReader != null) {
            try {
                mFileReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            finally {
                mFileReader = null;
            }
        }
        // cancel drops the connection without a close handshake, so the state is set to closed
        // here instead of by onClosed.
        if (mWebSocket != null && mSocketState != SocketState.closed) {
            mWebSocket.cancel();
            mSocketState = SocketState.closed;
        }
    }

    /**
     * Cancel all current and queued uploads
     */
    public synchronized void cancelAll() {
        // The queue is cleared first, so the cancel reply's nextUpload call finds nothing left to
        // start.
        mUploadQueue.clear();
        cancelUpload();
    }

    public final synchronized void nextUpload() {

        // Does nothing while another file is in progress or the socket is not open. It is called
        // again from onOpen and from the finalize, cancel, skip and error paths.
        if (mUploadQueue.isEmpty() || mSocketState != SocketState.ready)
            return;

        mCurrentUpload = mUploadQueue.remove(0);
        // The callback is taken out of the map, so it is held only in mCurrentCallback from now
        // on.
        mCurrentCallback = mCallbacks.remove(mCurrentUpload);
        mCurrentUploadState = null;
        // A cancelled or failed file can leave its send loop and stream behind. Both go, so this
        // file is read from its own start.
        mHandler.removeCallbacks(mSendRunnable);
        if (mFileReader != null) {
            try {
                mFileReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            finally {
                mFileReader = null;
            }
        }

        if (EvlevelOsService.Factory.sLogs)
            EvlevelOsService.Factory.sLogger.d(TAG, "Next upload : " + mCurrentUpload.file);

        // getFileInfo returns null when reading the file info throws SecurityException. The file
        // is then reported as failed, and the next one is started in a later main-looper run
        // instead of inside this call, with the state left at ready.
        if (mCurrentUpload.getFileInfo(mContext) != null) {
            // A null force is sent as an explicit null field because of serializeNulls.
            createUpload(mCurrentUpload.destination, mCurrentUpload.getFileInfo(mContext).name, mCurrentUpload.getFileInfo(mContext).size, null);
        }
        else {
            mCurrentCallback.onFailure(new Exception("Invalid file : " + mCurrentUpload.file));
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    nextUpload();
                }
            });
        }
    }

    public final synchronized void openSocket() {
        String url = mConfiguration.getApiUrl() + "ws/upload/";
        if (EvlevelOsService.Factory.sLogs)
            EvlevelOsService.Factory.sLogger.d(TAG, "Open socket : " + url);
        Request request = new Request.Builder().url(url).build();
        // Stays opening until onOpen sets ready. newWebSocket returns before the connection is
        // made.
        mSocketState = SocketState.opening;
        mWebSocket = mOkHttpClient.newWebSocket(request, mSocketListener);
    }

    public final synchronized void createUpload(String destination, String filename, long size, UploadState.Force force) {
        CreateUpload createUpload = new CreateUpload(++mRequestIdCounter);
        createUpload.dirname = destination;
        createUpload.filename = filename;
        createUpload.size = size;
        createUpload.force = force;
        String data = mGson.toJson(createUpload);
        // Set before the reply arrives, so nextUpload stays blocked while upload_start is pending.
        mSocketState = SocketState.uploading;
        if (EvlevelOsService.Factory.sLogs)
            EvlevelOsService.Factory.sLogger.d(TAG, "===> [" + mRequestIdCounter + "] Create upload : " + data);
        mWebSocket.send(data);
    }

    public final synchronized void finalizeUpload() {
        // Set before sending, so the finalize reply handler, which checks for finalizing, acts on
        // the reply.
        mSocketState = SocketState.finalizing;
        mWebSocket.send(mGson.toJson(new RequestData(Action.upload_finalize, ++mRequestIdCounter)));
        if (EvlevelOsService.Factory.sLogs) {
            if (mCurrentUpload != null) {
                DocumentUtils.FileInfo fileInfo = mCurrentUpload.getFileInfo(mContext);
                if (fileInfo != null) {
                    EvlevelOsService.Factory.sLogger.d(TAG, "===> [" + mRequestIdCounter + "] Finalize upload : " + fileInfo.name);
                }
            }
        }
    }

    public synchronized void cancelUpload() {
        mHandler.removeCallbacks(mSendRunnable);
        // Without an open socket there is no upload to cancel, and the state stays closed so the
        // next uploadFile opens the socket again.
        if (mSocketState == SocketState.closed) {
            return;
        }
        // cancelling stops sendData, whose state check fails, and makes upload_data replies be
        // ignored until the cancel reply sets ready.
        mSocketState = SocketState.cancelling;
        mWebSocket.send(mGson.toJson(new RequestData(Action.upload_cancel, ++mRequestIdCounter)));
        if (EvlevelOsService.Factory.sLogs) {
            if (mCurrentUpload != null) {
                DocumentUtils.FileInfo fileInfo = mCurrentUpload.getFileInfo(mContext);
                if (fileInfo != null) {
                    EvlevelOsService.Factory.sLogger.d(TAG, "===> [" + mRequestIdCounter + "] Cancel upload" + fileInfo.name);
                }
            }
        }
    }

    /**
     * Send the next chunk of the current upload's file to the websocket
     * connection, at most {@link #UPLOAD_SEND_CHUNK_SIZE} bytes, and post
     * itself again. When all the file data has been sent, then
     * {@link #finalizeUpload} is invoked.
     */
    public final synchronized void sendData() {
        // Do not buffer more than 1MB
        if (mWebSocket.queueSize() < 1024 * 1024 && mSocketState == SocketState.uploading) {
            // The stream is opened on the first run of each file. A resumed upload then skips the
            // bytes the server already holds.
            if (mFileReader == null) {
                try {
                    mFileReader = mContext.getContentResolver()
                            .openInputStream(mCurrentUpload.file);
                    if (mCurrentUpload.resumeOffset > 0) {
                        mFileReader.skip(mCurrentUpload.resumeOffset);
                    }
                } catch (IOException | SecurityException e) {
                    e.printStackTrace();
                    // The file cannot be read: the callback is told, and the cancel reply starts
                    // the next queued file.
                    mCurrentCallback.onFailure(e);
                    cancelUpload();
                    return;
                }
            }

            try {
                // A new buffer is allocated on each run. read may fill less than the chunk size,
                // and bytesRead bounds the chunk that is sent.
                byte[] buffer = new byte[UPLOAD_SEND_CHUNK_SIZE];
                int bytesRead = mFileReader.read(buffer);
                // The end of the stream ends the file. available() is not used, since a stream
                // may report 0 bytes before its end. The reader is closed and nulled so the next
                // upload opens its own stream, and then the upload is finalized.
                if (bytesRead == -1) {
                    if (EvlevelOsService.Factory.sLogs)
                        EvlevelOsService.Factory.sLogger.d(TAG, "Sent " + mSentBytes + " bytes");
                    // Pending runs are removed before the reader is nulled, so none reads from a
                    // closed stream.
                    mHandler.removeCallbacks(mSendRunnable);
                    mFileReader.close();
                    mFileReader = null;
                    finalizeUpload();
                }
                else {
                    // A file of 1,200,000 bytes is read in chunks of 512000, 512000 and 176000
                    // bytes on successive runs.
                    ByteString chunk = ByteString.of(buffer, 0, bytesRead);
                    mSentBytes += chunk.size();
                    mWebSocket.send(chunk);
                    if (EvlevelOsService.Factory.sLogs) {
                        if (mCurrentUpload != null) {
                            DocumentUtils.FileInfo fileInfo = mCurrentUpload.getFileInfo(mContext);
                            if (fileInfo != null) {
                                EvlevelOsService.Factory.sLogger.d(TAG, "===> [" + mRequestIdCounter + "] Send " + chunk.size() + " bytes (" + mSentBytes + "/" + fileInfo.size + ")");
                            }
                        }
                    }
                    // If the queue is above 1MB or the state has changed, the reposted run does
                    // nothing, and the next upload_data reply posts a new run.
                    mHandler.post(mSendRunnable);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A read error ends this file as a failure, and the cancel reply starts the next
                // queued file.
                mCurrentCallback.onFailure(e);
                cancelUpload();
            }
        }
    }

    /**
     * Gson writes and reads these by name, so the names are the action strings on the wire.
     */
    public enum Action {
        upload_start,
        upload_cancel,
        upload_finalize,
        upload_data,
    }

    /**
     * Normal path: closed, opening, ready, uploading, finalizing, then ready again. cancelling
     * returns to ready on the cancel reply, and abort or a close goes back to closed.
     */
    public enum SocketState {
        closed,
        opening,
        uploading,
        finalizing,
        ready,
        cancelling
    }

    /**
     * Filled by Gson from server replies, using the field names mapped by mGson.
     */
    public static class RequestResponse {
        public Action action;
        public boolean success;
        public ErrorCode errorCode;
        public int requestId;
        /**
         * Read from upload_start replies, both as the size for UploadState and, on a conflict, as
         * the resume offset.
         */
        public long fileSize;
        public Result result;

        private RequestResponse() {}

        /**
         * totalLen is read from upload_data replies for progress, and complete from
         * upload_finalize replies.
         */
        public static class Result {
            public long totalLen;
            public boolean complete;
        }
    }

    /**
     * Base request body. Gson serializes action and request_id, and CreateUpload adds its own
     * fields after them.
     */
    public static class RequestData {
        public final Action action;
        public final int requestId;
        public RequestData(Action action, int requestId) {
            this.action = action;
            this.requestId = requestId;
        }
    }

    /**
     * The upload_start request, sent by createUpload with the directory, file name, size and force
     * mode.
     */
    public static class CreateUpload extends RequestData {
        public String dirname;
        public String filename;
        public long size;
        public UploadState.Force force;
        public CreateUpload(int requestId) {
            super(Action.upload_start, requestId);
        }
    }

    /**
     * onSuccess is called for each state change reported through notifyUploadState. onError is
     * called for error replies other than a destination conflict, and onFailure for socket, read
     * and invalid-file errors.
     */
    public interface Callback {
        void onSuccess(UploadState uploadState);
        void onError(CommonResponse errorResponse);
        void onFailure(Exception error);
    }

    public static class Upload {
        private final String destination;
        private final Uri file;
        /**
         * Set only when the caller resumes after a conflict.
         */
        private long resumeOffset;

        private DocumentUtils.FileInfo fileInfo;

        public Upload(String destination, Uri file) {
            this.destination = destination;
            this.file = file;
        }

        /**
         * A result is cached once it is found. A SecurityException returns null without caching,
         * so the next call tries again.
         */
        public DocumentUtils.FileInfo getFileInfo(Context context) {
            if (fileInfo == null) {
                try {
                    fileInfo = DocumentUtils.getFileInfo(context, file);
                }
                catch (SecurityException e) {
                    if (EvlevelOsService.Factory.sLogs)
                        EvlevelOsService.Factory.sLogger.e(TAG, "Error getting file info", e);
                    return null;
                }
            }
            return fileInfo;
        }
    }
}
