package fr.evlevel.android.fbxosapi.requestdata;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import fr.evlevel.android.fbxosapi.entity.DownloadTask;
import fr.evlevel.android.fbxosapi.utils.DocumentUtils;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okio.BufferedSink;
import okio.Okio;

/**
 * Request bodies that change a download task, and the file part that adds one from a file.
 */
public class DownloadTaskData {

    /**
     * Builds the multipart part of a .torrent or .nzb file. The content is read through the
     * ContentResolver when the request is sent, so a read error fails the request itself.
     */
    public static MultipartBody.Part createFilePart(Context context, final Uri uri, final String mime) {
        final ContentResolver resolver = context.getContentResolver();
        RequestBody body = new RequestBody() {
            private byte[] mContent;

            @Override
            public MediaType contentType() {
                return MediaType.parse(mime);
            }

            @Override
            public long contentLength() throws IOException {
                return content().length;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                sink.write(content());
            }

            private byte[] content() throws IOException {
                if (mContent == null) {
                    InputStream in = resolver.openInputStream(uri);
                    if (in == null) {
                        throw new FileNotFoundException(uri.toString());
                    }
                    try {
                        mContent = Okio.buffer(Okio.source(in)).readByteArray();
                    } finally {
                        in.close();
                    }
                }
                return mContent;
            }
        };

        // The document's display name, else the last segment of the URI.
        DocumentUtils.FileInfo info = DocumentUtils.getFileInfo(context, uri);
        return MultipartBody.Part.createFormData("download_file", info != null && info.name != null ? info.name : uri.getLastPathSegment(), body);
    }

    public static class Status {
        public DownloadTask.Status status;

        public Status(DownloadTask.Status status) {
            this.status = status;
        }
    }

    /**
     * stopRatio is in hundredths: 150 stops seeding at a ratio of 1.5.
     */
    public static class Ratio {
        public int stopRatio;

        public Ratio(int stopRatio) {
            this.stopRatio = stopRatio;
        }
    }
}
