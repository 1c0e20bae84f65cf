package com.fenretia.www;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenretia.www.server.Backend;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Test support: the backend stand-in for this JVM, and waiting on the main looper for replies. */
public final class TestEnv {
    private static Backend backend;

    private TestEnv() {
    }

    /** Starts the stand-in once per JVM and points the xUtils replacement at it. */
    public static synchronized Backend backend() {
        if (backend == null) {
            try {
                backend = Backend.start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // Set only on the first start; later calls return the same instance and leave the
            // property alone.
            System.setProperty("xutils.server", backend.baseUrl());
        }
        return backend;
    }

    /** Runs the main looper until the condition holds, failing after the time limit. */
    public static void until(Callable<Boolean> condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // The looper runs before each check, so the condition is tested at least once even
            // with a zero limit.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                // The deadline is checked after the condition, so a condition that holds at the
                // deadline still passes.
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting");
                }
                // Sleeping gives background threads time to post their replies to the looper.
                Thread.sleep(20);
            } catch (AssertionError e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static void until(Callable<Boolean> condition) {
        until(condition, 10000);
    }

    /** Runs the steps with the client pointed at a closed loopback port, so each request fails. */
    public static void unreachable(Runnable steps) {
        System.setProperty("xutils.server", "http://127.0.0.1:1");
        try {
            steps.run();
        } finally {
            // Restored even if the steps throw, so later tests reach the backend again.
            System.setProperty("xutils.server", backend().baseUrl());
        }
    }

    /** How many times the last request to the path key (e.g. "zixun/events") carried the form field. */
    public static int sent(String key, String field) throws Exception {
        int n = 0;
        for (String pair : backend().lastBody.getOrDefault(key, "").split("&")) {
            // Only the field name is compared, so values containing "=" are harmless. For example,
            // "a=1&b=&a=2" counts 2 for "a".
            if (URLDecoder.decode(pair.split("=", 2)[0], "UTF-8").equals(field)) {
                n++;
            }
        }
        return n;
    }

    /** The texts of the shown TextViews under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // A hidden view is skipped with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) {
                out.add(t.toString().trim());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }
}
