package fr.evlevel.android.compagnon.photosync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The photo sync service. Nothing starts it yet; the app settings stop it before importing
 * preferences.
 */
public class PhotoSyncService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
