package fr.evlevel.android.fbxosapi.entity;

/**
 * A file operation running on the box. Byte counts cover the whole task (totalBytes*) or the
 * file being processed (currBytes*); eta is in seconds.
 */
public class FileTask {
    public enum Type {
        rm, archive, extract, cp, mv
    }

    public enum State {
        queued, running, paused, done, failed
    }

    public enum Error {
        none
    }

    public long id;
    public Type type;
    public State state;
    public Error error;
    public int nfiles;
    public int nfilesDone;
    public long currBytes;
    public long currBytesDone;
    public long totalBytes;
    public long totalBytesDone;
    public long eta;
}
