/*
 * Keeps an in-memory tree of folders and files for each disk partition and answers the box's file,
 * task, share-link, AirMedia and upload routes from it. Paths reach the handlers Base64 encoded
 * and are decoded into plain paths such as "/Disque dur/a.txt". The first segment picks a
 * partition by its label, and the rest walks the Node children. File operations other than mkdir
 * and rename become Task records that change nothing when created. A task only acts after enough
 * polls of the task list have stepped it, as set by stepsPerTask, so a test controls when the
 * effect appears. The public helpers put, mkdirs, find, list and addDisk lock on the box while the
 * test sets up or inspects the same state the routes use.
 */
package fr.evlevel.android.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;
import okio.ByteString;

/**
 * The box's disks and their files, file tasks, share links, AirMedia receivers and the upload
 * socket. Paths travel Base64 encoded (the app's NO_WRAP form); the root "" lists the partitions'
 * folders, and a partition labelled "Disque dur" is the folder "/Disque dur".
 * A file task does one slice of its work each time the box is asked for its tasks, and its effect
 * shows on the disk when its last slice is done.
 */
public class FilesArea {
    private final Box box;

    public final List<Disk> disks = new ArrayList<>();
    public final Map<Long, Task> tasks = new LinkedHashMap<>();
    /**
     * How many reads of the task list a task takes to finish.
     */
    public int stepsPerTask = 1;
    public final Map<String, ShareLink> shareLinks = new LinkedHashMap<>();
    public final List<Receiver> receivers = new ArrayList<>();
    /**
     * What was sent to the receivers, in order: {receiver, action, media_type, media, password}.
     */
    public final List<JsonObject> played = new ArrayList<>();
    private long mTaskIds;

    public static class Node {
        public final boolean dir;
        public byte[] content;
        public long modification = Box.now();
        public final Map<String, Node> children = new LinkedHashMap<>();

        Node(boolean dir, byte[] content) {
            this.dir = dir;
            this.content = content;
        }

        long size() {
            return dir ? 0 : content.length;
        }
    }

    public static class Disk {
        public long id;
        public String type = "internal";
        public String state = "enabled";
        public String tableType = "gpt";
        public boolean idle = true;
        public int activeDuration;
        public long totalBytes;
        public List<Partition> partitions = new ArrayList<>();
    }

    public static class Partition {
        public long id;
        public long diskId;
        public String state = "mounted";
        public String fstype = "ext4";
        public String label;
        public String path;
        public long totalBytes;
        public long usedBytes;
        public long freeBytes;
        public String fsckResult = "fs_clean";
        transient Node root = new Node(true, null);
    }

    public static class Task {
        public long id;
        public String type;
        public String state = "running";
        public String error = "none";
        public int nfiles;
        public int nfilesDone;
        public long currBytes;
        public long currBytesDone;
        public long totalBytes;
        public long totalBytesDone;
        public long eta;
        transient List<String> sources = new ArrayList<>();
        transient String destination;
        transient int stepsDone;
    }

    public static class ShareLink {
        public String token;
        public String name;
        public String path;
        public String fullurl;
        public long expire;
    }

    public static class Receiver {
        public String name;
        public boolean passwordProtected;
        public final JsonObject capabilities = new JsonObject();
        transient String password;

        public Receiver(String name, boolean photo, boolean video, String password) {
            this.name = name;
            this.passwordProtected = password != null;
            this.password = password;
            capabilities.addProperty("photo", photo);
            capabilities.addProperty("video", video);
        }
    }

    public FilesArea(Box box) {
        this.box = box;
        newDisk("internal", "Disque dur", 1000000000000L);

        box.route("GET", "storage/disk/", request -> {
            for (Disk disk : disks) {
                for (Partition partition : disk.partitions) {
                    partition.usedBytes = used(partition.root);
                    partition.freeBytes = partition.totalBytes - partition.usedBytes;
                }
            }
            return disks;
        });
        box.route("GET", "fs/ls/{path}", request -> {
            String path = decode(request.param("path"));
            JsonArray list = new JsonArray();
            if (path.isEmpty()) {
                for (Disk disk : disks) {
                    for (Partition partition : disk.partitions) {
                        list.add(entry("/" + partition.label, partition.root));
                    }
                }
                return list;
            }
            Node dir = existing(path);
            if (!dir.dir) {
                throw new Box.BoxError(400, "invalid_request", "Not a folder");
            }
            for (Map.Entry<String, Node> child : dir.children.entrySet()) {
                list.add(entry(path + "/" + child.getKey(), child.getValue()));
            }
            return list;
        });
        box.route("POST", "fs/mkdir/", request -> {
            JsonObject data = request.json();
            String path = decode(data.get("parent").getAsString()) + "/" + data.get("dirname").getAsString();
            create(path, new Node(true, null));
            return encode(path);
        });
        box.route("POST", "fs/rename/", request -> {
            JsonObject data = request.json();
            String src = decode(data.get("src").getAsString());
            Node node = existing(src);
            String path = parent(src) + "/" + data.get("dst").getAsString();
            create(path, node);
            existing(parent(src)).children.remove(name(src));
            return encode(path);
        });
        box.route("POST", "fs/rm/", request -> task("rm", request.json(), null));
        box.route("POST", "fs/cp/", request -> task("cp", request.json(), "dst"));
        box.route("POST", "fs/mv/", request -> task("mv", request.json(), "dst"));
        box.route("POST", "fs/archive/", request -> task("archive", request.json(), "dst"));
        box.route("POST", "fs/extract/", request -> {
            JsonObject data = request.json();
            JsonArray files = new JsonArray();
            files.add(data.get("src"));
            data.add("files", files);
            return task("extract", data, "dst");
        });
        box.route("GET", "fs/tasks/", request -> {
            for (Task task : tasks.values()) {
                step(task);
            }
            return new ArrayList<>(tasks.values());
        });
        box.route("PUT", "fs/tasks/{id}", request -> {
            Task task = tasks.get(request.id("id"));
            if (task == null) {
                throw new Box.BoxError(404, "noent", "No such task");
            }
            String state = request.json().get("state").getAsString();
            if ((state.equals("paused") || state.equals("running"))
                    && (task.state.equals("running") || task.state.equals("paused") || task.state.equals("queued"))) {
                task.state = state;
            }
            return task;
        });
        box.route("DELETE", "fs/tasks/{id}", request -> {
            if (tasks.remove(request.id("id")) == null) {
                throw new Box.BoxError(404, "noent", "No such task");
            }
            return new ArrayList<>(tasks.values());
        });
        box.route("GET", "dl/{path}", request -> {
            String path = decode(request.param("path"));
            Node node = existing(path);
            if (node.dir) {
                throw new Box.BoxError(400, "invalid_request", "Not a file");
            }
            return new MockResponse().setHeader("Content-Type", mimetype(path, node))
                    .setBody(new Buffer().write(node.content));
        });

        box.route("POST", "share_link/", request -> {
            JsonObject data = request.json();
            String path = decode(data.get("path").getAsString());
            existing(path);
            ShareLink link = new ShareLink();
            link.token = UUID.randomUUID().toString().replace("-", "");
            link.name = name(path);
            link.path = encode(path);
            link.expire = data.has("expire") ? data.get("expire").getAsLong() : 0;
            link.fullurl = box.address() + "share/" + link.token + "/" + URLEncoder.encode(link.name, StandardCharsets.UTF_8).replace("+", "%20");
            shareLinks.put(link.token, link);
            return link;
        });
        box.route("GET", "share_link/", request -> new ArrayList<>(shareLinks.values()));
        box.route("DELETE", "share_link/{token}", request -> {
            if (shareLinks.remove(request.param("token")) == null) {
                throw new Box.BoxError(404, "noent", "No such share link");
            }
            return null;
        });

        box.route("GET", "airmedia/receivers/", request -> receivers);
        box.route("POST", "airmedia/receivers/{name}/", request -> {
            for (Receiver receiver : receivers) {
                if (receiver.name.equals(request.param("name"))) {
                    JsonObject data = request.json();
                    JsonElement password = data.get("password");
                    if (receiver.password != null && (password == null || !receiver.password.equals(password.getAsString()))) {
                        throw new Box.BoxError(403, "invalid_password", "Wrong password");
                    }
                    data.addProperty("receiver", receiver.name);
                    played.add(data);
                    return null;
                }
            }
            throw new Box.BoxError(404, "noent", "No such receiver");
        });

        box.route("GET", "ws/upload/", request -> new MockResponse().withWebSocketUpgrade(new UploadSocket()));
    }

    /**
     * Adds a disk with one partition, whose folder is "/" + label.
     */
    public Partition addDisk(String type, String label, long totalBytes) {
        synchronized (box) {
            return newDisk(type, label, totalBytes);
        }
    }

    private Partition newDisk(String type, String label, long totalBytes) {
        Disk disk = new Disk();
        disk.id = disks.size() + 1;
        disk.type = type;
        disk.totalBytes = totalBytes;
        Partition partition = new Partition();
        partition.id = disk.id;
        partition.diskId = disk.id;
        partition.label = label;
        partition.path = encode("/" + label);
        partition.totalBytes = totalBytes;
        disk.partitions.add(partition);
        disks.add(disk);
        return partition;
    }

    public static String encode(String path) {
        return Base64.getEncoder().encodeToString(path.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String encoded) {
        // A "+" of the Base64 alphabet comes out of the URL decoding as a space.
        return new String(Base64.getDecoder().decode(encoded.replace(' ', '+')), StandardCharsets.UTF_8);
    }

    /**
     * Writes a file, making its folders, e.g. put("/Disque dur/Musique/a.mp3", bytes).
     */
    public void put(String path, byte[] content) {
        synchronized (box) {
            mkdirs(parent(path)).children.put(name(path), new Node(false, content));
        }
    }

    public Node mkdirs(String path) {
        synchronized (box) {
            return makeDirs(path);
        }
    }

    private Node makeDirs(String path) {
        Node node = partitionRoot(path);
        if (node == null) {
            throw new IllegalArgumentException("No partition for " + path);
        }
        String[] parts = path.split("/");
        for (int i = 2; i < parts.length; i++) {
            Node child = node.children.get(parts[i]);
            if (child == null) {
                child = new Node(true, null);
                node.children.put(parts[i], child);
            }
            node = child;
        }
        return node;
    }

    /**
     * The file or folder at a plain path, or null.
     */
    public Node find(String path) {
        synchronized (box) {
            Node node = partitionRoot(path);
            String[] parts = path.split("/");
            for (int i = 2; node != null && i < parts.length; i++) {
                node = node.dir ? node.children.get(parts[i]) : null;
            }
            return node;
        }
    }

    /**
     * The names in a folder, or null when there is none.
     */
    public List<String> list(String path) {
        synchronized (box) {
            Node node = find(path);
            return node == null ? null : new ArrayList<>(node.children.keySet());
        }
    }

    private Node partitionRoot(String path) {
        String[] parts = path.split("/");
        if (parts.length < 2 || !parts[0].isEmpty()) {
            return null;
        }
        for (Disk disk : disks) {
            for (Partition partition : disk.partitions) {
                if (partition.label.equals(parts[1])) {
                    return partition.root;
                }
            }
        }
        return null;
    }

    private Node existing(String path) throws Box.BoxError {
        Node node = find(path);
        if (node == null) {
            throw new Box.BoxError(404, "noent", "No such file or folder: " + path);
        }
        return node;
    }

    private void create(String path, Node node) throws Box.BoxError {
        Node dir = existing(parent(path));
        String name = name(path);
        if (name.isEmpty() || name.contains("/")) {
            throw new Box.BoxError(400, "invalid_request", "Invalid name");
        }
        if (dir.children.containsKey(name)) {
            throw new Box.BoxError(409, "destination_conflict", "Already exists: " + path);
        }
        dir.children.put(name, node);
    }

    private static String parent(String path) {
        return path.substring(0, path.lastIndexOf('/'));
    }

    private static String name(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static long used(Node node) {
        long used = node.size();
        for (Node child : node.children.values()) {
            used += used(child);
        }
        return used;
    }

    private static int count(Node node) {
        int count = 1;
        for (Node child : node.children.values()) {
            count += count(child);
        }
        return count;
    }

    private JsonObject entry(String path, Node node) {
        JsonObject entry = new JsonObject();
        entry.addProperty("name", name(path));
        entry.addProperty("path", encode(path));
        entry.addProperty("type", node.dir ? "dir" : "file");
        entry.addProperty("mimetype", mimetype(path, node));
        entry.addProperty("modification", node.modification);
        entry.addProperty("size", node.size());
        int files = 0;
        int folders = 0;
        for (Node child : node.children.values()) {
            if (child.dir) {
                folders++;
            } else {
                files++;
            }
        }
        entry.addProperty("filecount", files);
        entry.addProperty("foldercount", folders);
        return entry;
    }

    private static String mimetype(String path, Node node) {
        if (node.dir) {
            return "inode/directory";
        }
        String name = name(path).toLowerCase();
        String extension = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "";
        switch (extension) {
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
                return "image/png";
            case "mp3":
                return "audio/mpeg";
            case "ogg":
                return "audio/ogg";
            case "mp4":
                return "video/mp4";
            case "mkv":
                return "video/x-matroska";
            case "zip":
                return "application/zip";
            case "txt":
                return "text/plain";
            case "pdf":
                return "application/pdf";
            default:
                return "application/octet-stream";
        }
    }

    private Task task(String type, JsonObject data, String destinationKey) throws Box.BoxError {
        Task task = new Task();
        task.id = ++mTaskIds;
        task.type = type;
        for (JsonElement file : data.getAsJsonArray("files")) {
            String path = decode(file.getAsString());
            Node node = existing(path);
            task.sources.add(path);
            task.nfiles += count(node);
            task.totalBytes += used(node);
        }
        if (destinationKey != null) {
            task.destination = decode(data.get(destinationKey).getAsString());
        }
        task.currBytes = task.sources.isEmpty() ? 0 : used(find(task.sources.get(0)));
        task.eta = stepsPerTask;
        tasks.put(task.id, task);
        return task;
    }

    private void step(Task task) {
        if (!task.state.equals("running")) {
            return;
        }
        task.stepsDone++;
        if (task.stepsDone < stepsPerTask) {
            task.nfilesDone = task.nfiles * task.stepsDone / stepsPerTask;
            task.totalBytesDone = task.totalBytes * task.stepsDone / stepsPerTask;
            task.currBytesDone = task.currBytes * task.stepsDone / stepsPerTask;
            task.eta = stepsPerTask - task.stepsDone;
            return;
        }
        try {
            run(task);
            task.state = "done";
            task.nfilesDone = task.nfiles;
            task.totalBytesDone = task.totalBytes;
            task.currBytesDone = task.currBytes;
        } catch (Box.BoxError | IOException e) {
            task.state = "failed";
            task.error = e instanceof Box.BoxError ? ((Box.BoxError) e).code : "internal_error";
        }
        task.eta = 0;
    }

    private void run(Task task) throws Box.BoxError, IOException {
        switch (task.type) {
            case "rm":
                for (String path : task.sources) {
                    existing(path);
                    existing(parent(path)).children.remove(name(path));
                }
                break;
            case "cp":
            case "mv":
                Node destination = existing(task.destination);
                for (String path : task.sources) {
                    Node node = existing(path);
                    if (task.type.equals("mv")) {
                        existing(parent(path)).children.remove(name(path));
                    } else {
                        node = copy(node);
                    }
                    // Conflict mode "both": the new file takes a free name, "a (1).txt".
                    destination.children.put(freeName(destination, name(path)), node);
                }
                break;
            case "archive":
                ByteArrayOutputStream zip = new ByteArrayOutputStream();
                try (ZipOutputStream out = new ZipOutputStream(zip)) {
                    for (String path : task.sources) {
                        zip(out, name(path), existing(path));
                    }
                }
                create(task.destination, new Node(false, zip.toByteArray()));
                break;
            case "extract":
                Node archive = existing(task.sources.get(0));
                existing(task.destination);
                try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(archive.content))) {
                    for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                        String path = task.destination + "/" + entry.getName().replaceAll("/$", "");
                        if (entry.isDirectory()) {
                            mkdirs(path);
                        } else {
                            put(path, in.readAllBytes());
                        }
                    }
                }
                break;
        }
    }

    private static Node copy(Node node) {
        Node copy = new Node(node.dir, node.content == null ? null : node.content.clone());
        for (Map.Entry<String, Node> child : node.children.entrySet()) {
            copy.children.put(child.getKey(), copy(child.getValue()));
        }
        return copy;
    }

    private static String freeName(Node dir, String name) {
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String free = name;
        for (int i = 1; dir.children.containsKey(free); i++) {
            free = base + " (" + i + ")" + extension;
        }
        return free;
    }

    private static void zip(ZipOutputStream out, String name, Node node) throws IOException {
        if (node.dir) {
            out.putNextEntry(new ZipEntry(name + "/"));
            out.closeEntry();
            for (Map.Entry<String, Node> child : node.children.entrySet()) {
                zip(out, name + "/" + child.getKey(), child.getValue());
            }
        } else {
            out.putNextEntry(new ZipEntry(name));
            out.write(node.content);
            out.closeEntry();
        }
    }

    /**
     * The upload socket: upload_start, binary chunks, upload_finalize or upload_cancel. A file of
     * the same name is a destination_conflict unless "force" says resume or overwrite; a file
     * larger than the partition's free space is refused.
     */
    private class UploadSocket extends WebSocketListener {
        private Node mDir;
        private String mName;
        private ByteArrayOutputStream mData;

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            JsonObject message = JsonParser.parseString(text).getAsJsonObject();
            String action = message.get("action").getAsString();
            JsonObject reply = new JsonObject();
            reply.addProperty("action", action);
            reply.add("request_id", message.get("request_id"));
            synchronized (box) {
                try {
                    switch (action) {
                        case "upload_start":
                            String dirname = decode(message.get("dirname").getAsString());
                            String filename = message.get("filename").getAsString();
                            long size = message.get("size").getAsLong();
                            JsonElement force = message.get("force");
                            Node dir = existing(dirname);
                            Node existing = dir.children.get(filename);
                            if (existing != null && (force == null || force.isJsonNull())) {
                                reply.addProperty("file_size", existing.size());
                                throw new Box.BoxError(409, "destination_conflict", "A file of this name exists");
                            }
                            Partition partition = null;
                            for (Disk disk : disks) {
                                for (Partition p : disk.partitions) {
                                    if (dirname.equals("/" + p.label) || dirname.startsWith("/" + p.label + "/")) {
                                        partition = p;
                                    }
                                }
                            }
                            if (partition != null && size > partition.totalBytes - used(partition.root)) {
                                throw new Box.BoxError(507, "diskfull", "Not enough space on the disk");
                            }
                            mDir = dir;
                            mName = filename;
                            mData = new ByteArrayOutputStream();
                            if (existing != null && "resume".equals(force.getAsString())) {
                                mData.write(existing.content);
                            }
                            reply.addProperty("file_size", size);
                            break;
                        case "upload_finalize":
                            if (mData == null) {
                                throw new Box.BoxError(400, "invalid_request", "No upload started");
                            }
                            mDir.children.put(mName, new Node(false, mData.toByteArray()));
                            JsonObject result = new JsonObject();
                            result.addProperty("total_len", mData.size());
                            result.addProperty("complete", true);
                            reply.add("result", result);
                            mData = null;
                            break;
                        case "upload_cancel":
                            mData = null;
                            break;
                        default:
                            throw new Box.BoxError(400, "invalid_request", "Unknown action " + action);
                    }
                    reply.addProperty("success", true);
                } catch (Box.BoxError e) {
                    reply.addProperty("success", false);
                    reply.addProperty("error_code", e.code);
                    reply.addProperty("msg", e.getMessage());
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            webSocket.send(reply.toString());
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            JsonObject reply = new JsonObject();
            reply.addProperty("action", "upload_data");
            synchronized (box) {
                if (mData == null) {
                    reply.addProperty("success", false);
                    reply.addProperty("error_code", "invalid_request");
                    reply.addProperty("msg", "No upload started");
                } else {
                    mData.write(bytes.toByteArray(), 0, bytes.size());
                    JsonObject result = new JsonObject();
                    result.addProperty("total_len", mData.size());
                    reply.add("result", result);
                    reply.addProperty("success", true);
                }
            }
            webSocket.send(reply.toString());
        }
    }
}
