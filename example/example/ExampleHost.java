/*
 * Drives the JS module under Robolectric from a JSON script. run reads the file, builds a Host and
 * then the module on a started Activity, puts each listed band in range, and walks the "calls"
 * array. Each entry is either a JS method, found by reflection and run on its own thread while
 * this thread keeps pumping the main looper, or a band event fed straight into the Host's
 * communicator service. After every entry the Host is pumped for the entry's wait, and new "weex"
 * log lines are echoed. The finally block closes the Host even when an entry throws.
 */
package example;

import android.app.Activity;

import com.taobao.weex.bridge.JSCallback;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_STREAMING_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_STREAMING_DAY_TOTAL;
import com.tortavia.clingsdk.util.AgeCalculator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import uni.dcloud.io.uniplugin_richalert.VpBluetoothWxModule;

/**
 * Starts the plug-in as a uni-app host would: creates VpBluetoothWxModule on an Activity, calls
 * the JS methods that a calls file lists (each on a JS thread, its JSON arguments turned into the
 * method's types) and prints every message that reaches their callbacks. Host plays Android, the
 * band and the cloud. Run: mvn test -Dtest=ExampleHost -Dcalls=example/calls.json
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * Built before the module, so the server property, permissions, Bluetooth and service binding
     * are all in place before any JS method runs.
     */
    private Host host;
    private VpBluetoothWxModule module;
    /**
     * How many "weex" log items have been printed so far; printModuleLog starts from here so that
     * each line appears once.
     */
    private int moduleLogShown;

    @Test
    public void run() throws Exception {
        // The path comes from the "calls" system property, or example/calls.json when it is unset.
        // The whole file is parsed up front, so a malformed file fails before anything starts.
        JSONObject file = new JSONObject(new String(Files.readAllBytes(
                Paths.get(System.getProperty("calls", "example/calls.json"))), StandardCharsets.UTF_8));
        host = new Host();
        module = new VpBluetoothWxModule();
        // The module's instance wraps an Activity that has gone through Robolectric's full setup,
        // so module code that needs a context gets a started Activity.
        module.mWXSDKInstance = new UniModule.UniSDKInstance(Robolectric.buildActivity(Activity.class).setup().get());
        // "bands" is optional; with none, nothing is advertised and scans find nothing.
        JSONArray bands = file.optJSONArray("bands");
        for (int i = 0; bands != null && i < bands.length(); i++) {
            host.advertise(bands.getJSONObject(i).getString("name"), bands.getJSONObject(i).getString("address"));
        }
        JSONArray calls = file.getJSONArray("calls");
        try {
            for (int i = 0; i < calls.length(); i++) {
                JSONObject entry = calls.getJSONObject(i);
                // An entry with "call" is a JS method. Any other entry must name a "band" event,
                // or bandEvent throws and the run ends.
                if (entry.has("call")) {
                    call(entry.getString("call"), entry.optJSONArray("args"));
                } else {
                    bandEvent(entry);
                }
                // Gives the looper time to act on the entry (GATT callbacks, broadcasts, service
                // starts) before the next one; an entry's "wait" replaces the 1500 ms default.
                host.pump(entry.optLong("wait", 1500));
                printModuleLog();
            }
            // The module's static state is printed once, after the last entry, to show where the
            // script left it.
            System.out.println("mbDeviceConnected = " + VpBluetoothWxModule.mbDeviceConnected);
            System.out.println("mbRevSos = " + VpBluetoothWxModule.mbRevSos);
            System.out.println("mDeviceInfo = " + VpBluetoothWxModule.mDeviceInfo);
        } finally {
            host.close();
        }
    }

    /**
     * The module's own listeners write to the host's log (WXLogUtils); those lines are shown too.
     */
    private void printModuleLog() {
        // subList from moduleLogShown to the current size picks only items added since the last
        // call. For example, with 3 shown and 5 logged, items 3 and 4 are printed and the count
        // becomes 5.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("weex").subList(moduleLogShown, ShadowLog.getLogsForTag("weex").size())) {
            System.out.println("  (module log) " + item.msg);
            moduleLogShown++;
        }
    }

    private void call(String name, JSONArray args) throws Exception {
        // Only public methods carrying UniJSMethod count, and the first one with the name is used,
        // so overloads are not told apart.
        for (Method m : VpBluetoothWxModule.class.getMethods()) {
            if (m.getName().equals(name) && m.isAnnotationPresent(UniJSMethod.class)) {
                Class<?>[] types = m.getParameterTypes();
                Object[] values = new Object[types.length];
                // Every parameter but the last is filled from args by position; the last is always
                // taken to be the callback. With parameters to fill, a null args array throws
                // here.
                for (int i = 0; i < types.length - 1; i++) {
                    values[i] = fromJson(args.get(i), types[i]);
                }
                values[types.length - 1] = callback(name, types[types.length - 1]);
                System.out.println("> " + name + (args == null ? "()" : args.toString()));
                // The method runs on a thread named JS while this thread pumps the main looper in
                // 50 ms steps. Work the method posts to the main looper therefore still runs while
                // the method waits for it.
                Thread js = new Thread(() -> invoke(m, values), "JS");
                js.start();
                while (js.isAlive()) {
                    host.pump(50);
                }
                // Returns after the first match, so the exception below is thrown only when no
                // annotated method has this name.
                return;
            }
        }
        throw new IllegalArgumentException("no JS method " + name);
    }

    private void invoke(Method m, Object[] values) {
        try {
            m.invoke(module, values);
        } catch (Exception e) {
            // A failure inside the method arrives wrapped by reflection, so its cause is printed
            // and the script goes on.
            System.out.println("  [" + m.getName() + "] threw " + e.getCause());
        }
    }

    /**
     * Both kinds just print each message tagged with the method name; the parameter's declared
     * type picks which lambda type is built, so that reflection accepts the argument.
     */
    private static Object callback(String name, Class<?> type) {
        if (type == JSCallback.class) {
            return (JSCallback) data -> System.out.println("  [" + name + "] " + data);
        }
        return (UniJSCallback) data -> System.out.println("  [" + name + "] " + data);
    }

    /**
     * JSON values as the runtime hands them to a module: numbers, booleans and text as they are,
     * objects field by field into the parameter's class.
     */
    private static Object fromJson(Object value, Class<?> type) throws Exception {
        // Values that are not objects pass through unchanged, except that an Integer parameter
        // gets the number's intValue (2.0 becomes 2).
        if (!(value instanceof JSONObject)) {
            return type == Integer.class ? Integer.valueOf(((Number) value).intValue()) : value;
        }
        // The parameter class needs a no-argument constructor. Only its public fields that appear
        // in the JSON are set: int fields through getInt, every other field through getString.
        Object o = type.getDeclaredConstructor().newInstance();
        JSONObject json = (JSONObject) value;
        for (Field f : type.getFields()) {
            if (json.has(f.getName())) {
                f.set(o, f.getType() == int.class ? json.getInt(f.getName()) : json.getString(f.getName()));
            }
        }
        return o;
    }

    /**
     * What the band sends on its own: an SOS, a find-phone request, a minute of activity, the
     * day's totals, the end of a sync, or leaving range.
     */
    private void bandEvent(JSONObject entry) throws Exception {
        String event = entry.optString("band");
        System.out.println("> band: " + event);
        switch (event) {
            // sos and findPhone call the service's receive methods directly, as if the band had
            // sent those messages.
            case "sos":
                host.service.jresReceivedSosMsg();
                break;
            case "findPhone":
                host.service.jresReceiveFindPhoneMsg();
                break;
            case "minute":
                PERIPHERAL_STREAMING_DATA minute = new PERIPHERAL_STREAMING_DATA();
                // The epoch is the current time rounded down to a whole minute (1000000 s gives
                // 999960 s). Steps and heart rate read 0 when the entry omits them.
                minute.epoch = AgeCalculator.nowSeconds() / 60 * 60;
                minute.steps = entry.optInt("steps");
                minute.heartRate = entry.optInt("heartRate");
                minute.entries = 1;
                host.service.jresActivityUpdated(minute, false, 1);
                break;
            case "dayTotal":
                PERIPHERAL_STREAMING_DAY_TOTAL total = new PERIPHERAL_STREAMING_DAY_TOTAL();
                total.epoch = AgeCalculator.nowSeconds();
                total.steps = entry.optInt("steps");
                host.service.jresActivityDailyUpdated(total);
                break;
            case "commit":
                host.service.jresCommitActivities();
                break;
            // Takes the band out of range and drops its GATT links, which the SDK sees as the band
            // disconnecting.
            case "leave":
                host.dropLink(entry.getString("address"));
                break;
            default:
                throw new IllegalArgumentException("no band event " + event);
        }
    }
}
