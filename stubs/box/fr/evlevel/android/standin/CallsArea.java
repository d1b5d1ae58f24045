package fr.evlevel.android.standin;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The box's call log, and the apps it pushes its events to (notification targets, one store for
 * every area). A push is not sent anywhere: it is kept in {@link #pushes}, with the token of the
 * target it is for, as the push service would get it.
 */
public class CallsArea {
    public static class Call {
        public long id;
        public String number;
        public String name;
        /**
         * missed, accepted or outgoing.
         */
        public String type;
        /**
         * Seconds since the epoch.
         */
        public long datetime;
        /**
         * Seconds.
         */
        public int duration;
        @SerializedName("new")
        public boolean isNew;
        public long contactId;
        public long lineId;
    }

    public static class Target {
        public String id;
        public String name;
        public String type;
        public long lastUse;
        public List<String> subscriptions = new ArrayList<>();
        public String token;
    }

    public static class Push {
        public final String token;
        public final Map<String, String> data;

        Push(String token, Map<String, String> data) {
            this.token = token;
            this.data = data;
        }
    }

    private final Box box;
    /**
     * Newest first, as the box lists them.
     */
    public final List<Call> calls = new ArrayList<>();
    /**
     * By id (the app's uuid).
     */
    public final Map<String, Target> notificationTargets = new LinkedHashMap<>();
    public final List<Push> pushes = new ArrayList<>();
    private long mNextId = 1;

    public CallsArea(Box box) {
        this.box = box;
        box.route("GET", "call/log/", request -> calls);
        box.route("PUT", "call/log/{id}", request -> {
            Call call = call(request.id("id"));
            JsonObject data = request.json();
            if (data.has("new")) {
                call.isNew = data.get("new").getAsBoolean();
            }
            return call;
        });
        box.route("DELETE", "call/log/{id}", request -> {
            calls.remove(call(request.id("id")));
            return null;
        });

        box.route("GET", "notif/targets/{id}", request -> target(request.param("id")));
        box.route("POST", "notif/targets/", request -> {
            Target target = box.gson.fromJson(request.body, Target.class);
            if (target.id == null || notificationTargets.containsKey(target.id)) {
                throw new Box.BoxError(400, "invalid_request", "Missing or existing target id");
            }
            target.lastUse = Box.now();
            notificationTargets.put(target.id, target);
            return target;
        });
        box.route("PUT", "notif/targets/{id}", request -> {
            Target target = target(request.param("id"));
            Target changes = box.gson.fromJson(request.body, Target.class);
            if (changes.name != null) {
                target.name = changes.name;
            }
            if (request.json().has("subscriptions")) {
                target.subscriptions = changes.subscriptions;
            }
            if (changes.token != null) {
                target.token = changes.token;
            }
            target.lastUse = Box.now();
            return target;
        });
        box.route("DELETE", "notif/targets/{id}", request -> {
            notificationTargets.remove(target(request.param("id")).id);
            return null;
        });
    }

    private Call call(long id) throws Box.BoxError {
        for (Call call : calls) {
            if (call.id == id) {
                return call;
            }
        }
        throw new Box.BoxError(404, "noent", "No such call");
    }

    private Target target(String id) throws Box.BoxError {
        Target target = notificationTargets.get(id);
        if (target == null) {
            throw new Box.BoxError(404, "noent", "No such notification target");
        }
        return target;
    }

    /**
     * A call the phone line saw, put first in the log.
     */
    public Call addCall(String number, String name, String type, boolean isNew, long datetime, int duration) {
        synchronized (box) {
            Call call = new Call();
            call.id = mNextId++;
            call.number = number;
            call.name = name;
            call.type = type;
            call.isNew = isNew;
            call.datetime = datetime;
            call.duration = duration;
            calls.add(0, call);
            return call;
        }
    }

    /**
     * Someone calls and nobody answers: a new missed call, pushed to the targets that follow the
     * phone.
     */
    public Call ring(String number, String name) {
        synchronized (box) {
            Call call = addCall(number, name, "missed", true, Box.now(), 0);
            Map<String, String> data = new HashMap<>();
            data.put("type", "phone");
            data.put("event", "missed_call");
            data.put("data", box.gson.toJson(call));
            push("phone", data);
            return call;
        }
    }

    /**
     * Sends a message to every target subscribed to the subscription, naming this box.
     */
    public void push(String subscription, Map<String, String> data) {
        synchronized (box) {
            for (Target target : notificationTargets.values()) {
                if (target.subscriptions != null && target.subscriptions.contains(subscription)) {
                    Map<String, String> message = new HashMap<>(data);
                    message.put("box_id", box.uid);
                    pushes.add(new Push(target.token, message));
                }
            }
        }
    }
}
