/*
 * Speech engine stand-in: the engine's VINS client. At the end of each utterance it asks the
 * client's modules for their data (onDataNeed, answered by VinsClient.sendData), posts the
 * utterance, that data and the location to the VINS server through the project's PostRequest,
 * and hands each command of the answer to the module it names (waiting for commandExecuted from
 * a sequential module). Commands for the speech module itself are the engine's (read aloud).
 * The server's address is the setting (system property) speechkit.vins.url.
 */
package host.engine;

import android.location.Location;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import ru.yandex.speechkit.Error;
import ru.yandex.speechkit.SpeechKitVinsModule;
import ru.yandex.speechkit.VinsModule;
import ru.yandex.speechkit.internal.LocationProviderInternal;

final class Vins {

    static final String URL_PROPERTY = "speechkit.vins.url";
    static final long WAIT_MS = 5000;

    /** What the speech module is told to do by the server. */
    interface SpeechCommands {
        void onVocalize(String text);
    }

    private static final Object lock = new Object();
    private static final List<VinsModule> modules = new ArrayList<>();
    private static final Map<VinsModule, String> data = new HashMap<>();
    private static final List<VinsModule> executing = new ArrayList<>();
    private static String language = "ru-RU";
    private static final String uuid = UUID.randomUUID().toString().replace("-", "");

    private Vins() {}

    static Error initialize(String lang) {
        synchronized (lock) {
            language = lang;
            modules.clear();
            data.clear();
        }
        Engine.log("vins initialized: " + lang);
        return Error.ERROR_OK;
    }

    static Error addModule(VinsModule module) {
        synchronized (lock) {
            if (!modules.contains(module)) {
                modules.add(module);
                Engine.log("vins module added: " + module.getName());
            }
        }
        return Error.ERROR_OK;
    }

    static Error removeModule(VinsModule module) {
        synchronized (lock) {
            modules.remove(module);
            data.remove(module);
            lock.notifyAll();
        }
        return Error.ERROR_OK;
    }

    static List<VinsModule> modules() {
        synchronized (lock) {
            return new ArrayList<>(modules);
        }
    }

    static Error sendData(VinsModule module, String moduleData) {
        synchronized (lock) {
            data.put(module, moduleData);
            lock.notifyAll();
        }
        return Error.ERROR_OK;
    }

    static Error commandExecuted(VinsModule module) {
        synchronized (lock) {
            executing.remove(module);
            lock.notifyAll();
        }
        return Error.ERROR_OK;
    }

    /**
     * One round trip for an utterance that the speech module heard; returns ERROR_OK, or the
     * error that ended it (the network's when the server can't be reached).
     */
    static Error roundTrip(String utterance, SpeechKitVinsModule speechModule, SpeechCommands speech) {
        long run = Engine.generation();
        List<VinsModule> asked = new ArrayList<>();
        synchronized (lock) {
            data.clear();
            for (VinsModule module : modules) {
                if (module != speechModule) {
                    asked.add(module);
                }
            }
        }
        for (VinsModule module : asked) {
            module.onDataNeed();
        }
        JSONObject request = new JSONObject();
        try {
            request.put("Utterance", utterance);
            JSONArray requestModules = new JSONArray();
            synchronized (lock) {
                long end = System.currentTimeMillis() + WAIT_MS;
                while (!data.keySet().containsAll(retained(asked)) && System.currentTimeMillis() < end) {
                    lock.wait(Math.max(1, end - System.currentTimeMillis()));
                }
                for (VinsModule module : asked) {
                    if (data.containsKey(module)) {
                        requestModules.put(new JSONObject().put("Name", module.getName())
                                .put("Version", module.getVersion())
                                .put("Data", new JSONObject(data.get(module))));
                    }
                }
            }
            request.put("Modules", requestModules);
            Location location = Engine.context() == null ? null
                    : LocationProviderInternal.getLocationProvider(Engine.context()).getLocation();
            if (location != null) {
                request.put("Location", new JSONObject().put("Lat", location.getLatitude()).put("Lon", location.getLongitude()));
            }
        } catch (JSONException | InterruptedException e) {
            return Error.ERROR_UNKNOWN;
        }
        Engine.log("vins request: " + utterance);

        String answer = post(request.toString());
        if (answer == null) {
            return Error.ERROR_NETWORK;
        }
        try {
            JSONArray commands = new JSONObject(answer).getJSONArray("Commands");
            for (int i = 0; i < commands.length() && Engine.isCurrent(run); i++) {
                JSONObject command = commands.getJSONObject(i);
                String name = command.getString("Module");
                String cmd = command.getString("Command");
                JSONObject cmdData = command.optJSONObject("Data");
                if (speechModule.getName().equals(name)) {
                    if ("vocalize".equals(cmd)) {
                        speech.onVocalize(cmdData == null ? "" : cmdData.optString("Text"));
                    }
                    continue;
                }
                deliver(name, cmd, cmdData == null ? "{}" : cmdData.toString());
            }
        } catch (JSONException e) {
            return Error.ERROR_SERVER;
        }
        return Error.ERROR_OK;
    }

    /** The modules among these that are still in the client. */
    private static List<VinsModule> retained(List<VinsModule> asked) {
        List<VinsModule> still = new ArrayList<>(asked);
        still.retainAll(modules);
        return still;
    }

    private static void deliver(String name, String command, String commandData) {
        VinsModule target = null;
        for (VinsModule module : modules()) {
            if (module.getName().equals(name)) {
                target = module;
            }
        }
        if (target == null) {
            return;
        }
        boolean sequential = target.isSequential();
        synchronized (lock) {
            executing.add(target);
        }
        target.onCommand(command, commandData);
        if (sequential) {
            synchronized (lock) {
                long end = System.currentTimeMillis() + WAIT_MS;
                try {
                    while (executing.contains(target) && modules.contains(target) && System.currentTimeMillis() < end) {
                        lock.wait(Math.max(1, end - System.currentTimeMillis()));
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                executing.remove(target);
            }
        }
    }

    /** Posts through the project's PostRequest; null when the server can't be reached. */
    private static String post(String request) {
        String url = System.getProperty(URL_PROPERTY);
        if (url == null) {
            return null;
        }
        Uri server = Uri.parse(url);
        Object post = ReflectionHelpers.callConstructor(
                ReflectionHelpers.loadClass(Vins.class.getClassLoader(), "ru.yandex.speechkit.internal.PostRequest"),
                ClassParameter.from(String.class, request),
                ClassParameter.from(String.class, server.getHost()),
                ClassParameter.from(int.class, server.getPort()),
                ClassParameter.from(String.class, server.getScheme()),
                ClassParameter.from(String.class, language),
                ClassParameter.from(String.class, uuid));
        boolean ok = ReflectionHelpers.callInstanceMethod(post, "wasRequestSuccessful");
        String text = ReflectionHelpers.callInstanceMethod(post, "getResultText");
        if (!ok) {
            Engine.log("vins request failed: " + text);
            return null;
        }
        return text;
    }

    static void reset() {
        synchronized (lock) {
            modules.clear();
            data.clear();
            executing.clear();
        }
    }
}
