/*
 * Stands in for the Calbevel back end's data: reads the plain data file (calbevel.txt) that the
 * integration-layer and lock stand-ins share, and builds the phone's files and lock keys from it.
 */
package standin.calbevel;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

class CalbevelData {

    /** kind -> id -> (key -> value), in file order. */
    private final Map<String, Map<String, Map<String, String>>> sections = new LinkedHashMap<>();

    CalbevelData(String file) throws IOException {
        Map<String, String> current = null;
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                String[] head = line.substring(1, line.length() - 1).trim().split("\\s+", 2);
                current = new LinkedHashMap<>();
                sections.computeIfAbsent(head[0], k -> new LinkedHashMap<>()).put(head[1].toUpperCase(), current);
            } else if (current != null && line.indexOf('=') > 0) {
                current.put(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
            } else {
                throw new IOException(file + ": expected [kind id] or Key = value: " + line);
            }
        }
    }

    /** All sections of a kind, upper-case id -> fields. */
    Map<String, Map<String, String>> all(String kind) {
        return sections.getOrDefault(kind, new LinkedHashMap<>());
    }

    Map<String, String> get(String kind, String id) {
        return id == null ? null : all(kind).get(id.toUpperCase());
    }

    int number(Map<String, String> section, String key) {
        String v = section.get(key);
        return v == null || v.isEmpty() ? 0 : Integer.parseInt(v);
    }

    /** The user's group, if the password (Base64 of SHA-256 of the login password) is right. */
    String groupOf(String user, String passwordDigest) {
        Map<String, String> u = get("user", user);
        return u != null && digest(u.get("Password")).equals(passwordDigest) ? u.get("Group") : null;
    }

    /** GROUPS.GRP and the group's lock, user, caretaker and external-id files, name -> content. */
    Map<String, byte[]> groupFiles(String group) throws IOException {
        Map<String, String> g = get("group", group);
        int id = Integer.parseInt(group);
        Map<String, byte[]> files = new LinkedHashMap<>();
        ByteArrayOutputStream grp = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(grp);
        d.writeShort(id);
        d.writeUTF(g.get("Name"));
        d.writeShort(number(g, "AutoLogout"));
        d.writeShort(number(g, "CacheHours"));
        d.writeByte(number(g, "Hidden"));
        d.writeByte(0);
        files.put("GROUPS.GRP", file(1, grp));

        String name = String.format("%05d.", id);
        int n = 0;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        d = new DataOutputStream(b);
        for (Map.Entry<String, Map<String, String>> lock : all("lock").entrySet()) {
            if (group.equals(lock.getValue().get("Group"))) {
                d.write(hex(lock.getKey()));
                d.writeByte(number(lock.getValue(), "Type"));
                d.writeShort(number(lock.getValue(), "Flags"));
                n++;
            }
        }
        files.put(name + "LOX", file(n, b));

        n = 0;
        b = new ByteArrayOutputStream();
        d = new DataOutputStream(b);
        for (Map.Entry<String, Map<String, String>> user : all("user").entrySet()) {
            if (group.equals(user.getValue().get("Group"))) {
                d.writeUTF(user.getKey().toLowerCase());
                d.writeBytes(digest(user.getValue().get("Password")));
                d.writeByte(number(user.getValue(), "Level"));
                d.write(new byte[3]);
                d.writeShort(0);
                n++;
            }
        }
        files.put(name + "USR", file(n, b));

        n = 0;
        b = new ByteArrayOutputStream();
        d = new DataOutputStream(b);
        ByteArrayOutputStream e = new ByteArrayOutputStream();
        DataOutputStream de = new DataOutputStream(e);
        for (Map.Entry<String, Map<String, String>> ct : all("caretaker").entrySet()) {
            Map<String, String> lock = get("lock", ct.getValue().get("Lock"));
            if (lock != null && group.equals(lock.get("Group"))) {
                d.write(hex(ct.getValue().get("Lock")));
                d.writeShort(Integer.parseInt(ct.getKey()));
                d.writeUTF(ct.getValue().get("Name"));
                de.writeUTF(ct.getValue().get("ExternalId"));
                de.writeUTF(ct.getKey());
                n++;
            }
        }
        files.put(name + "CTA", file(n, b));
        files.put(name + "EID", file(n, e));
        return files;
    }

    /** A data file: format 7, the 19-byte header with the record count and today's date, then the records. */
    private static byte[] file(int count, ByteArrayOutputStream records) {
        Calendar c = Calendar.getInstance();
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(7);
        f.write(0);
        f.write(19);
        f.write(0);
        f.write(0);
        f.write(count >> 8);
        f.write(count);
        f.write(c.get(Calendar.YEAR) % 100);
        f.write(c.get(Calendar.MONTH) + 1);
        f.write(c.get(Calendar.DAY_OF_MONTH));
        f.write(c.get(Calendar.HOUR_OF_DAY));
        f.write(c.get(Calendar.MINUTE));
        f.write(new byte[7], 0, 7);
        f.write(records.toByteArray(), 0, records.size());
        return f.toByteArray();
    }

    /** The lock's key file: format 6, phone count and version (low byte first) in a 25-byte header, then the phones. */
    byte[] keyFile(Map<String, String> lock) {
        String[] phones = lock.get("Phones").isEmpty() ? new String[0] : lock.get("Phones").split("\\s*,\\s*");
        int version = number(lock, "KeyVersion");
        byte[] f = new byte[25 + 6 * phones.length];
        f[0] = 6;
        f[6] = (byte) phones.length;
        f[7] = (byte) (phones.length >> 8);
        f[8] = (byte) version;
        f[9] = (byte) (version >> 8);
        for (int i = 0; i < phones.length; i++) {
            System.arraycopy(hex(phones[i]), 0, f, 25 + 6 * i, 6);
        }
        return f;
    }

    /** The answer to a lock's pass-through challenge: SHA-256 of the lock's secret and the challenge. */
    static byte[] passAnswer(String secret, byte[] challenge) {
        return sha256(secret.getBytes(StandardCharsets.UTF_8), challenge);
    }

    /** A temporary key's 96-byte payload for one phone at one lock. */
    static byte[] tempKey(String secret, byte[] phone) {
        byte[] h = sha256(secret.getBytes(StandardCharsets.UTF_8), phone);
        byte[] k = new byte[96];
        for (int i = 0; i < k.length; i++) {
            k[i] = h[i % h.length];
        }
        return k;
    }

    /** As the phone sends and keeps passwords: Base64 of SHA-256. */
    static String digest(String password) {
        return Base64.getEncoder().encodeToString(sha256(password.getBytes(StandardCharsets.UTF_8)));
    }

    static byte[] sha256(byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (byte[] p : parts) {
                md.update(p);
            }
            return md.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
