// Part of the stand-in web service (see CultureServer): loads stubs/data/culture.json and turns its
// day offsets into times relative to the day the server starts.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The content the server serves, read from stubs/data/culture.json. Loading fills in missing
 * timestamps and turns relative event times (day offset plus clock time) into epoch ms.
 */
final class CultureData {
    static final long DAY = 86_400_000L;

    final long loaded;
    final JsonArray users, placeCategories, eventCategories;
    final Map<Long, JsonObject> places = new LinkedHashMap<>();
    final Map<Long, JsonObject> events = new LinkedHashMap<>();
    final Map<Long, JsonObject> spots = new LinkedHashMap<>();
    final Map<Long, List<JsonObject>> comments = new LinkedHashMap<>();

    CultureData(Path file, long now) throws IOException {
        loaded = now;
        JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        users = root.getAsJsonArray("users");
        placeCategories = root.getAsJsonArray("placeCategories");
        eventCategories = root.getAsJsonArray("eventCategories");
        for (JsonElement e : root.getAsJsonArray("places")) {
            JsonObject p = e.getAsJsonObject();
            stamp(p, "timestamp_modified", now);
            places.put(p.get("id").getAsLong(), p);
        }
        for (JsonElement e : root.getAsJsonArray("events")) {
            JsonObject ev = e.getAsJsonObject();
            resolveTimes(ev, now);
            stamp(ev, "timestamp_modified", now);
            events.put(ev.get("id").getAsLong(), ev);
        }
        for (JsonElement e : root.getAsJsonArray("spots")) {
            JsonObject s = e.getAsJsonObject();
            stamp(s, "timestamp_modified", now);
            for (JsonElement i : s.getAsJsonArray("images")) stamp(i.getAsJsonObject(), "timestamp_modfied", now);
            spots.put(s.get("id").getAsLong(), s);
        }
        JsonObject cs = root.has("comments") ? root.getAsJsonObject("comments") : new JsonObject();
        for (Map.Entry<String, JsonElement> en : cs.entrySet()) {
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement c : en.getValue().getAsJsonArray()) {
                JsonObject o = c.getAsJsonObject();
                JsonElement ago = o.remove("days_ago");
                if (!o.has("timestamp_created")) o.addProperty("timestamp_created", now - (ago == null ? 0 : ago.getAsLong()) * DAY);
                list.add(o);
            }
            comments.put(Long.parseLong(en.getKey()), list);
        }
    }

    /** Sets timestamp_created (30 days back) and the given modified key (now) where missing. */
    private static void stamp(JsonObject o, String modifiedKey, long now) {
        if (!o.has("timestamp_created")) o.addProperty("timestamp_created", now - 30 * DAY);
        if (!o.has(modifiedKey)) o.addProperty(modifiedKey, now);
    }

    /**
     * Replaces day/start/end/end_day (offsets from the day of {@code now}, local clock times) by
     * timestamp_start/timestamp_end, and sets the time text ("kl. 19:30") if there is none.
     * Without end_day an end before the start falls on the next day; without end it is start + 2 h.
     */
    static void resolveTimes(JsonObject ev, long now) {
        if (!ev.has("day")) return;
        ZoneId zone = ZoneId.systemDefault();
        LocalDate today = ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(now), zone).toLocalDate();
        long day = ev.remove("day").getAsLong();
        LocalTime start = ev.has("start") ? LocalTime.parse(ev.remove("start").getAsString()) : LocalTime.of(10, 0);
        JsonElement endDay = ev.remove("end_day"), end = ev.remove("end");
        long startMs = today.plusDays(day).atTime(start).atZone(zone).toInstant().toEpochMilli();
        long endMs = end == null ? startMs + 2 * 3_600_000L
                : today.plusDays(endDay == null ? day : endDay.getAsLong()).atTime(LocalTime.parse(end.getAsString()))
                        .atZone(zone).toInstant().toEpochMilli();
        if (endDay == null && endMs <= startMs) endMs += DAY;
        ev.addProperty("timestamp_start", startMs);
        ev.addProperty("timestamp_end", endMs);
        if (!ev.has("time")) ev.addProperty("time", String.format("kl. %02d:%02d", start.getHour(), start.getMinute()));
    }
}
