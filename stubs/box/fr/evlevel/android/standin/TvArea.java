package fr.evlevel.android.standin;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The box's TV: its channels, bouquets, the guide (programmes by channel and time, tonight's
 * highlights) and the recorder: recordings that wait, run and end on the box's clock, finished
 * ones kept until deleted, archived ones out of the programmed list, repeating recordings that
 * make one recording per chosen weekday of the coming week, the default margins and the disks.
 * Times are seconds since the epoch.
 */
public class TvArea {
    public static class Channel {
        public String name;
        public String logoUrl;

        Channel(String name) {
            this.name = name;
        }
    }

    public static class BouquetChannel {
        public String uuid;
        public int number;

        BouquetChannel(String uuid, int number) {
            this.uuid = uuid;
            this.number = number;
        }
    }

    public static class Bouquet {
        public long id;
        public String name;
        public transient List<BouquetChannel> channels = new ArrayList<>();

        Bouquet(long id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public static class Program {
        public String id;
        public String title;
        public String subtitle;
        public String desc;
        public String picture;
        public String categoryName;
        public long date;
        public int duration;
        public int seasonNumber;
        public int episodeNumber;
        public transient String channelUuid;

        boolean overlaps(long start, long end) {
            return date < end && date + duration > start;
        }
    }

    public static class Record {
        public Long id;
        /**
         * waiting_start_time, running, finished, disabled...
         */
        public String state;
        public String name;
        public String subname;
        public String channelUuid;
        public String channelName;
        public long start;
        public long end;
        public boolean enabled = true;
        public boolean hasRecordGen;
        public long recordGenId;
        public String channelQuality;
        public String channelType;
        public int marginBefore;
        public int marginAfter;
        public String media;
        /**
         * The Base64 path of a finished recording's file, which the file service holds.
         */
        public String path;
        public transient boolean archived;
    }

    public static class Generator {
        public Long id;
        public String name;
        public String subname;
        public String channelUuid;
        public long start;
        public long end;
        public String channelQuality;
        public String channelType;
        public int marginBefore;
        public int marginAfter;
        public String media;
        /**
         * Monday first.
         */
        public boolean[] repeatDays;
    }

    public static class Config {
        public int marginBefore = 120;
        public int marginAfter = 300;
    }

    public static class Media {
        public String media;
        /**
         * Seconds of recording the disk holds when empty.
         */
        public transient long capacity;
        public JsonObject recordTime;

        Media(String media, long capacity) {
            this.media = media;
            this.capacity = capacity;
        }
    }

    private final Box box;
    public boolean tvEnabled = true;
    /**
     * By uuid.
     */
    public final Map<String, Channel> channels = new LinkedHashMap<>();
    public final List<Bouquet> bouquets = new ArrayList<>();
    public final List<Program> programs = new ArrayList<>();
    public final List<Record> records = new ArrayList<>();
    public final List<Generator> generators = new ArrayList<>();
    public final Config config = new Config();
    public final List<Media> medias = new ArrayList<>();
    private long mNextId = 1;
    private int mNextProgramId = 1;

    public TvArea(Box box) {
        this.box = box;
        channels.put("uuid-webtv-1", new Channel("Chaîne Une"));
        channels.put("uuid-webtv-2", new Channel("Chaîne Deux"));
        channels.put("uuid-webtv-3", new Channel("Chaîne Trois"));
        Bouquet other = new Bouquet(7, "Bouquet local");
        other.channels.add(new BouquetChannel("uuid-webtv-3", 1));
        bouquets.add(other);
        Bouquet main = new Bouquet(1, "Evlevel TV");
        main.channels.add(new BouquetChannel("uuid-webtv-1", 1));
        main.channels.add(new BouquetChannel("uuid-webtv-2", 2));
        main.channels.add(new BouquetChannel("uuid-webtv-3", 3));
        bouquets.add(main);
        medias.add(new Media("Disque dur", 100 * 3600));
        fillGuide();

        box.route("GET", "tv/status/", request -> {
            JsonObject status = new JsonObject();
            status.addProperty("tv_enabled", tvEnabled);
            return status;
        });
        box.route("GET", "tv/channels/", request -> channels);
        box.route("GET", "tv/bouquets/", request -> bouquets);
        box.route("GET", "tv/bouquets/{id}/channels/", request -> bouquet(request.id("id")).channels);
        box.route("GET", "tv/programs/{id}", request -> program(request.param("id")));
        box.route("GET", "tv/epg/by_channel/{channel}/{date}", request -> {
            long date = request.id("date");
            Map<String, Program> block = new LinkedHashMap<>();
            for (Program program : channelPrograms(request.param("channel"))) {
                if (program.overlaps(date, date + 7200)) {
                    block.put(program.id, program);
                }
            }
            return block;
        });
        box.route("GET", "tv/epg/highlights/{channel}/{date}", request -> {
            long date = request.id("date");
            List<Program> highlights = new ArrayList<>();
            for (Program program : channelPrograms(request.param("channel"))) {
                if (program.date >= date && program.date < date + 3 * 3600 && highlights.size() < 3) {
                    highlights.add(program);
                }
            }
            return highlights;
        });

        box.route("GET", "pvr/programmed/", request -> {
            update();
            List<Record> programmed = new ArrayList<>();
            for (Record record : records) {
                if (!record.archived) {
                    programmed.add(record);
                }
            }
            return programmed;
        });
        box.route("GET", "pvr/finished/", request -> {
            update();
            List<Record> finished = new ArrayList<>();
            for (Record record : records) {
                if ("finished".equals(record.state)) {
                    finished.add(record);
                }
            }
            return finished;
        });
        box.route("POST", "pvr/programmed/", request -> {
            Record record = box.gson.fromJson(request.body, Record.class);
            check(record.channelUuid, record.start, record.end);
            record.id = mNextId++;
            record.state = null;
            record.path = null;
            record.hasRecordGen = false;
            add(record);
            return record;
        });
        box.route("PUT", "pvr/programmed/{id}", request -> {
            Record record = record(request.id("id"));
            if (record.archived) {
                throw new Box.BoxError(404, "noent", "No such recording");
            }
            Record data = box.gson.fromJson(request.body, Record.class);
            if (!"finished".equals(record.state)) {
                check(data.channelUuid, data.start, data.end);
                copy(data, record);
                record.enabled = data.enabled;
            }
            record.name = data.name;
            record.subname = data.subname;
            update();
            return record;
        });
        box.route("PUT", "pvr/finished/{id}", request -> {
            Record record = finished(request.id("id"));
            Record data = box.gson.fromJson(request.body, Record.class);
            record.name = data.name;
            record.subname = data.subname;
            return record;
        });
        box.route("DELETE", "pvr/programmed/{id}", request -> {
            Record record = record(request.id("id"));
            if (record.archived) {
                throw new Box.BoxError(404, "noent", "No such recording");
            }
            records.remove(record);
            return null;
        });
        box.route("DELETE", "pvr/finished/{id}", request -> {
            records.remove(finished(request.id("id")));
            return null;
        });
        box.route("POST", "pvr/programmed/{id}/stop", request -> {
            update();
            Record record = record(request.id("id"));
            if (!"running".equals(record.state)) {
                throw new Box.BoxError(400, "invalid_request", "The recording is not running");
            }
            record.end = Box.now();
            record.marginAfter = 0;
            update();
            return record;
        });
        box.route("POST", "pvr/finished/{id}/archive", request -> {
            Record record = finished(request.id("id"));
            record.archived = true;
            return record;
        });

        box.route("GET", "pvr/generator/{id}", request -> generator(request.id("id")));
        box.route("POST", "pvr/generator/", request -> {
            Generator generator = box.gson.fromJson(request.body, Generator.class);
            check(generator.channelUuid, generator.start, generator.end);
            checkDays(generator.repeatDays);
            generator.id = mNextId++;
            if (generator.media == null && !medias.isEmpty()) {
                generator.media = medias.get(0).media;
            }
            generators.add(generator);
            schedule(generator);
            return generator;
        });
        box.route("PUT", "pvr/generator/{id}", request -> {
            Generator generator = generator(request.id("id"));
            Generator data = box.gson.fromJson(request.body, Generator.class);
            check(data.channelUuid, data.start, data.end);
            checkDays(data.repeatDays);
            data.id = generator.id;
            if (data.media == null) {
                data.media = generator.media;
            }
            generators.set(generators.indexOf(generator), data);
            removeComing(data.id);
            schedule(data);
            return data;
        });
        box.route("DELETE", "pvr/generator/{id}", request -> {
            Generator generator = generator(request.id("id"));
            generators.remove(generator);
            removeComing(generator.id);
            return null;
        });

        box.route("GET", "pvr/config/", request -> config);
        box.route("PUT", "pvr/config/", request -> {
            Config data = box.gson.fromJson(request.body, Config.class);
            if (data.marginBefore < 0 || data.marginAfter < 0) {
                throw new Box.BoxError(400, "invalid_request", "Margins cannot be negative");
            }
            config.marginBefore = data.marginBefore;
            config.marginAfter = data.marginAfter;
            return config;
        });
        box.route("GET", "pvr/media/", request -> {
            for (Media media : medias) {
                long free = media.capacity;
                for (Record record : records) {
                    if (media.media.equals(record.media)) {
                        free -= record.end - record.start;
                    }
                }
                JsonObject qualities = new JsonObject();
                qualities.addProperty("hd", Math.max(0, free));
                media.recordTime = new JsonObject();
                media.recordTime.add("iptv", qualities);
            }
            return medias;
        });
    }

    /**
     * Adds a programme to the guide.
     */
    public Program program(String channelUuid, String title, long date, int duration) {
        Program program = new Program();
        program.id = "prog-" + mNextProgramId++;
        program.channelUuid = channelUuid;
        program.title = title;
        program.date = date;
        program.duration = duration;
        programs.add(program);
        return program;
    }

    /**
     * Adds a recording as the app would; its state follows the clock.
     */
    public Record record(String channelUuid, String name, long start, long end) {
        Record record = new Record();
        record.id = mNextId++;
        record.channelUuid = channelUuid;
        record.name = name;
        record.start = start;
        record.end = end;
        add(record);
        return record;
    }

    public Record record(long id) throws Box.BoxError {
        for (Record record : records) {
            if (record.id == id) {
                return record;
            }
        }
        throw new Box.BoxError(404, "noent", "No such recording");
    }

    /**
     * The programmes of a channel, in time order.
     */
    public List<Program> channelPrograms(String channelUuid) {
        List<Program> list = new ArrayList<>();
        for (Program program : programs) {
            if (program.channelUuid.equals(channelUuid)) {
                list.add(program);
            }
        }
        list.sort(Comparator.comparingLong(p -> p.date));
        return list;
    }

    /**
     * Moves the recordings along the clock: waiting until their start (less the margin), running
     * until their end (plus the margin), then finished. A disabled one stays disabled.
     */
    public void update() {
        long now = Box.now();
        for (Record record : records) {
            if ("finished".equals(record.state)) {
                continue;
            }
            if (!record.enabled) {
                record.state = "disabled";
            } else if (now >= record.end + record.marginAfter) {
                record.state = "finished";
                String path = "/" + record.media + "/Enregistrements/" + record.name + " " + record.id + ".ts";
                box.files.put(path, ("recording " + record.id).getBytes(StandardCharsets.UTF_8));
                record.path = FilesArea.encode(path);
            } else if (now >= record.start - record.marginBefore) {
                record.state = "running";
            } else {
                record.state = "waiting_start_time";
            }
        }
    }

    private void add(Record record) {
        Channel channel = channels.get(record.channelUuid);
        record.channelName = channel != null ? channel.name : null;
        if (record.media == null && !medias.isEmpty()) {
            record.media = medias.get(0).media;
        }
        records.add(record);
        update();
    }

    private static void copy(Record from, Record to) {
        to.channelUuid = from.channelUuid;
        to.start = from.start;
        to.end = from.end;
        to.channelQuality = from.channelQuality;
        to.channelType = from.channelType;
        to.marginBefore = from.marginBefore;
        to.marginAfter = from.marginAfter;
    }

    private void check(String channelUuid, long start, long end) throws Box.BoxError {
        if (channelUuid == null || !channels.containsKey(channelUuid)) {
            throw new Box.BoxError(400, "invalid_request", "Unknown channel");
        }
        if (end <= start) {
            throw new Box.BoxError(400, "invalid_request", "The end must come after the start");
        }
    }

    private static void checkDays(boolean[] days) throws Box.BoxError {
        if (days != null) {
            for (boolean day : days) {
                if (day) {
                    return;
                }
            }
        }
        throw new Box.BoxError(400, "invalid_request", "A repeating recording needs a day");
    }

    /**
     * One recording on each chosen weekday of the coming week, at the generator's time of day.
     */
    private void schedule(Generator generator) throws Box.BoxError {
        Calendar time = new GregorianCalendar();
        time.setTimeInMillis(generator.start * 1000L);
        Calendar day = new GregorianCalendar();
        day.setTimeInMillis(Box.now() * 1000L);
        day.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
        day.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
        day.set(Calendar.SECOND, time.get(Calendar.SECOND));
        day.set(Calendar.MILLISECOND, 0);
        long duration = generator.end - generator.start;

        for (int i = 0; i < 7; i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
            // Calendar counts from Sunday (1); the generator from Monday (0)
            int index = (day.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            long start = day.getTimeInMillis() / 1000L;
            if (generator.repeatDays.length > index && generator.repeatDays[index] && start + duration > Box.now()) {
                Record record = new Record();
                record.id = mNextId++;
                record.name = generator.name;
                record.subname = generator.subname;
                record.channelUuid = generator.channelUuid;
                record.start = start;
                record.end = start + duration;
                record.channelQuality = generator.channelQuality;
                record.channelType = generator.channelType;
                record.marginBefore = generator.marginBefore;
                record.marginAfter = generator.marginAfter;
                record.media = generator.media;
                record.hasRecordGen = true;
                record.recordGenId = generator.id;
                add(record);
            }
        }
    }

    /**
     * Drops a generator's recordings that have not started.
     */
    private void removeComing(long generatorId) {
        update();
        for (Iterator<Record> it = records.iterator(); it.hasNext(); ) {
            Record record = it.next();
            if (record.hasRecordGen && record.recordGenId == generatorId
                    && ("waiting_start_time".equals(record.state) || "disabled".equals(record.state))) {
                it.remove();
            }
        }
    }

    private Record finished(long id) throws Box.BoxError {
        update();
        Record record = record(id);
        if (!"finished".equals(record.state)) {
            throw new Box.BoxError(400, "invalid_request", "The recording is not finished");
        }
        return record;
    }

    private Generator generator(long id) throws Box.BoxError {
        for (Generator generator : generators) {
            if (generator.id == id) {
                return generator;
            }
        }
        throw new Box.BoxError(404, "noent", "No such repeating recording");
    }

    private Bouquet bouquet(long id) throws Box.BoxError {
        for (Bouquet bouquet : bouquets) {
            if (bouquet.id == id) {
                return bouquet;
            }
        }
        throw new Box.BoxError(404, "noent", "No such bouquet");
    }

    private Program program(String id) throws Box.BoxError {
        for (Program program : programs) {
            if (program.id.equals(id)) {
                return program;
            }
        }
        throw new Box.BoxError(404, "noent", "No such programme");
    }

    /**
     * A guide from yesterday to eight days ahead. Each channel runs short programmes through the
     * day and its evening schedule from 21:00: three episodes in a row, a film or a debate.
     */
    private void fillGuide() {
        String[][] day = {
                {"Journal", "Information", "30"}, {"Magazine", "Magazine", "60"}, {"Documentaire", "Documentaire", "90"},
                {"Jeu", "Divertissement", "45"}, {"Météo", "Information", "15"}
        };
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, -1);

        for (int d = 0; d < 10; d++, calendar.add(Calendar.DAY_OF_MONTH, 1)) {
            long midnight = calendar.getTimeInMillis() / 1000L;
            long evening = midnight + 21 * 3600;
            int channelIndex = 0;
            for (String uuid : channels.keySet()) {
                long time = midnight;
                int i = channelIndex;
                while (time < evening) {
                    String[] slot = day[i++ % day.length];
                    int duration = (int) Math.min(Integer.parseInt(slot[2]) * 60, evening - time);
                    Program program = program(uuid, slot[0], time, duration);
                    program.categoryName = slot[1];
                    program.desc = slot[0] + " de la " + channels.get(uuid).name;
                    time += duration;
                }
                if (channelIndex == 0) {
                    for (int e = 1; e <= 3; e++) {
                        Program episode = program(uuid, "Série du soir", time, 45 * 60);
                        episode.subtitle = "Épisode " + e;
                        episode.seasonNumber = 1;
                        episode.episodeNumber = e;
                        episode.categoryName = "Série";
                        episode.desc = "L'épisode " + e + " de la série.";
                        time += 45 * 60;
                    }
                } else {
                    Program eveningProgram = program(uuid, channelIndex == 1 ? "Film du soir" : "Débat", time, channelIndex == 1 ? 120 * 60 : 90 * 60);
                    eveningProgram.categoryName = channelIndex == 1 ? "Film" : "Débat";
                    eveningProgram.desc = "Ce soir sur la " + channels.get(uuid).name + ".";
                    time += eveningProgram.duration;
                }
                program(uuid, "Fin des programmes", time, (int) (midnight + 86400 - time)).categoryName = "Information";
                channelIndex++;
            }
        }
    }
}
