package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The UI texts, read once from the resource /strings.txt: UTF-8, one key=value a line; blank
 * lines and lines starting with '#' are skipped.
 */
public final class ResourceText {

    private static Hashtable texts;

    /**
     * The text for key, or the key itself when the resource has none.
     */
    public static String get(String key) {
        if (texts == null) {
            texts = load("/strings.txt");
        }
        String text = (String) texts.get(key);
        return text != null ? text : key;
    }

    private static Hashtable load(String name) {
        Hashtable table = new Hashtable();
        byte[] data = read(name);
        String[] lines = ByteUtils.split(ByteUtils.bytesToString(data, 0, data.length), "\n");
        for (int i = 0; i < lines.length; i++) {
            String line = i == 0 && lines[i].startsWith("\uFEFF") ? lines[i].substring(1) : lines[i];
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            int eq = line.indexOf('=');
            if (eq <= 0 || line.charAt(0) == '#') {
                continue;
            }
            table.put(line.substring(0, eq).trim(), line.substring(eq + 1));
        }
        return table;
    }

    /**
     * The bytes of the jar resource name; empty when it is missing or cannot be read.
     */
    static byte[] read(String name) {
        try {
            InputStream in = ResourceText.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return new byte[0];
        }
    }
}
