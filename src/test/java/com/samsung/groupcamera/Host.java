package com.samsung.groupcamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the phone for the app under Robolectric: the state of a phone on Wi-Fi (maker, Android id, owner profile,
 * Wi-Fi connected), and the platform's part in running the app's components: the activities it starts (with
 * results), the services it starts or binds (created on first use, as Android does) and their stopping.
 */
public final class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Activity> activities = new ArrayList<Activity>();
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<Activity, ActivityController<? extends Activity>>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
    private final List<String> seen = new ArrayList<String>();

    /** A phone made by the given maker, on Wi-Fi, whose owner profile has the given name. */
    public static Host phoneOnWifi(String maker, String ownerName) {
        ShadowBuild.setManufacturer(maker);
        ShadowBuild.setBrand(maker.toLowerCase());
        Host host = new Host();
        current = host;
        freshProcess();
        if (Boolean.getBoolean("host.log")) org.robolectric.shadows.ShadowLog.stream = System.out;
        Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID,
                Long.toHexString(ownerName.hashCode() & 0xffffffffL) + "0a1b2c3d");
        ProfileProvider.ownerName = ownerName;
        Robolectric.setupContentProvider(ProfileProvider.class, ContactsContract.AUTHORITY);
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        WifiManager wm = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        shadowOf(wm).setScanResults(new ArrayList<android.net.wifi.ScanResult>());
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // and zooms, in 31 levels
        Camera camera = Camera.open(0);
        Camera.Parameters zoom = camera.getParameters();
        zoom.set("zoom-supported", "true");
        zoom.set("max-zoom", "30");
        zoom.set("zoom", "0");
        camera.setParameters(zoom);
        camera.release();
        // the back camera records 720p (mp4, H.264 at 30 fps, AAC)
        org.robolectric.shadows.ShadowCamcorderProfile.addProfile(0, android.media.CamcorderProfile.QUALITY_720P,
                org.robolectric.shadows.ShadowCamcorderProfile.createProfile(0, android.media.CamcorderProfile.QUALITY_720P,
                        android.media.MediaRecorder.OutputFormat.MPEG_4, android.media.MediaRecorder.VideoEncoder.H264,
                        12000000, 30, 1280, 720, android.media.MediaRecorder.AudioEncoder.AAC, 128000, 48000, 2));
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // A phone's runtime has its JNI class references made before any app runs; Robolectric's native runtime makes
        // them on first use, and first uses on several threads at once (the editor's frame loaders) abort the JVM.
        try (java.io.FileInputStream none = new java.io.FileInputStream("/dev/null")) {
            android.graphics.BitmapFactory.decodeFileDescriptor(none.getFD());
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        host.registerServices();
        // the display's frames come at the pace of the phone's clock, which runs in real time while the host runs
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        return host;
    }

    /**
     * A phone's app starts in a new process; in this JVM, a phone of an earlier test may have left its sharing
     * session (a singleton bound to that test's platform), which this phone must not reuse, its encoder service
     * binding and task count, and content providers.
     */
    private static void freshProcess() {
        try {
            java.lang.reflect.Field session = com.samsung.ssl.chordservice.services.SharingService.class.getDeclaredField("sInstance");
            session.setAccessible(true);
            session.set(null, null);
            org.robolectric.util.ReflectionHelpers.setStaticField(com.samsung.ssl.mediarenderer.EncoderService.class, "sInstance", null);
            org.robolectric.util.ReflectionHelpers.setStaticField(com.samsung.ssl.mediarenderer.EncoderService.class, "mTaskId", 0);
            // a provider that a leftover thread of that test opened after its end, with no application, is dropped
            Map<String, ContentProvider> providers = org.robolectric.util.ReflectionHelpers.getStaticField(
                    org.robolectric.shadows.ShadowContentResolver.class, "providers");
            providers.values().removeIf(provider -> provider.getContext() == null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts the manifest's launcher activity. */
    public Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo ri = app.getPackageManager().resolveActivity(main, 0);
        main.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
        Thread clock = startClock();
        try {
            return start(main, -1);
        } finally {
            clock.interrupt();
        }
    }

    public Activity top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    /** Runs the main looper for the given real time, doing the platform's part as the app asks for it. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        Thread clock = startClock();
        try {
            do {
                shadowOf(Looper.getMainLooper()).idle();
                step();
                Thread.sleep(10);
            } while (System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } finally {
            clock.interrupt();
        }
    }

    /** The real time at which the phone's clock (SystemClock) read 0. */
    private final long bootTime = System.currentTimeMillis() - android.os.SystemClock.uptimeMillis();

    /** While the host runs the app, the phone's clock runs in real time, as on a phone, for the app's threads too. */
    private Thread startClock() {
        Thread clock = new Thread(() -> {
            try {
                do {
                    android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis() - bootTime);
                    Thread.sleep(1);
                } while (true);
            } catch (InterruptedException e) {
                // the host stopped running the app
            }
        }, "phone clock");
        clock.setDaemon(true);
        clock.start();
        return clock;
    }

    /** Runs until the condition holds, at most the given time; returns whether it held. */
    public boolean runUntil(long millis, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            run(50);
            if (condition.call()) return true;
        }
        return false;
    }

    private void step() {
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
            shadowOf(app).getNextStartedActivity();
            Activity caller = top();
            Activity started = start(next.intent, next.requestCode);
            if (started != null && next.requestCode >= 0) results.put(started, new Object[] {caller, next.requestCode, next.intent});
        }
        startPending();
        for (Activity a : new ArrayList<Activity>(activities)) {
            if (a.isFinishing()) finish(a);
        }
        for (Map.Entry<String, ServiceController<? extends Service>> e : new ArrayList<Map.Entry<String, ServiceController<? extends Service>>>(services.entrySet())) {
            if (shadowOf(e.getValue().get()).isStoppedBySelf() && !bound.containsValue(e.getKey())) {
                forget(e.getKey());
                e.getValue().destroy();
            }
        }
    }

    /** The services the app has asked to start, in their order: each created if needed and handed its intent. */
    private void startPending() {
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            ServiceController<? extends Service> sc = service(service);
            if (sc != null) sc.get().onStartCommand(service, 0, 1); // with the intent started, as the platform hands it
        }
    }

    /** Takes a service that is going down out of the running ones: the next start or bind creates a new one. */
    private void forget(String cls) {
        services.remove(cls);
        binders.remove(cls);
        rebinds.remove(cls);
    }

    private final Map<Activity, Object[]> results = new HashMap<Activity, Object[]>();

    private Activity start(Intent intent, int requestCode) {
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
            if (ri == null) {
                System.out.println("[host] no activity for " + intent);
                return null;
            }
            cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
        }
        if (!cn.getPackageName().equals(app.getPackageName())) {
            System.out.println("[host] outside the app: " + intent);
            return null;
        }
        try {
            Activity top = top();
            if (top != null && top.getClass().getName().equals(cn.getClassName())
                    && app.getPackageManager().getActivityInfo(cn, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
                controllers.get(top).newIntent(intent);
                return top;
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(cn.getClassName());
            if (top != null) {
                controllers.get(top).pause().stop();
            }
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, new Intent(intent).setComponent(cn));
            // Started for a result: the activity knows its caller (getCallingActivity), as on a phone.
            if (requestCode >= 0 && top != null) shadowOf(c.get()).setCallingActivity(top.getComponentName());
            c.setup();
            Activity a = c.get();
            final View window = a.getWindow().getDecorView();
            window.getViewTreeObserver().addOnPreDrawListener(() -> {
                showSurfaces(window);
                return true;
            });
            controllers.put(a, c);
            activities.add(a);
            // its first frame: laid out and drawn
            shadowOf(Looper.getMainLooper()).idleFor(org.robolectric.shadows.ShadowChoreographer.getFrameDelay());
            describe(a);
            return a;
        } catch (Exception e) {
            throw new RuntimeException("starting " + cn, e);
        }
    }

    private void finish(Activity a) {
        activities.remove(a);
        ActivityController<? extends Activity> c = controllers.remove(a);
        if (!a.isDestroyed()) c.pause().stop().destroy();
        Object[] r = results.remove(a);
        Activity top = top();
        if (r != null && r[0] != null && activities.contains(r[0])) {
            shadowOf((Activity) r[0]).receiveResult((Intent) r[2], shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        }
        if (top != null && !top.isFinishing()) {
            controllers.get(top).restart().resume();
            describe(top);
        }
    }

    private final java.util.Set<SurfaceView> surfaces = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<SurfaceView, Boolean>());

    /**
     * As the platform does before a window's frame is drawn: each SurfaceView that is shown and laid out and has no
     * surface yet gets one, and its holder's callbacks are told it was created and its format and size.
     */
    private void showSurfaces(View v) {
        if (v instanceof SurfaceView && v.isShown() && v.getWidth() > 0 && surfaces.add((SurfaceView) v)) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) v).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
            holder.emitSurfaceChanged(holder.getRequestedFormat(), v.getWidth(), v.getHeight());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            showSurfaces(((ViewGroup) v).getChildAt(i));
        }
    }

    /** The service the intent names, created on first use. */
    private ServiceController<? extends Service> service(Intent intent) {
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            ResolveInfo ri = app.getPackageManager().resolveService(intent, 0);
            if (ri == null) return null;
            cn = new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
        }
        ServiceController<? extends Service> sc = services.get(cn.getClassName());
        if (sc == null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(cn.getClassName());
                sc = Robolectric.buildService(cls, intent);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
            // Known before create: creating runs what the main looper holds, which may start or bind it again.
            services.put(cn.getClassName(), sc);
            sc.create();
        }
        return sc;
    }

    public Service runningService(Class<? extends Service> cls) {
        ServiceController<? extends Service> sc = services.get(cls.getName());
        return sc == null ? null : sc.get();
    }

    /** Binds hand the app a binder that creates its service and calls onBind when the app first uses it. */
    private void registerServices() {
        try {
            PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
            for (ServiceInfo si : pi.services) {
                ComponentName cn = new ComponentName(si.packageName, si.name);
                List<Intent> intents = new ArrayList<Intent>();
                intents.add(new Intent().setComponent(cn));
                for (android.content.IntentFilter f : shadowOf(app.getPackageManager()).getIntentFiltersForService(cn)) {
                    for (int i = 0; i < f.countActions(); i++) intents.add(new Intent(f.getAction(i)));
                }
                for (Intent intent : intents) {
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, cn, new LazyBinder(intent));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** The host of the running test; ShadowTargetSdkContext hands it the app's binds. */
    static Host current;

    /**
     * A bind of a service only the app itself binds (no intent filter): as the platform does, the service is created
     * on the main thread if needed and the connection gets the very binder onBind returns, which the app may cast.
     */
    boolean bindOwn(final Intent intent, final android.content.ServiceConnection conn) {
        final ComponentName cn = intent.getComponent();
        if (app != RuntimeEnvironment.getApplication() || cn == null || !cn.getPackageName().equals(app.getPackageName())
                || !shadowOf(app.getPackageManager()).getIntentFiltersForService(cn).isEmpty()) return false;
        new android.os.Handler(Looper.getMainLooper()).post(() -> conn.onServiceConnected(cn, service(intent).get().onBind(intent)));
        return true;
    }

    /** The app's binds of its services reached by intent filter, each connection with the service it is bound to. */
    private final Map<android.content.ServiceConnection, String> bound = new HashMap<android.content.ServiceConnection, String>();
    /** Per service: the binder it handed out, onUnbind's answer, and while it is bound the intent it was bound with. */
    private final Map<String, IBinder> binders = new HashMap<String, IBinder>();
    private final Map<String, Boolean> rebinds = new HashMap<String, Boolean>();
    private final Map<String, Intent> bindIntents = new HashMap<String, Intent>();

    /**
     * A bind of a service the app reaches by its intent filter, as the platform does it: the service is created if
     * needed; its first client has it called onBind (or onRebind after an onUnbind that asked for it), later ones get
     * the same binder; all on the main thread, where the connection is then told.
     */
    boolean bind(final Intent intent, final android.content.ServiceConnection conn) {
        ResolveInfo ri = app.getPackageManager().resolveService(intent, 0);
        if (app != RuntimeEnvironment.getApplication() || ri == null || !ri.serviceInfo.packageName.equals(app.getPackageName())) return false;
        final ComponentName cn = new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
        final String cls = cn.getClassName();
        final boolean first = !bindIntents.containsKey(cls);
        if (first) bindIntents.put(cls, new Intent(intent));
        bound.put(conn, cls);
        new android.os.Handler(Looper.getMainLooper()).post(() -> {
            startPending(); // a start asked for before this bind comes first, as the platform keeps their order
            Service s = service(new Intent(intent)).get();
            if (first && !binders.containsKey(cls)) binders.put(cls, s.onBind(new Intent(intent)));
            else if (first && Boolean.TRUE.equals(rebinds.remove(cls))) s.onRebind(new Intent(intent));
            if (cls.equals(bound.get(conn))) conn.onServiceConnected(cn, binders.get(cls));
        });
        return true;
    }

    /**
     * The unbind of a connection bind() made: when it was the service's last client, the service's onUnbind; a
     * service that has stopped itself then goes down at once, as the platform brings it down, and is destroyed.
     */
    boolean unbind(android.content.ServiceConnection conn) {
        final String cls = bound.remove(conn);
        if (cls == null) return false;
        if (!bound.containsValue(cls)) {
            final Intent intent = bindIntents.remove(cls);
            final ServiceController<? extends Service> sc = services.get(cls);
            final boolean down = sc != null && shadowOf(sc.get()).isStoppedBySelf();
            if (down) forget(cls);
            new android.os.Handler(Looper.getMainLooper()).post(() -> {
                if (down) {
                    sc.get().onUnbind(intent);
                    sc.destroy();
                } else if (sc != null && services.get(cls) == sc) {
                    rebinds.put(cls, sc.get().onUnbind(intent));
                }
            });
        }
        return true;
    }

    private final class LazyBinder extends Binder {
        private final Intent intent;
        private IBinder real;

        LazyBinder(Intent intent) {
            this.intent = intent;
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            // Copies: the service is built with the intent and must not change the one the binds are matched by.
            if (real == null) real = service(new Intent(intent)).get().onBind(new Intent(intent));
            return real.queryLocalInterface(descriptor);
        }
    }

    /** Prints what a screen holds and writes a PNG of it under target/screens (target/screens/device-i on device i). */
    public void describe(Activity a) {
        StringBuilder sb = new StringBuilder("[screen] " + a.getClass().getSimpleName() + "\n");
        View root = a.getWindow().getDecorView();
        showSurfaces(root);
        tree(root, "  ", sb);
        System.out.print(sb);
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        try {
            File dir = new File("target/screens" + (System.getProperty("device.index") == null ? "" : "/device-" + System.getProperty("device.index")));
            dir.mkdirs();
            int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            String name = String.format("%02d-%s.png", seen.size(), a.getClass().getSimpleName());
            seen.add(name);
            FileOutputStream out = new FileOutputStream(new File(dir, name));
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("[png] " + new File(dir, name));
        } catch (Exception e) {
            System.out.println("[png] not written: " + e);
        }
    }

    private void tree(View v, String indent, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = "";
        try {
            if (v.getId() > 0) id = " #" + v.getResources().getResourceEntryName(v.getId());
        } catch (Exception ignored) {
        }
        String text = v instanceof TextView && ((TextView) v).getText().length() > 0 ? " \"" + ((TextView) v).getText() + "\"" : "";
        if (v instanceof PreviewUserView && ((PreviewUserView) v).getText() != null) text = " \"" + ((PreviewUserView) v).getText() + "\""; // a user list row
        if (!id.isEmpty() || !text.isEmpty() || !v.getClass().getName().startsWith("android.") && !v.getClass().getName().startsWith("com.android.")) {
            sb.append(indent).append(v.getClass().getSimpleName()).append(id).append(text).append('\n');
            indent += "  ";
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) tree(g.getChildAt(i), indent, sb);
        }
    }

    /** The phone owner's profile, as ContactsContract.Profile serves it: one row with the owner's name. */
    public static class ProfileProvider extends ContentProvider {
        static String ownerName;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            if (!uri.getPath().startsWith("/profile")) return new MatrixCursor(new String[] {ContactsContract.Contacts.Photo.PHOTO});
            MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, ContactsContract.Profile.DISPLAY_NAME});
            c.addRow(new Object[] {1L, ownerName});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
