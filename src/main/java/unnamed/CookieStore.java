package unnamed;

import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

/**
 * The cookies of this run, kept in memory. A cookie is held under its domain and path and is sent
 * to every URL whose host is that domain or ends with "." + domain and whose path starts with the
 * cookie's path. Max-Age and Expires are honoured; a cookie set with a time in the past is
 * removed.
 */
public final class CookieStore {

    private static final String[] MONTHS = {"jan", "feb", "mar", "apr", "may", "jun",
        "jul", "aug", "sep", "oct", "nov", "dec"};

    private static CookieStore instance;

    /** Each cookie: {name, value, domain, path, Long expiry ms or null for the session}. */
    private final Vector cookies = new Vector();

    public static synchronized CookieStore getInstance() {
        if (instance == null) {
            instance = new CookieStore();
        }
        return instance;
    }

    /**
     * name to value of the cookies to send to url; never null. A name held for several paths gives
     * the value of the longest path.
     */
    public final Hashtable getCookies(String url) {
        Hashtable result = new Hashtable();
        if (url == null) {
            return result;
        }
        String host = WebResources.getHost(url);
        String path = pathOf(url);
        long now = System.currentTimeMillis();
        Hashtable pathLengths = new Hashtable();
        synchronized (cookies) {
            for (int i = cookies.size() - 1; i >= 0; i--) {
                Object[] c = (Object[]) cookies.elementAt(i);
                if (c[4] != null && ((Long) c[4]).longValue() <= now) {
                    cookies.removeElementAt(i);
                    continue;
                }
                if (!domainMatches(host, (String) c[2]) || !path.startsWith((String) c[3])) {
                    continue;
                }
                Integer held = (Integer) pathLengths.get(c[0]);
                int length = ((String) c[3]).length();
                if (held == null || held.intValue() < length) {
                    pathLengths.put(c[0], new Integer(length));
                    result.put(c[0], c[1]);
                }
            }
        }
        return result;
    }

    /**
     * cookies (name to value, as getCookies gives them) as the value of a Cookie header.
     */
    public static String join(Hashtable cookies) {
        StringBuffer sb = new StringBuffer();
        Enumeration names = cookies.keys();
        while (names.hasMoreElements()) {
            Object name = names.nextElement();
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(name).append('=').append(cookies.get(name));
        }
        return sb.toString();
    }

    /**
     * Stores every Set-Cookie header of the response to url. Header read errors are ignored.
     */
    public final void saveCookies(String url, HttpConnection connection) {
        if (url == null || connection == null) {
            return;
        }
        try {
            for (int i = 0; ; i++) {
                String name = connection.getHeaderFieldKey(i);
                if (name == null) {
                    break;
                }
                if ("set-cookie".equalsIgnoreCase(name)) {
                    setCookie(url, connection.getHeaderField(i));
                }
            }
        } catch (IOException e) {
        }
    }

    /**
     * Stores cookies that came inside a broker reply: each element of each Vector is the value of
     * one Set-Cookie header for url.
     */
    public final void putCookies(String url, Vector[] lists) {
        if (url == null || lists == null) {
            return;
        }
        for (int i = 0; i < lists.length; i++) {
            if (lists[i] == null) {
                continue;
            }
            for (int j = 0; j < lists[i].size(); j++) {
                Object line = lists[i].elementAt(j);
                if (line != null) {
                    setCookie(url, line.toString());
                }
            }
        }
    }

    /**
     * Parses one Set-Cookie value ("name=value; Domain=..; Path=..; Max-Age=..; Expires=..").
     */
    private void setCookie(String url, String header) {
        if (header == null) {
            return;
        }
        String[] parts = ByteUtils.split(header, ";");
        if (parts.length == 0) {
            return;
        }
        int eq = parts[0].indexOf('=');
        if (eq <= 0) {
            return;
        }
        String name = parts[0].substring(0, eq).trim();
        String value = parts[0].substring(eq + 1).trim();
        if (name.length() == 0) {
            return;
        }
        String host = WebResources.getHost(url);
        String domain = host;
        String path = null;
        Long expiry = null;
        boolean maxAgeSeen = false;
        for (int i = 1; i < parts.length; i++) {
            String attr = parts[i].trim();
            int at = attr.indexOf('=');
            String key = (at < 0 ? attr : attr.substring(0, at)).trim().toLowerCase();
            String val = at < 0 ? "" : attr.substring(at + 1).trim();
            if (key.equals("domain") && val.length() > 0) {
                if (val.startsWith(".")) {
                    val = val.substring(1);
                }
                val = val.toLowerCase();
                // A domain the host does not belong to is refused.
                if (!domainMatches(host, val)) {
                    return;
                }
                domain = val;
            } else if (key.equals("path") && val.startsWith("/")) {
                path = val;
            } else if (key.equals("max-age")) {
                try {
                    expiry = new Long(System.currentTimeMillis() + Long.parseLong(val) * 1000L);
                    maxAgeSeen = true;
                } catch (NumberFormatException e) {
                }
            } else if (key.equals("expires") && !maxAgeSeen) {
                long time = parseDate(val);
                if (time != Long.MIN_VALUE) {
                    expiry = new Long(time);
                }
            }
        }
        if (path == null) {
            path = pathOf(url);
            int slash = path.lastIndexOf('/');
            path = slash <= 0 ? "/" : path.substring(0, slash);
        }
        synchronized (cookies) {
            for (int i = cookies.size() - 1; i >= 0; i--) {
                Object[] c = (Object[]) cookies.elementAt(i);
                if (name.equals(c[0]) && domain.equals(c[2]) && path.equals(c[3])) {
                    cookies.removeElementAt(i);
                }
            }
            if (expiry == null || expiry.longValue() > System.currentTimeMillis()) {
                cookies.addElement(new Object[] {name, value, domain, path, expiry});
            }
        }
    }

    private static boolean domainMatches(String host, String domain) {
        if (host == null || domain == null || domain.length() == 0) {
            return false;
        }
        return host.equals(domain) || host.endsWith("." + domain);
    }

    /**
     * The path of url without query or fragment; "/" when it has none.
     */
    private static String pathOf(String url) {
        url = PathUtils.cleanPath(url, true);
        int start = url.indexOf("://");
        int slash = url.indexOf('/', start < 0 ? 0 : start + 3);
        return slash < 0 ? "/" : url.substring(slash);
    }

    /**
     * Parses an HTTP date such as "Wed, 09 Jun 2021 10:18:14 GMT" or "Wednesday, 09-Jun-21
     * 10:18:14 GMT" (always read as GMT). Long.MIN_VALUE when it cannot be read.
     */
    private static long parseDate(String text) {
        int day = -1;
        int month = -1;
        int year = -1;
        int hour = 0;
        int minute = 0;
        int second = 0;
        StringBuffer token = new StringBuffer();
        String s = text + " ";
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == ' ' || ch == ',' || ch == '-') {
                if (token.length() == 0) {
                    continue;
                }
                String t = token.toString();
                token.setLength(0);
                if (t.indexOf(':') > 0) {
                    String[] hms = ByteUtils.split(t, ":");
                    try {
                        hour = Integer.parseInt(hms[0]);
                        minute = hms.length > 1 ? Integer.parseInt(hms[1]) : 0;
                        second = hms.length > 2 ? Integer.parseInt(hms[2]) : 0;
                    } catch (NumberFormatException e) {
                        return Long.MIN_VALUE;
                    }
                } else if (Character.isDigit(t.charAt(0))) {
                    int n;
                    try {
                        n = Integer.parseInt(t);
                    } catch (NumberFormatException e) {
                        return Long.MIN_VALUE;
                    }
                    if (day < 0 && t.length() <= 2) {
                        day = n;
                    } else if (year < 0) {
                        year = n < 70 ? n + 2000 : (n < 100 ? n + 1900 : n);
                    }
                } else if (t.length() >= 3) {
                    String m = t.substring(0, 3).toLowerCase();
                    for (int k = 0; k < MONTHS.length; k++) {
                        if (MONTHS[k].equals(m)) {
                            month = k;
                        }
                    }
                }
            } else {
                token.append(ch);
            }
        }
        if (day < 1 || month < 0 || year < 0) {
            return Long.MIN_VALUE;
        }
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, Calendar.JANUARY + month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime().getTime();
    }
}
