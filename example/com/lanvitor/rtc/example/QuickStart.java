/*
 * Drives the SDK end to end inside a Robolectric test, with local IpLookupServer and
 * LogUploadServer instances running alongside. It gets the engine singleton, registers a callback
 * that prints every call, initializes, authenticates and joins a room. It then registers a front
 * camera, attaches a preview view, starts capture, sends a room message and uploads a log before
 * tearing down in reverse order. Work posted to the main looper only runs when the test idles it,
 * so each asynchronous step is followed by waitMain. Nothing is asserted; each step's result is
 * printed.
 */
package com.lanvitor.rtc.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.FrameLayout;

import com.lanvitor.rtc.LVRTCEngine;
import com.lanvitor.rtc.callback.LVRTCCallback;
import com.lanvitor.rtc.entity.LVSDKBridge;
import com.lanvitor.rtc.render.LVDisplayView;
import com.lanvitor.rtc.stubs.IpLookupServer;
import com.lanvitor.rtc.stubs.LogUploadServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;

/**
 * The SDK taken as an app takes it, with Robolectric as the app's host and the stand-ins in stubs/
 * as the servers. It prints what each step gives back and asserts nothing.
 * Run: mvn -B -q test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class QuickStart {

    @Test
    public void run() throws Exception {
        IpLookupServer ipLookup = new IpLookupServer();
        LogUploadServer logUpload = new LogUploadServer();
        // Both servers start before the engine exists and stop only after unInitSDK, so they
        // bracket every engine call.
        ipLookup.start();
        logUpload.start();
        Application app = RuntimeEnvironment.getApplication();

        LVRTCEngine engine = LVRTCEngine.getInstance(app);
        print("version", LVRTCEngine.versionNumber() + " " + LVRTCEngine.versionName() + " " + LVRTCEngine.buildVersion());
        engine.setLiveRoomCallback(printingCallback());
        engine.initSDK();

        engine.auth("demo-app", "demo-sign", "alice", result -> print("auth", result));
        // Idles the main looper for a second so anything the engine posted there, such as a
        // pending result callback, runs before loginRoom.
        waitMain(1000);
        engine.loginRoom("room-1", "alice", true, false, (code, users) -> print("loginRoom", code + " " + users));
        waitMain(200);

        // The host's camera, then a local preview view.
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Registering camera id 0 as front-facing with orientation 270 gives the shadow camera
        // service a device to find when capture looks for the front camera.
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = 270;
        ShadowCamera.addCameraInfo(0, info);
        FrameLayout container = new FrameLayout(app);
        engine.addDisplayView(app, new LVDisplayView("alice", container, true));
        engine.startCapture();
        waitMain(500);
        // The child count shows whether addDisplayView and startCapture attached a preview view to
        // the container.
        print("local preview views in container", container.getChildCount());

        print("sendRoomMessage", engine.sendRoomMessage("{\"text\":\"hello\"}"));
        print("uploadLog", LVSDKBridge.uploadLog(Collections.singletonMap("user", "alice")));

        engine.stopCapture();
        print("unInitSDK", engine.unInitSDK());
        ipLookup.stop();
        logUpload.stop();
    }

    /**
     * One dynamic proxy implements every LVRTCCallback method through a single handler, so
     * interface methods added later need no change here.
     */
    private static LVRTCCallback printingCallback() {
        return (LVRTCCallback) Proxy.newProxyInstance(QuickStart.class.getClassLoader(),
                new Class<?>[]{LVRTCCallback.class}, (proxy, method, args) -> {
                    print("callback " + method.getName(), args == null ? "" : Arrays.toString(args));
                    // Returning null for a primitive return type throws on unboxing, so methods
                    // returning long get 0L; void and reference-returning methods take null.
                    return method.getReturnType() == long.class ? 0L : null;
                });
    }

    /**
     * Runs the main looper's queued tasks every 10 ms until ms of wall time has passed, so tasks
     * posted from other threads during the wait also run; waitMain(200) idles about 20 times.
     */
    private static void waitMain(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static void print(String step, Object result) {
        System.out.println("[QuickStart] " + step + ": " + result);
    }
}
