package com.sysalix.vellamo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import stubs.ResultsServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

/**
 * Plays Android's part around the app in Robolectric: it builds the activities
 * and services that the app's intents name, keeps the task's activity stack and its lifecycle,
 * hands each binding the binder of its service (created on first use, as BIND_AUTO_CREATE does),
 * and delivers activity results. The app's processes become this one.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /** the task's activities, top last */
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** every activity built, in order */
    public final List<Activity> created = new ArrayList<>();
    private final Map<Activity, Object[]> callers = new HashMap<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, IBinder> binders = new ConcurrentHashMap<>();
    private final Map<String, ServiceBinder> clientBinders = new HashMap<>();
    private int startId;
    private final Set<GLSurfaceView> surfaces = new HashSet<>();
    private long stepped = System.nanoTime();
    /** The device's web engine: headless Chromium, showing the page that the app opened last. */
    private static Process browser;
    private static String browsing;
    /** false: no engine plays the pages that the app opens (a test sends their reports itself) */
    public boolean webEngine = true;

    static {
        // The engine is a separate OS process; this hook ends it when the JVM exits, even if no
        // test closed it.
        Runtime.getRuntime().addShutdownHook(new Thread(Host::closeBrowser));
    }
    /** The GPU stand-in: this machine has none, so the GL strings say so. */
    private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] {GL10.class}, (proxy, method, args) -> {
                if (method.getName().equals("glGetString")) {
                    switch ((Integer) args[0]) {
                        case GL10.GL_VENDOR: return "Host";
                        case GL10.GL_RENDERER: return "No GPU (host stand-in)";
                        case GL10.GL_VERSION: return "OpenGL ES 2.0 stand-in";
                        default: return "";
                    }
                }
                // void calls do nothing; boolean calls return false, int calls 0, all others null.
                return method.getReturnType() == boolean.class ? Boolean.FALSE
                        : method.getReturnType() == int.class ? Integer.valueOf(0) : null;
            });

    public Host() throws Exception {
        if (Boolean.getBoolean("host.log")) {
            ShadowLog.stream = System.out; // the app's log, as logcat shows it
        }
        // browser is static and outlives a Host, so a page left open by an earlier test is closed
        // first.
        closeBrowser();
        ResultsServer.start(80, new File("stubs/downloads"));
        // frames come with simulated time, so endless animations don't hold up a step
        ShadowChoreographer.setPaused(true);
        // on Android, unbinding does not call the connection's onServiceDisconnected
        shadowApp.setUnbindServiceCallsOnServiceDisconnected(false);
        // the device's memory, as this machine has it
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
            // Only lines shaped "Name: digits kB" count; all non-digits are stripped, so
            // "MemTotal:  8000000 kB" gives 8000000, times 1024 for bytes.
            long kb = line.matches("\\w+:\\s+\\d+ kB") ? Long.parseLong(line.replaceAll("\\D", "")) : 0;
            if (line.startsWith("MemTotal:")) {
                memory.totalMem = kb * 1024;
            } else if (line.startsWith("MemAvailable:")) {
                memory.availMem = kb * 1024;
            }
        }
        // One twentieth of total memory: 8 GiB gives about 410 MiB.
        memory.threshold = memory.totalMem / 20;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // Android gives every installed package the folder of its native libraries
        String libs = System.getProperty("java.library.path");
        app.getApplicationInfo().nativeLibraryDir = libs;
        // Set in both places so the path is found whether code reads the app's own info or asks
        // the package manager.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.nativeLibraryDir = libs;
        ServiceInfo[] declared = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        // Each declared service gets its binder up front, so bindService to any of them is
        // answered.
        for (ServiceInfo info : declared) {
            newClientBinder(info.name);
        }
    }

    private void newClientBinder(String name) {
        ServiceBinder b = new ServiceBinder(name);
        clientBinders.put(name, b);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent().setClassName(app, name),
                new ComponentName(app, name), b);
    }

    /**
     * The process holding this activity dies, as when the system kills it: the activity leaves the
     * task with no lifecycle calls, calls from that process no longer arrive, and each named service
     * it was bound to (as its only client) loses the binding: onUnbind.
     */
    @SafeVarargs
    public final void killProcessOf(Activity a, Class<? extends Service>... boundTo) {
        // Removed with no lifecycle calls, as a killed process gets none.
        stack.removeIf(c -> c.get() == a);
        for (Class<? extends Service> cls : boundTo) {
            // The old binder goes dead, so calls through it are dropped; later bindings get the
            // new one.
            clientBinders.get(cls.getName()).dead = true;
            newClientBinder(cls.getName());
            ServiceController<? extends Service> c = services.get(cls.getName());
            if (null != c) {
                c.unbind();
            }
        }
        if (!stack.isEmpty()) {
            // The activity now on top returns to the foreground.
            stack.get(stack.size() - 1).start().resume();
        }
    }

    /** Starts an activity as the launcher or `am start` would. */
    public Activity start(Intent intent) {
        // No caller and request code -1: no result comes back.
        deliver(intent, null, -1);
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T find(Class<T> cls) {
        // From the top down, so the topmost match wins.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (cls.isInstance(stack.get(i).get())) {
                return (T) stack.get(i).get();
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> c = services.get(cls.getName());
        return null == c ? null : (T) c.get();
    }

    /** Runs the main looper, its clock kept in step with real time, as the app's own threads run. */
    public boolean runUntil(BooleanSupplier done, long realMillis) {
        // Wall-clock budget. done is checked before every step, so this may return true without
        // stepping; false means time ran out.
        long end = System.currentTimeMillis() + realMillis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            step();
            try {
                // The short sleep lets real time pass; the next step moves the looper by exactly
                // that much.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return true;
    }

    public void idle(long realMillis) {
        // done never holds, so this always runs the full time.
        runUntil(() -> false, realMillis);
    }

    /** One round: run due tasks, then act on what the app asked of the system. */
    public void step() {
        long now = System.nanoTime();
        // Advances the looper clock by the real time since the last step, so delayed tasks fire at
        // their real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - stepped));
        stepped = now;
        Intent serviceIntent;
        while (null != (serviceIntent = shadowApp.getNextStartedService())) {
            ServiceController<? extends Service> c = serviceFor(serviceIntent.getComponent().getClassName());
            // startId counts up from 1 across all services of this host.
            c.withIntent(serviceIntent).startCommand(0, ++startId);
        }
        Intent stopped;
        while (null != (stopped = shadowApp.getNextStoppedService())) {
            // The controller and its cached binder both go, so a later bind creates a new service.
            ServiceController<? extends Service> c = services.remove(stopped.getComponent().getClassName());
            binders.remove(stopped.getComponent().getClassName());
            if (null != c) {
                c.destroy();
            }
        }
        Intent next;
        while (null != (next = shadowApp.getNextStartedActivity())) {
            Activity caller = null;
            int requestCode = -1;
            for (ActivityController<? extends Activity> c : stack) {
                // Every stack activity whose pending for-result intent equals this one has that
                // entry consumed; when several match, the topmost is the caller.
                ShadowActivity.IntentForResult r = shadowOf(c.get()).peekNextStartedActivityForResult();
                if (null != r && r.intent.filterEquals(next)) {
                    shadowOf(c.get()).getNextStartedActivityForResult();
                    caller = c.get();
                    requestCode = r.requestCode;
                }
            }
            deliver(next, caller, requestCode);
        }
        if (null != top()) {
            for (GLSurfaceView v : views(top().getWindow().getDecorView(), GLSurfaceView.class, new ArrayList<>())) {
                // Each surface is created once per view.
                if (surfaces.add(v)) {
                    createSurface(v);
                }
            }
            for (WebView v : views(top().getWindow().getDecorView(), WebView.class, new ArrayList<>())) {
                // browse ignores the page already open, so only a new URL restarts the engine.
                browse(shadowOf(v).getLastLoadedUrl());
            }
        }
        // Top down, so removing index i leaves the entries still to visit in place.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing()) {
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i);
                c.pause().stop().destroy();
                Object[] caller = callers.remove(c.get());
                // A result goes back only while the caller is still on the stack.
                if (null != caller && stack.contains(caller[0])) {
                    ShadowActivity s = shadowOf(c.get());
                    shadowOf(((ActivityController<?>) caller[0]).get())
                            .receiveResult(c.getIntent(), s.getResultCode(), s.getResultIntent());
                }
                // Only when the finished activity was on top does the one below resume.
                if (wasTop && !stack.isEmpty()) {
                    stack.get(stack.size() - 1).start().resume();
                }
            }
        }
    }

    private void deliver(Intent intent, Activity caller, int requestCode) {
        ComponentName cn = intent.getComponent();
        if (null == cn) {
            // An implicit intent resolves through the package manager; null when nothing handles
            // it.
            cn = intent.resolveActivity(app.getPackageManager());
        }
        if (null == cn || !cn.getPackageName().equals(app.getPackageName())) {
            // A VIEW of something outside the app opens in the web engine; any other outside
            // intent is dropped.
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                browse(intent.getDataString()); // another browser
            }
            return; // another app's activity: not part of this host
        }
        try {
            ActivityInfo info = app.getPackageManager().getActivityInfo(cn, 0);
            // singleTask: a live instance is brought back by destroying everything above it and
            // calling onNewIntent; no new activity is made.
            if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
                for (ActivityController<? extends Activity> c : stack) {
                    if (c.get().getClass().getName().equals(cn.getClassName()) && !c.get().isFinishing()) {
                        while (stack.get(stack.size() - 1) != c) {
                            stack.remove(stack.size() - 1).pause().stop().destroy();
                        }
                        c.newIntent(intent);
                        return;
                    }
                }
            }
            Class<? extends Activity> cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            // The one below pauses before the new activity is set up and stops after, in Android's
            // order; a finishing one is left to step().
            if (null != below && !below.get().isFinishing()) {
                below.pause();
            }
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
            stack.add(c);
            created.add(c.get());
            if (null != caller) {
                for (ActivityController<? extends Activity> o : stack) {
                    if (o.get() == caller) {
                        // Stored as the caller's controller, so step() can test whether it is
                        // still on the stack.
                        callers.put(c.get(), new Object[] {o});
                    }
                }
            }
            c.setup();
            if (null != below && !below.get().isFinishing()) {
                below.stop();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Opens an http page that the app asked for in the web engine, closing the page before. */
    private void browse(String url) {
        if (!webEngine || null == url || !url.startsWith("http") || url.equals(browsing)) {
            return;
        }
        closeBrowser();
        try {
            // A fresh profile under target/ for each page, so no state carries over between
            // launches; nothing here deletes it.
            Path profile = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "chromium");
            // Output is discarded so an unread pipe can never fill and block the process.
            browser = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu",
                    "--disable-quic", "--no-first-run", "--disable-background-networking",
                    "--disable-component-update", "--disable-sync", "--user-data-dir=" + profile, url)
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            browsing = url;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * synchronized because the shutdown hook calls it from its own thread.
     */
    private static synchronized void closeBrowser() {
        if (null != browser) {
            // Children first: destroying the parent alone may leave its helper processes running.
            browser.descendants().forEach(ProcessHandle::destroy);
            browser.destroy();
            try {
                browser.waitFor();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            browser = null;
            browsing = null;
        }
    }

    /** The GL thread's part: the surface is created and drawn with the GPU stand-in. */
    private static void createSurface(GLSurfaceView v) {
        try {
            // The renderer sits in a private field; it is null when none was set, and then nothing
            // runs.
            Field f = GLSurfaceView.class.getDeclaredField("mRenderer");
            f.setAccessible(true);
            GLSurfaceView.Renderer r = (GLSurfaceView.Renderer) f.get(v);
            if (null != r) {
                // On its own thread, as on a device: created, sized, one frame drawn, then the
                // thread ends.
                new Thread(() -> {
                    r.onSurfaceCreated(GL, null);
                    r.onSurfaceChanged(GL, v.getWidth(), v.getHeight());
                    r.onDrawFrame(GL);
                }, "GLThread").start();
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static <T extends View> List<T> views(View v, Class<T> cls, List<T> into) {
        if (cls.isInstance(v)) {
            into.add(cls.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                views(((ViewGroup) v).getChildAt(i), cls, into);
            }
        }
        return into;
    }

    private ServiceController<? extends Service> serviceFor(String name) {
        ServiceController<? extends Service> c = services.get(name);
        if (null == c) {
            try {
                c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class),
                        new Intent().setClassName(app, name)).create();
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
            // Built and created once per name, then reused until the service is stopped.
            services.put(name, c);
        }
        return c;
    }

    /**
     * Android's relaunch of an activity that calls recreate(), as robolectric.properties names it for
     * every test: the new activity's window must be drawn before it takes focus, so frames run from
     * the next one on, and Robolectric's recreate comes after it.
     */
    @Implements(Activity.class)
    public static class Relaunch extends ShadowActivity {
        @Implementation
        @Override
        protected void recreate() {
            Handler main = new Handler(Looper.getMainLooper());
            // Frames run from the next one on; after one frame delay the real recreate happens and
            // frames pause again.
            main.post(() -> ShadowChoreographer.setPaused(false));
            main.postDelayed(() -> {
                super.recreate();
                main.post(() -> ShadowChoreographer.setPaused(true));
            }, ShadowChoreographer.getFrameDelay().toMillis());
        }
    }

    /** The binder handed to bindService: it reaches the service's own binder, created on first use. */
    private class ServiceBinder extends Binder {
        private final String name;
        /** its client's process died: what is left of that client reaches nobody */
        volatile boolean dead;

        ServiceBinder(String name) {
            this.name = name;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (dead) {
                // Answers true without reaching the service; reply stays as it was.
                return true;
            }
            return target().transact(code, data, reply, flags);
        }

        private IBinder target() {
            // once the service is up, calls run on the caller's thread, as on a binder thread
            IBinder known = binders.get(name);
            if (null != known) {
                return known;
            }
            // On the main thread the binding is made directly; waiting on the latch here would
            // deadlock, as the posted task could never run.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                return bound(name);
            }
            final IBinder[] b = new IBinder[1];
            final CountDownLatch latch = new CountDownLatch(1);
            // From another thread the service is bound on the main looper, and this thread blocks
            // until a step runs that task.
            new Handler(Looper.getMainLooper()).post(() -> {
                b[0] = bound(name);
                latch.countDown();
            });
            try {
                latch.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return b[0];
        }
    }

    private IBinder bound(String name) {
        IBinder b = binders.get(name);
        if (null == b) {
            ServiceController<? extends Service> c = serviceFor(name);
            // onBind runs once per service; its binder is cached until the service stops.
            b = c.get().onBind(new Intent().setClassName(app, name));
            binders.put(name, b);
        }
        return b;
    }

    /** The text of every shown TextView of the top activity and its dialogs. */
    public String screenText() {
        StringBuilder sb = new StringBuilder();
        Dialog d = ShadowDialog.getLatestDialog();
        if (null != d && d.isShowing()) {
            collect(d.getWindow().getDecorView(), sb);
        }
        if (null != top()) {
            collect(top().getWindow().getDecorView(), sb);
        }
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // A view that is not VISIBLE hides its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (null != t && t.length() > 0) {
                sb.append(t).append('\n');
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), sb);
            }
        }
    }

    /** Draws the top activity (and a showing dialog over it) into a PNG. */
    public void screenshot(File png) throws Exception {
        View root = top().getWindow().getDecorView();
        // At least 1x1, since createBitmap rejects a zero size, as before the first layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog d = ShadowDialog.getLatestDialog();
        if (null != d && d.isShowing()) {
            View dv = d.getWindow().getDecorView();
            // Centres the dialog: a 1080x1920 root and an 800x400 dialog give an offset of (140,
            // 760).
            canvas.translate((root.getWidth() - dv.getWidth()) / 2f, (root.getHeight() - dv.getHeight()) / 2f);
            dv.draw(canvas);
        }
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
