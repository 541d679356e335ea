/*
 * Bridges a Unity game to Android with static helpers that Unity scripts call. They cover device
 * and SIM info, free storage or memory, toasts, vibration, launching other apps, browser and Play
 * Store links, and string messages sent to the "NativeUtils" game object through
 * UnityPlayer.UnitySendMessage. Most static helpers reach instance methods through the shared
 * instance field, so onCreate or SetContext must have run first. Store links pass through isMarket
 * and isVending, which choose between a Play Store-bound intent (isActivityFlag) and a generic
 * view intent. Both are started by isActivity, which reports success as a boolean instead of
 * throwing.
 */
package com.zallatix.nativeutiles;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class NativeUtil extends UnityPlayerActivity {

    /**
     * Shared handle used by the static helpers for instance methods, startActivity and
     * runOnUiThread. It stays null until onCreate or SetContext assigns it.
     */
    public static NativeUtil instance = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Publishes this activity so that static calls coming from Unity can reach it.
        instance = this;
    }

    /**
     * Fills instance from UnityPlayer.currentActivity when onCreate has not set it. The cast
     * throws ClassCastException if the current activity is not a NativeUtil. The second null check
     * inside the lock stops two racing callers from both assigning. The returned string is a fixed
     * marker.
     */
    public static String SetContext() {
        if (instance == null) {
            synchronized (NativeUtil.class) {
                if(instance == null)
                    instance = (NativeUtil) UnityPlayer.currentActivity;
            }
        }
        return "SetContext";
    }

    public boolean getBuildConfig(){
        return false;
    }

    public boolean IsTapTapChannel(){
        return false;
    }
    /**
     * Application context of the current Unity activity, used for system services and package
     * lookups without going through instance.
     */
    public static Context aContext(){ return UnityPlayer.currentActivity.getApplicationContext();}

    public static void sendUnityMessage(String gameObject, String fun, String arg){
        UnityPlayer.UnitySendMessage(gameObject, fun, arg);
    }

    public static void shakePhone(){

        Vibrator vibrator = (Vibrator) aContext().getSystemService(VIBRATOR_SERVICE);
        if (vibrator != null) {
            // The pattern alternates wait and vibrate durations in milliseconds: wait 100 ms, then
            // vibrate 300 ms. A repeat index of -1 plays it once.
            vibrator.vibrate(new long[]{100, 300}, -1);
        }
    }

    public static void sendPrize(int a, int b, int c){
        // UnitySendMessage carries a single string, so the three ints are joined with '|': 5, 2,
        // 10 becomes "5|2|10".
        String msg = a + "|" + b + "|" +c;
        sendUnityMessage("NativeUtils","sendPrize",msg);
    }

    public static int openNewLevel(){
        return -1;
    }

    public static String getDevice(){
        return Build.DEVICE;
    }

    public static String getModel(){
        return Build.MODEL;
    }

    public boolean checkSelfPermission() {
        // Before Android 6.0 (API 23), permissions are granted at install time, so there is
        // nothing to check at runtime.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (aContext().checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    // Whether the package is installed on external storage
    private boolean isExternal(String packageName) {
        boolean flag = false;
        try {
            PackageManager pm = aContext().getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            // Any lookup failure, such as NameNotFoundException for an unknown package, leaves
            // flag false.
            if ((info.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
                flag = true;
            }
        } catch (Exception e) {

        }

        return flag;
    }

    // Free bytes where the package lives: RAM for /data/data/ paths, otherwise external or internal storage; -1 on error
    public static long getPathMemory(String packagePath, String packageName) {
        long sdCardSize = -1;
        long intRom = -1;
        // Paths containing "/data/data/" return available system RAM from MemoryPath, not disk
        // space. Every branch dereferences instance.
        if(packagePath.contains("/data/data/")){
            return instance.MemoryPath();
        }else if(instance.isExternal(packageName)){
            try{
                StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
                // The long getters exist from API 18; older releases fall back to the int getters.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    sdCardSize = statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();
                } else {
                    // The int getters are widened to long before multiplying: 4096-byte blocks times
                    // 1,000,000 free blocks is 4,096,000,000, which is past the int range.
                    long blockSize = statFs.getBlockSize();
                    long availableBlocks = statFs.getAvailableBlocks();
                    sdCardSize = blockSize * availableBlocks;
                }
            }catch (Exception e){}
            return sdCardSize;
        }else{
            try{
                // getDataDirectory is the internal data partition, used when the package is not on
                // external storage.
                StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    intRom = statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();
                } else {
                    long blockSize = statFs.getBlockSize();
                    long availableBlocks = statFs.getAvailableBlocks();
                    intRom = blockSize * availableBlocks;
                }
            }catch (Exception e){}
            return intRom;
        }
    }

    public long MemoryPath(){
        long memorySize = -1;
        ActivityManager activityManager = (ActivityManager) aContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        if (activityManager != null) {
            activityManager.getMemoryInfo(memoryInfo);
            // availMem is in bytes. The result stays -1 if the ActivityManager service is null.
            memorySize = memoryInfo.availMem;
        }
        return memorySize;
    }

    public static void jumpToLevel(int level) {
        String data = level + "";
        sendUnityMessage("NativeUtils","jumpToLevel",data);
    }

    public static void showToast(final String msg) {
        // Toasts must be shown on the Android UI thread, and callers may be on another thread, so
        // the work is posted with runOnUiThread.
        NativeUtil.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(NativeUtil.instance, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static String getVersionCode() {
        // The result is "" when the package info is null or the lookup fails.
        String versionCode = "";
        try {
            PackageManager pm = aContext().getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(instance.getPackageName(), 0);
            if (packageInfo == null)
                return "";
            versionCode = Integer.toString(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException ignored) {

        }
        return versionCode;

    }

    public static String getMCC() {
        String mobileCountryCode = "";
        TelephonyManager tel = (TelephonyManager)aContext().getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM operator string is the MCC followed by the MNC, and the first three digits are
        // the MCC: "310260" gives "310". A null or shorter value returns "".
        String simOperator = tel.getSimOperator();
        if (simOperator != null && simOperator.length() >= 3)
            mobileCountryCode = simOperator.substring(0, 3);

        return mobileCountryCode;
    }

    public static String getResumeUserId(){
        String prefix = "Android_";
        String model = NativeUtil.getModel();
        String device = NativeUtil.getDevice();
        // For model "Pixel 7" and device "panther" this gives "Android_Pixel 7_panther". The value
        // depends only on the hardware, so two phones of the same model produce the same string.
        return prefix + model + "_" + device;
    }

    public boolean isInstalled(String packageName) {
        if (TextUtils.isEmpty(packageName))
            return false;
        try {
            // A missing package throws NameNotFoundException, which is reported as false.
            aContext().getPackageManager().getPackageInfo(packageName, PackageManager.GET_GIDS);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static void openApp(String packageName){
        // getLaunchIntentForPackage returns null when the package is absent or has no launcher
        // activity, and then nothing is started.
        Intent intent = GetIntent(packageName);
        if(intent != null){
            // The application context passed here makes isActivity add FLAG_ACTIVITY_NEW_TASK.
            instance.isActivity(aContext(),intent);
        }
    }

    public static Intent GetIntent(String packageName){
        PackageManager packageManager = aContext().getPackageManager();
        Intent intent = null;
        try{
            intent = packageManager.getLaunchIntentForPackage(packageName);
        }catch (Exception e){
            e.printStackTrace();
        }
        return intent;
    }

    public boolean  isActivity(Context context,Intent intent){
        boolean ret = false;
        try{
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK;
            // otherwise startActivity throws.
            if(!(context instanceof Activity)){
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // Any failure, such as ActivityNotFoundException when no app handles the intent, is
            // swallowed and returned as false.
            context.startActivity(intent);
            ret = true;
        }catch (Exception e){
        }
        return ret;
    }

    public static void jumpToBrowser(String url){
        if(!url.startsWith("https://") && !url.startsWith("http://")){
            url = "https://" + url;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Nothing catches here, so ActivityNotFoundException reaches the caller when no app can
        // view the URL.
        instance.startActivity(intent);
    }

    public static void startWebView(String url){
        // Uses the same normalization as jumpToBrowser and hands the URL to whichever app handles
        // ACTION_VIEW for it.
        if(!url.startsWith("https://") && !url.startsWith("http://")){
            url = "https://" + url;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        instance.startActivity(intent);
    }

    public static void jumpToLottery(String url,String ftype){
        // Uses the same normalization and ACTION_VIEW intent as jumpToBrowser.
        if(!url.startsWith("https://") && !url.startsWith("http://")){
            url = "https://" + url;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        instance.startActivity(intent);
    }

    public static String getSystemLanguage() {
        // Returns the locale's country code in lowercase, such as "us" for US, not its language
        // code.
        return aContext().getResources().getConfiguration().locale.getCountry().toLowerCase();
    }

    public static void jumpToGp(String url){
        if (url != null && !TextUtils.isEmpty(url)) {
            // The Play Store app is targeted only when the URL is store-style and both the store
            // and Google Services Framework are installed. Otherwise a plain ACTION_VIEW intent
            // lets any handler, such as a browser, open it.
            if (instance.isMarket(url) && instance.isVending(aContext())) {
                instance.isActivityFlag(url, aContext());
            } else {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                instance.isActivity(aContext(), intent);
            }
        }
    }

    public boolean isActivityFlag(String url, Context context) {
        if (url != null && url.length() != 0) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Binding the intent to the Play Store package means other apps cannot take
                // market: or play.google.com links.
                intent.setPackage("com.android.vending");
                if (!(context instanceof Activity)) {
                    // setFlags replaces any existing flags with NEW_TASK, which a non-Activity
                    // context needs. jumpToGp passes the application context, so that branch runs
                    // there. From an Activity, NEW_DOCUMENT opens the store page as its own task
                    // in recents.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                }

                intent.setData(Uri.parse(url));
                return isActivity(context, intent);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    public boolean isMarket(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        } else {
            return url.startsWith("https://play.google.com") || url.startsWith("http://play.google.com") || url.startsWith("market:");
        }
    }

    public boolean isVending(Context context) {
        // Both the Play Store package and Google Services Framework must be present. A null
        // context makes both lookups fail.
        return isPack(context, "com.android.vending") && instance.GetPackageInfo(context, "com.google.android.gsf") != null;
    }

    public boolean isPack(Context context, String packageName) {
        if (context != null && packageName != null) {
            try {
                PackageManager pm = context.getPackageManager();
                // A missing package throws NameNotFoundException, which is printed and returned as
                // false.
                pm.getPackageInfo(packageName, PackageManager.GET_GIDS);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    public PackageInfo GetPackageInfo(Context context, String packageName) {
        if(context != null && packageName != null){
            PackageInfo packageInfo = null;
            try{
                PackageManager packageManager = context.getPackageManager();
                // A lookup failure becomes null without a stack trace. A null context or package
                // name returns null without any lookup.
                packageInfo = packageManager.getPackageInfo(packageName,0);
            }catch (Exception e){
                packageInfo = null;
            }
            return packageInfo;
        }
        return null;
    }
}
