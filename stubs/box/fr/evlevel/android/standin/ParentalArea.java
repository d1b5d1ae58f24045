package fr.evlevel.android.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Parental control: profiles (network controls) with their devices, temporary mode and pause
 * rules, and filters with their weekly planning. Modes are "allowed" or "denied".
 */
public class ParentalArea {
    public static class Profile {
        public long profileId;
        public String profileName;
        public String profileIcon;
        public List<String> macs = new ArrayList<>();
        public boolean override;
        public String overrideMode;
        /**
         * End of the temporary mode, in seconds since the epoch; 0 when it has none.
         */
        public long nextChange;
        public List<String> cdayranges = new ArrayList<>();
        public transient List<Rule> rules = new ArrayList<>();
    }

    public static class Rule {
        public long id;
        public String name;
        public boolean enabled;
        /**
         * Seconds since midnight.
         */
        public int startTime;
        public int endTime;
        public String mode;
        /**
         * From Monday, then the profile's custom days.
         */
        public List<Boolean> weekdays;
    }

    public static class Filter {
        public long id;
        public String desc;
        public List<String> macs = new ArrayList<>();
        public String schedulingMode = "planning";
        public transient Planning planning;
    }

    public static class Planning {
        public String[] mapping;
        /**
         * Slots per day.
         */
        public int resolution;
        public List<String> cdayranges = new ArrayList<>();
    }

    private final Box box;
    public final List<Profile> profiles = new ArrayList<>();
    public final List<Filter> filters = new ArrayList<>();
    private long mNextId = 1;

    public ParentalArea(Box box) {
        this.box = box;
        box.route("GET", "network_control/", request -> {
            JsonArray result = new JsonArray();
            for (Profile profile : profiles) {
                result.add(json(profile));
            }
            return result;
        });
        box.route("PUT", "network_control/{id}", request -> {
            Profile profile = profile(request.id("id"));
            JsonObject data = request.json();
            Profile changes = box.gson.fromJson(data, Profile.class);
            if (data.has("macs")) {
                profile.macs = changes.macs;
            }
            if (data.has("override")) {
                profile.override = changes.override;
                profile.overrideMode = changes.override ? changes.overrideMode : null;
                profile.nextChange = changes.override ? changes.nextChange : 0;
            }
            if (data.has("cdayranges")) {
                profile.cdayranges = changes.cdayranges;
            }
            return json(profile);
        });
        box.route("GET", "network_control/{id}/rules/", request -> profile(request.id("id")).rules);
        box.route("POST", "network_control/{id}/rules/", request -> {
            Profile profile = profile(request.id("id"));
            Rule rule = box.gson.fromJson(request.body, Rule.class);
            rule.id = mNextId++;
            profile.rules.add(rule);
            return rule;
        });
        box.route("PUT", "network_control/{id}/rules/{ruleId}", request -> {
            Profile profile = profile(request.id("id"));
            Rule rule = rule(profile, request.id("ruleId"));
            Rule changes = box.gson.fromJson(request.body, Rule.class);
            changes.id = rule.id;
            profile.rules.set(profile.rules.indexOf(rule), changes);
            return changes;
        });
        box.route("DELETE", "network_control/{id}/rules/{ruleId}", request -> {
            Profile profile = profile(request.id("id"));
            profile.rules.remove(rule(profile, request.id("ruleId")));
            return null;
        });

        box.route("GET", "parental/filter/", request -> {
            JsonArray result = new JsonArray();
            for (Filter filter : filters) {
                result.add(json(filter));
            }
            return result;
        });
        box.route("GET", "parental/filter/{id}/planning", request -> filter(request.id("id")).planning);
        box.route("PUT", "parental/filter/{id}/planning", request -> {
            Filter filter = filter(request.id("id"));
            Planning planning = box.gson.fromJson(request.body, Planning.class);
            // A day of slots for each weekday, then for each custom day range.
            if (planning.resolution <= 0 || planning.mapping == null
                    || planning.mapping.length != planning.resolution * (7 + planning.cdayranges.size())) {
                throw new Box.BoxError(400, "invalid_request", "The mapping does not fit the resolution and day ranges");
            }
            filter.planning = planning;
            return planning;
        });
    }

    /**
     * A profile with no devices, no temporary mode and no rule.
     */
    public Profile addProfile(String name) {
        synchronized (box) {
            Profile profile = new Profile();
            profile.profileId = mNextId++;
            profile.profileName = name;
            profiles.add(profile);
            return profile;
        }
    }

    /**
     * A filter of these devices, allowed all week, by half hours.
     */
    public Filter addFilter(String desc, String... macs) {
        synchronized (box) {
            Filter filter = new Filter();
            filter.id = mNextId++;
            filter.desc = desc;
            filter.macs = new ArrayList<>(Arrays.asList(macs));
            filter.planning = new Planning();
            filter.planning.resolution = 48;
            filter.planning.mapping = new String[7 * 48];
            Arrays.fill(filter.planning.mapping, "allowed");
            filters.add(filter);
            return filter;
        }
    }

    public Profile profile(long id) throws Box.BoxError {
        for (Profile profile : profiles) {
            if (profile.profileId == id) {
                return profile;
            }
        }
        throw new Box.BoxError(404, "noent", "No such profile");
    }

    public Filter filter(long id) throws Box.BoxError {
        for (Filter filter : filters) {
            if (filter.id == id) {
                return filter;
            }
        }
        throw new Box.BoxError(404, "noent", "No such filter");
    }

    private static Rule rule(Profile profile, long id) throws Box.BoxError {
        for (Rule rule : profile.rules) {
            if (rule.id == id) {
                return rule;
            }
        }
        throw new Box.BoxError(404, "noent", "No such rule");
    }

    private JsonObject json(Profile profile) {
        // A temporary mode ends at its time.
        if (profile.override && profile.nextChange > 0 && profile.nextChange <= Box.now()) {
            profile.override = false;
            profile.overrideMode = null;
            profile.nextChange = 0;
        }
        JsonObject json = box.gson.toJsonTree(profile).getAsJsonObject();
        JsonArray hosts = new JsonArray();
        for (String mac : profile.macs) {
            hosts.add(host(mac));
        }
        json.add("hosts", hosts);
        json.addProperty("current_mode", currentMode(profile));
        return json;
    }

    private JsonObject json(Filter filter) {
        JsonObject json = box.gson.toJsonTree(filter).getAsJsonObject();
        JsonArray names = new JsonArray();
        for (String mac : filter.macs) {
            JsonElement name = host(mac).get("primary_name");
            names.add(name != null ? name.getAsString() : mac);
        }
        json.add("hosts", names);
        json.addProperty("filter_state", plannedMode(filter.planning));
        return json;
    }

    /**
     * The temporary mode, else the first enabled rule of this time, else allowed.
     */
    private static String currentMode(Profile profile) {
        if (profile.override) {
            return profile.overrideMode;
        }
        LocalDateTime now = LocalDateTime.now();
        int day = now.getDayOfWeek().getValue() - 1;
        int second = now.toLocalTime().toSecondOfDay();
        for (Rule rule : profile.rules) {
            boolean today = rule.weekdays != null && day < rule.weekdays.size() && rule.weekdays.get(day);
            boolean inTime = rule.startTime <= rule.endTime
                    ? second >= rule.startTime && second < rule.endTime
                    : second >= rule.startTime || second < rule.endTime;
            if (rule.enabled && today && inTime) {
                return rule.mode;
            }
        }
        return "allowed";
    }

    private static String plannedMode(Planning planning) {
        LocalDateTime now = LocalDateTime.now();
        int slot = (now.getDayOfWeek().getValue() - 1) * planning.resolution
                + now.toLocalTime().toSecondOfDay() * planning.resolution / 86400;
        String mode = slot < planning.mapping.length ? planning.mapping[slot] : null;
        return mode != null ? mode : "allowed";
    }

    /**
     * The LAN host of this MAC address.
     */
    private JsonObject host(String mac) {
        for (JsonArray hosts : box.lan.hosts.values()) {
            for (JsonElement host : hosts) {
                if (host.getAsJsonObject().getAsJsonObject("l2ident").get("id").getAsString().equalsIgnoreCase(mac)) {
                    return host.getAsJsonObject();
                }
            }
        }
        // A device the box no longer sees is known by its address only.
        return LanArea.host("pub", mac, "", "other", "", false, null, 0);
    }
}
