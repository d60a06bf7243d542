/*
 * Stands in for the DM80 alarm and visit server: reads its plain data file
 * (users, teams, persons, visits, activities, TES lists, login settings).
 */
package standin.dm80;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The data file has sections "[kind id]" (or "[settings]"), each followed by
 * "Key = value" lines; '#' starts a comment line. Keys are the protocol's tag
 * names where the value goes out on the wire. Each section's id is kept
 * under the key "id".
 */
class Dm80Data {

    /** kind -> id -> (key -> value), all in file order. */
    private final Map<String, Map<String, Map<String, String>>> sections = new LinkedHashMap<>();

    Dm80Data(String file) throws IOException {
        Map<String, String> current = null;
        int n = 0;
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            n++;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                String[] head = line.substring(1, line.length() - 1).trim().split("\\s+", 2);
                current = new LinkedHashMap<>();
                current.put("id", head.length > 1 ? head[1] : "");
                sections.computeIfAbsent(head[0], k -> new LinkedHashMap<>())
                        .put(head.length > 1 ? head[1] : "", current);
                continue;
            }
            int eq = line.indexOf('=');
            if (current == null || eq < 0) {
                throw new IOException(file + ":" + n + ": expected [section] or Key = value");
            }
            current.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
    }

    /** All sections of a kind, id -> fields (empty if none). */
    Map<String, Map<String, String>> all(String kind) {
        return sections.getOrDefault(kind, new LinkedHashMap<>());
    }

    /** One section, or null. */
    Map<String, String> get(String kind, String id) {
        return id == null ? null : all(kind).get(id);
    }

    Map<String, String> settings() {
        Map<String, String> s = get("settings", "");
        return s != null ? s : new LinkedHashMap<>();
    }

    /** A person by SSN (its section id), AlarmCode, ID or RFID. */
    Map<String, String> findPerson(String key) {
        for (Map.Entry<String, Map<String, String>> e : all("person").entrySet()) {
            Map<String, String> p = e.getValue();
            if (key.equals(e.getKey()) || key.equals(p.get("AlarmCode"))
                    || key.equals(p.get("ID")) || key.equals(p.get("RFID"))) {
                return p;
            }
        }
        return null;
    }

    /** A user by PersonnelID, or null. */
    String userByPersonnelId(String personnelId) {
        for (Map.Entry<String, Map<String, String>> e : all("user").entrySet()) {
            if (e.getValue().get("PersonnelID") != null && e.getValue().get("PersonnelID").equals(personnelId)) {
                return e.getKey();
            }
        }
        return null;
    }

    /** A comma separated value as a list (empty if absent). */
    static List<String> list(Map<String, String> fields, String key) {
        List<String> out = new ArrayList<>();
        String v = fields == null ? null : fields.get(key);
        if (v != null) {
            for (String s : v.split(",")) {
                if (!s.trim().isEmpty()) {
                    out.add(s.trim());
                }
            }
        }
        return out;
    }
}
