package com.evrinix.trandr;

import android.os.Looper;

import android.widget.EditText;

import com.evrinix.trandr.presentation.activity.LoginActivity;
import com.evrinix.trandr.tool.CommonUtil;
import com.evrinix.trandr.tool.MD5Util;

import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The replacement server, started once for the whole test run on free ports of 127.0.0.1, with the app pointed at it
 * before any of its network classes load; and the waits that let the app's background work come back to the main
 * looper.
 */
public final class Backend {
    private static BackendServer server;
    private static final AtomicInteger counter = new AtomicInteger();

    private Backend() {
    }

    public static synchronized BackendServer server() {
        if (server == null) {
            try {
                server = BackendServer.start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            server.pointAppAtThis();
        }
        return server;
    }

    /** A new email address for each call, as the server keeps its accounts for the whole run. */
    public static String newEmail(String name) {
        return name + counter.incrementAndGet() + "_" + System.nanoTime() + "@example.com";
    }

    /** Registers a user on the server with the given fields (nickname, sexuality, birthday, ...); returns the uid. */
    public static String addUser(String email, String password, String... fields) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i + 1 < fields.length; i += 2) {
            map.put(fields[i], fields[i + 1]);
        }
        return server().addUser(email, MD5Util.getMD5_32(password), map);
    }

    /** Logs the user in through LoginActivity, as the app does, and waits for the session; returns the screen. */
    public static LoginActivity logIn(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.sign_in_email)).setText(email);
        ((EditText) login.findViewById(R.id.sign_in_password)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
        waitFor("the session after log-in", () -> !CommonUtil.empty(SessionManager.getSessionId()));
        return login;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
