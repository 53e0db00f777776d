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
        InputStream in = null;
        try {
            in = ResourceText.class.getResourceAsStream(name);
            if (in == null) {
                return table;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            String all = new String(out.toByteArray(), "UTF-8");
            int start = all.length() > 0 && all.charAt(0) == '\uFEFF' ? 1 : 0;
            while (start < all.length()) {
                int end = all.indexOf('\n', start);
                if (end < 0) {
                    end = all.length();
                }
                String line = all.substring(start, end);
                start = end + 1;
                if (line.endsWith("\r")) {
                    line = line.substring(0, line.length() - 1);
                }
                int eq = line.indexOf('=');
                if (eq <= 0 || line.charAt(0) == '#') {
                    continue;
                }
                table.put(line.substring(0, eq).trim(), line.substring(eq + 1));
            }
        } catch (Exception e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
        return table;
    }
}
