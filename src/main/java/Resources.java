import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * The string table of the chosen language, read from /CODE + table + .txt, a line "id=text"
 * a string.
 */
class Resources {
    String[] strings = new String[440];

    void load(int table) {
        String[] lines = new String[strings.length];
        int count = readLines("/" + LanguageSettings.codes[LanguageSettings.index] + table + ".txt", lines, lines.length);
        // A new table each load, so ids missing from this language stay null instead of keeping
        // old text.
        strings = new String[strings.length];
        for (int i = 0; i < count; i++) {
            int eq = lines[i].indexOf('=');
            // Splits at the first '=', so text may itself hold '='. Lines with no '=', or starting
            // with one, are skipped.
            if (eq > 0) { strings[Integer.parseInt(lines[i].substring(0, eq))] = lines[i].substring(eq + 1); }
        }
    }

    // Reads up to max lines of a UTF-8 resource into lines and returns how many were read
    static int readLines(String name, String[] lines, int max) {
        int count = 0;
        try {
            InputStream stream = Resources.class.getResourceAsStream(name);
            InputStreamReader in = new InputStreamReader(stream, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            // '\r' is dropped so CRLF files read the same. A last line with no newline still
            // counts below.
            while (count < max && (c = in.read()) != -1) {
                if (c == '\n') {
                    lines[count++] = line.toString();
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            if (count < max && line.length() > 0) { lines[count++] = line.toString(); }
            in.close();
        } catch (Exception e) {
            // A missing resource or read error returns the lines read so far.
            GameCanvas.fail(3, name, count);
        }
        return count;
    }
}
