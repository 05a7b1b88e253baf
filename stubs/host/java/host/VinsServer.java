/*
 * Stand-in for the VINS server, the dialogue server that turns an utterance and the editor's
 * state into edit commands. A small HTTP server on 127.0.0.1 answering what the project's
 * PostRequest posts (form field "request": the utterance, each module's data, the location).
 * By default the utterance is inserted at the cursor (operation_add), or replaces the selection
 * in correction mode; the fixed phrases of PHRASES map to the other operations the app handles.
 * start() points the engine at it through the setting (system property) speechkit.vins.url.
 */
package host;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class VinsServer {

    public static final String URL_PROPERTY = "speechkit.vins.url";

    /** The command phrases; the app's command examples show the same ones. */
    public static final String REMOVE = "удали последнее слово";
    public static final String CUT = "вырежи последнее слово";
    public static final String SELECT = "выдели последнее слово";
    public static final String COPY = "скопируй текст";
    public static final String PASTE = "вставь";
    public static final String UNDO = "отмени";
    public static final String REDO = "повтори";
    public static final String STOP = "стоп";
    public static final String SEND_MAIL = "отправь письмом";
    public static final String READ = "прочитай текст";
    public static final String HELP = "что ты умеешь";

    public static final String HELP_MESSAGE = "Диктуйте текст или скажите команду: «удали последнее слово», «отмени», «прочитай текст».";

    private static final String DICTATION = "dictation";
    private static final String SPEECH = "speechkit";

    private final HttpServer server;
    private final List<JSONObject> requests = new ArrayList<>();

    private VinsServer(HttpServer server) {
        this.server = server;
    }

    public static VinsServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        VinsServer vins = new VinsServer(http);
        http.createContext("/vins/0.x/json", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                String form = new String(AnalyticsServer.readAll(in), StandardCharsets.UTF_8);
                String request = "";
                for (String pair : form.split("&")) {
                    if (pair.startsWith("request=")) {
                        request = URLDecoder.decode(pair.substring("request=".length()), "UTF-8");
                    }
                }
                byte[] answer = vins.answer(new JSONObject(request)).toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
                exchange.sendResponseHeaders(200, answer.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
            } catch (Exception e) {
                exchange.sendResponseHeaders(400, -1);
            } finally {
                exchange.close();
            }
        });
        http.start();
        System.setProperty(URL_PROPERTY, "http://127.0.0.1:" + http.getAddress().getPort());
        return vins;
    }

    public void stop() {
        server.stop(0);
        System.clearProperty(URL_PROPERTY);
    }

    /** Every request received so far, oldest first. */
    public synchronized List<JSONObject> requests() {
        return new ArrayList<>(requests);
    }

    synchronized JSONObject answer(JSONObject request) throws JSONException {
        requests.add(request);
        String utterance = request.getString("Utterance").trim();
        JSONObject state = null;
        JSONArray modules = request.optJSONArray("Modules");
        for (int i = 0; modules != null && i < modules.length(); i++) {
            if (DICTATION.equals(modules.getJSONObject(i).getString("Name"))) {
                state = modules.getJSONObject(i).getJSONObject("Data");
            }
        }
        Commands commands = new Commands();
        if (state == null) {
            return commands.json;
        }
        Editor editor = new Editor(state, utterance);
        boolean correction = state.getJSONObject("State").optInt("CorrectionMode") == 1;
        switch (correction ? "" : utterance.toLowerCase(Locale.ROOT)) {
            case REMOVE:
                editor.removeLastWord(commands, "operation_remove");
                break;
            case CUT:
                editor.removeLastWord(commands, "operation_buffer_cut");
                break;
            case SELECT:
                editor.selectLastWord(commands);
                break;
            case COPY:
                commands.add(DICTATION, "set_state", new JSONObject().put("Buffer", editor.text));
                commands.add(DICTATION, "set_data", editor.data("operation_buffer_copy", editor.text, editor.cursor));
                break;
            case PASTE:
                editor.insert(commands, "operation_buffer_paste", editor.buffer);
                break;
            case UNDO:
                commands.add(DICTATION, "exec_cmd", new JSONObject().put("Command", "operation_undo"));
                break;
            case REDO:
                commands.add(DICTATION, "exec_cmd", new JSONObject().put("Command", "operation_redo"));
                break;
            case STOP:
                commands.add(DICTATION, "exec_cmd", new JSONObject().put("Command", "operation_stop_listen"));
                break;
            case SEND_MAIL:
                commands.add(DICTATION, "exec_cmd", new JSONObject().put("Command", "file_send").put("SendApp", "app_mail"));
                break;
            case READ:
                // the text stays as it was, and the speech module reads it aloud
                commands.add(DICTATION, "set_data", editor.data("operation_move_cursor", editor.text, editor.cursor));
                commands.add(SPEECH, "vocalize", new JSONObject().put("Text", editor.text));
                break;
            case HELP:
                commands.add(DICTATION, "show_message", new JSONObject().put("Text", HELP_MESSAGE).put("Level", 0));
                break;
            default:
                if (correction) {
                    editor.replaceSelection(commands);
                } else {
                    editor.insert(commands, "operation_add", utterance);
                }
                break;
        }
        return commands.json;
    }

    private static final class Commands {
        final JSONObject json = new JSONObject();
        final JSONArray list = new JSONArray();

        Commands() throws JSONException {
            json.put("Commands", list);
        }

        void add(String module, String command, JSONObject data) throws JSONException {
            list.put(new JSONObject().put("Module", module).put("Command", command).put("Data", data));
        }
    }

    /** The editor's state as the request gives it, and the edits computed from it. */
    private static final class Editor {
        final String text;
        final int cursor;
        final int[] selected;
        final String buffer;
        final String utterance;

        Editor(JSONObject state, String utterance) throws JSONException {
            text = state.optString("ExistingPlainText", "");
            cursor = Math.max(0, Math.min(text.length(), state.optInt("CursorPosition", text.length())));
            JSONArray selection = state.getJSONObject("State").optJSONArray("Selected");
            selected = selection != null && selection.length() == 2
                    ? new int[] {selection.getInt(0), selection.getInt(1)} : new int[] {cursor, cursor};
            buffer = state.getJSONObject("State").optString("Buffer", "");
            this.utterance = utterance;
        }

        JSONObject data(String operation, String newText, int newCursor) throws JSONException {
            return new JSONObject().put("OperationType", operation).put("ExistingPlainText", newText)
                    .put("CursorPosition", newCursor).put("LastUtterance", utterance);
        }

        /** Inserts words at the cursor, with a space on each side where a word touches them. */
        void insert(Commands commands, String operation, String words) throws JSONException {
            String before = text.substring(0, cursor);
            String after = text.substring(cursor);
            String inserted = (before.isEmpty() || before.endsWith(" ") || before.endsWith("\n") ? "" : " ") + words;
            if (!after.isEmpty() && !after.startsWith(" ")) {
                inserted += " ";
            }
            int start = before.length() + (inserted.startsWith(" ") ? 1 : 0);
            int end = start + words.length();
            commands.add(DICTATION, "set_data", data(operation, before + inserted + after, end)
                    .put("LastAddedText", new JSONArray().put(start).put(end)));
        }

        void replaceSelection(Commands commands) throws JSONException {
            int start = Math.min(selected[0], selected[1]);
            int end = Math.max(selected[0], selected[1]);
            String newText = text.substring(0, start) + utterance + text.substring(end);
            commands.add(DICTATION, "set_data", data("operation_replace", newText, start + utterance.length())
                    .put("LastAddedText", new JSONArray().put(start).put(start + utterance.length())));
        }

        /** The last word before the cursor, as {start, end}, or null. */
        int[] lastWord() {
            int end = cursor;
            while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
                end--;
            }
            int start = end;
            while (start > 0 && !Character.isWhitespace(text.charAt(start - 1))) {
                start--;
            }
            return start == end ? null : new int[] {start, end};
        }

        void removeLastWord(Commands commands, String operation) throws JSONException {
            int[] word = lastWord();
            if (word == null) {
                commands.add(DICTATION, "set_data", data(operation, text, cursor));
                return;
            }
            String removed = text.substring(word[0], word[1]);
            int from = word[0] > 0 && text.charAt(word[0] - 1) == ' ' ? word[0] - 1 : word[0];
            String newText = text.substring(0, from) + text.substring(word[1]);
            if ("operation_buffer_cut".equals(operation)) {
                commands.add(DICTATION, "set_state", new JSONObject().put("Buffer", removed));
            }
            commands.add(DICTATION, "set_data", data(operation, newText, from)
                    .put("OperationHint", removed)
                    .put("SourceOperationPos", new JSONArray().put(new JSONArray().put(word[0]).put(word[1])))
                    .put("OperationPos", new JSONArray().put(new JSONArray().put(from).put(from))));
        }

        void selectLastWord(Commands commands) throws JSONException {
            int[] word = lastWord();
            if (word == null) {
                commands.add(DICTATION, "set_data", data("operation_select", "", cursor));
                return;
            }
            commands.add(DICTATION, "set_data", data("operation_select", text, cursor)
                    .put("OperationPos", new JSONArray().put(new JSONArray().put(word[0]).put(word[1]))));
        }
    }
}
