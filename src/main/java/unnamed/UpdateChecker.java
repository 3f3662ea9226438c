package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;

/**
 * Asks the update address once before the first online login, on its own thread. The reply is
 * plain text lines: "rules=DE,BR" (the score-table codes), "update=<download url>" and
 * "message=<text>". A missing address or any failure counts as up to date.
 */
public class UpdateChecker implements Runnable {
    /** 0 = nothing to show; 1 = an update or a message waits for showResult. */
    public static byte state;
    public static String updateUrl;
    private static String message;
    private static String checkUrl;
    private boolean checked;

    /**
     * mode is not read here.
     */
    public static void check(String url, byte mode) {
        checkUrl = url;
        new Thread(new UpdateChecker()).start();
    }

    public void run() {
        if (checked) {
            // Second run, on the event thread: after the caller's wait form, which this replaces
            // (its Cancel does nothing).
            if (state != 0) {
                showResult();
            } else {
                MenuController.instance.startOnlineLogin();
            }
            return;
        }
        String[] rules = null;
        try {
            HttpConnection connection = (HttpConnection) Connector.open(checkUrl);
            ConnectionUtil.validate(connection);
            InputStream in = connection.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads one byte at a time until the end of the stream.
            for (int b = in.read(); b != -1; b = in.read()) {
                out.write(b);
            }
            in.close();
            connection.close();
            // The appended line break lets the loop below also take a last line that has none.
            String text = new String(out.toByteArray(), "UTF-8") + "\n";
            String update = null;
            String notice = null;
            for (int start = 0, end; (end = text.indexOf('\n', start)) != -1; start = end + 1) {
                String line = text.substring(start, end).trim();
                if (line.startsWith("rules=")) {
                    // The prefixes are 6, 7 and 8 characters long, so each substring drops exactly
                    // its key.
                    rules = split(line.substring(6));
                } else if (line.startsWith("update=")) {
                    update = line.substring(7);
                } else if (line.startsWith("message=")) {
                    notice = line.substring(8);
                }
            }
            updateUrl = update;
            message = notice;
            // Reached only when the whole exchange succeeded; after an exception, state, updateUrl
            // and message keep their earlier values.
            state = (byte) (update != null || notice != null ? 1 : 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A failure, a missing rules line or fewer than two codes all give DE and BR, so a reply
        // of "rules=DE" alone is ignored.
        MenuController.instance.rulesCodes = (rules == null || rules.length < 2) ? new String[] {"DE", "BR"} : rules;
        checked = true;
        // Runs this same object again on the event thread, where checked selects the first branch.
        Display.getDisplay(MauMau.instance).callSerially(this);
    }

    public static void showResult() {
        // An update offers its download; a message alone is only shown.
        MenuController.instance.showUpdateScreen(updateUrl != null ? null : message);
    }

    /**
     * Splits at every comma and trims each part: " a, b,,c" gives "a", "b", "", "c", and an empty
     * list gives one empty string.
     */
    private static String[] split(String list) {
        int count = 1;
        for (int i = list.indexOf(','); i != -1; i = list.indexOf(',', i + 1)) {
            count++;
        }
        String[] parts = new String[count];
        for (int i = 0, start = 0; i < count; i++) {
            int end = i == count - 1 ? list.length() : list.indexOf(',', start);
            parts[i] = list.substring(start, end).trim();
            start = end + 1;
        }
        return parts;
    }
}
