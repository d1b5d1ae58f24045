package fr.evlevel.android.fbxosapi;

/**
 * The state of one file upload, handed to the upload's callback at each step. After a conflict,
 * the state that comes with it resumes, overwrites or skips the upload.
 */
public class UploadState {
    public enum State {
        uploading, complete, conflict
    }

    /**
     * How an upload goes on over a file of the same name: from its end, or over it.
     */
    public enum Force {
        resume, overwrite
    }

    public final String mFileName;
    public final String mDestination;
    public final long mFileSize;
    public State mState;
    public long mSentSize;
    public long mTotalSize;

    public UploadState(String fileName, String destination, long fileSize) {
        mFileName = fileName;
        mDestination = destination;
        mFileSize = fileSize;
    }

    /**
     * Told of each acknowledged chunk, on the socket's thread.
     */
    public interface OnProgressListener {
        void onProgress(UploadState state);
    }

    public OnProgressListener mOnProgressListener;

    public void notifyProgress(long sentSize, long totalSize) {
        mSentSize = sentSize;
        mTotalSize = totalSize;
        if (mOnProgressListener != null) {
            mOnProgressListener.onProgress(this);
        }
    }

    public void resumeUpload(Force mode) {
    }

    public void skipUpload() {
    }
}
