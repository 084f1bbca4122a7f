package com.renterex.shared;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers for settings text, CSV lists, HTML and templates.
 */
public class StringUtils {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)\\}");

    /**
     * Splits at any of the delimiter characters; tokens are trimmed and empty ones dropped.
     */
    public static String[] tokenizeToStringArray(String str, String delimiters) {
        List tokens = new ArrayList();
        if (str != null) {
            StringTokenizer st = new StringTokenizer(str, delimiters);
            while (st.hasMoreTokens()) {
                String token = st.nextToken().trim();
                if (token.length() > 0)
                    tokens.add(token);
            }
        }
        return (String[]) tokens.toArray(new String[tokens.size()]);
    }

    /**
     * Splits a comma separated list into trimmed, non-empty entries. An entry may be enclosed in
     * double quotes (a quote inside it doubled), as escapeQuotes writes it.
     */
    public static String[] parseCsv(String csv) {
        List entries = new ArrayList();
        if (csv == null)
            return new String[0];
        StringBuffer cur = new StringBuffer();
        boolean quoted = false;
        for (int i = 0; i < csv.length(); i++) {
            char c = csv.charAt(i);
            if (c == '"' && quoted && i + 1 < csv.length() && csv.charAt(i + 1) == '"') {
                cur.append(c);
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                addEntry(entries, cur);
            } else {
                cur.append(c);
            }
        }
        addEntry(entries, cur);
        return (String[]) entries.toArray(new String[entries.size()]);
    }

    private static void addEntry(List entries, StringBuffer cur) {
        String s = cur.toString().trim();
        if (s.length() > 0)
            entries.add(s);
        cur.setLength(0);
    }

    /**
     * Joins the items into one comma separated list, each in double quotes with its quotes doubled.
     * A missing list gives an empty string.
     */
    public static String escapeQuotes(List items) {
        StringBuffer sb = new StringBuffer();
        if (items != null) {
            for (Iterator it = items.iterator(); it.hasNext();) {
                if (sb.length() > 0)
                    sb.append(',');
                sb.append('"').append(String.valueOf(it.next()).replace("\"", "\"\"")).append('"');
            }
        }
        return sb.toString();
    }

    /**
     * Reads "name=value" lines separated by newlines; each line splits at its first '='.
     * Values are taken as they are (backslashes included).
     */
    public static Properties splitStringIntoProperties(String text) throws IOException {
        Properties props = new Properties();
        if (text == null)
            return props;
        String[] lines = text.split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            int eq = lines[i].indexOf('=');
            if (eq > 0)
                props.setProperty(lines[i].substring(0, eq).trim(), lines[i].substring(eq + 1));
        }
        return props;
    }

    /**
     * Removes trailing commas: "a,b," gives "a,b" and "," gives "".
     */
    public static String trimTrailingComma(String s) {
        if (s == null)
            return null;
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == ',')
            end--;
        return s.substring(0, end);
    }

    /**
     * Removes HTML tags, leaving the text.
     */
    public static String stripHtml(String s) {
        if (s == null)
            return null;
        return s.replaceAll("<[^>]*>", "");
    }

    /**
     * Replaces every ${name} placeholder in the template with the value the map holds for name;
     * a name the map lacks gives an empty string.
     */
    public static String merge(CharSequence template, Map values) {
        Matcher m = PLACEHOLDER.matcher(template);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            Object v = values.get(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? "" : v.toString()));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
