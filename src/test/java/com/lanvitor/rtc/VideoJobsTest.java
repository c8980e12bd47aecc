/*
 * Exercises the engine's video paths with Robolectric: a texture frame sent for publishing, remote
 * display views drawn through GL, local camera capture with switching and rotation, the beauty
 * filter, and RGBA-to-I420 conversion. room() logs in as "me", publishes, and lets peer p play
 * that stream, so every frame the engine sends shows up in p.events as "frame:me:WxH:SEI". local()
 * adds fake cameras, starts capture and keeps the preview texture in st. until() fires that
 * texture's frame-available event on each poll, because no camera frames arrive otherwise. tex
 * gathers the texture ids passed to the capture callback.
 */
package com.lanvitor.rtc;

import static com.lanvitor.rtc.LVConstants.LVVideoRotation.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.*;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.lanvitor.rtc.entity.LVAVConfig;
import com.lanvitor.rtc.internal.base.I420Frame;
import com.lanvitor.rtc.internal.capture.CaptureClient;
import com.lanvitor.rtc.internal.render.LVDisplaySurfaceView;
import com.lanvitor.rtc.internal.render.LVDisplayViewInfo;
import com.lanvitor.rtc.internal.render.LVTextureProcessor;
import com.lanvitor.rtc.internal.render.LVVideoRenderer;
import com.lanvitor.rtc.internal.src.EglBase;
import com.lanvitor.rtc.internal.src.VideoFrame;
import com.lanvitor.rtc.internal.src.YuvHelper;
import com.lanvitor.rtc.render.LVDisplayView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

public class VideoJobsTest extends EngineTestBase {
    private Peer p;
    private FrameLayout box;
    private SurfaceTexture st;
    private final List<Integer> tex = new CopyOnWriteArrayList<>();

    /**
     * Shorthand for a reflective field read; the caller's target type fixes T.
     */
    private static <T> T f(Object o, String n) {
        return getField(o, n);
    }

    private Object proxy() {
        return f(engine, "mCaptureRenderProxy");
    }

    /**
     * The peer joins after publishing starts and then plays "me", so it receives the engine's
     * outgoing frames.
     */
    private void room() {
        box = new FrameLayout(context);
        login("r", "me");
        engine.startPublishing();
        p = peer("r", "p");
        p.bridge.startPlayingStream("me");
    }

    /**
     * Registers a fake camera with ShadowCamera. facing 0 is the back camera and 1 the front, and
     * orientation is in degrees.
     */
    private void cam(int id, int facing, int orientation) {
        Camera.CameraInfo i = new Camera.CameraInfo();
        i.facing = facing;
        i.orientation = orientation;
        ShadowCamera.addCameraInfo(id, i);
    }

    /**
     * Each poll first posts a frame-available event for st, so the capture path draws a frame
     * before the condition is checked. st must already be set by local().
     */
    private void until(BooleanSupplier c) {
        await(() -> {
            callStaticMethod(SurfaceTexture.class, "postEventFromNative", ClassParameter.from(WeakReference.class, new WeakReference<>(st)));
            return c.getAsBoolean();
        });
    }

    /**
     * Clearing first means only a frame sent after the latest change can match the expected size.
     */
    private void frames(String wh) {
        p.events.clear();
        until(() -> p.has("frame:me:" + wh + ":sei-cb"));
    }

    /**
     * Gives -1 before the capture callback has delivered any texture.
     */
    private int last() {
        return tex.isEmpty() ? -1 : tex.get(tex.size() - 1);
    }

    /**
     * Camera 0 faces back with orientation 90 and camera 1 faces front with orientation 0. With
     * the 180P profile the front camera opens first with a 320x240 preview.
     */
    private CaptureClient local() {
        cam(0, 0, 90);
        cam(1, 1, 0);
        engine.setAVConfig(new LVAVConfig(LVAVConfig.PROFILE_180P));
        room();
        engine.setVideoFrameCaptureCallback((t, w, h, ts) -> tex.add(t));
        engine.addDisplayView(context, new LVDisplayView("me", box, true));
        engine.startCapture();
        CaptureClient c = CaptureClient.getInstance(context);
        // The preview texture exists only once previewing starts, so it is read after this wait.
        await(() -> f(c, "mPreviewing"));
        st = f(c, "mPreviewTexture");
        return c;
    }

    /** A texture frame reaches a player cropped and scaled to the encode size, with its SEI. */
    @Test
    public void texturePublish() {
        room();
        // A pbuffer EGL context made current on the test thread gives the texture calls below a
        // current context.
        EglBase egl = EglBase.createEgl14(null, EglBase.CONFIG_PIXEL_BUFFER);
        egl.createDummyPbufferSurface();
        egl.makeCurrent();
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        engine.sendVideoFrame(480, 480, 7, m, 1, "s8");
        await(() -> p.has("frame:me:640x360:s8"));
        // The player gets an I420 buffer of the encode size: 640*360*3/2 = 345600 bytes.
        assertEquals(640 * 360 * 3 / 2, p.frames.get(0).capacity());
        // the processor drops a frame while the previous buffer is held, and takes the next after its release
        List<VideoFrame.Buffer> held = new CopyOnWriteArrayList<>();
        LVTextureProcessor tp = new LVTextureProcessor(new LVTextureProcessor.OnProcessListener() {
            @Override public void onTexture(VideoFrame.Buffer b, int w, int h, long ts, String sei) { held.add(b); }
            @Override public void onBuffer(ByteBuffer b, int w, int h, long ts, String sei) { }
        });
        tp.processTexture(4, 4, 7, m, 2, "a");
        tp.processTexture(4, 4, 7, m, 3, "b");
        assertEquals(1, held.size());
        held.get(0).release();
        tp.processTexture(4, 4, 7, m, 4, "c");
        assertEquals(2, held.size());
        // The processor is stopped before the EGL context it used is released.
        tp.stop();
        egl.release();
    }

    /** A remote display view gets a surface view, the peer's frames reach its renderer upright, flipped on request; both removals. */
    @Test
    @Config(shadows = {RecordingGLES20.class, WindowSurfaceView.class})
    public void displayViews() {
        room();
        p.bridge.setAVConfig(new LVAVConfig());
        p.bridge.startPublishing();
        engine.startPlayingStream("p");
        LVDisplayView v = new LVDisplayView("p", box, false);
        engine.addDisplayView(context, v);
        // Adding a remote view places the SDK's surface view as the container's first child.
        assertTrue(box.getChildAt(0) instanceof LVDisplaySurfaceView);
        // 48 bytes is an 8x4 I420 frame (32 luma and 8 per chroma plane). The values 0 to 47 let
        // the renderer's copy be compared byte for byte.
        ByteBuffer b = ByteBuffer.allocateDirect(48);
        for (int i = 0; i < 48; i++) b.put((byte) i);
        p.bridge.onCaptureFrame(b, 8, 4, 0, 0, 0, "x");
        awaitEvent("draw:p:8x4:x");
        LVDisplayViewInfo info = ((Map<String, LVDisplayViewInfo>) f(proxy(), "mDisplayViewMap")).get("p");
        I420Frame fr = f(info.getDisplayRender(), "mRemoteFrame");
        assertEquals(8, fr.width());
        // Both buffers are compared from position 0. The duplicate keeps the renderer's own buffer
        // position untouched.
        assertEquals(b.rewind(), fr.data().duplicate().rewind());
        giveWindow();
        assertCorners(0, 1);
        engine.removeDisplayView(v);
        assertEquals(0, box.getChildCount());
        // setFlippedHorizontally returns the view, so the same view is re-added flipped, and the
        // corners swap to (1, 0).
        engine.addDisplayView(context, v.setFlippedHorizontally(true));
        assertEquals(1, box.getChildCount());
        giveWindow();
        assertCorners(1, 0);
        engine.removeDisplayView("p");
        assertEquals(0, box.getChildCount());
        // removal by uid of a view on the caller's own SurfaceView, then unInitSDK, release the remote renderers
        engine.addDisplayView(context, new LVDisplayView("p", box, false).setSurfaceView(new SurfaceView(context)));
        LVVideoRenderer r = renderer("p");
        engine.removeDisplayView("p");
        assertTrue(((Map<?, ?>) f(proxy(), "mDisplayViewMap")).isEmpty());
        assertNull(f(r, "mHandler"));
        engine.addDisplayView(context, v);
        r = renderer("p");
        // unInitSDK releases a remaining remote renderer in the same way.
        engine.unInitSDK();
        assertNull(f(r, "mHandler"));
    }

    private LVVideoRenderer renderer(String uid) {
        return ((Map<String, LVDisplayViewInfo>) f(proxy(), "mDisplayViewMap")).get(uid).getDisplayRender();
    }

    /** The SDK's surface view gets a window surface of 8x4 (Robolectric's holder has none), as a device reports it. */
    private void giveWindow() {
        ((ShadowSurfaceView.FakeSurfaceHolder) ((SurfaceView) box.getChildAt(0)).getHolder()).emitSurfaceChanged(0, 8, 4);
    }

    /** The peer sends frames until one is drawn; the window's top-left and top-right corners sample texture (left, 0) and (right, 0). */
    private void assertCorners(float left, float right) {
        // Cleared so the first recorded matrix comes from a draw of the current view.
        RecordingGLES20.matrices.clear();
        await(() -> {
            // Blank 8x4 frames are sent until a draw happens, because the window surface may not
            // be ready for the first ones.
            p.bridge.onCaptureFrame(ByteBuffer.allocateDirect(48), 8, 4, 0, 0, 0, "x");
            return !RecordingGLES20.matrices.isEmpty();
        });
        float[] m = RecordingGLES20.matrices.get(0), tl = new float[4], tr = new float[4];
        // Window coordinates (0, 1) and (1, 1) are the top corners. Mapped through the texture
        // matrix, a texture y of 0 there means the frame's first row is drawn at the top.
        Matrix.multiplyMV(tl, 0, m, 0, new float[]{0, 1, 0, 1}, 0);
        Matrix.multiplyMV(tr, 0, m, 0, new float[]{1, 1, 0, 1}, 0);
        assertArrayEquals(new float[]{left, 0, right, 0}, new float[]{tl[0], tl[1], tr[0], tr[1]}, 1e-5f);
    }

    /** A SurfaceView whose holder has a surface. */
    @Implements(SurfaceView.class)
    public static class WindowSurfaceView extends ShadowSurfaceView {
        /**
         * Kept in a field so every getHolder call returns the same holder. Its surface comes from
         * a SurfaceTexture, so the renderer gets a usable window.
         */
        private final SurfaceHolder holder = new FakeSurfaceHolder() {
            private final Surface surface = new Surface(new SurfaceTexture(0));

            @Override
            public Surface getSurface() {
                return surface;
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /** GLES20 that records the texture matrices handed to glUniformMatrix4fv. */
    @Implements(GLES20.class)
    public static class RecordingGLES20 extends ShadowGLES20 {
        /**
         * Static, so it is shared across draws and renderer threads; assertCorners clears it
         * before each check.
         */
        static final List<float[]> matrices = new CopyOnWriteArrayList<>();

        @Implementation
        protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
            // Copies the 16 floats, so later writes to the caller's array cannot change what was
            // recorded.
            matrices.add(Arrays.copyOfRange(value, offset, offset + 16));
        }
    }

    /** Local capture opens the configured camera, frames reach a player; switch, rotations, capture callback, stop and restart. */
    @Test
    public void localCapture() {
        CaptureClient c = local();
        Camera camera = f(c, "mCamera");
        // The front camera, id 1, is opened first, with the 320x240 preview the 180P profile
        // selects.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(320, camera.getParameters().getPreviewSize().width);
        assertEquals(240, camera.getParameters().getPreviewSize().height);
        Object r = f(proxy(), "mLocalPreviewRenderer");
        // The local renderer draws from the same texture the camera previews into.
        assertSame(st, f(r, "mSurfaceTexture"));
        assertTrue(shadowOf(camera).isPreviewing());
        // Runs posted main-thread work, which attaches the local display view.
        idleMain();
        assertTrue(box.getChildAt(0) instanceof LVDisplaySurfaceView);
        // The 320x240 preview is sent as 320x180, the encode size of the profile.
        frames("320x180");
        assertFalse(tex.isEmpty());
        engine.switchCamera(LVConstants.LVRTCCameraPosition.BACK);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // The back camera has orientation 90, so its frames leave upright as 180x320, and an
        // output rotation of 90 turns them back to 320x180.
        frames("180x320");
        engine.setOutputVideoRotation(ROTATION_90);
        frames("320x180");
        engine.setLocalVideoRotation(ROTATION_270);
        engine.enableVideoAutoRotation(false);
        // The renderer stores 90 for ROTATION_270 and turns auto-rotation off, both applied
        // asynchronously.
        await(() -> (int) f(r, "mLocalRotation") == 90 && !(boolean) f(r, "mAutoRotate"));
        // Re-read because switching opened a different camera object.
        camera = f(c, "mCamera");
        engine.stopCapture();
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(c.isWorking());
        engine.startCapture();
        await(() -> f(c, "mPreviewing"));
        // A restart makes a new preview texture, so until() must fire events on the new one.
        st = f(c, "mPreviewTexture");
        frames("320x180");
    }

    /** A beauty level makes the capture callback get the filter's texture; 0 passes the camera texture. */
    @Test
    public void beauty() {
        local();
        frames("320x180");
        // The camera drawer's texture id is what the capture callback reports while no beauty
        // filter is applied.
        int camTex = f(f(f(proxy(), "mLocalPreviewRenderer"), "mCameraDrawer"), "texId");
        assertEquals(camTex, last());
        Object bf = f(engine, "mBeautyFilterManager");
        engine.getLVBeautyManager().setBeautyLevel(60);
        // Waits until the filter's drawer exists and the callback reports its texture, which must
        // differ from the camera's.
        until(() -> f(bf, "mDrawer") != null && last() == (int) f(f(bf, "mDrawer"), "texId") && last() != camTex);
        engine.getLVBeautyManager().setBeautyLevel(0);
        until(() -> last() == camTex);
    }

    /** YuvHelper.RGBAToI420 gives BT.601 limited-range values, rows top-down and bottom-up. */
    @Test
    public void rgbaToI420() {
        byte[] rg = {-1, 0, 0, -1, 0, -1, 0, -1}, rb = {-1, 0, 0, -1, 0, 0, -1, -1};
        int[] want = {81, 145, 81, 41, 119, 156};
        // A stride of 8 is 2 RGBA pixels per row read top-down. With -8 the rows are stored in
        // reverse order, so the same expected output checks bottom-up reading.
        for (int stride : new int[]{8, -8}) {
            ByteBuffer src = ByteBuffer.allocate(16).put(stride > 0 ? rg : rb).put(stride > 0 ? rb : rg);
            ByteBuffer d = ByteBuffer.allocate(6);
            YuvHelper.RGBAToI420(d, src, stride, 2, 2);
            // Output is 4 Y values, then one U and one V for the 2x2 block. Bytes are read
            // unsigned, and each may differ by 1 from the expected value.
            for (int i = 0; i < 6; i++) assertEquals(want[i], d.get(i) & 0xFF, 1);
        }
    }
}
