package fr.evlevel.android.fbxosapi.requestdata;

/**
 * Sends a media URL (or a box path for photos) to a receiver. password is null for receivers
 * without one; position is the start offset.
 */
public class AirMediaData {
    public enum Action {
        start
    }

    public enum MediaType {
        video, photo
    }

    public Action action;
    public MediaType mediaType;
    public String media;
    public String password;
    public int position;

    public AirMediaData(Action action, MediaType mediaType, String media, String password, int position) {
        this.action = action;
        this.mediaType = mediaType;
        this.media = media;
        this.password = password;
        this.position = position;
    }
}
