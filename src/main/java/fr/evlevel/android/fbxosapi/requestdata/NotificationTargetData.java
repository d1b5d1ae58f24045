package fr.evlevel.android.fbxosapi.requestdata;

import java.util.List;

import fr.evlevel.android.fbxosapi.entity.NotificationTarget;

/**
 * The app as a receiver of the box's push messages. Null fields are not sent.
 */
public class NotificationTargetData {
    public String id;
    public String name;
    public NotificationTarget.OsType type;
    public List<NotificationTarget.Subscription> subscriptions;
    /**
     * The push service's registration token of this device.
     */
    public String token;
}
