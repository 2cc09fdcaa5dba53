/*
 * Stores cooking sessions and probe temperature readings in an SQLite database and turns them into
 * JSON for display. A single helper instance, created through get, closes any sessions left open
 * before it is handed out. Every reading goes into the measurements table, and also into points
 * when it belongs to a session; timer changes become timer_events rows, and a session's end time
 * lives on its cooks row. The read methods build a downsampled history chart, monthly session
 * lists, a session detail with per-probe ranges, and pages of raw points. Legacy tab-separated
 * recording files are imported once each, tracked by name in legacy_imports.
 */
package abix.it11;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CookingJournal extends SQLiteOpenHelper {

    /**
     * Number of probe columns; it must match the length of READINGS, because readingValues indexes
     * both arrays with the same loop.
     */
    static final int PROBES = 6;

    /**
     * Rows per page in points; page n skips n times this many rows.
     */
    private static final int PAGE_SIZE = 50;
    /**
     * Approximate upper bound on chart points before downsampling; the stride is the ceiling of
     * rowCount / GRAPH_POINTS.
     */
    private static final int GRAPH_POINTS = 1800;
    /**
     * Readings further apart than this many milliseconds are treated as a break in the history
     * chart.
     */
    private static final long MEASUREMENT_GAP_MS = 30_000L;
    private static final int DATABASE_VERSION = 3;
    /**
     * Column names for probes 0 to 5, in the order used by every SELECT below and by the arrays
     * passed to recordMeasurement.
     */
    private static final String[] READINGS = {"t1", "t2", "t3", "t4", "t5", "t6"};
    /**
     * Six columns read by cook(); the subquery yields the kind of the cook's most recent timer
     * event (highest id), or NULL when it has none.
     */
    private static final String COOK_FIELDS =
            "id, started_at, ended_at, name, program, "
                    + "(SELECT kind FROM timer_events WHERE cook_id = cooks.id ORDER BY id DESC LIMIT 1)";
    private static CookingJournal instance;

    /**
     * The instance is published only after closeInterruptedCooks has run, and the method is
     * synchronized, so that cleanup happens once per process before any caller can write.
     */
    static synchronized CookingJournal get(Context context) {
        if (instance == null) {
            CookingJournal journal = new CookingJournal(context.getApplicationContext());
            journal.closeInterruptedCooks();
            instance = journal;
        }
        return instance;
    }

    private CookingJournal(Context context) {
        super(context, "cooking-journal.db", null, DATABASE_VERSION);
        // Write-ahead logging lets readers query while a writer holds its transaction.
        setWriteAheadLoggingEnabled(true);
    }

    @Override
    public void onConfigure(SQLiteDatabase database) {
        // Needed for the ON DELETE CASCADE clauses, so deleting a cook also removes its points and
        // timer events.
        database.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE cooks ("
                + "id INTEGER PRIMARY KEY, started_at INTEGER NOT NULL,"
                + " ended_at INTEGER, name TEXT NOT NULL, program TEXT NOT NULL)");
        database.execSQL("CREATE INDEX cooks_by_start ON cooks(started_at)");
        database.execSQL("CREATE TABLE points ("
                + "id INTEGER PRIMARY KEY, cook_id INTEGER NOT NULL"
                + " REFERENCES cooks(id) ON DELETE CASCADE, measured_at INTEGER NOT NULL,"
                + " t1 REAL, t2 REAL, t3 REAL, t4 REAL, t5 REAL, t6 REAL)");
        database.execSQL("CREATE INDEX points_by_cook_time"
                + " ON points(cook_id, measured_at, id)");
        database.execSQL("CREATE TABLE legacy_imports (name TEXT PRIMARY KEY)");
        createMeasurements(database);
        createTimerEvents(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // A database older than version 2 has no measurements table, so it is created and filled
        // from every existing points row; later writes keep both tables in step.
        if (oldVersion < 2) {
            createMeasurements(database);
            database.execSQL("INSERT INTO measurements"
                    + " (measured_at,t1,t2,t3,t4,t5,t6)"
                    + " SELECT measured_at,t1,t2,t3,t4,t5,t6 FROM points");
        }
        if (oldVersion < 3) createTimerEvents(database);
    }

    private void createMeasurements(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE measurements ("
                + "id INTEGER PRIMARY KEY, measured_at INTEGER NOT NULL,"
                + " t1 REAL, t2 REAL, t3 REAL, t4 REAL, t5 REAL, t6 REAL)");
        database.execSQL("CREATE INDEX measurements_by_time"
                + " ON measurements(measured_at, id)");
    }

    private void createTimerEvents(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE timer_events ("
                + "id INTEGER PRIMARY KEY,"
                + " cook_id INTEGER NOT NULL REFERENCES cooks(id) ON DELETE CASCADE,"
                + " occurred_at INTEGER NOT NULL, kind TEXT NOT NULL,"
                + " remaining INTEGER)");
        database.execSQL("CREATE INDEX timer_events_by_cook"
                + " ON timer_events(cook_id, id)");
    }

    /**
     * Inserts the cook row and its "start" event in one transaction, so a cook never exists
     * without its first event; returns the new cook id.
     */
    long beginTimer(long startedAt, String name, String program, long remaining) {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransactionNonExclusive();
        try {
            long id = begin(database, startedAt, name, program);
            timerEvent(database, id, startedAt, "start", remaining);
            database.setTransactionSuccessful();
            return id;
        } finally {
            database.endTransaction();
        }
    }

    private long begin(SQLiteDatabase database, long startedAt, String name, String program) {
        ContentValues cook = new ContentValues();
        cook.put("started_at", startedAt);
        cook.put("name", name);
        cook.put("program", program);
        return database.insertOrThrow("cooks", null, cook);
    }

    /**
     * Every call writes to measurements. If no cook is active (id 0) or no reading survived
     * filtering (row holds only measured_at), nothing goes to points; otherwise both inserts share
     * one transaction so they land together or not at all.
     */
    void recordMeasurement(long time, float[] values, long activeCookId) {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues row = readingValues(time, values);
        if (activeCookId == 0 || row.size() == 1) {
            database.insertOrThrow("measurements", null, row);
            return;
        }
        database.beginTransactionNonExclusive();
        try {
            database.insertOrThrow("measurements", null, row);
            // cook_id is added only after the measurements insert because that table has no such
            // column.
            row.put("cook_id", activeCookId);
            database.insertOrThrow("points", null, row);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Runs inside the caller's transaction; returns false and writes nothing when every value was
     * rejected, which importLegacyFile uses to decide whether the time extends the cook's end.
     */
    private boolean append(SQLiteDatabase database, long cookId, long time, float[] values) {
        ContentValues row = readingValues(time, values);
        if (row.size() == 1) return false;
        database.insertOrThrow("measurements", null, row);
        row.put("cook_id", cookId);
        database.insertOrThrow("points", null, row);
        return true;
    }

    /**
     * values needs at least PROBES elements. NaN, infinite and 6553.5 values are left out, so
     * their columns stay NULL; a row with no usable value has size 1.
     */
    private static ContentValues readingValues(long time, float[] values) {
        ContentValues row = new ContentValues();
        row.put("measured_at", time);
        for (int probe = 0; probe < PROBES; probe++) {
            float value = values[probe];
            if (!Float.isNaN(value) && !Float.isInfinite(value) && value != 6553.5f) {
                row.put(READINGS[probe], value);
            }
        }
        return row;
    }

    /**
     * Returns the readings in [start, end) as chart points, the cooks overlapping that window, and
     * the time of the newest row with any non-null reading.
     */
    JSONObject measurementHistory(long start, long end) throws JSONException {
        JSONArray points = new JSONArray();
        JSONArray cooks = new JSONArray();
        SQLiteDatabase database = getReadableDatabase();
        Long latest = null;
        try (Cursor cursor = database.rawQuery(
                "SELECT measured_at,t1,t2,t3,t4,t5,t6 FROM measurements"
                        + " WHERE measured_at >= ? AND measured_at < ?"
                        + " ORDER BY measured_at, id",
                new String[]{Long.toString(start), Long.toString(end)})) {
            // Ceiling division: 5000 rows give (5000 + 1799) / 1800 = 3, so about every third row
            // is kept.
            int stride = Math.max(1, (cursor.getCount() + GRAPH_POINTS - 1) / GRAPH_POINTS);
            long previousTime = 0;
            int previousMask = 0;
            while (cursor.moveToNext()) {
                long time = cursor.getLong(0);
                // Bit n is set when probe n has a value; a change in this mask marks a probe
                // appearing or dropping out.
                int mask = 0;
                for (int probe = 0; probe < PROBES; probe++) {
                    if (!cursor.isNull(probe + 1)) mask |= 1 << probe;
                }
                // previousTime is 0 only before the first row, so no gap is reported at the start.
                boolean gap = previousTime != 0
                        && time - previousTime > MEASUREMENT_GAP_MS;
                if (gap) {
                    // An all-null point 1 ms after the last reading is placed before the jump so a
                    // chart breaks the line instead of bridging the gap.
                    JSONArray values = new JSONArray();
                    for (int probe = 0; probe < PROBES; probe++) values.put(JSONObject.NULL);
                    points.put(new JSONObject().put("time", previousTime + 1)
                            .put("values", values));
                }
                // Rows are kept on the stride, as the last row, when the set of reporting probes
                // changes, or right after a gap, so downsampling does not hide those transitions.
                if (cursor.getPosition() % stride == 0 || cursor.isLast()
                        || mask != previousMask || gap) {
                    points.put(point(cursor));
                }
                // Rows come in ascending time, so this ends as the newest time with at least one
                // value.
                if (mask != 0) latest = time;
                previousTime = time;
                previousMask = mask;
            }
        }
        // A cook overlaps the window when it starts before end and is still open or ends at or
        // after start.
        try (Cursor cursor = database.rawQuery(
                "SELECT " + COOK_FIELDS + " FROM cooks WHERE started_at < ?"
                        + " AND (ended_at IS NULL OR ended_at >= ?)"
                        + " ORDER BY started_at, id",
                new String[]{Long.toString(end), Long.toString(start)})) {
            while (cursor.moveToNext()) cooks.put(cook(cursor));
        }
        return new JSONObject()
                .put("latest", latest == null ? JSONObject.NULL : latest)
                .put("points", points)
                .put("cooks", cooks);
    }

    void timerEvent(long id, long time, String kind, long remaining) {
        timerEvent(getWritableDatabase(), id, time, kind, remaining);
    }

    /**
     * Takes a boxed Long so finishTimer can store a NULL remaining; the public overload always
     * passes a value.
     */
    private void timerEvent(SQLiteDatabase database, long id, long time,
            String kind, Long remaining) {
        ContentValues event = new ContentValues();
        event.put("cook_id", id);
        event.put("occurred_at", time);
        event.put("kind", kind);
        event.put("remaining", remaining);
        database.insertOrThrow("timer_events", null, event);
    }

    /**
     * Closes the cook and records the closing event in one transaction, so the end time and its
     * event are written together.
     */
    void finishTimer(long id, long time, String kind, Long remaining) {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransactionNonExclusive();
        try {
            finish(database, id, time);
            timerEvent(database, id, time, kind, remaining);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    private void finish(SQLiteDatabase database, long id, long time) {
        // MAX keeps the end from preceding the start: started_at 1000 with time 900 stores 1000.
        database.execSQL("UPDATE cooks SET ended_at = MAX(started_at, ?) WHERE id = ?",
                new Object[]{time, id});
    }

    /**
     * Only finished cooks can be removed, so an open session is left alone and false is returned.
     * The cascade removes its points and events, while measurements rows are untouched.
     */
    boolean delete(long id) {
        return getWritableDatabase().delete("cooks", "id = ? AND ended_at IS NOT NULL",
                idArgs(id)) > 0;
    }

    /**
     * Closes cooks left open, for example when the process stopped mid-session, using the latest
     * of start, last event and last point as the end time.
     */
    private void closeInterruptedCooks() {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransactionNonExclusive();
        try {
            // Only cooks that already have timer events get an "interrupted" event, with remaining
            // left NULL. This insert must run before the update, since afterwards ended_at is no
            // longer NULL and no cook would match.
            database.execSQL("INSERT INTO timer_events"
                    + " (cook_id, occurred_at, kind)"
                    + " SELECT id, MAX(started_at,"
                    + " COALESCE((SELECT MAX(occurred_at) FROM timer_events"
                    + " WHERE cook_id = cooks.id), started_at),"
                    + " COALESCE((SELECT MAX(measured_at) FROM points"
                    + " WHERE cook_id = cooks.id), started_at)), 'interrupted'"
                    + " FROM cooks WHERE ended_at IS NULL AND EXISTS"
                    + " (SELECT 1 FROM timer_events WHERE cook_id = cooks.id)");
            // Every open cook is closed, including those without events. Example: start 1000, last
            // point 5000, last event 4000 gives ended_at 5000.
            database.execSQL("UPDATE cooks SET ended_at = MAX(started_at,"
                    + " COALESCE((SELECT MAX(measured_at) FROM points"
                    + " WHERE cook_id = cooks.id), started_at),"
                    + " COALESCE((SELECT MAX(occurred_at) FROM timer_events"
                    + " WHERE cook_id = cooks.id), started_at))"
                    + " WHERE ended_at IS NULL");
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Lists cooks starting in [start, end), newest first, plus the latest start time across all
     * cooks.
     */
    JSONObject month(long start, long end) throws JSONException {
        JSONArray entries = new JSONArray();
        SQLiteDatabase database = getReadableDatabase();
        try (Cursor cursor = database.rawQuery(
                "SELECT " + COOK_FIELDS + " FROM cooks"
                        + " WHERE started_at >= ? AND started_at < ?"
                        + " ORDER BY started_at DESC, id DESC",
                new String[]{Long.toString(start), Long.toString(end)})) {
            while (cursor.moveToNext()) entries.put(cook(cursor));
        }
        // MAX over an empty table still returns one row holding NULL, so moveToFirst succeeds and
        // latest becomes JSON null.
        try (Cursor cursor = database.rawQuery("SELECT MAX(started_at) FROM cooks", null)) {
            cursor.moveToFirst();
            return new JSONObject().put("entries", entries)
                    .put("latest", cursor.isNull(0)
                            ? JSONObject.NULL : cursor.getLong(0));
        }
    }

    /**
     * Returns null for an unknown id; otherwise the cook fields plus point count, per-probe
     * ranges, downsampled points and all timer events.
     */
    JSONObject detail(long id) throws JSONException {
        SQLiteDatabase database = getReadableDatabase();
        JSONObject cook;
        try (Cursor cursor = database.rawQuery(
                "SELECT " + COOK_FIELDS + " FROM cooks WHERE id = ?", idArgs(id))) {
            if (!cursor.moveToFirst()) return null;
            cook = cook(cursor);
        }
        StringBuilder aggregate = new StringBuilder("SELECT COUNT(*)");
        // For each probe the query selects MIN, MAX and the newest non-null value, so column 0 is
        // the count and probe n occupies columns 1 + 3n to 3 + 3n.
        for (String reading : READINGS) {
            aggregate.append(", MIN(").append(reading).append("), MAX(").append(reading)
                    .append("), (SELECT ").append(reading)
                    .append(" FROM points WHERE cook_id = ? AND ").append(reading)
                    .append(" IS NOT NULL ORDER BY measured_at DESC, id DESC LIMIT 1)");
        }
        // One argument per correlated subquery (PROBES of them) plus the final WHERE, all the same
        // cook id.
        String[] idArgs = new String[PROBES + 1];
        Arrays.fill(idArgs, Long.toString(id));
        JSONArray ranges = new JSONArray();
        int count;
        try (Cursor cursor = database.rawQuery(
                aggregate.append(" FROM points WHERE cook_id = ?").toString(), idArgs)) {
            cursor.moveToFirst();
            count = cursor.getInt(0);
            for (int probe = 0; probe < PROBES; probe++) {
                // Probe 2 reads columns 7, 8 and 9, giving [min, max, last]; with no points all
                // three are JSON null.
                ranges.put(values(cursor, 1 + probe * 3, 3));
            }
        }
        JSONArray points = new JSONArray();
        // With no points count is 0 and the stride falls back to 1; unlike measurementHistory,
        // only the stride and the last row decide what is kept.
        int stride = Math.max(1, (count + GRAPH_POINTS - 1) / GRAPH_POINTS);
        try (Cursor cursor = database.rawQuery(
                "SELECT measured_at,t1,t2,t3,t4,t5,t6 FROM points"
                        + " WHERE cook_id = ? ORDER BY measured_at, id",
                idArgs(id))) {
            while (cursor.moveToNext()) {
                if (cursor.getPosition() % stride == 0 || cursor.isLast()) {
                    points.put(point(cursor));
                }
            }
        }
        JSONArray events = new JSONArray();
        try (Cursor cursor = database.rawQuery(
                "SELECT occurred_at, kind, remaining FROM timer_events"
                        + " WHERE cook_id = ? ORDER BY id",
                idArgs(id))) {
            while (cursor.moveToNext()) {
                events.put(new JSONObject().put("time", cursor.getLong(0))
                        .put("kind", cursor.getString(1))
                        .put("remaining", cursor.isNull(2)
                                ? JSONObject.NULL : cursor.getLong(2)));
            }
        }
        return cook.put("count", count).put("ranges", ranges).put("points", points)
                .put("events", events);
    }

    /**
     * Pages run newest first; page 0 is the latest PAGE_SIZE readings. The offset is computed as
     * long so a large page number does not overflow int, e.g. page 3 gives offset 150.
     */
    JSONArray points(long id, int page) throws JSONException {
        JSONArray result = new JSONArray();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT measured_at,t1,t2,t3,t4,t5,t6 FROM points"
                        + " WHERE cook_id = ? ORDER BY measured_at DESC, id DESC"
                        + " LIMIT ? OFFSET ?",
                new String[]{Long.toString(id), Integer.toString(PAGE_SIZE),
                        Long.toString(page * (long) PAGE_SIZE)})) {
            while (cursor.moveToNext()) result.put(point(cursor));
        }
        return result;
    }

    /**
     * Expects the six COOK_FIELDS columns. An unparsable program column becomes an empty object,
     * giving image "" and programId -1.
     */
    private JSONObject cook(Cursor cursor) throws JSONException {
        JSONObject program;
        try {
            program = new JSONObject(cursor.getString(4));
        } catch (JSONException ignored) {
            program = new JSONObject();
        }
        JSONObject result = new JSONObject()
                .put("id", cursor.getLong(0))
                .put("start", cursor.getLong(1))
                .put("end", cursor.isNull(2) ? JSONObject.NULL : cursor.getLong(2))
                .put("name", cursor.getString(3))
                .put("image", program.optString("img"))
                .put("programId", program.optInt("id", -1))
                .put("timerState", cursor.isNull(5) ? JSONObject.NULL : cursor.getString(5));
        // iconData is emitted only when the program has that key, and then only a JPEG data URL of
        // at most 65536 characters; anything else becomes JSON null.
        if (program.has("iconData")) {
            String icon = program.optString("iconData", "");
            result.put("iconData", icon.startsWith("data:image/jpeg;base64,")
                    && icon.length() <= 65536 ? icon : JSONObject.NULL);
        }
        return result;
    }

    private static JSONObject point(Cursor cursor) throws JSONException {
        return new JSONObject().put("time", cursor.getLong(0))
                .put("values", values(cursor, 1, PROBES));
    }

    /**
     * Reads count consecutive columns from first, turning SQL NULL into JSON null.
     */
    private static JSONArray values(Cursor cursor, int first, int count) throws JSONException {
        JSONArray result = new JSONArray();
        for (int column = first; column < first + count; column++) {
            result.put(cursor.isNull(column) ? JSONObject.NULL : cursor.getDouble(column));
        }
        return result;
    }

    private static String[] idArgs(long id) {
        return new String[]{Long.toString(id)};
    }

    /**
     * Picks files named with 10 to 13 digits, optionally followed by a dash and another such
     * number, and imports them in descending name order. A file that fails is logged and skipped,
     * so one bad file does not stop the rest.
     */
    void importLegacy(File recordings) {
        File[] files = recordings.listFiles(file -> file.isFile() && file.getName()
                .matches("\\d{10,13}(?:-\\d{10,13})?"));
        // listFiles returns null when the path is not a readable directory.
        if (files == null || files.length == 0) return;
        Arrays.sort(files, (first, second) ->
                second.getName().compareTo(first.getName()));
        SQLiteDatabase database = getWritableDatabase();
        for (File file : files) {
            try {
                importLegacyFile(database, file);
            } catch (IOException | NumberFormatException error) {
                Config.log("Could not import legacy recording: "
                        + file.getName() + " " + error);
            }
        }
    }

    /**
     * The part of the name before the dash keys both the start time and the legacy_imports record,
     * so a file already imported is skipped.
     */
    private void importLegacyFile(SQLiteDatabase database, File file) throws IOException {
        String name = file.getName().split("-")[0];
        try (Cursor imported = database.rawQuery(
                "SELECT 1 FROM legacy_imports WHERE name = ?", new String[]{name})) {
            if (imported.moveToFirst()) return;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), StandardCharsets.UTF_8))) {
            String header = reader.readLine();
            String program = reader.readLine();
            // A file without both header lines returns without recording its name, so a later call
            // tries it again.
            if (header == null || program == null) return;
            String[] range = header.split("\t");
            long start = legacyTime(name);
            // The second tab field of the header, when present, gives an end time, never earlier
            // than the start.
            long latest = range.length > 1 ? Math.max(start, legacyTime(range[1])) : start;
            String cookName = "Запись температуры";
            try {
                JSONObject metadata = new JSONObject(program);
                String title = metadata.optString("name").trim();
                if (!title.isEmpty()) cookName = title;
            } catch (JSONException ignored) {
                // Invalid program JSON is stored as "{}" so cook() can still parse it.
                program = "{}";
            }
            // The cook, its points, its end time and the legacy_imports entry are committed
            // together; an IOException while reading skips setTransactionSuccessful, so nothing
            // from this file is kept and the name stays unrecorded.
            database.beginTransactionNonExclusive();
            try {
                long id = begin(database, start, cookName, program);
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] parts = line.split("\t");
                    // A line needs a time and six probe fields; shorter lines and lines with a bad
                    // time are skipped.
                    if (parts.length < 7) continue;
                    long time;
                    try {
                        time = legacyTime(parts[0]);
                    } catch (NumberFormatException ignored) {
                        continue;
                    }
                    float[] values = new float[PROBES];
                    for (int probe = 0; probe < PROBES; probe++) {
                        try {
                            values[probe] = Float.parseFloat(parts[probe + 1]);
                        } catch (NumberFormatException ignored) {
                            // Unparsable values become NaN, which readingValues drops.
                            values[probe] = Float.NaN;
                        }
                    }
                    // Only lines with at least one usable value move the end time forward.
                    if (append(database, id, time, values)) {
                        latest = Math.max(latest, time);
                    }
                }
                finish(database, id, latest);
                database.execSQL("INSERT INTO legacy_imports(name) VALUES (?)",
                        new Object[]{name});
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * Accepts an integer text, rejecting fractions, values beyond long range and results outside 1
     * to 8,640,000,000,000,000 with NumberFormatException; BigDecimal itself throws that for
     * non-numeric text.
     */
    private static long legacyTime(String value) {
        long result;
        try {
            result = new BigDecimal(value.trim()).longValueExact();
        } catch (ArithmeticException error) {
            throw new NumberFormatException(value);
        }
        if (result <= 0 || result > 8_640_000_000_000_000L) {
            throw new NumberFormatException(value);
        }
        // Values below 10^12 are taken as seconds and converted to milliseconds
        return result < 1_000_000_000_000L ? result * 1000L : result;
    }
}
