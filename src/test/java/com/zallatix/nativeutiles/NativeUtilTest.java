/*
 * Tests NativeUtil's device queries, messages to the game, toast, vibration, storage, package and
 * link-launching calls under Robolectric. Each call goes through NativeUtil's static entry points
 * or NativeUtil.instance. Before each call, the test fakes the state it reads through Robolectric
 * shadows: Build, TelephonyManager, StatFs, ActivityManager, granted permissions and installed
 * packages. Each test starts from a freshly launched activity and its Application. Started intents
 * are popped off one shared queue, so intent checks must follow the order of the calls that made
 * them.
 */
package com.zallatix.nativeutiles;

import static android.content.Intent.FLAG_ACTIVITY_NEW_TASK;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import java.util.Arrays;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

/** Each job of NativeUtil, reached as the game reaches it: the launched Activity, then calls by name. */
@RunWith(RobolectricTestRunner.class)
public class NativeUtilTest {

    /**
     * A store details link. Once the store is installed, it should open in the store app rather
     * than as a plain view.
     */
    private static final String STORE_URL = "https://play.google.com/store/apps/details?id=x";
    private NativeUtil activity;
    private Application app;

    @Before
    public void launch() {
        // setup() takes the activity through create, start and resume, so a live NativeUtil exists
        // before each test, and app is its Application.
        activity = Robolectric.buildActivity(NativeUtil.class).setup().get();
        app = activity.getApplication();
    }

    private Intent started() {
        // Pops the oldest intent the application started, or returns null when none is left. Each
        // check therefore consumes one launch, and the next check sees the following one.
        return shadowOf(app).getNextStartedActivity();
    }

    private void install(String packageName, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        // The flags are the part the free-space test depends on: sd.app is given
        // FLAG_EXTERNAL_STORAGE, while the test's own package has no such flag.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void assertView(String url) {
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
        // A null package means the intent is left to any handler rather than aimed at one app.
        assertNull(intent.getPackage());
    }

    @Test
    public void startMakesTheLaunchedActivityTheInstance() {
        assertEquals("SetContext", NativeUtil.SetContext());
        assertSame(activity, NativeUtil.instance);
        // Called before instance is set, SetContext takes Unity's running Activity.
        NativeUtil.instance = null;
        NativeUtil.SetContext();
        assertSame(activity, NativeUtil.instance);
    }

    @Test
    public void deviceIdentity() {
        ShadowBuild.setDevice("d1");
        ShadowBuild.setModel("M1");
        assertEquals("d1", NativeUtil.getDevice());
        assertEquals("M1", NativeUtil.getModel());
        // The resume id joins the two values: "Android_" + "M1" + "_" + "d1".
        assertEquals("Android_M1_d1", NativeUtil.getResumeUserId());
    }

    @Test
    @Config(qualifiers = "de-rAT")
    public void regionIsTheOperatorsCountryCodeAndTheLocalesCountry() {
        // With locale de_AT, the call returns the lowercased country, "at", not the language.
        assertEquals("at", NativeUtil.getSystemLanguage());
        ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        telephony.setSimOperator("310260");
        // Only the first three characters of the SIM operator are kept, so "310260" gives "310".
        // The operator "31", which is too short, and a null operator both give an empty string.
        assertEquals("310", NativeUtil.getMCC());
        telephony.setSimOperator("31");
        assertEquals("", NativeUtil.getMCC());
        telephony.setSimOperator(null);
        assertEquals("", NativeUtil.getMCC());
    }

    @Test
    public void versionCodeIsTheManifests() {
        assertEquals("1", NativeUtil.getVersionCode());
    }

    @Test
    public void messagesReachTheGame() {
        NativeUtil.sendPrize(1, 20, 3);
        NativeUtil.jumpToLevel(7);
        NativeUtil.sendUnityMessage("Shop", "buy", "gem");
        // Prize values are joined with "|" and sent to NativeUtils, and sendUnityMessage passes
        // object, method and text through unchanged. The stub logs each message as
        // object.method(message), in call order.
        assertEquals(Arrays.asList("NativeUtils.sendPrize(1|20|3)", "NativeUtils.jumpToLevel(7)", "Shop.buy(gem)"),
                ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList()));
    }

    @Test
    public void toastShowsTheText() {
        NativeUtil.showToast("hello");
        // Idling the main looper runs any work posted to it, so a toast shown from posted work
        // exists before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shakePhonePlaysThePatternOnce() {
        NativeUtil.shakePhone();
        ShadowVibrator vibrator = shadowOf(app.getSystemService(Vibrator.class));
        assertArrayEquals(new long[]{100, 300}, vibrator.getPattern());
        // A repeat of -1 means the 100 ms, 300 ms pattern plays once and does not loop.
        assertEquals(-1, vibrator.getRepeat());
    }

    @Test
    public void freeSpaceIsRamForDataPathsElseTheInstallLocationsDisk() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 5000;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        // registerStats takes block count, free blocks and available blocks. The expected sizes
        // use the available ones: 7 on external storage and 3 on the data directory.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 7);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 10, 3);
        install("sd.app", ApplicationInfo.FLAG_EXTERNAL_STORAGE);

        // Trace: a /data/data path reports available RAM, 5000. A /sdcard path with sd.app,
        // flagged external, reports the external disk's 7 blocks. A /sdcard path with this app,
        // not flagged, reports the data directory's 3 blocks. So outside data paths, the package's
        // install location picks the disk, not the path.
        assertEquals(5000, NativeUtil.getPathMemory("/data/data/sd.app", "sd.app"));
        assertEquals(7L * ShadowStatFs.BLOCK_SIZE, NativeUtil.getPathMemory("/sdcard/sd.app", "sd.app"));
        assertEquals(3L * ShadowStatFs.BLOCK_SIZE, NativeUtil.getPathMemory("/sdcard/x", "com.zallatix.nativeutiles"));
    }

    @Test
    public void storagePermission() {
        assertFalse(NativeUtil.instance.checkSelfPermission());
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertTrue(NativeUtil.instance.checkSelfPermission());
    }

    @Test
    public void installedApps() {
        install("other.app", 0);
        assertTrue(NativeUtil.instance.isInstalled("other.app"));
        assertEquals("other.app", NativeUtil.instance.GetPackageInfo(activity, "other.app").packageName);

        // An empty name and an uninstalled name both count as absent, and GetPackageInfo returns
        // null for an unknown package instead of throwing.
        assertFalse(NativeUtil.instance.isInstalled(""));
        assertFalse(NativeUtil.instance.isInstalled("unknown.app"));
        assertNull(NativeUtil.instance.GetPackageInfo(activity, "unknown.app"));
    }

    @Test
    public void openAppStartsTheLaunchIntentInANewTask() {
        NativeUtil.openApp("com.zallatix.nativeutiles");
        Intent intent = started();
        assertEquals(Intent.ACTION_MAIN, intent.getAction());
        assertEquals(NativeUtil.class.getName(), intent.getComponent().getClassName());
        // Only the NEW_TASK bit is checked here, so other flags may also be set.
        assertEquals(FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & FLAG_ACTIVITY_NEW_TASK);

        install("other.app", 0);
        NativeUtil.openApp("other.app");
        // other.app declares no launcher activity, so no launch intent exists and nothing is
        // started.
        assertNull(started());
    }

    @Test
    public void webLinksGetHttps() {
        NativeUtil.jumpToBrowser("example.com");
        assertView("https://example.com");
        NativeUtil.startWebView("example.org/x");
        assertView("https://example.org/x");
        NativeUtil.jumpToLottery("https://example.net", "daily");
        assertView("https://example.net");
    }

    @Test
    public void storeLinksOpenInTheStoreWhenItIsInstalled() {
        NativeUtil.jumpToGp(STORE_URL);
        assertView(STORE_URL);
        // An empty URL starts nothing at all.
        NativeUtil.jumpToGp("");
        assertNull(started());

        install("com.android.vending", 0);
        install("com.google.android.gsf", 0);
        // With the store package and com.google.android.gsf both installed, a link that is not a
        // store link still opens as a plain view.
        NativeUtil.jumpToGp("https://example.com/app");
        assertView("https://example.com/app");
        NativeUtil.jumpToGp(STORE_URL);
        Intent intent = started();
        assertEquals("com.android.vending", intent.getPackage());
        // Flags are compared exactly here: the store intent carries NEW_TASK and nothing else.
        assertEquals(FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
        assertEquals(STORE_URL, intent.getDataString());
    }
}
