/*
 * Drives NativeUtil from a semicolon-separated script in the calls system property and prints each
 * call's result and side effects. Each entry becomes a method name and string arguments. The name
 * is matched to the first public method with that name and arity, and the arguments are converted
 * to its parameter types. After each call, the main looper is drained, and new Unity log lines, a
 * new toast, the next started intent and the first vibration are printed. Counters keep earlier
 * output from printing twice.
 */
package com.zallatix.nativeutiles;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Does the host's part of the game: launches NativeUtil as Android does, then calls its public
 * methods by name as the game's scripts do, one call for each entry of the "calls" property, e.g.
 * mvn -q test -Dtest=UnityHostExample -Dcalls='SetContext; sendPrize 1 20 3; showToast hello'
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void play() throws Exception {
        NativeUtil activity = Robolectric.buildActivity(NativeUtil.class).setup().get();
        int logs = 0, toasts = 0;
        boolean vibrating = false;
        for (String call : System.getProperty("calls", "SetContext").split(";")) {
            String[] words = call.trim().split("\\s+");
            String[] args = Arrays.copyOfRange(words, 1, words.length);
            // When overloads share a name and arity, the first one in getMethods order wins, and
            // that order is not specified.
            Method method = Arrays.stream(NativeUtil.class.getMethods())
                    .filter(m -> m.getName().equals(words[0]) && m.getParameterCount() == args.length)
                    .findFirst().orElseThrow(() -> new NoSuchMethodException(call));
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                Class<?> type = method.getParameterTypes()[i];
                // Only int, long and Context parameters are converted; any other type gets the raw
                // word. A Context gets the activity whatever the word is. A non-numeric word for
                // an int or long throws NumberFormatException.
                values[i] = type == int.class ? Integer.valueOf(args[i])
                        : type == long.class ? Long.valueOf(args[i])
                        : type == Context.class ? activity : args[i];
            }
            Object target = Modifier.isStatic(method.getModifiers()) ? null : NativeUtil.instance;
            System.out.println(words[0] + "(" + String.join(", ", args) + ") -> " + method.invoke(target, values));

            shadowOf(Looper.getMainLooper()).idle();
            List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("Unity");
            for (; logs < messages.size(); logs++) {
                System.out.println("  to the game: " + messages.get(logs).msg);
            }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            }
            // Only one started intent is reported per call, so a call that starts two shows its
            // second after the next call.
            Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
            if (started != null) {
                System.out.println("  started: " + started.getAction() + " " + started.getData()
                        + " package=" + started.getPackage() + " flags=0x" + Integer.toHexString(started.getFlags()));
            }
            // Vibration is reported once only, the first time the vibrator is seen running.
            if (!vibrating && shadowOf(activity.getSystemService(Vibrator.class)).isVibrating()) {
                vibrating = true;
                System.out.println("  the vibrator runs");
            }
        }
    }
}
