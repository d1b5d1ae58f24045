package fr.evlevel.android.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The box's settings: connection (Box.connection), LTE, LAN, IPv6, DHCPv6, DMZ, port forwarding
 * rules, the app's permissions, powerline networks, Wi-Fi custom keys and Wi-Fi stations.
 */
public class SettingsArea {
    /**
     * The app sends the admin password salted with these (PermissionSettingActivity).
     */
    public static final String PERMISSIONS_SALT1 = "BS>@45D7=.0&";
    public static final String PERMISSIONS_SALT2 = "%3]4vXy24";

    private final Box box;
    public final JsonObject lte = new JsonObject();
    public final JsonObject lan = new JsonObject();
    public final JsonObject ipv6 = new JsonObject();
    public final JsonObject dhcpv6 = new JsonObject();
    public final JsonObject dmz = new JsonObject();
    /**
     * Powerline networks, each {id, members: [{id, model, net_role, rx_rate, tx_rate}]}.
     */
    public final JsonArray freeplugs = new JsonArray();
    /**
     * Ids of the powerline adapters reset, in order.
     */
    public final List<String> freeplugResets = new ArrayList<>();
    public final List<Redir> redirs = new ArrayList<>();
    public final List<CustomKey> customKeys = new ArrayList<>();
    /**
     * Wi-Fi stations by access point id.
     */
    public final Map<Integer, List<Station>> stations = new HashMap<>();
    public final Map<String, String> permissionDescriptions = new LinkedHashMap<>();

    private long mRedirIds;
    private long mKeyIds;
    private final Random mRandom = new Random();

    public static class Redir {
        public long id;
        public boolean enabled = true;
        public String ipProto;
        public Integer wanPortStart;
        public Integer wanPortEnd;
        public Integer lanPort;
        public String lanIp;
        public String srcIp = "0.0.0.0";
        public String comment = "";
        public String hostname;
    }

    public static class CustomKey {
        public long id;
        /**
         * Seconds left; 0 for a key that never expires. Worked out on each read.
         */
        public long remaining;
        public List<User> users = new ArrayList<>();
        public Params params = new Params();
        transient long created = Box.now();
    }

    public static class Params {
        public String description;
        public String key;
        public int maxUseCount;
        public long duration;
        public String accessType;
    }

    public static class User {
        public String hostname;
        public JsonObject host;
    }

    public static class Station {
        public String id;
        public String mac;
        public String bssid;
        public String hostname;
        public String state = "authenticated";
        public int signal = -55;
        public int inactive;
        public long rxRate = 2500000;
        public long txRate = 1250000;
        public long rxBytes;
        public long txBytes;
        public long connDuration;
        public Rate lastRx = new Rate(866700);
        public Rate lastTx = new Rate(650000);
        public JsonObject host;
        transient long since = Box.now();
    }

    public static class Rate {
        public long bitrate;
        public int mcs = 9;
        public boolean shortgi = true;
        public int vhtMcs = 9;
        public int width = 80;

        Rate(long bitrate) {
            this.bitrate = bitrate;
        }
    }

    public SettingsArea(Box box) {
        this.box = box;
        connectionDefaults();
        lteDefaults();

        lan.addProperty("ip", "192.168.1.254");
        lan.addProperty("name", box.name);
        lan.addProperty("name_dns", "evlevel-server");
        lan.addProperty("name_mdns", "Evlevel-Server");
        lan.addProperty("name_netbios", "Evlevel_Server");
        lan.addProperty("mode", "router");

        ipv6.addProperty("ipv6_enabled", true);
        ipv6.addProperty("ipv6_firewall", false);
        ipv6.addProperty("ipv6ll", "fe80::224:d4ff:fea5:1b2c");
        JsonArray delegations = new JsonArray();
        for (String prefix : new String[]{"2a01:e0a:1c3:5e0::/64", "2a01:e0a:1c3:5e1::/64"}) {
            JsonObject delegation = new JsonObject();
            delegation.addProperty("prefix", prefix);
            delegation.addProperty("next_hop", "");
            delegations.add(delegation);
        }
        ipv6.add("delegations", delegations);

        dhcpv6.addProperty("enabled", true);
        dhcpv6.addProperty("use_custom_dns", false);
        dhcpv6.add("dns", new JsonArray());

        dmz.addProperty("enabled", false);
        dmz.addProperty("ip", "");

        freeplugs.add(freeplugNetwork("F4:CA:E5:40:12:A0",
                freeplug("F4:CA:E5:40:12:A0", "fbx_plug_v1", "cco", 180, 160),
                freeplug("F4:CA:E5:40:12:B7", "fbx_plug_v1", "sta", 150, 170)));

        String[][] permissions = {
                {"calls", "Accès au journal d'appels"},
                {"contacts", "Accès à la base de contacts"},
                {"downloader", "Accès au gestionnaire de téléchargements"},
                {"explorer", "Accès aux fichiers"},
                {"parental", "Accès au contrôle parental"},
                {"pvr", "Programmation des enregistrements"},
                {"settings", "Modification des réglages"},
                {"tv", "Accès à la télévision"},
                {"camera", "Accès aux caméras"},
                {"home", "Gestion de la maison connectée"},
                {"player", "Contrôle du lecteur"}};
        for (String[] permission : permissions) {
            permissionDescriptions.put(permission[0], permission[1]);
        }

        routes();
    }

    private void connectionDefaults() {
        JsonObject connection = box.connection;
        connection.addProperty("remote_access_port", 30080);
        connection.addProperty("https_port", 30443);
        connection.addProperty("remote_access_min_port", 16384);
        connection.addProperty("remote_access_max_port", 32767);
        connection.addProperty("ping", true);
        for (String flag : new String[]{"wol", "adblock", "remote_access"}) {
            connection.addProperty(flag, false);
        }
        connection.addProperty("is_secure_pass", true);
        connection.addProperty("api_domain", box.uid + ".evlevel.example");
    }

    private void lteDefaults() {
        lte.addProperty("enabled", false);
        lte.addProperty("fsm_state", "wait_enabled");
        lte.addProperty("state", "disabled");
        JsonObject network = new JsonObject();
        network.addProperty("has_ipv4", false);
        network.addProperty("has_ipv6", false);
        for (String name : new String[]{"ipv4", "ipv4_dns", "ipv4_netmask", "ipv6", "ipv6_dns", "ipv6_netmask"}) {
            network.addProperty(name, "");
        }
        network.addProperty("pdn_up", false);
        lte.add("network", network);
        JsonObject radio = new JsonObject();
        radio.addProperty("associated", false);
        radio.add("bands", new JsonArray());
        radio.addProperty("plmn", 20815);
        radio.addProperty("signal_level", 0);
        radio.addProperty("ue_active", false);
        lte.add("radio", radio);
        JsonObject sim = new JsonObject();
        sim.addProperty("iccid", "8933150319000000000");
        sim.addProperty("pin_locked", false);
        sim.addProperty("pin_remaining", 3);
        sim.addProperty("present", true);
        sim.addProperty("puk_locked", false);
        sim.addProperty("puk_remaining", 10);
        lte.add("sim", sim);
        JsonObject tunnel = new JsonObject();
        for (String name : new String[]{"lte", "xdsl"}) {
            JsonObject link = new JsonObject();
            link.addProperty("connected", name.equals("xdsl"));
            for (String rate : new String[]{"rx_flows_rate", "rx_max_rate", "rx_used_rate", "tx_flows_rate", "tx_max_rate", "tx_used_rate"}) {
                link.addProperty(rate, 0);
            }
            tunnel.add(name, link);
        }
        lte.add("tunnel", tunnel);
    }

    private void routes() {
        box.route("PUT", "connection/config/", request -> {
            JsonObject data = request.json();
            JsonObject connection = box.connection;
            for (String port : new String[]{"remote_access_port", "https_port"}) {
                if (data.has(port)) {
                    int value = data.get(port).getAsInt();
                    if (value < connection.get("remote_access_min_port").getAsInt() || value > connection.get("remote_access_max_port").getAsInt()) {
                        throw new Box.BoxError(400, "invalid_request", "Le port " + value + " est hors de la plage autorisée");
                    }
                }
            }
            if (data.has("remote_access") && data.get("remote_access").getAsBoolean() && !connection.get("is_secure_pass").getAsBoolean()) {
                throw new Box.BoxError(400, "invalid_request", "L'accès à distance demande un mot de passe sûr");
            }
            for (String key : new String[]{"ping", "wol", "adblock", "remote_access", "remote_access_port", "https_port"}) {
                if (data.has(key)) {
                    connection.add(key, data.get(key));
                }
            }
            return connection;
        });

        box.route("GET", "connection/lte/config/", request -> lte);
        box.route("PUT", "connection/lte/config/", request -> {
            boolean enabled = request.json().get("enabled").getAsBoolean();
            lte.addProperty("enabled", enabled);
            lte.addProperty("state", enabled ? "connected" : "disabled");
            lte.addProperty("fsm_state", enabled ? "poll_network" : "wait_enabled");
            lte.getAsJsonObject("tunnel").getAsJsonObject("lte").addProperty("connected", enabled);
            return lte;
        });

        box.route("GET", "lan/config/", request -> lan);
        box.route("PUT", "lan/config/", request -> {
            JsonObject data = request.json();
            if (data.has("mode") && !data.get("mode").getAsString().matches("router|bridge")) {
                throw new Box.BoxError(400, "invalid_request", "Mode réseau inconnu");
            }
            if (data.has("ip") && !isIpv4(data.get("ip").getAsString())) {
                throw new Box.BoxError(400, "invalid_request", "Adresse IP invalide");
            }
            for (String key : new String[]{"ip", "name", "name_dns", "name_mdns", "name_netbios", "mode"}) {
                if (data.has(key)) {
                    lan.add(key, data.get(key));
                }
            }
            return lan;
        });

        box.route("GET", "connection/ipv6/config/", request -> ipv6);
        box.route("PUT", "connection/ipv6/config/", request -> {
            JsonObject data = request.json();
            if (data.has("ipv6_firewall")) {
                ipv6.add("ipv6_firewall", data.get("ipv6_firewall"));
            }
            if (data.has("delegations")) {
                // Only the next hops change; a prefix the box did not delegate is refused.
                for (JsonElement element : data.getAsJsonArray("delegations")) {
                    JsonObject sent = element.getAsJsonObject();
                    JsonObject delegation = delegation(sent.get("prefix").getAsString());
                    String nextHop = sent.has("next_hop") ? sent.get("next_hop").getAsString() : "";
                    if (!nextHop.isEmpty() && !nextHop.contains(":")) {
                        throw new Box.BoxError(400, "invalid_request", "Adresse IPv6 invalide : " + nextHop);
                    }
                    delegation.addProperty("next_hop", nextHop);
                }
            }
            return null;
        });

        box.route("GET", "dhcpv6/config/", request -> dhcpv6);
        box.route("PUT", "dhcpv6/config/", request -> {
            JsonObject data = request.json();
            dhcpv6.add("enabled", data.get("enabled"));
            dhcpv6.add("use_custom_dns", data.get("use_custom_dns"));
            JsonArray dns = new JsonArray();
            if (data.has("dns")) {
                for (JsonElement server : data.getAsJsonArray("dns")) {
                    if (!server.isJsonNull() && !server.getAsString().isEmpty()) {
                        dns.add(server);
                    }
                }
            }
            dhcpv6.add("dns", dns);
            return dhcpv6;
        });

        box.route("GET", "fw/dmz/", request -> dmz);
        box.route("PUT", "fw/dmz/", request -> {
            JsonObject data = request.json();
            boolean enabled = data.get("enabled").getAsBoolean();
            String ip = data.has("ip") ? data.get("ip").getAsString() : dmz.get("ip").getAsString();
            if (enabled && !isIpv4(ip)) {
                throw new Box.BoxError(400, "invalid_request", "Adresse IP de la DMZ invalide");
            }
            dmz.addProperty("enabled", enabled);
            dmz.addProperty("ip", ip);
            return dmz;
        });

        box.route("GET", "fw/redir/", request -> redirs);
        box.route("POST", "fw/redir/", request -> {
            Redir redir = new Redir();
            redir.id = ++mRedirIds;
            applyRedir(redir, request.json());
            checkRedir(redir);
            redirs.add(redir);
            return redir;
        });
        box.route("PUT", "fw/redir/{id}", request -> {
            Redir redir = redir(request.id("id"));
            Redir edited = box.gson.fromJson(box.gson.toJson(redir), Redir.class);
            applyRedir(edited, request.json());
            checkRedir(edited);
            redirs.set(redirs.indexOf(redir), edited);
            return redirs;
        });
        box.route("DELETE", "fw/redir/{id}", request -> {
            redirs.remove(redir(request.id("id")));
            return null;
        });

        box.route("GET", "permissions/", request -> {
            JsonObject result = new JsonObject();
            for (Map.Entry<String, Boolean> permission : box.permissions(request.appId).entrySet()) {
                JsonObject entry = new JsonObject();
                entry.addProperty("granted", permission.getValue());
                entry.addProperty("desc", permissionDescriptions.get(permission.getKey()));
                result.add(permission.getKey(), entry);
            }
            return result;
        });
        box.route("POST", "permissions/", request -> {
            JsonObject data = request.json();
            Map<String, Boolean> permissions = box.permissions(request.appId);
            JsonObject asked = data.getAsJsonObject("permissions");
            boolean raises = false;
            for (Map.Entry<String, JsonElement> entry : asked.entrySet()) {
                if (!permissions.containsKey(entry.getKey())) {
                    throw new Box.BoxError(400, "invalid_request", "Droit inconnu : " + entry.getKey());
                }
                raises |= entry.getValue().getAsBoolean() && !permissions.get(entry.getKey());
            }
            // Granting a right takes the admin password; taking one away does not.
            if (raises) {
                String password = data.has("password") ? data.get("password").getAsString() : null;
                if (box.adminPassword == null || !Box.salt(PERMISSIONS_SALT1, PERMISSIONS_SALT2, box.adminPassword).equals(password)) {
                    throw new Box.BoxError(403, "denied", "Mot de passe administrateur incorrect");
                }
            }
            for (Map.Entry<String, JsonElement> entry : asked.entrySet()) {
                permissions.put(entry.getKey(), entry.getValue().getAsBoolean());
            }
            return null;
        });

        box.route("GET", "freeplug/", request -> {
            JsonArray result = freeplugs.deepCopy();
            // An adapter being reset shows no rates on this read; it is back on the next one.
            for (JsonElement network : result) {
                for (JsonElement member : network.getAsJsonObject().getAsJsonArray("members")) {
                    if (member.getAsJsonObject().remove("resetting") != null) {
                        member.getAsJsonObject().addProperty("rx_rate", -1);
                        member.getAsJsonObject().addProperty("tx_rate", -1);
                    }
                }
            }
            for (JsonElement network : freeplugs) {
                for (JsonElement member : network.getAsJsonObject().getAsJsonArray("members")) {
                    member.getAsJsonObject().remove("resetting");
                }
            }
            return result;
        });
        box.route("POST", "freeplug/{id}/reset/", request -> {
            JsonObject freeplug = freeplug(request.param("id"));
            freeplug.addProperty("resetting", true);
            freeplugResets.add(request.param("id"));
            return null;
        });

        box.route("GET", "wifi/custom_key/", request -> {
            expireKeys();
            return customKeys;
        });
        box.route("POST", "wifi/custom_key/", request -> {
            JsonObject params = request.json().getAsJsonObject("params");
            CustomKey key = new CustomKey();
            key.params = box.gson.fromJson(params, Params.class);
            if (key.params.description == null || key.params.description.trim().isEmpty()) {
                throw new Box.BoxError(400, "invalid_request", "La description est obligatoire");
            }
            if (key.params.maxUseCount < 1) {
                throw new Box.BoxError(400, "invalid_request", "Le nombre d'utilisations doit être d'au moins 1");
            }
            if (key.params.duration < 0) {
                throw new Box.BoxError(400, "invalid_request", "Durée invalide");
            }
            if (key.params.accessType == null || !key.params.accessType.matches("full|net_only")) {
                throw new Box.BoxError(400, "invalid_request", "Type d'accès invalide");
            }
            if (key.params.key == null || key.params.key.isEmpty()) {
                key.params.key = randomKey();
            } else if (key.params.key.length() < 8 || key.params.key.length() > 63) {
                throw new Box.BoxError(400, "invalid_request", "La clé doit faire de 8 à 63 caractères");
            }
            key.id = ++mKeyIds;
            customKeys.add(key);
            expireKeys();
            return key;
        });
        box.route("DELETE", "wifi/custom_key/{id}", request -> {
            customKeys.remove(customKey(request.id("id")));
            return null;
        });

        box.route("GET", "wifi/ap/{apId}/stations/{mac}", request -> {
            List<Station> list = stations.get(Integer.parseInt(request.param("apId")));
            if (list != null) {
                for (Station station : list) {
                    if (station.mac.equalsIgnoreCase(request.param("mac"))) {
                        // Counters run with the time the station has been connected.
                        station.connDuration = Box.now() - station.since;
                        station.rxBytes = station.rxRate * station.connDuration;
                        station.txBytes = station.txRate * station.connDuration;
                        return station;
                    }
                }
            }
            throw new Box.BoxError(404, "noent", "Station inconnue");
        });
    }

    /**
     * A station joins access point apId; with a key id, it is one of that Wi-Fi key's users.
     */
    public Station addStation(int apId, String mac, String hostname, Long customKeyId) {
        JsonObject host = new JsonObject();
        host.addProperty("id", "ether-" + mac.toLowerCase());
        host.addProperty("primary_name", hostname);
        host.addProperty("host_type", "smartphone");
        host.addProperty("interface", customKeyId != null ? "wifiguest" : "pub");
        host.addProperty("vendor_name", "");
        JsonObject l2 = new JsonObject();
        l2.addProperty("id", mac);
        l2.addProperty("type", "mac_address");
        host.add("l2ident", l2);
        host.add("names", new JsonArray());
        host.add("l3connectivities", new JsonArray());
        LanArea.addName(host, hostname, "dhcp");
        LanArea.setActive(host, true, Box.now());

        Station station = new Station();
        station.id = apId + "-" + mac;
        station.mac = mac;
        station.bssid = "F4:CA:E5:00:00:0" + apId;
        station.hostname = hostname;
        station.host = host;
        stations.computeIfAbsent(apId, id -> new ArrayList<>()).add(station);
        if (customKeyId != null) {
            User user = new User();
            user.hostname = hostname;
            user.host = host;
            for (CustomKey key : customKeys) {
                if (key.id == customKeyId) {
                    key.users.add(user);
                }
            }
        }
        return station;
    }

    public static JsonObject freeplugNetwork(String id, JsonObject... members) {
        JsonObject network = new JsonObject();
        network.addProperty("id", id);
        JsonArray list = new JsonArray();
        for (JsonObject member : members) {
            list.add(member);
        }
        network.add("members", list);
        return network;
    }

    public static JsonObject freeplug(String id, String model, String role, long rxRate, long txRate) {
        JsonObject freeplug = new JsonObject();
        freeplug.addProperty("id", id);
        freeplug.addProperty("model", model);
        freeplug.addProperty("net_role", role);
        freeplug.addProperty("rx_rate", rxRate);
        freeplug.addProperty("tx_rate", txRate);
        return freeplug;
    }

    private JsonObject freeplug(String id) throws Box.BoxError {
        for (JsonElement network : freeplugs) {
            for (JsonElement member : network.getAsJsonObject().getAsJsonArray("members")) {
                if (member.getAsJsonObject().get("id").getAsString().equals(id)) {
                    return member.getAsJsonObject();
                }
            }
        }
        throw new Box.BoxError(404, "noent", "Boîtier CPL inconnu");
    }

    private JsonObject delegation(String prefix) throws Box.BoxError {
        for (JsonElement delegation : ipv6.getAsJsonArray("delegations")) {
            if (delegation.getAsJsonObject().get("prefix").getAsString().equals(prefix)) {
                return delegation.getAsJsonObject();
            }
        }
        throw new Box.BoxError(400, "invalid_request", "Préfixe non délégué : " + prefix);
    }

    private Redir redir(long id) throws Box.BoxError {
        for (Redir redir : redirs) {
            if (redir.id == id) {
                return redir;
            }
        }
        throw new Box.BoxError(404, "noent", "Redirection inconnue");
    }

    private void applyRedir(Redir redir, JsonObject data) {
        Redir sent = box.gson.fromJson(data, Redir.class);
        if (data.has("enabled")) redir.enabled = sent.enabled;
        if (sent.ipProto != null) redir.ipProto = sent.ipProto;
        if (sent.wanPortStart != null) redir.wanPortStart = sent.wanPortStart;
        if (sent.wanPortEnd != null) redir.wanPortEnd = sent.wanPortEnd;
        if (sent.lanPort != null) redir.lanPort = sent.lanPort;
        if (sent.lanIp != null) redir.lanIp = sent.lanIp;
        if (sent.srcIp != null) redir.srcIp = sent.srcIp.isEmpty() ? "0.0.0.0" : sent.srcIp;
        if (sent.comment != null) redir.comment = sent.comment;
        if (redir.wanPortEnd == null) redir.wanPortEnd = redir.wanPortStart;
        if (redir.lanPort == null) redir.lanPort = redir.wanPortStart;
    }

    private void checkRedir(Redir redir) throws Box.BoxError {
        if (redir.ipProto == null || !redir.ipProto.matches("tcp|udp")) {
            throw new Box.BoxError(400, "invalid_request", "Protocole invalide");
        }
        if (!isIpv4(redir.lanIp) || !isIpv4(redir.srcIp)) {
            throw new Box.BoxError(400, "invalid_request", "Adresse IP invalide");
        }
        if (!isPort(redir.wanPortStart) || !isPort(redir.wanPortEnd) || !isPort(redir.lanPort)
                || redir.wanPortEnd < redir.wanPortStart) {
            throw new Box.BoxError(400, "invalid_request", "Ports invalides");
        }
        for (Redir other : redirs) {
            if (other.id != redir.id && other.ipProto.equals(redir.ipProto)
                    && other.wanPortStart <= redir.wanPortEnd && redir.wanPortStart <= other.wanPortEnd) {
                throw new Box.BoxError(409, "invalid_request", "Ces ports sont déjà redirigés");
            }
        }
        redir.hostname = redir.lanIp;
    }

    private CustomKey customKey(long id) throws Box.BoxError {
        for (CustomKey key : customKeys) {
            if (key.id == id) {
                return key;
            }
        }
        throw new Box.BoxError(404, "noent", "Clé inconnue");
    }

    private void expireKeys() {
        long now = Box.now();
        for (Iterator<CustomKey> it = customKeys.iterator(); it.hasNext(); ) {
            CustomKey key = it.next();
            if (key.params.duration > 0) {
                key.remaining = key.created + key.params.duration - now;
                if (key.remaining <= 0) {
                    it.remove();
                }
            }
        }
    }

    private String randomKey() {
        String chars = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            key.append(chars.charAt(mRandom.nextInt(chars.length())));
        }
        return key.toString();
    }

    private static boolean isPort(Integer port) {
        return port != null && port >= 1 && port <= 65535;
    }

    static boolean isIpv4(String ip) {
        if (ip == null) {
            return false;
        }
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (!part.matches("\\d{1,3}") || Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

}
