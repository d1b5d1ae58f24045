package fr.evlevel.android.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The hosts the box sees on its LAN, per interface ("pub", the main network, and "wifiguest"),
 * with their names and addresses: renamed, forgotten, woken on LAN.
 */
public class LanArea {
    private final Box box;
    /**
     * Hosts by interface, as the box sends them.
     */
    public final Map<String, JsonArray> hosts = new LinkedHashMap<>();

    public LanArea(Box box) {
        this.box = box;
        long now = Box.now();

        JsonArray pub = new JsonArray();
        JsonObject nas = host("pub", "00:11:32:AA:01:02", "NAS-Salon", "nas", "Nordvik Systems", true, "192.168.1.20", now);
        addName(nas, "NAS-Salon", "dhcp");
        addName(nas, "NASSALON", "netbios");
        pub.add(nas);
        JsonObject printer = host("pub", "00:80:77:3C:44:10", "Imprimante-bureau", "printer", "Lumen", false, "192.168.1.40", now - 2 * 86400);
        addName(printer, "Imprimante-bureau", "mdns");
        pub.add(printer);
        JsonObject laptop = host("pub", "3C:22:FB:12:9A:7E", "portable-julie", "laptop", "Orbe", true, "192.168.1.31", now);
        addName(laptop, "portable-julie", "dhcp");
        addName(laptop, "Portable de Julie", "mdns");
        addAddress(laptop, "ipv6", "2a01:e0a:1c3:5e0:3e22:fbff:fe12:9a7e", true, now);
        pub.add(laptop);
        pub.add(host("pub", "D8:3A:DD:05:61:C9", "", "other", "", true, "192.168.1.57", now));
        hosts.put("pub", pub);

        JsonArray guests = new JsonArray();
        JsonObject tablet = host("wifiguest", "A4:C3:F0:21:08:5B", "Tablette-invite", "tablet", "Pixelle", true, "192.168.27.65", now);
        addName(tablet, "Tablette-invite", "dhcp");
        guests.add(tablet);
        guests.add(host("wifiguest", "6C:4D:73:90:12:34", "Telephone-Marc", "smartphone", "Orbe", false, "192.168.27.66", now - 3600));
        hosts.put("wifiguest", guests);

        box.route("GET", "lan/browser/{interface}/", request -> hosts(request.param("interface")));
        box.route("PUT", "lan/browser/{interface}/{id}", request -> {
            JsonObject host = host(request.param("interface"), request.param("id"));
            JsonElement name = request.json().get("primary_name");
            if (name == null || name.getAsString().trim().isEmpty()) {
                throw new Box.BoxError(400, "invalid_request", "Le nom ne peut pas être vide");
            }
            host.addProperty("primary_name", name.getAsString());
            host.addProperty("primary_name_manual", true);
            return host;
        });
        box.route("DELETE", "lan/browser/{interface}/{id}", request -> {
            JsonObject host = host(request.param("interface"), request.param("id"));
            if (host.get("active").getAsBoolean()) {
                throw new Box.BoxError(400, "invalid_request", "Un appareil actif ne peut pas être supprimé");
            }
            hosts(request.param("interface")).remove(host);
            return null;
        });
        box.route("POST", "lan/wol/{interface}/", request -> {
            String mac = request.json().get("mac").getAsString();
            // The packet goes out whether or not a host has this address; a known host wakes up.
            for (JsonElement element : hosts(request.param("interface"))) {
                JsonObject host = element.getAsJsonObject();
                if (host.getAsJsonObject("l2ident").get("id").getAsString().equalsIgnoreCase(mac)) {
                    setActive(host, true, Box.now());
                }
            }
            return null;
        });
    }

    /**
     * A host as the box describes it, with one IPv4 address.
     */
    public static JsonObject host(String lanInterface, String mac, String name, String type, String vendor,
                                  boolean active, String ipv4, long lastSeen) {
        JsonObject host = new JsonObject();
        host.addProperty("id", "ether-" + mac.toLowerCase());
        host.addProperty("primary_name", name);
        host.addProperty("host_type", type);
        host.addProperty("primary_name_manual", false);
        JsonObject l2 = new JsonObject();
        l2.addProperty("id", mac);
        l2.addProperty("type", "mac_address");
        host.add("l2ident", l2);
        host.addProperty("vendor_name", vendor);
        host.addProperty("persistent", false);
        host.add("names", new JsonArray());
        host.add("l3connectivities", new JsonArray());
        host.addProperty("interface", lanInterface);
        addAddress(host, "ipv4", ipv4, active, lastSeen);
        setActive(host, active, lastSeen);
        return host;
    }

    public static void addName(JsonObject host, String name, String source) {
        JsonObject entry = new JsonObject();
        entry.addProperty("name", name);
        entry.addProperty("source", source);
        host.getAsJsonArray("names").add(entry);
    }

    public static void addAddress(JsonObject host, String af, String addr, boolean active, long lastSeen) {
        JsonObject connectivity = new JsonObject();
        connectivity.addProperty("af", af);
        connectivity.addProperty("addr", addr);
        seen(connectivity, active, lastSeen);
        host.getAsJsonArray("l3connectivities").add(connectivity);
    }

    /**
     * The host and its addresses become active (seen now) or inactive (last seen at lastSeen).
     */
    public static void setActive(JsonObject host, boolean active, long lastSeen) {
        seen(host, active, lastSeen);
        for (JsonElement connectivity : host.getAsJsonArray("l3connectivities")) {
            seen(connectivity.getAsJsonObject(), active, lastSeen);
        }
    }

    private static void seen(JsonObject object, boolean active, long lastSeen) {
        object.addProperty("active", active);
        object.addProperty("reachable", active);
        object.addProperty("last_activity", lastSeen);
        object.addProperty("last_time_reachable", lastSeen);
    }

    public JsonArray hosts(String lanInterface) throws Box.BoxError {
        JsonArray list = hosts.get(lanInterface);
        if (list == null) {
            throw new Box.BoxError(404, "noent", "Interface inconnue : " + lanInterface);
        }
        return list;
    }

    public JsonObject host(String lanInterface, String id) throws Box.BoxError {
        for (JsonElement host : hosts(lanInterface)) {
            if (host.getAsJsonObject().get("id").getAsString().equals(id)) {
                return host.getAsJsonObject();
            }
        }
        throw new Box.BoxError(404, "noent", "Appareil inconnu");
    }

}
