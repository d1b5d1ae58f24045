/*
 * Wraps Picasso for box images, with one wrapper cached per box uid. Factory.getInstance builds a
 * wrapper whose Picasso downloads through OkHttpClientFactory's client for that uid. initService
 * drops the current box's cached wrapper, so the next getInstance builds a new one. Every
 * loadImage variant goes through load, which turns a relative url into one under the box's API url
 * and applies an optional resize.
 */
package fr.evlevel.android.fbxosapi;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.util.HashMap;

import fr.evlevel.android.fbxosapi.entity.EvlevelFile;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Loads images from the box through its authenticated client. A url that is not absolute is
 * relative to the box's API url.
 */
public class EvlevelOsFileService {
    private final Picasso mPicasso;
    private final FbxConfiguration mConfiguration;

    private EvlevelOsFileService(Context context, FbxConfiguration configuration) {
        mConfiguration = configuration;
        Picasso.Builder builder = new Picasso.Builder(context.getApplicationContext());
        // Without a configuration Picasso keeps its default downloader, and load then passes urls
        // through unchanged.
        if (configuration != null) {
            OkHttpClient client = OkHttpClientFactory.createClient(context, configuration.getEvlevelUid(), HttpLoggingInterceptor.Level.NONE);
            builder.downloader(new OkHttp3Downloader(client));
        }
        mPicasso = builder.build();
    }

    public static class Factory {
        /**
         * Keyed by box uid. The null key holds the wrapper made without a configuration, which
         * HashMap allows.
         */
        private static final HashMap<String, EvlevelOsFileService> sInstances = new HashMap<>();

        public static synchronized void initService(Context context, FbxConfiguration current, String appName, boolean logs) {
            if (current != null) {
                // Code that already holds the old wrapper keeps using it. Only later getInstance
                // calls for this uid get a new wrapper with a new client.
                sInstances.remove(current.getEvlevelUid());
            }
        }

        public static synchronized EvlevelOsFileService getInstance(Context context, FbxConfiguration configuration) {
            String key = configuration != null ? configuration.getEvlevelUid() : null;
            EvlevelOsFileService service = sInstances.get(key);
            if (service == null) {
                service = new EvlevelOsFileService(context, configuration);
                sInstances.put(key, service);
            }
            return service;
        }
    }

    private RequestCreator load(String url, int width, int height) {
        String resolved = url;
        if (url != null && mConfiguration != null) {
            // resolve leaves an absolute url as it is and joins a relative one to the API url. It
            // returns null when the result cannot be parsed, and the raw url is used then.
            HttpUrl absolute = HttpUrl.get(mConfiguration.getApiUrl()).resolve(url);
            resolved = absolute != null ? absolute.toString() : url;
        }
        RequestCreator request = mPicasso.load(resolved);
        // A zero or negative value in either dimension means no resize. centerInside scales the
        // image to fit inside width by height and keeps its aspect ratio.
        if (width > 0 && height > 0) {
            request.resize(width, height).centerInside();
        }
        return request;
    }

    public void loadImage(String url, ImageView into, int width, int height) {
        load(url, width, height).into(into);
    }

    public void loadImage(String url, Target into, int width, int height) {
        load(url, width, height).into(into);
    }

    /**
     * A picture of a box file; innerPath names the part of the file to show, such as its "icon".
     */
    public void loadImage(EvlevelFile file, ImageView into, String innerPath, int size) {
        // For example, innerPath icon with size 64 requests dl/ followed by the file's path and
        // ?inner=icon, resized to fit inside 64 by 64.
        load("dl/" + file.path + "?inner=" + innerPath, size, size).into(into);
    }

    public void loadMetaImage(String url, MetaImageParams params, Object target, int width, int height) {
        // A target of any other type loads nothing.
        if (target instanceof ImageView) {
            loadImage(url, (ImageView) target, width, height);
        } else if (target instanceof Target) {
            loadImage(url, (Target) target, width, height);
        }
    }
}
