package fr.evlevel.android.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;

/**
 * The box's home automation: nodes (devices, and the rules made of them) with their endpoints,
 * values and history, the links between nodes, rule templates, the dashboard tiles made from the
 * nodes, cameras with their records, and device pairing sessions that walk through steps. It
 * starts with a small home (see the constructor).
 */
public class HomeArea {
    public static class Node {
        public long id;
        public String label;
        public String name;
        public String category;
        public Group group;
        public String iconUrl;
        public Map<String, String> props;
        public List<Endpoint> showEndpoints = new ArrayList<>();
        public String status = "active";
        public Type type;
    }

    public static class Group {
        public String label;

        Group(String label) {
            this.label = label;
        }
    }

    public static class Type {
        public String name;
        public String label;
        public String icon;
        public boolean physical = true;
    }

    public static class Endpoint {
        public long id;
        public String name;
        public String label;
        public String category = "";
        public String epType = "signal";
        /**
         * bool, int, float, string or void.
         */
        public String valueType;
        public String value;
        public String visibility = "normal";
        public Ui ui;
        public List<LogEntry> history = new ArrayList<>();
    }

    public static class Ui {
        /**
         * r, w or rw.
         */
        public String access;
        public String display;
        public String unit;
        public List<Double> range;
        public List<String> statusTextRange;
    }

    public static class LogEntry {
        /**
         * Seconds since the epoch.
         */
        public long timestamp;
        public int value;

        LogEntry(long timestamp, int value) {
            this.timestamp = timestamp;
            this.value = value;
        }
    }

    /**
     * The signal side's node triggers the slot side's.
     */
    public static class Link {
        public long linkId;
        public long signalNode;
        public long slotNode;
    }

    public static class Role {
        public int role;
        public String label;
        public List<String> categories;
        public boolean multi;
    }

    public static class Field {
        public String text;
        public String widget;
        public List<SelectItem> items;
    }

    public static class SelectItem {
        public String id;
        public String label;

        SelectItem(String id, String label) {
            this.id = id;
            this.label = label;
        }
    }

    /**
     * A rule to create. Role 0's nodes trigger the rule, which acts on the other roles' nodes.
     */
    public static class Template {
        public String name;
        public String label;
        public List<Role> roles = new ArrayList<>();
        public List<Field> fields = new ArrayList<>();
    }

    /**
     * A rule made from a template; it is a node too (category "rule").
     */
    public static class Rule {
        public long nodeId;
        public String template;
        public List<Object> results;
    }

    public static class Camera {
        public long id;
        public long nodeId;
    }

    public static class Record {
        public long id;
        public String streamUrl;
        /**
         * Seconds since the epoch.
         */
        public long timeStart;
    }

    public static class PairingSession {
        public long id;
        public int step;
        public String kind;
    }

    /**
     * The kinds of device a pairing can add, by category, with their default names.
     */
    public static final String[][] KINDS = {
            {"pir", "Détecteur de mouvement"},
            {"dws", "Détecteur d'ouverture"},
            {"kfb", "Télécommande"},
            {"camera", "Caméra"},
            {"alarm", "Clavier d'alarme"},
            {"light", "Lampe"},
    };

    private final Box box;
    public final List<Node> nodes = new ArrayList<>();
    public final List<Link> links = new ArrayList<>();
    public final List<Template> templates = new ArrayList<>();
    public final List<Rule> rules = new ArrayList<>();
    public final List<Camera> cameras = new ArrayList<>();
    /**
     * By camera id, newest last.
     */
    public final Map<Long, List<Record>> records = new LinkedHashMap<>();
    public final Map<Long, PairingSession> pairings = new LinkedHashMap<>();
    private long mNextId = 1;

    public HomeArea(Box box) {
        this.box = box;
        seed();

        box.route("GET", "home/nodes/{id}", request -> nodeJson(node(request.id("id"))));
        box.route("PUT", "home/nodes/{id}", request -> {
            Node node = node(request.id("id"));
            JsonObject data = request.json();
            if (data.has("label")) {
                node.label = data.get("label").getAsString();
            }
            if (data.has("group")) {
                JsonElement label = data.getAsJsonObject("group").get("label");
                node.group = label == null || label.isJsonNull() || label.getAsString().isEmpty() ? null : new Group(label.getAsString());
            }
            return nodeJson(node);
        });
        box.route("DELETE", "home/nodes/{id}", request -> {
            Node node = node(request.id("id"));
            nodes.remove(node);
            links.removeIf(link -> link.signalNode == node.id || link.slotNode == node.id);
            rules.removeIf(rule -> rule.nodeId == node.id);
            cameras.removeIf(camera -> camera.nodeId == node.id);
            return null;
        });
        box.route("PUT", "home/endpoints/{nodeId}/{endpointId}", request -> {
            setValue(node(request.id("nodeId")), request.id("endpointId"), request.json().get("value"));
            return null;
        });
        box.route("DELETE", "home/links/{id}", request -> {
            for (Link link : links) {
                if (link.linkId == request.id("id")) {
                    links.remove(link);
                    return new JsonObject();
                }
            }
            throw new Box.BoxError(404, "noent", "No such link");
        });

        box.route("GET", "home/nodes/{id}/rules/new", request -> newRules(node(request.id("id"))));
        box.route("GET", "home/rules/template/{name}/{nodeId}", request ->
                configuration(template(request.param("name")), node(request.id("nodeId")), Integer.parseInt(request.query("role"))));
        box.route("GET", "home/rules/{ruleId}/{nodeId}", request ->
                configuration(template(rule(request.id("ruleId")).template), node(request.id("nodeId")), Integer.parseInt(request.query("role"))));
        box.route("POST", "home/rules/template/{name}", request -> {
            Template template = template(request.param("name"));
            JsonObject data = request.json();
            JsonArray results = data.has("results") ? data.getAsJsonArray("results") : new JsonArray();
            Map<Integer, List<Long>> roles = roles(template, data);
            // The fields are asked for until they come with the roles.
            if (results.size() < template.fields.size()) {
                return template.fields;
            }
            createRule(template, roles, results);
            return new JsonArray();
        });
        box.route("PUT", "home/rules/{ruleId}", request -> {
            Rule rule = rule(request.id("ruleId"));
            link(rule, roles(template(rule.template), request.json()));
            return new JsonArray();
        });

        box.route("GET", "home/tileset/", request -> tileset());

        box.route("GET", "camera/", request -> {
            JsonArray result = new JsonArray();
            for (Camera camera : cameras) {
                JsonObject json = box.gson.toJsonTree(camera).getAsJsonObject();
                json.addProperty("name", node(camera.nodeId).label);
                result.add(json);
            }
            return result;
        });
        box.route("GET", "camera/{id}/records/", request -> records(camera(request.id("id"))));
        box.route("GET", "camera/{id}/records/{file}", request -> {
            String path = request.recorded.getRequestUrl().encodedPath().substring(Box.API.length());
            for (Record record : records(camera(request.id("id")))) {
                if (record.streamUrl.equals(path)) {
                    return new MockResponse().setHeader("Content-Type", "video/mp4").setBody("video " + record.id);
                }
            }
            throw new Box.BoxError(404, "noent", "No such record");
        });
        box.route("POST", "camera/{id}/records/delete", request -> {
            List<Record> list = records(camera(request.id("id")));
            JsonArray ids = request.json().getAsJsonArray("timestamps");
            for (JsonElement id : ids) {
                list.removeIf(record -> record.id == id.getAsLong());
            }
            return null;
        });
        box.route("DELETE", "camera/{id}/records/", request -> {
            List<Record> list = records(camera(request.id("id")));
            String streamUrl = request.query("stream_url");
            if (!list.removeIf(record -> record.streamUrl.equals(streamUrl))) {
                throw new Box.BoxError(404, "noent", "No such record");
            }
            return null;
        });

        box.route("POST", "home/pairing/", request -> {
            PairingSession session = new PairingSession();
            session.id = mNextId++;
            pairings.put(session.id, session);
            return pairingJson(session, null);
        });
        box.route("POST", "home/pairing/{id}/answers", request -> answer(pairing(request.id("id")), request.json().getAsJsonArray("answers")));
    }

    // State

    public Node node(long id) throws Box.BoxError {
        for (Node node : nodes) {
            if (node.id == id) {
                return node;
            }
        }
        throw new Box.BoxError(404, "noent", "No such node");
    }

    public Node nodeNamed(String label) {
        for (Node node : nodes) {
            if (label.equals(node.label)) {
                return node;
            }
        }
        return null;
    }

    public Endpoint endpoint(Node node, String name) {
        for (Endpoint endpoint : node.showEndpoints) {
            if (endpoint.name.equals(name)) {
                return endpoint;
            }
        }
        return null;
    }

    public Camera camera(long id) throws Box.BoxError {
        for (Camera camera : cameras) {
            if (camera.id == id) {
                return camera;
            }
        }
        throw new Box.BoxError(404, "noent", "No such camera");
    }

    public List<Record> records(Camera camera) {
        return records.computeIfAbsent(camera.id, id -> new ArrayList<>());
    }

    public Node addNode(String category, String label, String groupLabel) {
        synchronized (box) {
            Node node = new Node();
            node.id = mNextId++;
            node.category = category;
            node.label = label;
            node.name = category;
            node.group = groupLabel != null ? new Group(groupLabel) : null;
            node.type = new Type();
            node.type.name = category;
            node.type.label = typeLabel(category);
            switch (category) {
                case "pir":
                    addEndpoint(node, "trigger", "Détection", "bool", "false", "r", null, "signal");
                    addEndpoint(node, "battery", "Batterie", "int", "100", "r", "%", "signal").ui.display = "warning";
                    addEndpoint(node, "timed", "Zone temporisée", "bool", "false", "rw", null, "slot").visibility = "internal";
                    break;
                case "dws":
                    addEndpoint(node, "trigger", "Ouverture", "bool", "false", "r", null, "signal");
                    addEndpoint(node, "battery", "Batterie", "int", "100", "r", "%", "signal").ui.display = "warning";
                    addEndpoint(node, "timed", "Zone temporisée", "bool", "false", "rw", null, "slot").visibility = "internal";
                    break;
                case "kfb":
                    addEndpoint(node, "pressed", "Bouton", "bool", "false", "r", null, "signal");
                    break;
                case "camera":
                    addEndpoint(node, "detection", "Détection", "bool", "false", "r", null, "signal");
                    Camera camera = new Camera();
                    camera.id = mNextId++;
                    camera.nodeId = node.id;
                    cameras.add(camera);
                    break;
                case "alarm":
                    addEndpoint(node, "state", "Alarme", "bool", "false", "rw", null, "slot");
                    addEndpoint(node, "pin", "Code", "string", null, "w", null, "slot").visibility = "internal";
                    break;
                case "light":
                    addEndpoint(node, "on", "Allumée", "bool", "false", "rw", null, "slot");
                    addEndpoint(node, "luminosity", "Luminosité", "int", "100", "rw", "%", "slot");
                    break;
                default:
                    break;
            }
            nodes.add(node);
            return node;
        }
    }

    public Record addRecord(Camera camera, long timeStart) {
        synchronized (box) {
            Record record = new Record();
            record.id = mNextId++;
            record.timeStart = timeStart;
            record.streamUrl = "camera/" + camera.id + "/records/" + record.id + ".mp4";
            records(camera).add(record);
            return record;
        }
    }

    public Camera cameraOf(Node node) {
        for (Camera camera : cameras) {
            if (camera.nodeId == node.id) {
                return camera;
            }
        }
        return null;
    }

    private Endpoint addEndpoint(Node node, String name, String label, String valueType, String value, String access, String unit, String epType) {
        Endpoint endpoint = new Endpoint();
        endpoint.id = node.showEndpoints.size() + 1;
        endpoint.name = name;
        endpoint.label = label;
        endpoint.valueType = valueType;
        endpoint.value = value;
        endpoint.epType = epType;
        endpoint.ui = new Ui();
        endpoint.ui.access = access;
        endpoint.ui.unit = unit;
        if ("bool".equals(valueType)) {
            endpoint.ui.statusTextRange = "Ouverture".equals(label)
                    ? Arrays.asList("Fermée", "Ouverte")
                    : Arrays.asList("Non", "Oui");
        }
        if ("battery".equals(name)) {
            endpoint.ui.range = Arrays.asList(0.0, 20.0);
        }
        node.showEndpoints.add(endpoint);
        return endpoint;
    }

    private static String typeLabel(String category) {
        for (String[] kind : KINDS) {
            if (kind[0].equals(category)) {
                return kind[1];
            }
        }
        return "rule".equals(category) ? "Règle" : category;
    }

    /**
     * A small home: two sensors, a light, a camera with a few records and the alarm's keypad.
     */
    private void seed() {
        long now = Box.now();
        Node pir = addNode("pir", "Détecteur salon", "Salon");
        pir.props = new LinkedHashMap<>();
        pir.props.put("Modèle", "PIR-2");
        pir.props.put("Micrologiciel", "1.4");
        endpoint(pir, "trigger").history.add(new LogEntry(now - 3600, 1));
        endpoint(pir, "trigger").history.add(new LogEntry(now - 3540, 0));
        addNode("dws", "Porte d'entrée", "Entrée");
        addNode("light", "Lampe salon", "Salon");
        Node cameraNode = addNode("camera", "Caméra jardin", "Jardin");
        Camera camera = cameraOf(cameraNode);
        addRecord(camera, now - 86400 - 600);
        addRecord(camera, now - 7200);
        addRecord(camera, now - 600);
        addNode("alarm", "Alarme", null);

        Template light = new Template();
        light.name = "light_on_motion";
        light.label = "Allumer une lampe sur détection";
        light.roles.add(role(0, "Détecteur", true, "pir", "dws"));
        light.roles.add(role(1, "Lampe", false, "light"));
        Field duration = new Field();
        duration.text = "Durée";
        duration.widget = "select";
        duration.items = Arrays.asList(new SelectItem("60", "1 minute"), new SelectItem("300", "5 minutes"));
        light.fields.add(duration);
        templates.add(light);

        Template alarm = new Template();
        alarm.name = "alarm_on_open";
        alarm.label = "Déclencher l'alarme à l'ouverture";
        alarm.roles.add(role(0, "Détecteur", true, "dws", "pir"));
        alarm.roles.add(role(1, "Alarme", false, "alarm"));
        templates.add(alarm);
    }

    private static Role role(int role, String label, boolean multi, String... categories) {
        Role result = new Role();
        result.role = role;
        result.label = label;
        result.multi = multi;
        result.categories = Arrays.asList(categories);
        return result;
    }

    // Nodes

    private JsonObject linkJson(Link link, long otherId) throws Box.BoxError {
        Node other = node(otherId);
        JsonObject json = new JsonObject();
        json.addProperty("category", other.category);
        json.addProperty("id", other.id);
        json.addProperty("label", other.label);
        json.addProperty("link_id", link.linkId);
        json.addProperty("name", other.name);
        json.addProperty("status", other.status);
        json.add("type", box.gson.toJsonTree(other.type));
        return json;
    }

    public JsonObject nodeJson(Node node) throws Box.BoxError {
        JsonObject json = box.gson.toJsonTree(node).getAsJsonObject();
        JsonArray signalLinks = new JsonArray();
        JsonArray slotLinks = new JsonArray();
        for (Link link : links) {
            if (link.signalNode == node.id) {
                signalLinks.add(linkJson(link, link.slotNode));
            } else if (link.slotNode == node.id) {
                slotLinks.add(linkJson(link, link.signalNode));
            }
        }
        json.add("signal_links", signalLinks);
        json.add("slot_links", slotLinks);
        return json;
    }

    private void setValue(Node node, long endpointId, JsonElement value) throws Box.BoxError {
        for (Endpoint endpoint : node.showEndpoints) {
            if (endpoint.id != endpointId) {
                continue;
            }
            if (endpoint.ui != null && "r".equals(endpoint.ui.access)) {
                throw new Box.BoxError(403, "denied", "Read-only value");
            }
            long now = Box.now();
            try {
                switch (endpoint.valueType) {
                    case "bool":
                        boolean on = value.getAsBoolean();
                        endpoint.value = String.valueOf(on);
                        endpoint.history.add(new LogEntry(now, on ? 1 : 0));
                        break;
                    case "int":
                    case "float":
                        double number = Double.parseDouble(value.getAsString());
                        endpoint.value = "int".equals(endpoint.valueType) ? String.valueOf((long) number) : String.valueOf(number);
                        endpoint.history.add(new LogEntry(now, (int) number));
                        break;
                    case "void":
                        endpoint.history.add(new LogEntry(now, 1));
                        break;
                    default:
                        endpoint.value = value.getAsString();
                        break;
                }
            } catch (RuntimeException e) {
                throw new Box.BoxError(400, "invalid_request", "Invalid value");
            }
            return;
        }
        throw new Box.BoxError(404, "noent", "No such endpoint");
    }

    // Tiles

    private JsonArray tileset() {
        JsonArray tiles = new JsonArray();
        for (Node node : nodes) {
            if ("rule".equals(node.category)) {
                continue;
            }
            JsonObject tile = new JsonObject();
            String type;
            switch (node.category) {
                case "pir":
                case "dws":
                    type = "alarm_sensor";
                    break;
                case "alarm":
                case "kfb":
                    type = "alarm_control";
                    break;
                case "camera":
                case "light":
                    type = node.category;
                    break;
                default:
                    type = "info";
                    break;
            }
            tile.addProperty("type", type);
            tile.add("group", box.gson.toJsonTree(node.group));
            tile.addProperty("node_id", node.id);
            tile.addProperty("main_label", node.label);
            JsonArray data = new JsonArray();
            for (Endpoint endpoint : node.showEndpoints) {
                if ("internal".equals(endpoint.visibility)) {
                    continue;
                }
                JsonObject item = new JsonObject();
                item.addProperty("refresh", 0);
                // A sensor is in its normal state while it detects nothing.
                item.addProperty("bool_value", !("alarm_sensor".equals(type) && "trigger".equals(endpoint.name) && "true".equals(endpoint.value)));
                item.addProperty("value", endpoint.value);
                item.add("ui", box.gson.toJsonTree(endpoint.ui));
                item.addProperty("value_type", endpoint.valueType);
                item.add("history", box.gson.toJsonTree(endpoint.history));
                data.add(item);
            }
            tile.add("data", data);
            tiles.add(tile);
        }
        return tiles;
    }

    // Rules

    private Template template(String name) throws Box.BoxError {
        for (Template template : templates) {
            if (template.name.equals(name)) {
                return template;
            }
        }
        throw new Box.BoxError(404, "noent", "No such rule template");
    }

    private Rule rule(long nodeId) throws Box.BoxError {
        for (Rule rule : rules) {
            if (rule.nodeId == nodeId) {
                return rule;
            }
        }
        throw new Box.BoxError(404, "noent", "No such rule");
    }

    private JsonArray newRules(Node node) throws Box.BoxError {
        JsonArray result = new JsonArray();
        for (Template template : templates) {
            for (Role role : template.roles) {
                if (role.categories.contains(node.category)) {
                    JsonObject rule = new JsonObject();
                    rule.addProperty("type", "template");
                    rule.addProperty("name", template.name);
                    rule.addProperty("role", role.role);
                    rule.addProperty("label", template.label);
                    rule.addProperty("role_label", role.label);
                    result.add(rule);
                }
            }
        }
        // The rules the node already takes part in can be edited.
        for (Rule rule : rules) {
            Template template = template(rule.template);
            for (Link link : links) {
                boolean trigger = link.signalNode == node.id && link.slotNode == rule.nodeId;
                boolean target = link.slotNode == node.id && link.signalNode == rule.nodeId;
                if (trigger || target) {
                    Role role = template.roles.get(trigger ? 0 : 1);
                    JsonObject json = new JsonObject();
                    json.addProperty("type", "node");
                    json.addProperty("id", rule.nodeId);
                    json.addProperty("role", role.role);
                    json.addProperty("label", node(rule.nodeId).label);
                    json.addProperty("role_label", role.label);
                    result.add(json);
                }
            }
        }
        return result;
    }

    private JsonArray configuration(Template template, Node node, int role) throws Box.BoxError {
        JsonArray result = new JsonArray();
        for (Role templateRole : template.roles) {
            JsonArray candidates = new JsonArray();
            if (templateRole.role == role) {
                candidates.add(nodeJson(node));
            } else {
                for (Node candidate : nodes) {
                    if (templateRole.categories.contains(candidate.category)) {
                        candidates.add(nodeJson(candidate));
                    }
                }
            }
            JsonObject configuration = new JsonObject();
            configuration.add("nodes", candidates);
            configuration.addProperty("role", templateRole.role);
            configuration.addProperty("label", templateRole.label);
            configuration.addProperty("multi", templateRole.multi);
            result.add(configuration);
        }
        return result;
    }

    /**
     * The nodes chosen for each role of the template; every role needs one.
     */
    private Map<Integer, List<Long>> roles(Template template, JsonObject data) throws Box.BoxError {
        Map<Integer, List<Long>> roles = new LinkedHashMap<>();
        for (JsonElement element : data.getAsJsonArray("roles")) {
            JsonObject role = element.getAsJsonObject();
            List<Long> ids = new ArrayList<>();
            for (JsonElement id : role.getAsJsonArray("node_ids")) {
                ids.add(node(id.getAsLong()).id);
            }
            roles.put(role.get("role").getAsInt(), ids);
        }
        for (Role role : template.roles) {
            List<Long> ids = roles.get(role.role);
            if (ids == null || ids.isEmpty()) {
                throw new Box.BoxError(400, "invalid_request", "Choisissez un équipement pour : " + role.label);
            }
        }
        return roles;
    }

    private void createRule(Template template, Map<Integer, List<Long>> roles, JsonArray results) {
        Node node = addNode("rule", template.label, null);
        Rule rule = new Rule();
        rule.nodeId = node.id;
        rule.template = template.name;
        rule.results = new ArrayList<>();
        for (JsonElement result : results) {
            rule.results.add(result.isJsonNull() ? null : result.getAsString());
        }
        rules.add(rule);
        link(rule, roles);
    }

    private void link(Rule rule, Map<Integer, List<Long>> roles) {
        links.removeIf(link -> link.signalNode == rule.nodeId || link.slotNode == rule.nodeId);
        for (Map.Entry<Integer, List<Long>> role : roles.entrySet()) {
            for (long id : role.getValue()) {
                Link link = new Link();
                link.linkId = mNextId++;
                // Role 0 triggers the rule; the rule acts on the others.
                link.signalNode = role.getKey() == 0 ? id : rule.nodeId;
                link.slotNode = role.getKey() == 0 ? rule.nodeId : id;
                links.add(link);
            }
        }
    }

    // Pairing

    private PairingSession pairing(long id) throws Box.BoxError {
        PairingSession session = pairings.get(id);
        if (session == null) {
            throw new Box.BoxError(404, "noent", "No such pairing");
        }
        return session;
    }

    private JsonObject field(String widget, String text) {
        JsonObject field = new JsonObject();
        field.addProperty("widget", widget);
        field.addProperty("text", text);
        return field;
    }

    private JsonObject pairingJson(PairingSession session, Node node) throws Box.BoxError {
        JsonObject json = new JsonObject();
        json.addProperty("id", session.id);
        if (node != null) {
            json.add("node", nodeJson(node));
            return json;
        }
        JsonArray fields = new JsonArray();
        if (session.step == 0) {
            fields.add(field("label", "Quel équipement voulez-vous ajouter ?"));
            JsonObject select = field("select", null);
            JsonArray items = new JsonArray();
            for (String[] kind : KINDS) {
                items.add(box.gson.toJsonTree(new SelectItem(kind[0], kind[1])));
            }
            select.add("items", items);
            fields.add(select);
        } else {
            fields.add(field("label", "Maintenez le bouton de l'équipement appuyé 3 secondes, puis touchez Suivant."));
            fields.add(field("progress", "100"));
            fields.add(field("bar_button_left", "Annuler"));
            fields.add(field("bar_button_right", "Suivant"));
            if ("camera".equals(session.kind)) {
                // A camera can be found by the code on its back too.
                fields.add(field("qrcode", null));
            }
        }
        JsonObject step = new JsonObject();
        step.add("fields", fields);
        json.add("step", step);
        return json;
    }

    private JsonObject answer(PairingSession session, JsonArray answers) throws Box.BoxError {
        if (session.step == 0) {
            String kind = answers.size() > 1 && !answers.get(1).isJsonNull() ? answers.get(1).getAsString() : null;
            if (kind == null || typeLabel(kind).equals(kind)) {
                throw new Box.BoxError(400, "invalid_request", "Unknown kind of device");
            }
            session.kind = kind;
            session.step = 1;
            return pairingJson(session, null);
        }
        pairings.remove(session.id);
        if (answers.size() > 3 && answers.get(3).getAsBoolean()) {
            return pairingJson(session, addNode(session.kind, typeLabel(session.kind), null));
        }
        // Cancelled: neither step nor node
        JsonObject json = new JsonObject();
        json.addProperty("id", session.id);
        return json;
    }
}
