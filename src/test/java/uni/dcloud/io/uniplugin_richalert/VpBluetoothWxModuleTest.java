/*
 * Drives the plug-in module's JS-facing methods through a TestHost under Robolectric, with
 * msgs::add as the JS callback, so every message the module sends lands in msgs in the order sent.
 * Each test resets the module's static flags and builds a fresh host and module. Results are
 * checked in three places: msgs, the calls the band recorded in host.band (commands and
 * lastValues), and the state the cloud keeps in host.cloud. Answers posted to the looper run only
 * while the host pumps, so tests call pump, or pumpUntil a condition holds within a timeout,
 * before checking. start() must come before any call that needs the SDK ready, and scan() before
 * index-based calls, since the index points into the delivered scan list.
 */
package uni.dcloud.io.uniplugin_richalert;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;

import com.tortavia.clingsdk.bleservice.BluetoothDeviceInfo;
import com.tortavia.clingsdk.bleservice.ClingCommunicatorService;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_STREAMING_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_VOC_AIRINFO;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_VOC_LOCATIONINFO;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_WEATHER_DATA;
import com.tortavia.clingsdk.util.AgeCalculator;
import com.tortavia.clingsdk.util.LocalCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import example.TestHost;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * The plug-in's JS methods called as the uni-app host calls them, checked at the band stand-in,
 * the cloud, the callback messages and the module's public flags.
 */
@RunWith(RobolectricTestRunner.class)
public class VpBluetoothWxModuleTest {
    /**
     * Address the band advertises under in every test; scan results, links and dropped links are
     * all matched by it.
     */
    private static final String ADDR = "C0:FF:EE:00:00:01";
    private TestHost host;
    private VpBluetoothWxModule module;
    /**
     * Every message the module sends through the callback is appended here; the list is
     * synchronized so appends from another thread and the test's reads do not interleave.
     */
    private final List<Object> msgs = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        // These flags are static and outlive a single test, so each test begins not ready, not
        // connected, with no SOS received and no device info.
        VpBluetoothWxModule.mbClingSdkReady = false;
        VpBluetoothWxModule.mbDeviceConnected = false;
        VpBluetoothWxModule.mbRevSos = false;
        VpBluetoothWxModule.mDeviceInfo = null;
        host = new TestHost();
        module = host.newModule();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Valid air and location values that tests copy and then spoil one field at a time. Expected
     * band values derive from these strings: for example, AQI "86" is sent to the band as 86.
     */
    private static Air air() {
        Air a = new Air();
        a.EditAirInfoAqiValue = "86";
        a.EditAirInfoAqiLevel = "2";
        a.EditAirInfoPM25Value = "64";
        a.EditAirInfoPM25Level = "2";
        a.EditAirInfoPM10Value = "90";
        a.EditAirInfoPM10Level = "2";
        a.EditAirInfoSO2Value = "8";
        a.EditAirInfoSO2Level = "1";
        a.EditAirInfoNO2Value = "35";
        a.EditAirInfoNO2Level = "1";
        a.EditAirInfoO3Value = "60";
        a.EditAirInfoO3Level = "1";
        a.EditAirInfoCOValue = "0.8";
        a.EditAirInfoCOLevel = "1";
        a.EditLatitudeValue = "31.23";
        a.EditLongitudeValue = "121.47";
        return a;
    }

    /** init as the host calls it, then behind the app-key check. */
    private void start() {
        module.init(msgs::add);
        host.pump(500);
        // init alone leaves this flag false because the cloud refuses the key (see the first
        // test), so forcing it lets the SDK-gated methods run.
        VpBluetoothWxModule.mbClingSdkReady = true;
    }

    private boolean listDelivered() {
        // The scan result is the only message that is a List; every other message checked here is
        // a string.
        return msgs.stream().anyMatch(m -> m instanceof List);
    }

    private void scan() {
        // Advertising before the scan starts puts the band into the first scan result, so index 0
        // names it.
        host.advertise("CLING A1B2C3D4", ADDR);
        module.startScanDevice(msgs::add);
        assertTrue(host.pumpUntil(this::listDelivered, 10000));
    }

    private void register() {
        start();
        scan();
        // Index 0 is the band found by scan(). Registration counts as done only once the success
        // message arrives, which may take up to 10 s.
        module.registerDevice(0, air(), msgs::add);
        assertTrue(host.pumpUntil(() -> msgs.contains("注册成功"), 10000));
    }

    private Object band(String command) {
        // A call with one argument is kept as that argument, and a call with several as an
        // Object[] of them. A command never called gives null.
        return host.band.lastValues.get(command);
    }

    @Test
    public void initStartsTheServiceAndReportsTheKeyRefusal() {
        module.init(msgs::add);
        // init starts the communicator service at once, before any looper pumping.
        assertEquals(ClingCommunicatorService.class.getName(),
                shadowOf(host.app).peekNextStartedService().getComponent().getClassName());
        host.pump(500);
        // The messages must arrive in exactly this order: the context message first, then the SDK
        // failure that follows the key refusal.
        assertEquals(List.of("mContext is exist", "SDK初始化失败"), msgs);
        assertFalse(VpBluetoothWxModule.mbClingSdkReady);
        // The service stays bound even though the key was refused.
        assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());
    }

    @Test
    public void initOutsideAnActivityStartsNothing() {
        // An instance built on the application context instead of an activity.
        module.mWXSDKInstance = new UniModule.UniSDKInstance(host.app);
        module.init(msgs::add);
        assertEquals(List.of("SDK初始化失败"), msgs);
        // In that case nothing is started, and only the failure message is sent.
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void scanIsRefusedBeforeTheSdkIsReadyThenFindsTheBand() {
        module.init(msgs::add);
        host.pump(500);
        // Called before the SDK is ready, the scan is refused at once, and even the later
        // advertisement yields no list.
        module.startScanDevice(msgs::add);
        host.advertise("CLING A1B2C3D4", ADDR);
        host.pump(300);
        assertTrue(msgs.contains("mbClingSdkReady is false"));
        assertFalse(listDelivered());
        VpBluetoothWxModule.mbClingSdkReady = true;
        msgs.clear();
        module.startScanDevice(msgs::add);
        assertTrue(host.pumpUntil(this::listDelivered, 10000));
        // A successful scan first sends a waiting message, then sends the list of found devices as
        // the second message.
        assertEquals("等待扫描...", msgs.get(0));
        List<?> list = (List<?>) msgs.get(1);
        BluetoothDevice device = ((BluetoothDeviceInfo) list.get(0)).getmBleDevice();
        assertEquals(ADDR, device.getAddress());
    }

    @Test
    public void stopScanDeviceEndsTheScan() {
        module.init(msgs::add);
        host.pump(500);
        // Stopping while no scan is running only reports that none was started.
        module.stopScanDevice(msgs::add);
        assertTrue(msgs.contains("未开启扫描"));
        VpBluetoothWxModule.mbClingSdkReady = true;
        module.startScanDevice(msgs::add);
        host.pump(200);
        module.stopScanDevice(msgs::add);
        host.pump(200);
        // The band advertises only after the stop, so a delivered list here would mean the scan
        // kept running.
        host.advertise("CLING A1B2C3D4", ADDR);
        host.pump(300);
        assertTrue(msgs.contains("停止扫描"));
        assertFalse(listDelivered());
    }

    @Test
    public void registerDeviceBindsTheBandAndSendsTheAir() {
        register();
        // Registration binds the band under user id 5115557. The cloud then maps that user, as a
        // string, to the id that follows "CLING " in the advertised name.
        assertEquals(5115557, band("cwsStartBindingWithUserId"));
        assertEquals("A1B2C3D4", host.cloud.getBoundClingId("5115557"));
        // Location is sent after binding, so the test waits for it before reading the air data,
        // whose AQI "86" arrives as 86.
        assertTrue(host.pumpUntil(() -> band("cwsUpdateLocationData") != null, 10000));
        assertEquals(86, ((PERIPHERAL_VOC_AIRINFO) band("cwsUpdateAirData")).air_aqi);
        msgs.clear();
        // Only one band was advertised, so index 1 is out of range. It fails with the not-found
        // message at once, without any pumping.
        module.registerDevice(1, air(), msgs::add);
        assertEquals(List.of("未发现对应设备"), msgs);
    }

    @Test
    public void connectDeviceByIndexConnectsThenSendsTheAir() {
        start();
        scan();
        module.connectDevice(1, air(), msgs::add);
        assertTrue(msgs.contains("未发现对应设备"));
        // connectDevice must return within a second. The link and the data go out later while the
        // looper is pumped, which may take up to 12 s.
        long called = System.currentTimeMillis();
        module.connectDevice(0, air(), msgs::add);
        assertTrue(System.currentTimeMillis() - called < 1000);
        assertTrue(host.pumpUntil(() -> band("cwsUpdateLocationData") != null, 12000));
        assertTrue(VpBluetoothWxModule.mbDeviceConnected);
        assertTrue(host.band.commands.contains("cwsPeripheralConnect"));
        assertNotNull(band("cwsUpdateAirData"));
        // After the link drops and the recorded values are cleared, a new attempt must report
        // failure and send no air data.
        host.dropLink(ADDR);
        host.band.lastValues.clear();
        module.connectDevice(0, air(), msgs::add);
        assertTrue(host.pumpUntil(() -> msgs.contains("设备连接失败"), 10000));
        assertNull(band("cwsUpdateAirData"));
    }

    @Test
    public void connectDevice1FindsTheBandByItsIdThenSendsTheAir() {
        start();
        host.advertise("CLING A1B2C3D4", ADDR);
        // Without a scan, the band is found by the id in its advertised name.
        module.connectDevice1("A1B2C3D4", air(), msgs::add);
        assertTrue(host.pumpUntil(() -> band("cwsUpdateLocationData") != null, 12000));
        assertTrue(VpBluetoothWxModule.mbDeviceConnected);
        assertEquals("A1B2C3D4", VpBluetoothWxModule.mDeviceInfo.clingId);
        assertNotNull(band("cwsUpdateAirData"));
    }

    @Test
    public void disconnectDeviceKeepsTheRegisteredBandUnlessReset() {
        register();
        assertTrue(VpBluetoothWxModule.mbDeviceConnected);
        // Passing false disconnects but keeps the registered device id in LocalCache; passing true
        // also clears it.
        module.disconnectDevice(false, msgs::add);
        assertTrue(host.pumpUntil(() -> !VpBluetoothWxModule.mbDeviceConnected, 10000));
        assertTrue(msgs.contains("设备已经断开连接"));
        assertTrue(LocalCache.getInstance().hasRegisteredDeviceId());
        module.disconnectDevice(true, msgs::add);
        host.pump(200);
        assertFalse(LocalCache.getInstance().hasRegisteredDeviceId());
    }

    @Test
    public void setWeatherSendsTodaysForecast() {
        start();
        Weather w = new Weather();
        w.type = 2;
        w.temperature_high = 28;
        w.temperature_low = 19;
        w.aqi = 42;
        module.setWeather(w, msgs::add);
        host.pump(100);
        // Two arguments were recorded, so the value is Object[]{data, slot}.
        Object[] sent = (Object[]) band("cwsUpdateWeatherForecast");
        PERIPHERAL_WEATHER_DATA d = (PERIPHERAL_WEATHER_DATA) sent[0];
        Calendar now = Calendar.getInstance();
        assertEquals(now.get(Calendar.DAY_OF_MONTH), d.day);
        // Calendar months count from 0, so the month sent to the band is one higher.
        assertEquals(now.get(Calendar.MONTH) + 1, d.month);
        assertEquals(2, d.type);
        assertEquals(28, d.temperature_high);
        assertEquals(19, d.temperature_low);
        assertEquals(42, d.aqi);
        // Today's forecast goes to slot 0.
        assertEquals(0, sent[1]);
    }

    @Test
    public void weatherTypeOutOfRangeIsSentAsZero() {
        start();
        Weather w = new Weather();
        // A type of 7 is out of range, so the band receives type 0.
        w.type = 7;
        module.setWeather(w, msgs::add);
        host.pump(100);
        assertEquals(0, ((PERIPHERAL_WEATHER_DATA) ((Object[]) band("cwsUpdateWeatherForecast"))[0]).type);
    }

    @Test
    public void setAirSendsAirAndLocationAndReportsBadFields() {
        start();
        module.setAir(air(), msgs::add);
        host.pump(100);
        assertEquals(86, ((PERIPHERAL_VOC_AIRINFO) band("cwsUpdateAirData")).air_aqi);
        assertNotNull(band("cwsUpdateLocationData"));
        // Cleared so the checks below see only what the spoiled inputs sent.
        host.band.lastValues.clear();
        Air a = air();
        // An empty level is reported as missing air data.
        a.EditAirInfoO3Level = "";
        module.setAir(a, msgs::add);
        assertTrue(msgs.contains("空气参数不能为空"));
        a = air();
        // One spoiled air level and a latitude of 91, which lies past 90, make a single call send
        // both compliance messages.
        a.EditAirInfoPM10Level = "3";
        a.EditLatitudeValue = "91";
        module.setAir(a, msgs::add);
        assertTrue(msgs.contains("请检查您所设置的空气参数是否合规"));
        assertTrue(msgs.contains("请检查您所设置的经纬度参数是否合规"));
        a = air();
        a.EditLongitudeValue = null;
        module.setAir(a, msgs::add);
        assertTrue(msgs.contains("经纬度参数不能为空"));
        // None of the three calls since the clear sent location, yet air data still went out.
        host.pump(100);
        assertNull(band("cwsUpdateLocationData"));
        assertNotNull(band("cwsUpdateAirData"));
        host.band.lastValues.clear();
        msgs.clear();
        a = air();
        // A decimal PM2.5 value and a comma in the latitude are both rejected. The two messages
        // arrive in this order, and nothing is sent, not even air data.
        a.EditAirInfoPM25Value = "12.5";
        a.EditLatitudeValue = "31,23";
        module.setAir(a, msgs::add);
        assertEquals(List.of("请检查您所设置的空气参数是否合规", "请检查您所设置的经纬度参数是否合规"), msgs);
        host.pump(100);
        assertNull(band("cwsUpdateAirData"));
    }

    @Test
    public void setAirScalesCoByTenAndLocationByAHundred() {
        start();
        Air a = air();
        // CO is sent multiplied by 10 and coordinates multiplied by 100, as whole numbers: "1.3"
        // gives 13, "0.53" gives 53, and "-121.47" gives -12147 with its sign kept.
        a.EditAirInfoCOValue = "1.3";
        a.EditLatitudeValue = "0.53";
        a.EditLongitudeValue = "-121.47";
        module.setAir(a, msgs::add);
        host.pump(100);
        assertEquals(13, ((PERIPHERAL_VOC_AIRINFO) band("cwsUpdateAirData")).air_co);
        PERIPHERAL_VOC_LOCATIONINFO loc = (PERIPHERAL_VOC_LOCATIONINFO) band("cwsUpdateLocationData");
        assertEquals(53, loc.latitude);
        assertEquals(-12147, loc.longitude);
    }

    @Test
    public void destroyStopsTheSdk() {
        start();
        // destroy must both unbind the service and deinitialise the band.
        module.destroy(msgs::add);
        host.pump(200);
        assertTrue(msgs.contains("断开连接"));
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
        assertTrue(host.band.commands.contains("cwsDeinit"));
    }

    @Test
    public void bandEventsReachTheModule() {
        start();
        host.advertise("CLING A1B2C3D4", ADDR);
        // Connecting through the service directly, without the module's methods, shows that the
        // module reacts to the service's events on its own.
        host.service.connectDevice(ADDR);
        assertTrue(host.pumpUntil(() -> VpBluetoothWxModule.mDeviceInfo != null, 10000));
        assertEquals("A1B2C3D4", VpBluetoothWxModule.mDeviceInfo.clingId);
        assertTrue(VpBluetoothWxModule.mbDeviceConnected);
        PERIPHERAL_STREAMING_DATA minute = new PERIPHERAL_STREAMING_DATA();
        // Integer division rounds the epoch down to the start of the current minute: 125 s gives
        // 120.
        minute.epoch = AgeCalculator.nowSeconds() / 60 * 60;
        minute.steps = 42;
        minute.entries = 1;
        // One minute of 42 steps, then a commit and an SOS, delivered through the same handlers
        // the band's notifications use.
        host.service.jresActivityUpdated(minute, false, 1);
        host.service.jresCommitActivities();
        host.service.jresReceivedSosMsg();
        host.pump(200);
        assertTrue(VpBluetoothWxModule.mbRevSos);
        List<String> log = new ArrayList<>();
        // The module's handling of the minute data and the sync is checked through the log lines
        // written under tag "weex".
        ShadowLog.getLogsForTag("weex").forEach(i -> log.add(i.msg));
        assertTrue(log.stream().anyMatch(m -> m.contains("wSteps=42")));
        assertTrue(log.contains("data synced"));
        // Dropping the link must clear the connected flag.
        host.dropLink(ADDR);
        assertTrue(host.pumpUntil(() -> !VpBluetoothWxModule.mbDeviceConnected, 10000));
    }
}
