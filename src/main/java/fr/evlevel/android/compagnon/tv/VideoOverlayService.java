package fr.evlevel.android.compagnon.tv;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service that plays TV over other apps. Nothing starts it in this version; the settings
 * stop it before they restore a backup.
 */
public class VideoOverlayService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
