package com.zallevio.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zallevio.activities.CheetahHome;
import com.zallevio.db.DbManager;
import com.zallevio.model.M4Profile;
import com.zallevio.ui.R;
import com.zallevio.view.VStop;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The host's part for this app under Robolectric, as a launcher and the system would do it: it starts
 * CheetahHome, then each activity of the app that the app starts (those of other programs are only printed),
 * hands results back, runs the main looper while the app's threads work, prints each screen (view ids and
 * texts, the dialog on top, the last toast) and saves a PNG of it under target/start. A person's taps,
 * typing and back presses come through tap, type and back. It also starts the server stand-in
 * (stubs/server) and seeds the profile from a file, for runs that begin behind registration.
 */
public class Host {
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.BLUETOOTH_CONNECT};

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Deque<Integer> requestCodes = new ArrayDeque<>();
    private final File out = new File("target/start");
    private final Application app = RuntimeEnvironment.getApplication();
    private Process server;
    private File log;
    private int shots;
    private boolean shown;
    public int port;
    public boolean print = true;

    public Host() {
        DbManager.close(); // each run is a new process of the app, which opens its database anew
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
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/DispatchServer.java",
                String.valueOf(port), data.getPath(), "stubs/server/tls.p12").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
        for (int i = 0; i < 200; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return port;
            } catch (IOException notYet) {
                Thread.sleep(50);
            }
        }
        throw new IOException("the server stand-in did not start; see " + log);
    }

    /** What the server stand-in has printed: every request and answer. */
    public String serverLog() throws IOException {
        return new String(Files.readAllBytes(log.toPath()));
    }

    public void stopServer() throws InterruptedException {
        if (server != null)
            server.destroy();
        if (server != null)
            server.waitFor();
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
        run("tap:Choose route;tap:" + route + ";tap:Download;tap:Download");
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
            shadowOf(Looper.getMainLooper()).idle();
            follow();
            sleep(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
        follow();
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
                log("started outside the app: " + next);
                continue;
            }
            if (!stack.isEmpty())
                stack.peek().pause();
            start(Robolectric.buildActivity(screen, next), requestCode);
            changed = true;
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

    /** An action of ActionList runs on a long press of its button. */
    public void press(String action) {
        ListView list = top().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            Button button = list.getAdapter().getView(i, null, list).findViewById(R.id.Button01);
            if (button.getText().toString().equals(action))
                button.performLongClick();
        }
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

    /** The external scanner app, as a device that has it installed. */
    public static void installScanner() {
        PackageInfo scanner = new PackageInfo();
        scanner.packageName = "com.google.zxing.client.android";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(scanner);
    }

    /** Settles until the stand-in has got this packet, for 30 s at the most. */
    public void awaitPacket(String packet) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; !serverLog().contains("D=" + packet); settle(500))
            if (System.currentTimeMillis() >= end)
                throw new AssertionError("no " + packet);
    }

    /** Taps the view with this id name, else the one showing this text; the dialog on top comes first. */
    public void tap(String target) {
        View view = find(target);
        if (view == null)
            throw new IllegalStateException("nothing to tap: " + target + "\n" + screen());
        ViewGroup parent = view.getParent() instanceof ViewGroup ? (ViewGroup) view.getParent() : null;
        View row = view;
        while (parent != null && !(parent instanceof AdapterView)) {
            row = parent;
            parent = parent.getParent() instanceof ViewGroup ? (ViewGroup) parent.getParent() : null;
        }
        View button = parent == null ? null : listening(row);
        if (button != null) {
            button.performClick();
        } else if (parent != null) {
            AdapterView<?> list = (AdapterView<?>) parent;
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else {
            View clickable = view;
            while (!clickable.isClickable() && clickable.getParent() instanceof View)
                clickable = (View) clickable.getParent();
            clickable.performClick();
        }
        settle(300);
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

    /** Types text into the field with this id name. */
    public void type(String id, String text) {
        View view = find(id);
        if (!(view instanceof TextView))
            throw new IllegalStateException("no field " + id + "\n" + screen());
        ((TextView) view).setText(text);
        settle(100);
    }

    /** The back key: closes the dialog on top, else goes back from the top activity. */
    public void back() {
        Dialog dialog = dialog();
        if (dialog != null)
            dialog.cancel();
        else if (top() != null)
            top().onBackPressed();
        settle(300);
    }

    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public View find(String target) {
        Dialog dialog = dialog();
        View found = dialog == null ? null : find(dialog.getWindow().getDecorView(), target);
        if (found == null && top() != null)
            found = find(top().getWindow().getDecorView(), target);
        return found;
    }

    private View find(View view, String target) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (target.equals(idName(view)))
            return view;
        if (view instanceof TextView && target.equalsIgnoreCase(((TextView) view).getText().toString().trim()))
            return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), target);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private String idName(View view) {
        if (view.getId() == View.NO_ID || view.getId() <= 0)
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

    /** Runs a script: steps split by ';', each "tap:ID-or-text", "type:ID=text", "back" or "wait:ms". */
    public void run(String script) {
        for (String step : script.split(";")) {
            step = step.trim();
            if (step.isEmpty())
                continue;
            log("-> " + step);
            shown = false;
            if (step.equals("back"))
                back();
            else if (step.startsWith("tap:"))
                tap(step.substring(4));
            else if (step.startsWith("type:"))
                type(step.substring(5, step.indexOf('=')), step.substring(step.indexOf('=') + 1));
            else if (step.startsWith("wait:"))
                settle(Long.parseLong(step.substring(5)));
            else
                throw new IllegalArgumentException("unknown step: " + step);
            if (!shown)
                show();
        }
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
