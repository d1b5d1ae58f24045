/*
 * Serves the downloader's HTTP routes from in-memory lists, where a task advances only when the
 * task list or that task is read, by stepPct of its size each time, not with elapsed time or
 * network traffic as a real downloader does; with the default 2500, four reads bring a download
 * from 0 to 100%.
 */
package fr.evlevel.android.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The box's downloader: tasks with their files, trackers, peers and log, the peer blacklist, RSS
 * feeds with their items, and the settings. A downloading task moves on by stepPct each time the
 * list is read, then seeds (torrents) until its stop ratio, then is done. The box reaches outside
 * hosts only through {@link #web}: what each feed url serves.
 */
public class DownloadsArea {
    public static final String DEFAULT_DIR = "/Disque dur/Téléchargements/";

    private final Box box;
    public final List<Task> tasks = new ArrayList<>();
    public final List<BlacklistEntry> blacklist = new ArrayList<>();
    public final List<Feed> feeds = new ArrayList<>();
    /**
     * The outside world's feeds, by url. A feed whose url is not here can't be fetched.
     */
    public final Map<String, RemoteFeed> web = new LinkedHashMap<>();
    public final JsonObject config = new JsonObject();
    /**
     * Progress of a running task per read of the list, in hundredths of a percent.
     */
    public int stepPct = 2500;
    /**
     * Every new task gets this size, whatever its link or file points to, so the files, eta and
     * progress are all computed from it rather than from real content.
     */
    public long defaultSize = 700L * 1024 * 1024;
    public final Reads listReads = new Reads();
    public final Reads taskReads = new Reads();

    private long mNextTaskId = 1;
    private long mNextFeedId = 1;
    private long mNextItemId = 1;
    private int mNextFileId = 1;

    /**
     * Reads of the list of tasks, or of one task: how many came, and while held is set, the
     * replies wait until it is completed.
     */
    public static class Reads {
        public volatile int count;
        public volatile CompletableFuture<Void> held;

        void come() {
            count++;
            if (held != null) {
                held.join();
            }
        }
    }

    public static class Task {
        public long id;
        public String type;
        public String name;
        public long size;
        public long txBytes;
        public long rxBytes;
        public long txRate;
        public long rxRate;
        public int txPct;
        public int rxPct;
        public String error = "none";
        public long createdTs;
        public long eta;
        public String downloadDir;
        public String status;
        public int stopRatio;
        public int queuePos;
        public String ioPriority = "normal";

        // What the app sent, and the task's parts; not in the task's JSON.
        public transient String url;
        public transient String username;
        public transient String password;
        public transient boolean recursive;
        public transient boolean filesErased;
        public transient final List<File> files = new ArrayList<>();
        public transient final List<Tracker> trackers = new ArrayList<>();
        public transient final List<Peer> peers = new ArrayList<>();
        public transient final StringBuilder log = new StringBuilder();
    }

    public static class File {
        public String id;
        public long taskId;
        public String name;
        public String path;
        public String filepath;
        public String mimetype;
        public long size;
        public long rx;
        public String status = "queued";
        public String priority = "normal";
        public String error = "none";
    }

    public static class Tracker {
        public long taskId;
        public String announce;
        public boolean isEnabled = true;
        public boolean isBackup;
        public String status = "announced";
        public int nseeders;
        public int nleechers;
        public int interval = 1800;
        public int minInterval = 300;
        public int reannounceIn = 1800;
    }

    public static class Peer {
        public String host;
        public int port;
        public String protocol = "tcp";
        public String origin = "tracker";
        public int progress;
        public int rxRate;
        public int txRate;
        public long rx;
        public long tx;
        public String client;
        public String countryCode = "FR";
        public String state = "ready";
        public int score = 10;
    }

    public static class BlacklistEntry {
        public String host;
        public boolean global;
        public String reason = "user";
        /**
         * Epoch seconds at which the entry goes away.
         */
        public long until;
    }

    public static class Feed {
        public long id;
        public String status;
        public String url;
        public String title;
        public String desc;
        public String imageUrl;
        public int nbRead;
        public int nbUnread;
        public boolean autoDownload;
        public long fetchTs;
        public long pubTs;
        public String error = "none";
        public transient final List<Item> items = new ArrayList<>();
    }

    public static class Item {
        public long id;
        public long feedId;
        public String title;
        public String desc;
        public String link;
        public long pubTs;
        public long size;
        public boolean isRead;
        public boolean isDownloaded;
    }

    public static class RemoteFeed {
        public String title;
        public String desc;
        public final List<Item> items = new ArrayList<>();

        public RemoteFeed(String title, String desc) {
            this.title = title;
            this.desc = desc;
        }

        /**
         * An item the feed now lists, published at pubTs (epoch seconds).
         */
        public RemoteFeed item(String title, String link, long size, long pubTs) {
            Item item = new Item();
            item.title = title;
            item.desc = title;
            item.link = link;
            item.size = size;
            item.pubTs = pubTs;
            items.add(item);
            return this;
        }
    }

    public DownloadsArea(Box box) {
        this.box = box;
        config.addProperty("download_dir", FilesArea.encode(DEFAULT_DIR));
        config.addProperty("max_downloading_tasks", 5);
        config.addProperty("use_watch_dir", false);
        config.add("throttling", JsonParser.parseString("{\"mode\":\"normal\",\"normal\":{\"rx_rate\":0,\"tx_rate\":0},\"slow\":{\"rx_rate\":512000,\"tx_rate\":51200}}"));
        config.add("bt", JsonParser.parseString("{\"main_port\":51413,\"dht_port\":51414,\"enable_dht\":true,\"enable_pex\":true,\"max_peers\":50,\"announce_timeout\":30,\"stop_ratio\":150,\"crypto_support\":\"allowed\"}"));
        config.add("feed", JsonParser.parseString("{\"fetch_interval\":60,\"max_items\":100}"));
        web.put("https://example.org/rss.xml", new RemoteFeed("Exemple", "Un flux d'exemple")
                .item("Épisode 1", "https://example.org/episode-1.torrent", 350L * 1024 * 1024, 1700000000L)
                .item("Épisode 2", "https://example.org/episode-2.torrent", 360L * 1024 * 1024, 1700600000L));

        // Settings and feeds first: their paths would also match downloads/{id}.
        box.route("GET", "downloads/config/", request -> config);
        box.route("PUT", "downloads/config/", request -> {
            merge(config, request.json());
            return config;
        });
        box.route("GET", "downloads/feeds/", request -> feeds);
        box.route("POST", "downloads/feeds/", request -> addFeed(request.json().has("url") ? request.json().get("url").getAsString() : ""));
        box.route("DELETE", "downloads/feeds/{id}", request -> {
            feeds.remove(feed(request.id("id")));
            return null;
        });
        box.route("POST", "downloads/feeds/{id}/fetch", request -> {
            fetch(feed(request.id("id")));
            return null;
        });
        box.route("POST", "downloads/feeds/{id}/mark_all_as_read", request -> {
            Feed feed = feed(request.id("id"));
            for (Item item : feed.items) {
                item.isRead = true;
            }
            count(feed);
            return null;
        });
        box.route("GET", "downloads/feeds/{id}/items/", request -> feed(request.id("id")).items);
        box.route("PUT", "downloads/feeds/{id}/items/{item}", request -> {
            Feed feed = feed(request.id("id"));
            Item item = item(feed, request.id("item"));
            JsonObject data = request.json();
            if (data.has("is_read")) {
                item.isRead = data.get("is_read").getAsBoolean();
            }
            count(feed);
            return item;
        });
        box.route("POST", "downloads/feeds/{id}/items/{item}/download", request -> {
            Feed feed = feed(request.id("id"));
            Item item = item(feed, request.id("item"));
            add(item.link, null, null, false, null);
            item.isDownloaded = true;
            return null;
        });

        box.route("GET", "downloads/", request -> {
            listReads.come();
            for (Task task : tasks) {
                run(task);
            }
            return tasks;
        });
        box.route("POST", "downloads/add", request -> {
            Map<String, String> form = request.form();
            String urls = form.get("download_url");
            if (urls == null || urls.trim().isEmpty()) {
                throw new Box.BoxError(400, "invalid_request", "Aucune adresse à télécharger");
            }
            String dir = form.get("download_dir");
            if (dir != null && !dir.isEmpty() && decode(dir) == null) {
                throw new Box.BoxError(400, "invalid_request", "Dossier de destination invalide");
            }
            // Several links may come separated by commas; each one is checked before any is added.
            List<String> links = new ArrayList<>();
            for (String url : urls.split(",")) {
                String link = url.trim();
                if (!link.isEmpty()) {
                    if (typeOf(link) == null) {
                        throw new Box.BoxError(400, "invalid_request", "Adresse non prise en charge : " + link);
                    }
                    links.add(link);
                }
            }
            for (String link : links) {
                add(link, form.get("username"), form.get("password"), "true".equals(form.get("recursive")), dir);
            }
            return null;
        });
        box.route("POST", "downloads/add_file", request -> {
            // Only the file name is taken from the multipart header; the uploaded torrent or nzb
            // contents are never parsed, so the task's name comes from the file name and its
            // files, trackers and peers are the fixed set newTask builds.
            Matcher matcher = Pattern.compile("filename=\"([^\"]*)\"").matcher(request.body);
            if (!matcher.find()) {
                throw new Box.BoxError(400, "invalid_request", "Aucun fichier reçu");
            }
            String fileName = matcher.group(1);
            String type;
            if (fileName.endsWith(".torrent")) {
                type = "bt";
            } else if (fileName.endsWith(".nzb")) {
                type = "nzb";
            } else {
                throw new Box.BoxError(400, "invalid_request", "Ce fichier n'est ni un torrent ni un nzb");
            }
            Task task = newTask(type, fileName.substring(0, fileName.lastIndexOf('.')), null);
            task.url = fileName;
            return null;
        });
        box.route("POST", "downloads/blacklist", request -> {
            JsonObject data = request.json();
            BlacklistEntry entry = new BlacklistEntry();
            entry.host = data.get("host").getAsString();
            entry.global = true;
            entry.until = Box.now() + data.get("expire").getAsInt();
            blacklist.add(entry);
            return null;
        });
        box.route("DELETE", "downloads/blacklist/{host}", request -> {
            if (!blacklist.removeIf(entry -> entry.host.equals(request.param("host")))) {
                throw new Box.BoxError(404, "noent", "Hôte absent de la liste noire");
            }
            return null;
        });

        box.route("GET", "downloads/{id}", request -> {
            taskReads.come();
            Task task = task(request.id("id"));
            run(task);
            return task;
        });
        box.route("PUT", "downloads/{id}", request -> {
            Task task = task(request.id("id"));
            JsonObject data = request.json();
            if (data.has("status")) {
                setStatus(task, data.get("status").getAsString());
            }
            if (data.has("stop_ratio")) {
                task.stopRatio = data.get("stop_ratio").getAsInt();
                log(task, "Ratio de partage : " + task.stopRatio / 100.0);
            }
            return task;
        });
        box.route("DELETE", "downloads/{id}", request -> {
            tasks.remove(task(request.id("id")));
            return null;
        });
        box.route("DELETE", "downloads/{id}/erase", request -> {
            Task task = task(request.id("id"));
            task.filesErased = true;
            tasks.remove(task);
            return null;
        });
        box.route("GET", "downloads/{id}/log", request -> task(request.id("id")).log.toString());
        box.route("GET", "downloads/{id}/files", request -> task(request.id("id")).files);
        box.route("PUT", "downloads/{id}/files/{file}", request -> {
            Task task = task(request.id("id"));
            for (File file : task.files) {
                if (file.id.equals(request.param("file"))) {
                    JsonObject data = request.json();
                    if (data.has("priority")) {
                        file.priority = data.get("priority").getAsString();
                    }
                    return file;
                }
            }
            throw new Box.BoxError(404, "noent", "Fichier inconnu");
        });
        box.route("GET", "downloads/{id}/trackers", request -> torrent(request.id("id")).trackers);
        box.route("POST", "downloads/{id}/trackers", request -> {
            Task task = torrent(request.id("id"));
            String announce = request.json().has("announce") ? request.json().get("announce").getAsString().trim() : "";
            if (!announce.matches("(udp|http|https)://.+")) {
                throw new Box.BoxError(400, "invalid_request", "Adresse de tracker invalide");
            }
            Tracker tracker = new Tracker();
            tracker.taskId = task.id;
            tracker.announce = announce;
            tracker.status = "unannounced";
            task.trackers.add(tracker);
            return null;
        });
        box.route("DELETE", "downloads/{id}/trackers/{announce}", request -> {
            torrent(request.id("id")).trackers.remove(tracker(request));
            return null;
        });
        box.route("PUT", "downloads/{id}/trackers/{announce}", request -> {
            Tracker tracker = tracker(request);
            JsonObject data = request.json();
            if (data.has("is_enabled")) {
                tracker.isEnabled = data.get("is_enabled").getAsBoolean();
            }
            return null;
        });
        box.route("GET", "downloads/{id}/peers", request -> {
            List<Peer> peers = new ArrayList<>();
            Task task = torrent(request.id("id"));
            for (Peer peer : task.peers) {
                // A blocked peer is cut off.
                if (!blocked(peer.host)) {
                    peers.add(peer);
                }
            }
            return peers;
        });
        box.route("GET", "downloads/{id}/blacklist", request -> {
            torrent(request.id("id"));
            List<JsonObject> entries = new ArrayList<>();
            for (BlacklistEntry entry : blacklist()) {
                JsonObject json = box.gson.toJsonTree(entry).getAsJsonObject();
                json.remove("until");
                json.addProperty("expire", entry.until - Box.now());
                entries.add(json);
            }
            return entries;
        });
        box.route("DELETE", "downloads/{id}/blacklist/empty", request -> {
            torrent(request.id("id"));
            blacklist.removeAll(blacklist());
            return null;
        });
    }

    /**
     * A task added as the app's "add" call does it.
     */
    public Task add(String url) throws Box.BoxError {
        return add(url, null, null, false, null);
    }

    public Task task(long id) throws Box.BoxError {
        for (Task task : tasks) {
            if (task.id == id) {
                return task;
            }
        }
        throw new Box.BoxError(404, "noent", "Téléchargement inconnu");
    }

    /**
     * The task stops on an error, as when its host goes away.
     */
    public void fail(Task task, String error) {
        task.status = "error";
        task.error = error;
        task.rxRate = 0;
        log(task, "Erreur : " + error);
    }

    public Feed feed(long id) throws Box.BoxError {
        for (Feed feed : feeds) {
            if (feed.id == id) {
                return feed;
            }
        }
        throw new Box.BoxError(404, "noent", "Flux inconnu");
    }

    private Task add(String url, String username, String password, boolean recursive, String dir) throws Box.BoxError {
        String type = typeOf(url);
        if (type == null) {
            throw new Box.BoxError(400, "invalid_request", "Adresse non prise en charge : " + url);
        }
        Task task = newTask(type, nameOf(url), dir);
        task.url = url;
        task.username = username;
        task.password = password;
        task.recursive = recursive;
        if (url.startsWith("magnet:") && url.contains("&tr=")) {
            // The link's own trackers replace the default one.
            task.trackers.clear();
            for (String param : url.substring(url.indexOf('?') + 1).split("&")) {
                if (param.startsWith("tr=")) {
                    addTracker(task, URLDecoder.decode(param.substring(3), StandardCharsets.UTF_8));
                }
            }
        }
        return task;
    }

    private Task newTask(String type, String name, String dir) {
        Task task = new Task();
        task.id = mNextTaskId++;
        task.type = type;
        task.name = name;
        task.size = defaultSize;
        task.createdTs = Box.now();
        task.downloadDir = dir != null && !dir.isEmpty() ? dir : config.get("download_dir").getAsString();
        task.stopRatio = config.getAsJsonObject("bt").get("stop_ratio").getAsInt();
        task.status = "downloading";
        task.rxRate = 1024 * 1024;
        task.eta = task.size / task.rxRate;
        task.queuePos = tasks.size() + 1;

        String folder = decode(task.downloadDir);
        if ("bt".equals(type)) {
            // Every torrent gets the same two files and the same two peers, and non-torrent tasks
            // one file, regardless of what the download actually holds.
            addFile(task, name + "/" + name + ".mkv", "video/x-matroska", task.size - 4096);
            addFile(task, name + "/lisezmoi.txt", "text/plain", 4096);
            if (task.trackers.isEmpty()) {
                addTracker(task, "udp://tracker.example.org:6969/announce");
            }
            task.peers.add(peer("192.0.2.10", 51413, "Client A 3.0", 10000));
            task.peers.add(peer("198.51.100.7", 6881, "Client B 4.5", 4200));
        } else {
            addFile(task, name, "application/octet-stream", task.size);
        }
        for (File file : task.files) {
            file.path = FilesArea.encode(folder + file.name);
            file.filepath = folder + file.name;
        }
        tasks.add(task);
        log(task, "Téléchargement ajouté : " + name);
        return task;
    }

    private void addFile(Task task, String name, String mimetype, long size) {
        File file = new File();
        file.id = Integer.toString(mNextFileId++);
        file.taskId = task.id;
        file.name = name;
        file.mimetype = mimetype;
        file.size = size;
        file.status = "downloading";
        task.files.add(file);
    }

    private void addTracker(Task task, String announce) {
        Tracker tracker = new Tracker();
        tracker.taskId = task.id;
        tracker.announce = announce;
        // Seeder and leecher counts are fixed numbers set when the tracker is added; no announce
        // is ever made, so they never change.
        tracker.nseeders = 12;
        tracker.nleechers = 3;
        task.trackers.add(tracker);
    }

    private static Peer peer(String host, int port, String client, int progress) {
        Peer peer = new Peer();
        peer.host = host;
        peer.port = port;
        peer.client = client;
        peer.progress = progress;
        peer.rxRate = 256 * 1024;
        peer.txRate = 16 * 1024;
        return peer;
    }

    /**
     * One step of a running task: downloading, then seeding for torrents, then done.
     */
    private void run(Task task) {
        if ("downloading".equals(task.status)) {
            task.rxBytes = Math.min(task.size, task.rxBytes + task.size * stepPct / 10000);
            task.rxPct = (int) (task.rxBytes * 10000 / task.size);
            task.eta = (task.size - task.rxBytes) / task.rxRate;
            for (File file : task.files) {
                if (!"no_dl".equals(file.priority)) {
                    file.rx = file.size * task.rxPct / 10000;
                    file.status = task.rxPct == 10000 ? "done" : "downloading";
                }
            }
            if (task.rxBytes == task.size) {
                task.rxRate = 0;
                task.eta = 0;
                if ("bt".equals(task.type) && task.stopRatio > 0) {
                    task.status = "seeding";
                    task.txRate = 512 * 1024;
                    log(task, "Téléchargement terminé, partage en cours");
                } else {
                    task.status = "done";
                    log(task, "Téléchargement terminé");
                }
            }
        } else if ("seeding".equals(task.status)) {
            task.txBytes += task.size * stepPct / 10000;
            task.txPct = (int) (task.txBytes * 10000 / task.size);
            if (task.txPct >= task.stopRatio * 100) {
                task.status = "done";
                task.txRate = 0;
                log(task, "Ratio de partage atteint");
            }
        }
    }

    private void setStatus(Task task, String status) throws Box.BoxError {
        switch (status) {
            case "stopped":
                task.status = "stopped";
                task.rxRate = 0;
                task.txRate = 0;
                log(task, "Mis en pause");
                break;
            case "retry":
                task.error = "none";
                // fall through: a retried task starts again where it was
            case "downloading":
                if (task.rxBytes < task.size) {
                    task.status = "downloading";
                    task.rxRate = 1024 * 1024;
                } else if ("bt".equals(task.type) && task.txPct < task.stopRatio * 100) {
                    task.status = "seeding";
                    task.txRate = 512 * 1024;
                } else {
                    task.status = "done";
                }
                log(task, "retry".equals(status) ? "Nouvel essai" : "Reprise");
                break;
            default:
                throw new Box.BoxError(400, "invalid_request", "État inconnu : " + status);
        }
    }

    private Task torrent(long id) throws Box.BoxError {
        Task task = task(id);
        if (!"bt".equals(task.type)) {
            throw new Box.BoxError(400, "invalid_request", "Ce téléchargement n'est pas un torrent");
        }
        return task;
    }

    private Tracker tracker(Box.Request request) throws Box.BoxError {
        for (Tracker tracker : torrent(request.id("id")).trackers) {
            if (tracker.announce.equals(request.param("announce"))) {
                return tracker;
            }
        }
        throw new Box.BoxError(404, "noent", "Tracker inconnu");
    }

    private List<BlacklistEntry> blacklist() {
        List<BlacklistEntry> entries = new ArrayList<>();
        for (Iterator<BlacklistEntry> it = blacklist.iterator(); it.hasNext(); ) {
            BlacklistEntry entry = it.next();
            if (entry.until <= Box.now()) {
                it.remove();
            } else if (entry.global) {
                entries.add(entry);
            }
        }
        return entries;
    }

    private boolean blocked(String host) {
        for (BlacklistEntry entry : blacklist()) {
            if (entry.host.equals(host)) {
                return true;
            }
        }
        return false;
    }

    private Feed addFeed(String url) throws Box.BoxError {
        if (url.trim().isEmpty()) {
            throw new Box.BoxError(400, "invalid_request", "Aucune adresse de flux");
        }
        for (Feed feed : feeds) {
            if (feed.url.equals(url)) {
                throw new Box.BoxError(409, "exists", "Ce flux est déjà suivi");
            }
        }
        Feed feed = new Feed();
        feed.id = mNextFeedId++;
        feed.url = url;
        feed.title = url;
        feeds.add(feed);
        fetch(feed);
        return feed;
    }

    /**
     * Reads the feed from its host: new items are added, an unreachable feed is in error.
     */
    private void fetch(Feed feed) {
        feed.fetchTs = Box.now();
        RemoteFeed remote = web.get(feed.url);
        if (remote == null) {
            feed.status = "error";
            feed.error = "http_404";
            return;
        }
        feed.status = "ready";
        feed.error = "none";
        feed.title = remote.title;
        feed.desc = remote.desc;
        for (Item remoteItem : remote.items) {
            boolean known = false;
            for (Item item : feed.items) {
                known |= item.link.equals(remoteItem.link);
            }
            if (!known) {
                Item item = box.gson.fromJson(box.gson.toJson(remoteItem), Item.class);
                item.id = mNextItemId++;
                item.feedId = feed.id;
                feed.items.add(item);
                feed.pubTs = Math.max(feed.pubTs, item.pubTs);
            }
        }
        count(feed);
    }

    private static void count(Feed feed) {
        feed.nbRead = 0;
        feed.nbUnread = 0;
        for (Item item : feed.items) {
            if (item.isRead) {
                feed.nbRead++;
            } else {
                feed.nbUnread++;
            }
        }
    }

    private static Item item(Feed feed, long id) throws Box.BoxError {
        for (Item item : feed.items) {
            if (item.id == id) {
                return item;
            }
        }
        throw new Box.BoxError(404, "noent", "Élément inconnu");
    }

    private void log(Task task, String message) {
        task.log.append(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.FRANCE).format(new Date()))
                .append("  ").append(message).append('\n');
    }

    /**
     * bt, nzb, http or ftp by the link; null for a link the box can't fetch.
     */
    private static String typeOf(String url) {
        if (url.startsWith("magnet:?")) {
            return "bt";
        }
        String scheme;
        try {
            scheme = URI.create(url).getScheme();
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (!"http".equals(scheme) && !"https".equals(scheme) && !"ftp".equals(scheme)) {
            return null;
        }
        String path = URI.create(url).getPath();
        if (path != null && path.endsWith(".torrent")) {
            return "bt";
        }
        if (path != null && path.endsWith(".nzb")) {
            return "nzb";
        }
        return scheme.equals("ftp") ? "ftp" : "http";
    }

    private static String nameOf(String url) {
        if (url.startsWith("magnet:?")) {
            for (String param : url.substring(8).split("&")) {
                if (param.startsWith("dn=")) {
                    return URLDecoder.decode(param.substring(3), StandardCharsets.UTF_8);
                }
            }
            return "magnet";
        }
        String path = URI.create(url).getPath();
        String name = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
        if (name.endsWith(".torrent") || name.endsWith(".nzb")) {
            name = name.substring(0, name.lastIndexOf('.'));
        }
        return name.isEmpty() ? URI.create(url).getHost() : name;
    }

    /**
     * The box path of a Base64 path, or null when it is not one.
     */
    public static String decode(String encoded) {
        try {
            String path = new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
            return path.startsWith("/") ? path : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static void merge(JsonObject into, JsonObject from) {
        for (Map.Entry<String, JsonElement> entry : from.entrySet()) {
            JsonElement current = into.get(entry.getKey());
            if (current != null && current.isJsonObject() && entry.getValue().isJsonObject()) {
                merge(current.getAsJsonObject(), entry.getValue().getAsJsonObject());
            } else {
                into.add(entry.getKey(), entry.getValue());
            }
        }
    }

}
