/*
 * Serves the connection, rate-history and Wi-Fi routes of a simulated box from Gson objects that
 * the constructor builds and registers with Box.route. The connection/ handler draws a sample from
 * sine and cosine curves of the time, or zero rates while "state" is not "up". It appends that
 * sample to the rate history only when its time is later than the newest sample. It also adds rate
 * times the seconds elapsed since the previous read to the byte counters, so the totals grow only
 * across reads. The rrd/ handler accepts only the "net" database and returns the history samples
 * whose time falls inside the requested range, ends included. A PUT to wifi/config/ that carries
 * "enabled" reruns applyWifi, which marks each radio active or disabled and each BSS active,
 * disabled or phy_stopped from the global switch and from the BSS's shared or own params.
 */
package fr.evlevel.android.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The box's state: its system details and expansion modules, the internet connection (status,
 * fibre or DSL line, log, rate history) and the Wi-Fi access points with their BSS, which the
 * Wi-Fi switch turns on and off. (LTE and powerline networks are in SettingsArea.)
 */
public class StateArea {
    private final Box box;
    /**
     * Details added to system/ (uptime is worked out on each read).
     */
    public final JsonObject system = new JsonObject();
    /**
     * connection/: "state" (up, down, ...) and "media" (ftth, xdsl) may be changed; rates and
     * byte counts follow the rate history.
     */
    public final JsonObject status = new JsonObject();
    public final JsonObject ftth = new JsonObject();
    public final JsonObject xdsl = new JsonObject();
    /**
     * Connection log entries, newest first.
     */
    public final JsonArray logs = new JsonArray();
    /**
     * Wi-Fi radios {id, name, config {band}, status {state}} and their BSS.
     */
    public final JsonArray accessPoints = new JsonArray();
    public final JsonArray bss = new JsonArray();
    public boolean wifiEnabled = true;
    /**
     * Rate samples {time, rate_down, rate_up} in bytes per second, oldest first.
     */
    public final List<JsonObject> rates = new ArrayList<>();

    private final long mStarted = Box.now();
    private long mLastRead = mStarted;

    public StateArea(Box box) {
        this.box = box;
        long now = mStarted;

        system.addProperty("firmware_version", "4.7.3");
        system.addProperty("mac", "F4:CA:E5:A1:B2:C3");
        system.addProperty("serial", "812201T1234567");
        system.addProperty("temp_cpu", 58);
        system.addProperty("fan_rpm", 1850);
        JsonArray expansions = new JsonArray();
        expansions.add(expansion(1, true, true, "dsl_lte", "EXP-0012345"));
        expansions.add(expansion(2, false, false, "unknown", ""));
        system.add("expansions", expansions);

        status.addProperty("state", "up");
        status.addProperty("media", "ftth");
        status.addProperty("ipv4", "82.64.12.34");
        status.addProperty("ipv6", "2a01:e0a:1c3:5e0::1");
        status.addProperty("bandwidth_down", 1000000000L);
        status.addProperty("bandwidth_up", 700000000L);
        status.addProperty("bytes_down", 52000000000L);
        status.addProperty("bytes_up", 9000000000L);

        ftth.addProperty("link", true);
        ftth.addProperty("sfp_present", true);
        ftth.addProperty("sfp_has_signal", true);
        ftth.addProperty("sfp_pwr_rx", -1750);
        ftth.addProperty("sfp_pwr_tx", 250);
        ftth.addProperty("sfp_vendor", "Optilux");
        ftth.addProperty("sfp_model", "GPON-SFP-2");

        JsonObject xdslStatus = new JsonObject();
        xdslStatus.addProperty("status", "showtime");
        xdslStatus.addProperty("modulation", "vdsl");
        xdslStatus.addProperty("uptime", 86400);
        xdsl.add("status", xdslStatus);
        xdsl.add("down", lineStats(65000, 72000, 65, 180));
        xdsl.add("up", lineStats(8000, 9500, 70, 100));

        logs.add(log("conn", null, "ipv4", "up", 0, 0, now - 600));
        logs.add(log("link", "ftth", null, "up", 1000000000L, 700000000L, now - 620));
        logs.add(log("link", "ftth", null, "down", 0, 0, now - 900));

        for (int id = 0; id < 2; id++) {
            JsonObject ap = new JsonObject();
            ap.addProperty("id", id);
            ap.addProperty("name", id == 0 ? "2.4G" : "5G");
            JsonObject config = new JsonObject();
            config.addProperty("band", id == 0 ? "2d4g" : "5g");
            ap.add("config", config);
            ap.add("status", new JsonObject());
            accessPoints.add(ap);

            JsonObject params = new JsonObject();
            params.addProperty("enabled", true);
            params.addProperty("ssid", "Evlevel-A1B2C3");
            params.addProperty("encryption", "wpa2_psk_auto");
            params.addProperty("hide_ssid", false);
            params.addProperty("key", "soleil;du:matin");
            params.addProperty("eapol_version", 2);
            params.addProperty("wps_enabled", false);
            JsonObject network = new JsonObject();
            network.addProperty("id", "F4:CA:E5:A1:B2:C" + (4 + id));
            network.addProperty("phy_id", id);
            network.add("status", new JsonObject());
            network.addProperty("use_shared_params", true);
            network.add("shared_bss_params", params);
            network.add("bss_params", params.deepCopy());
            bss.add(network);
        }
        applyWifi();

        // An hour of history, one sample a minute.
        for (long time = now - 3600; time <= now; time += 60) {
            rates.add(sample(time));
        }

        box.route("GET", "connection/", request -> status());
        box.route("GET", "connection/ftth/", request -> ftth);
        box.route("GET", "connection/xdsl/", request -> xdsl);
        box.route("GET", "connection/logs/", request -> logs);
        box.route("DELETE", "connection/logs/", request -> {
            while (logs.size() > 0) {
                logs.remove(0);
            }
            return null;
        });
        box.route("POST", "rrd/", request -> {
            JsonObject data = request.json();
            if (!"net".equals(data.get("db").getAsString())) {
                throw new Box.BoxError(400, "invalid_request", "Base de statistiques inconnue");
            }
            long start = data.get("date_start").getAsLong();
            long end = data.get("date_end").getAsLong();
            JsonArray points = new JsonArray();
            for (JsonObject sample : rates) {
                long time = sample.get("time").getAsLong();
                if (time >= start && time <= end) {
                    points.add(sample);
                }
            }
            JsonObject result = new JsonObject();
            result.addProperty("date_start", start);
            result.addProperty("date_end", end);
            result.add("data", points);
            return result;
        });

        box.route("GET", "wifi/bss/", request -> bss);
        box.route("PUT", "wifi/config/", request -> {
            JsonObject data = request.json();
            if (data.has("enabled")) {
                wifiEnabled = data.get("enabled").getAsBoolean();
                applyWifi();
            }
            JsonObject global = new JsonObject();
            global.addProperty("enabled", wifiEnabled);
            global.addProperty("mac_filter_state", "disabled");
            return global;
        });
    }

    /**
     * What system/ adds to the model.
     */
    public JsonObject system() {
        JsonObject result = system.deepCopy();
        long uptime = Box.now() - mStarted + 3 * 86400 + 4 * 3600;
        result.addProperty("uptime", uptime / 86400 + " jours " + uptime % 86400 / 3600 + " heures " + uptime % 3600 / 60 + " minutes");
        return result;
    }

    /**
     * The status now: the rate of the moment, the bytes counted since the last read.
     */
    private JsonObject status() {
        long now = Box.now();
        JsonObject sample = sample(now);
        if (rates.get(rates.size() - 1).get("time").getAsLong() < now) {
            rates.add(sample);
        }
        long elapsed = now - mLastRead;
        mLastRead = now;
        long rateDown = sample.get("rate_down").getAsLong();
        long rateUp = sample.get("rate_up").getAsLong();
        status.addProperty("rate_down", rateDown);
        status.addProperty("rate_up", rateUp);
        status.addProperty("bytes_down", status.get("bytes_down").getAsLong() + rateDown * elapsed);
        status.addProperty("bytes_up", status.get("bytes_up").getAsLong() + rateUp * elapsed);
        return status;
    }

    /**
     * The traffic at a time: none while the connection is not up.
     */
    private JsonObject sample(long time) {
        boolean up = "up".equals(status.get("state").getAsString());
        JsonObject sample = new JsonObject();
        sample.addProperty("time", time);
        sample.addProperty("rate_down", up ? (long) (2500000 + 2000000 * Math.sin(time / 600.0)) : 0);
        sample.addProperty("rate_up", up ? (long) (400000 + 300000 * Math.cos(time / 900.0)) : 0);
        return sample;
    }

    /**
     * The radios and the enabled BSS run while Wi-Fi is on.
     */
    private void applyWifi() {
        for (JsonElement ap : accessPoints) {
            ap.getAsJsonObject().getAsJsonObject("status").addProperty("state", wifiEnabled ? "active" : "disabled");
        }
        for (JsonElement element : bss) {
            JsonObject network = element.getAsJsonObject();
            JsonObject params = network.getAsJsonObject(network.get("use_shared_params").getAsBoolean() ? "shared_bss_params" : "bss_params");
            boolean active = wifiEnabled && params.get("enabled").getAsBoolean();
            JsonObject bssStatus = network.getAsJsonObject("status");
            bssStatus.addProperty("state", active ? "active" : wifiEnabled ? "disabled" : "phy_stopped");
            bssStatus.addProperty("sta_count", active ? 3 : 0);
            bssStatus.addProperty("authorized_sta_count", active ? 3 : 0);
            bssStatus.addProperty("is_main_bss", true);
        }
    }

    public static JsonObject log(String type, String link, String conn, String state, long bwDown, long bwUp, long date) {
        JsonObject log = new JsonObject();
        log.addProperty("type", type);
        log.addProperty("link", link);
        log.addProperty("conn", conn);
        log.addProperty("state", state);
        log.addProperty("bw_down", bwDown);
        log.addProperty("bw_up", bwUp);
        log.addProperty("date", date);
        return log;
    }

    private static JsonObject expansion(int slot, boolean present, boolean supported, String type, String bundle) {
        JsonObject expansion = new JsonObject();
        expansion.addProperty("slot", slot);
        expansion.addProperty("present", present);
        expansion.addProperty("supported", supported);
        expansion.addProperty("type", type);
        expansion.addProperty("bundle", bundle);
        return expansion;
    }

    private static JsonObject lineStats(long rate, long maxrate, int snr10, int attn10) {
        JsonObject stats = new JsonObject();
        stats.addProperty("rate", rate);
        stats.addProperty("maxrate", maxrate);
        stats.addProperty("snr10", snr10);
        stats.addProperty("attn10", attn10);
        return stats;
    }

}
