package com.zallevio.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cheetahoffline.ui.OfflineCompanion;
import com.senecore.MobilePrinting.MobilePrinting;
import com.zallevio.activities.CheetahHome;
import com.zallevio.interfaces.IOffline;
import com.zallevio.interfaces.IOfflineSend;
import com.zallevio.db.DbManager;
import com.zallevio.model.M4Profile;
import com.zallevio.ui.R;
import com.zallevio.view.VStop;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The host's part for this app under Robolectric, as a launcher and the system would do it: it starts
 * CheetahHome, then each activity of the app that the app starts (those of other programs are only printed),
 * hands results back, runs the main looper while the app's threads work, prints each screen (view ids and
 * texts, the dialog on top, the last toast) and saves a PNG of it under target/start. A person's taps,
 * long presses, typing, choices, drags, strokes and back presses come through the steps of run; so does
 * what the device and its other programs do (camera, companion and scanner apps, printer, GPS, battery,
 * services, notifications). It also starts the server stand-in (stubs/server) and seeds the profile from a
 * file, for runs that begin behind registration.
 */
public class Host {
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.BLUETOOTH_CONNECT};

    private static final String SCAN = "com.google.zxing.client.android.SCAN", DATAWEDGE = "com.symbol.datawedge";
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Deque<Integer> requestCodes = new ArrayDeque<>();
    private final File out = new File("target/start");
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** With -Dstart.realclock=true the main looper's clock moves with real time, as on a device. */
    private final boolean realClock = Boolean.getBoolean("start.realclock");
    private long clock = System.currentTimeMillis();
    private Intent outside; // the last intent that left the app, for the program that answers it
    private int outsideCode;
    private Activity outsideFrom;
    private Process server;
    private OfflineCompanion companion; // the companion offline app, once installed
    private File log;
    private int shots;
    private boolean shown;
    public int port;
    public boolean print = true;

    public Host() {
        DbManager.close(); // each run is a new process of the app, which opens its database anew
        System.setProperty("robolectric.useRealSpinnerSelection", "true"); // selections come after layout, as on a device
    }

    /**
     * Starts the server stand-in on a free port of 127.0.0.1, with a copy of its sample data, and on 443 for the
     * registration host's HTTPS (surefire's hosts file and trust store point the app there).
     */
    public int startServer() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        File data = Files.createTempDirectory("dispatch").toFile();
        copy(new File("stubs/server/data"), data);
        log = new File(data, "server.log");
        log("the server stand-in on 127.0.0.1:" + port + ", its log in " + log);
        return serverOn();
    }

    /** Starts the stand-in (again, after serveroff) on its port with its data, as when the server comes back. */
    public int serverOn() {
        try {
            server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/DispatchServer.java",
                    String.valueOf(port), log.getParent(), "stubs/server/tls.p12").redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (int i = 0; i < 200; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return port;
            } catch (IOException notYet) {
                sleep(50);
            }
        }
        throw new IllegalStateException("the server stand-in did not start; see " + log);
    }

    /** What the server stand-in has printed: every request and answer. */
    public String serverLog() throws IOException {
        return new String(Files.readAllBytes(log.toPath()));
    }

    public void stopServer() {
        if (server == null)
            return;
        server.destroy();
        try {
            server.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Seeds the profile from a key=value file; CGI, UDP, MURL and an http UDPURL are pointed at the stand-in when it runs. */
    public void seed(File file) throws IOException {
        DbManager.close();
        M4Profile.Init(app);
        for (String line : Files.readAllLines(file.toPath())) {
            int eq = line.indexOf('=');
            if (eq <= 0 || line.startsWith("#"))
                continue;
            String key = line.substring(0, eq).trim(), value = line.substring(eq + 1).trim();
            if (port > 0 && key.equals("UDP"))
                value = String.valueOf(port);
            if (port > 0 && (key.equals("MURL") || key.equals("UDPURL")))
                value = value.replaceFirst(":\\d+", ":" + port);
            M4Profile.setData(key, value, true);
        }
    }

    /** Starts the stand-in, seeds the profile and logs in from the launcher as a driver of its data. */
    public void login(String driver, String pin) throws Exception {
        startServer();
        seed(new File("stubs/server/profile.seed"));
        launch();
        run("tap:Login_button;tap:CheckBox01;tap:Button01;type:AutoCompleteTextView01=" + driver
                + ";type:AutoCompleteTextView02=" + pin + ";tap:Button01");
        if (!await(com.zallevio.activities.MainActivity.class, 10000))
            throw new IllegalStateException("no login\n" + screen());
    }

    /** Downloads a route of the stand-in from the main grid (cell 30), up to the download-complete alert's OK. */
    public void downloadRoute(String route) {
        run("tap:Choose route;tap:" + route + ";tap:Download");
        if (find("Download") != null) // the confirmation to submit, which the route API (http UDPURL) has not
            tap("Download");
        String done = app.getString(R.string.main_dlg_ok);
        long end = System.currentTimeMillis() + 90000;
        while (find(done) == null || dialog() == null) {
            if (System.currentTimeMillis() > end)
                throw new IllegalStateException("no download\n" + screen());
            settle(200);
        }
        tap(done);
    }

    /** Starts the launcher activity with the permissions that a user grants at its prompts. */
    public Activity launch() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        ShadowSettings.setCanDrawOverlays(true);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, CheetahHome.class);
        start(Robolectric.buildActivity(CheetahHome.class, main), -1);
        show();
        settle(500);
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** Runs the main looper for ms milliseconds while the app's threads work, following what it starts. */
    public void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            idle();
            follow();
            sleep(20);
        } while (System.currentTimeMillis() < end);
        idle();
        follow();
    }

    private void idle() {
        long now = System.currentTimeMillis();
        if (realClock)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
        else
            shadowOf(Looper.getMainLooper()).idle();
        clock = now;
    }

    /** Settles until the top activity is of the given class or ms have passed. */
    public boolean await(Class<? extends Activity> screen, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            settle(50);
            if (screen.isInstance(top()))
                return true;
        }
        return false;
    }

    private void follow() {
        boolean changed = false;
        Activity top;
        while ((top = top()) != null && top.isFinishing()) {
            ActivityController<? extends Activity> done = stack.pop();
            int requestCode = requestCodes.pop();
            int resultCode = shadowOf(top).getResultCode();
            Intent result = shadowOf(top).getResultIntent();
            done.pause().stop().destroy();
            if (!stack.isEmpty()) {
                if (requestCode >= 0)
                    shadowOf(top()).callOnActivityResult(requestCode, resultCode, result);
                stack.peek().restart().start().resume();
            }
            changed = true;
        }
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            int requestCode = -1;
            if (top() != null) {
                IntentForResult forResult = shadowOf(top()).getNextStartedActivityForResult();
                if (forResult != null && forResult.intent == next)
                    requestCode = forResult.requestCode;
            }
            Class<? extends Activity> screen = appActivity(next);
            if (screen == null) {
                StringBuilder line = new StringBuilder("started outside the app: " + next + " " + next.getDataString());
                Bundle extras = next.getExtras();
                for (String key : extras == null ? new HashSet<String>() : extras.keySet())
                    line.append(' ').append(key).append('=').append(extras.get(key));
                log(line.toString());
                outside = next;
                outsideCode = requestCode;
                outsideFrom = top();
                if (companion != null && requestCode >= 0 && next.getComponent() != null
                        && next.getComponent().getClassName().equals("com.cheetahoffline.ui.OfflineRouteList")) {
                    // the companion's route list comes up over the app and answers at once with the route it holds
                    stack.peek().pause().stop();
                    shadowOf(outsideFrom).callOnActivityResult(requestCode, Activity.RESULT_OK, companion.routeList());
                    stack.peek().restart().start().resume();
                }
                continue;
            }
            if (!stack.isEmpty())
                stack.peek().pause();
            start(Robolectric.buildActivity(screen, next), requestCode);
            changed = true;
        }
        Intent stopped;
        while ((stopped = shadowOf(app).getNextStoppedService()) != null) // the system ends a service that the app stops
            if (stopped.getComponent() != null && services.containsKey(stopped.getComponent().getClassName())) {
                services.remove(stopped.getComponent().getClassName()).destroy();
                running();
                log("service stopped: " + stopped.getComponent().getClassName());
            }
        if (changed)
            show();
    }

    private void start(ActivityController<? extends Activity> controller, int requestCode) {
        ActivityController<? extends Activity> below = stack.peek();
        stack.push(controller);
        requestCodes.push(requestCode);
        controller.setup();
        if (below != null && !below.get().isFinishing())
            below.stop();
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> appActivity(Intent intent) {
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName()))
            return null;
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** Opens the stop of this name (field 9) from the route list on top. */
    public void openStop(String name) {
        ListView list = top().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++)
            if (((VStop) list.getItemAtPosition(i)).stop.getStringData(9).equals(name))
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        settle(300);
    }

    /** Long-presses the view found as tap finds it, of those that take a long press (ActionList's actions run so). */
    public void press(String target) {
        View view = found(target, true);
        if (enabled(view))
            view.performLongClick();
        settle(300);
    }

    /** Sets one position of the profile's flags (FLG), as the server's profile would, and reloads them. */
    public static void flag(int pos, char value) {
        StringBuilder flg = new StringBuilder(M4Profile.getData("FLG"));
        flg.setCharAt(pos, value);
        M4Profile.setData("FLG", flg.toString(), true);
        M4Profile.initData();
    }

    /** A row that the stand-in hands the device at its next poll (its drop-in inbox). */
    public void drop(String row) throws IOException {
        File inbox = new File(log.getParentFile(), "inbox/DEMO01");
        inbox.mkdirs();
        File file = new File(inbox, "rows.tmp");
        Files.write(file.toPath(), (row + "\n").getBytes(StandardCharsets.UTF_8));
        if (!file.renameTo(new File(inbox, "rows.txt")))
            throw new IOException("rows not dropped: " + file);
    }

    /**
     * Installs another program on the device: "scanner", the external scanner app, "datawedge", the store device's
     * scanner service, or "offline", the companion offline app (stand-in in stubs/), whose two services hand their
     * binders to the app's bindService.
     */
    public OfflineCompanion install(String program) {
        PackageInfo info = new PackageInfo();
        info.packageName = program.equals("offline") ? "com.cheetahoffline.ui"
                : program.equals("datawedge") ? DATAWEDGE : "com.google.zxing.client.android";
        shadowOf(app.getPackageManager()).installPackage(info);
        if (!program.equals("offline"))
            return null;
        companion = new OfflineCompanion();
        ComponentName service = new ComponentName(info.packageName, "com.cheetahoffline.ui.Offline");
        Intent control = new Intent(IOffline.class.getName()).setPackage(info.packageName);
        Intent sender = new Intent(IOfflineSend.class.getName()).setPackage(info.packageName);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(control, service, companion.control);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(sender, service, companion.sender);
        return companion;
    }

    /** The device's camera app answers the last intent that left the app with a picture or clip in the file it names. */
    public void camera() {
        Uri uri = outside == null ? null : outside.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (uri == null)
            throw new IllegalStateException("no camera intent: " + outside);
        if ("file".equals(uri.getScheme())) // Android 7 on: FileUriExposedException, a file URI can't leave the app
            throw new IllegalStateException("file URI exposed: " + uri);
        try (OutputStream file = app.getContentResolver().openOutputStream(uri)) {
            if (MediaStore.ACTION_VIDEO_CAPTURE.equals(outside.getAction())) {
                file.write("a clip".getBytes(StandardCharsets.UTF_8)); // no encoder here: bytes that stand for the clip
            } else {
                Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
                picture.eraseColor(Color.BLUE);
                picture.compress(Bitmap.CompressFormat.JPEG, 90, file);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (outsideCode >= 0)
            shadowOf(outsideFrom).callOnActivityResult(outsideCode, Activity.RESULT_OK, new Intent().setData(uri));
        outside = null;
        settle(300);
    }

    /**
     * Scans a code: the scanner app answers the last scan intent with it; else, where DataWedge is installed, the
     * device's scanner sends it in the broadcast that the app registers for.
     */
    public void scan(String code) {
        if (outside != null && SCAN.equals(outside.getAction()) && installed("com.google.zxing.client.android")) {
            if (outsideCode >= 0)
                shadowOf(outsideFrom).callOnActivityResult(outsideCode, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
            outside = null;
        } else if (installed(DATAWEDGE)) {
            app.sendBroadcast(new Intent("com.cvsstore.picknpackmobile.action").putExtra(DATAWEDGE + ".source", "scanner")
                    .putExtra(DATAWEDGE + ".data_string", code));
        } else {
            throw new IllegalStateException("no scan intent or DataWedge for " + code + ": " + outside);
        }
        settle(300);
    }

    private boolean installed(String pkg) {
        try {
            return app.getPackageManager().getPackageInfo(pkg, 0) != null;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Pairs a Bluetooth printer of this address with the device, its adapter on. */
    public void printer(String address) {
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance(address);
        shadowOf(printer).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ClassParameter.from(int.class, 0x0680))); // imaging, a printer's class
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(printer);
        shadowOf(adapter).setBondedDevices(bonded);
    }

    /** Hands the device's location manager a GPS fix. */
    public void gps(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        settle(300);
    }

    /** The system creates each service that the app started (once) and hands it the start. */
    @SuppressWarnings("unchecked")
    public void services() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            ComponentName component = started.getComponent();
            if (component == null || !component.getPackageName().equals(app.getPackageName())) {
                log("service started outside the app: " + started);
                continue;
            }
            String name = component.getClassName();
            try {
                if (!services.containsKey(name))
                    services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), started).create());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.get(name).withIntent(started).startCommand(0, services.size());
            log("service started: " + name);
        }
        running();
        settle(300);
    }

    /** The system lists each service that it runs as running (ActivityManager.getRunningServices). */
    private void running() {
        List<ActivityManager.RunningServiceInfo> list = new java.util.ArrayList<>();
        for (String name : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, name);
            info.started = true;
            list.add(info);
        }
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(list);
    }

    /** A service that the system runs (after services). */
    public Service service(Class<? extends Service> type) {
        return services.containsKey(type.getName()) ? services.get(type.getName()).get() : null;
    }

    /** Settles until the stand-in has got this packet, for 30 s at the most. */
    public void awaitPacket(String packet) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; !serverLog().contains("D=" + packet); settle(500))
            if (System.currentTimeMillis() >= end)
                throw new AssertionError("no " + packet);
    }

    /**
     * Taps the view with this id name, else the one showing this text; the dialog on top comes first. As a finger
     * does, a tap on a disabled view does nothing; in a list row it takes the view that is clickable, else the row.
     */
    public void tap(String target) {
        tap(found(target, false));
    }

    private void tap(View view) {
        View row = view;
        while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView))
            row = (View) row.getParent();
        View own = view;
        while (own != row && !own.isClickable())
            own = (View) own.getParent();
        if (!enabled(view)) {
            log("disabled: no tap");
        } else if (row.getParent() instanceof AdapterView && !own.isClickable()) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            View icon = list.getOnItemClickListener() == null ? listening(row) : null; // a grid cell's icon
            int position = list.getPositionForView(row);
            if (icon == null)
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
            else if (enabled(icon))
                icon.performClick();
        } else {
            own.performClick();
        }
        settle(300);
    }

    /** The view to act on; a screen's list is scrolled through, as a person would, when it is not in sight. */
    private View found(String target, boolean press) {
        View view = find(target, press);
        for (long end = System.currentTimeMillis() + 30000; view == null && dialog() instanceof ProgressDialog
                && System.currentTimeMillis() < end; view = find(target, press))
            settle(100); // a person waits while the app says to
        ListView list = view == null && top() != null ? top().findViewById(android.R.id.list) : null;
        for (int i = 0; list != null && view == null && i < list.getCount(); i++) {
            list.setSelection(i);
            settle(50);
            view = find(target, press);
        }
        if (view == null)
            throw new IllegalStateException("nothing to tap: " + target + "\n" + screen());
        return view;
    }

    /** A view takes a finger only when it and all around it are enabled. */
    private static boolean enabled(View view) {
        for (; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null)
            if (!view.isEnabled())
                return false;
        return true;
    }

    /** The check box in the list row that shows this text (a list's rows share the box's id). */
    private View box(String text) {
        View row = found(text, false);
        while (!(row.getParent() instanceof AdapterView))
            row = (View) row.getParent();
        Deque<View> views = new ArrayDeque<>(List.of(row));
        for (View view; (view = views.poll()) != null; )
            if (view instanceof CompoundButton)
                return view;
            else
                for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
                    views.add(((ViewGroup) view).getChildAt(i));
        throw new IllegalStateException("no check box by " + text + "\n" + screen());
    }

    /** The view in a list row that has its own click listener, as a grid cell's icon does. */
    private View listening(View view) {
        if (view.hasOnClickListeners())
            return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = listening(group.getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Chooses the entry showing this text in the spinner with this id name. */
    public void select(String id, String text) {
        AdapterView<?> spinner = (AdapterView<?>) found(id, false);
        for (int i = 0; i < spinner.getCount(); i++)
            if (find(spinner.getAdapter().getView(i, null, spinner), text, false) != null) {
                spinner.setSelection(i);
                settle(300);
                return;
            }
        throw new IllegalStateException("no " + text + " in " + id + "\n" + screen());
    }

    /** Drags the list row showing text onto the row showing onto: a long press, then the finger moves. */
    public void drag(String text, String onto) {
        View row = row(text), target = row(onto), list = (View) row.getParent();
        boolean downward = target.getTop() > row.getTop();
        // the target row wholly in sight first, so that the list need not scroll under the finger
        list.scrollBy(0, downward ? Math.max(0, target.getBottom() + 2 - list.getHeight()) : Math.min(0, target.getTop() - 2));
        settle(100);
        float x = row.getWidth() / 2f, y = (Math.max(row.getTop(), 0) + Math.min(row.getBottom(), list.getHeight())) / 2f;
        float dy = downward ? Math.min(target.getBottom() - row.getBottom() + row.getHeight() / 4f, list.getHeight() - 1 - y)
                : Math.max(target.getTop() - row.getTop() - row.getHeight() / 4f, 1 - y);
        long down = SystemClock.uptimeMillis();
        touch(list, down, MotionEvent.ACTION_DOWN, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        int top = row.getTop(), bottom = row.getBottom();
        for (int i = 1; i <= 10; i++) { // the row past the list's edge: no frame until the finger lifts, as the list's
            float d = i * dy / 10;      // scrolling under it would not end under Robolectric (each frame moves the clock)
            if (downward ? bottom + d > list.getHeight() : top + d < 0)
                send(list, down, MotionEvent.ACTION_MOVE, x, y + d);
            else
                touch(list, down, MotionEvent.ACTION_MOVE, x, y + d);
        }
        touch(list, down, MotionEvent.ACTION_UP, x, y + dy);
        frame(list);
    }

    /** Swipes the list row showing text off to the right. */
    public void swipe(String text) {
        View row = row(text), list = (View) row.getParent();
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(list, down, MotionEvent.ACTION_DOWN, 10, y);
        for (int i = 1; i <= 10; i++)
            touch(list, down, MotionEvent.ACTION_MOVE, 10 + i * list.getWidth() / 10f, y);
        touch(list, down, MotionEvent.ACTION_UP, list.getWidth(), y);
        frame(list);
    }

    /** Draws a finger stroke across the view with this id name (a signature pad). */
    public void draw(String id) {
        View pad = found(id, false);
        float w = pad.getWidth(), h = pad.getHeight();
        long down = SystemClock.uptimeMillis();
        touch(pad, down, MotionEvent.ACTION_DOWN, w * 0.1f, h / 2);
        for (int i = 1; i <= 20; i++)
            touch(pad, down, MotionEvent.ACTION_MOVE, w * (0.1f + i * 0.04f), h * (0.3f + i % 4 * 0.15f));
        touch(pad, down, MotionEvent.ACTION_UP, w * 0.9f, h / 2);
        settle(300);
    }

    /** The row (of a RecyclerView) that shows this text. */
    private View row(String text) {
        View row = found(text, false);
        while (!(row.getParent() instanceof RecyclerView))
            row = (View) row.getParent();
        return row;
    }

    private void touch(View view, long down, int action, float x, float y) {
        send(view, down, action, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    private void send(View view, long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Lets a finished gesture's animation end, and draws the next frame, which clears it. */
    private void frame(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.draw(new Canvas(Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
                Bitmap.Config.ARGB_8888)));
        settle(300);
    }

    /** Types text into the field with this id name, or the one that follows this label (a form's fields share an id). */
    public void type(String id, String text) {
        View view = find(id);
        if (view instanceof TextView && !(view instanceof EditText) && view.getParent() instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view.getParent();
            view = group.getChildAt(group.indexOfChild(view) + 1);
        }
        if (!(view instanceof EditText))
            throw new IllegalStateException("no field " + id + "\n" + screen());
        ((TextView) view).setText(text);
        settle(100);
    }

    /**
     * The back key: closes the dialog on top, else its down and up events go to the top activity. A screen that
     * leaves the key to Android's Activity ends in its own finish(), as there (Robolectric's stand-in for
     * Activity.onBackPressed skips that finish()).
     */
    public void back() {
        Dialog dialog = dialog();
        Activity top = top();
        if (dialog != null) {
            dialog.cancel();
        } else if (top != null && !handlesBack(top.getClass())) {
            top.finish();
        } else if (top != null) {
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        settle(300);
    }

    /** Whether the app's own class of this screen handles the back key. */
    private static boolean handlesBack(Class<?> type) {
        for (; !type.getName().startsWith("android"); type = type.getSuperclass())
            for (java.lang.reflect.Method method : type.getDeclaredMethods())
                if (method.getName().matches("onKeyDown|onKeyUp|onBackPressed"))
                    return true;
        return false;
    }

    /** The dialog on top: the last shown that still shows. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing() && (shown.get(i).getOwnerActivity() == null || shown.get(i).getOwnerActivity() == top()))
                return shown.get(i);
        return null;
    }

    public View find(String target) {
        return find(target, false);
    }

    /** The view with this id name, else the one showing this text or this first line (one that takes a long press, for press). */
    private View find(String target, boolean press) {
        Dialog dialog = dialog();
        View found = dialog == null ? null : find(dialog.getWindow().getDecorView(), target, press);
        if (found == null && top() != null)
            found = find(top().getWindow().getDecorView(), target, press);
        return found;
    }

    private View find(View view, String target, boolean press) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : null;
        boolean named = target.equals(idName(view))
                || text != null && (target.equalsIgnoreCase(text.trim()) || target.equalsIgnoreCase(text.split("\n")[0].trim()));
        if (named && (!press || view.isLongClickable()))
            return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), target, press);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private String idName(View view) {
        if (view.getId() <= 0)
            return null;
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The screen as text: the top activity's views, then the dialog on top and the last toast. */
    public String screen() {
        StringBuilder text = new StringBuilder();
        Activity top = top();
        if (top != null) {
            text.append("== ").append(top.getClass().getName()).append(" \"").append(top.getTitle()).append("\"\n");
            dump(top.getWindow().getDecorView(), text, 1);
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            text.append("== dialog\n");
            dump(dialog.getWindow().getDecorView(), text, 1);
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null)
            text.append("== toast \"").append(toast).append("\"\n");
        return text.toString();
    }

    private void dump(View view, StringBuilder text, int depth) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        String id = idName(view);
        String value = view instanceof TextView ? ((TextView) view).getText().toString() : null;
        if (id != null || (value != null && !value.isEmpty())) {
            text.append("  ".repeat(depth)).append(view.getClass().getSimpleName());
            if (id != null)
                text.append(" #").append(id);
            if (value != null)
                text.append(" \"").append(value.replace("\n", "\\n")).append('"');
            if (view instanceof CompoundButton)
                text.append(((CompoundButton) view).isChecked() ? " [x]" : " [ ]");
            if (!view.isEnabled())
                text.append(" (disabled)");
            text.append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                dump(group.getChildAt(i), text, depth + 1);
        }
    }

    /** Prints the screen and saves a picture of it. */
    public void show() {
        shown = true;
        if (!print || top() == null)
            return;
        log(screen());
        out.mkdirs();
        View root = top().getWindow().getDecorView().getRootView();
        Dialog dialog = dialog();
        try {
            Bitmap picture = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(picture);
            root.draw(canvas);
            if (dialog != null)
                dialog.getWindow().getDecorView().draw(canvas);
            File png = new File(out, String.format("%02d-%s.png", ++shots, top().getClass().getSimpleName()));
            try (FileOutputStream file = new FileOutputStream(png)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, file);
            }
        } catch (Exception e) {
            log("no picture: " + e);
        }
    }

    /** Runs a script: steps split by ';', each as the README lists them ("tap:ID-or-text", "type:ID=text", "back", ...). */
    public void run(String script) {
        for (String step : script.split(";")) {
            step = step.trim();
            if (step.isEmpty())
                continue;
            log("-> " + step);
            shown = false;
            String name = step.replaceFirst(":.*", ""), arg = step.substring(Math.min(name.length() + 1, step.length()));
            String[] pair = arg.split(name.equals("check") ? "/" : name.equals("gps") ? "," : "=", 2);
            LocationManager location = app.getSystemService(LocationManager.class);
            switch (name) {
                case "back": back(); break;
                case "tap": tap(arg); break;
                case "press": press(arg); break;
                case "type": type(pair[0], pair[1]); break;
                case "select": select(pair[0], pair[1]); break;
                case "check": tap(pair.length > 1 ? ((ViewGroup) found(pair[0], false)).getChildAt(Integer.parseInt(pair[1]) - 1) : box(arg)); break;
                case "drag": drag(pair[0], pair[1]); break;
                case "swipe": swipe(arg); break;
                case "draw": draw(arg); break;
                case "camera": camera(); break;
                case "scan": scan(arg); break;
                case "install": install(arg); break;
                case "printer": printer(arg); break;
                case "printed": MobilePrinting.printed.forEach(line -> log("printed: " + Arrays.toString(line))); break;
                case "gps": gps(Double.parseDouble(pair[0]), Double.parseDouble(pair[1])); break;
                case "gpsoff": shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false); settle(300); break;
                case "gpson": shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true); settle(300); break;
                case "battery": battery(Integer.parseInt(arg)); break;
                case "services": services(); break;
                case "notices": notices(); break;
                case "serveroff": stopServer(); break;
                case "serveron": serverOn(); break;
                case "wait": settle(Long.parseLong(arg)); break;
                default: throw new IllegalArgumentException("unknown step: " + step);
            }
            if (!shown)
                show();
        }
    }

    /** The system's battery broadcast with this level (of 100). */
    public void battery(int level) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        settle(100);
    }

    /** Prints the notifications posted. */
    public void notices() {
        for (Notification notice : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
            log("notice: " + notice.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + notice.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static void log(String line) {
        System.out.println(line);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            for (String name : from.list())
                copy(new File(from, name), new File(to, name));
        } else {
            Files.copy(from.toPath(), to.toPath());
        }
    }
}
