/*
 * Runs the app under Robolectric as a device loop would. The constructor starts the export server
 * as a child JVM, reads the port from its first line, points export_url at it and takes the
 * manifest receivers out of Robolectric so that step() can build one per broadcast. Activities
 * live in stack, top first; start() pushes a new one in a device's lifecycle order. step() does
 * one turn: idle the main looper, deliver broadcasts, run started services and activities, tear
 * down finished ones and print new toasts and dialogs. pump() repeats step() until the app is
 * quiet, and show() and texts() render a screen as text.
 */
package fr.evvator.stopinfraction;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.JobIntentService;
import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Robolectric leaves out, done as the device would: the export server stand-in
 * run as its own process on 127.0.0.1 (the "export_url" setting points at it), the manifest's
 * content providers created, the activities and services that the app starts run, finished
 * activities destroyed and loopers idled. With a PrintStream it prints each screen as it shows.
 */
public class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Used as a stack: push and peek work at the head, so the first element is the top screen.
     */
    final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * One controller per service class: a later start reuses it, as a running service gets
     * onStartCommand again; insertion order is kept for stop().
     */
    final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Keeps a dialog from being printed again on each later step while it stays shown.
     */
    final Set<Dialog> printedDialogs = new HashSet<>();
    /** Intents for other apps (browser, mail, share, recognizer...), which this host does not run. */
    public final List<Intent> external = new ArrayList<>();
    /**
     * When null, all printing is skipped.
     */
    private final PrintStream out;
    private Process server;
    /** Manifest receivers: Android makes a new one for each broadcast, where Robolectric keeps one. */
    private final Set<String> manifestReceivers = new HashSet<>();
    /**
     * startId grows with each start command; broadcastsSeen indexes Robolectric's growing
     * broadcast list so that each broadcast is handled once.
     */
    private int startId, broadcastsSeen;
    /**
     * Compared by identity with the latest toast, so each new toast is printed once.
     */
    private Toast lastToast;

    /** Starts the export server stand-in (serverArgs: optional MsgADelivrer message) and the providers. */
    public Host(PrintStream out, String... serverArgs) throws Exception {
        this.out = out;
        // A child JVM runs server.ExportServer from target/classes with the stub file and "0";
        // serverArgs follow these.
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
                new File("target/classes").getAbsolutePath(), "server.ExportServer",
                new File("stubs/export.tsv").getAbsolutePath(), "0"));
        cmd.addAll(List.of(serverArgs));
        // Standard error is merged into the output the log thread reads.
        server = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        BufferedReader lines = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        // Blocks until the server prints its first line, expected to be "port " and a number; if
        // the process exits first, readLine gives null and this throws.
        String port = lines.readLine().substring("port ".length());
        // A daemon thread forwards every later server line, prefixed, without keeping the JVM
        // alive.
        Thread log = new Thread(() -> lines.lines().forEach(l -> print("[serveur] " + l)));
        log.setDaemon(true);
        log.start();
        // commit() writes synchronously, so the URL is set before any screen reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("export_url", "http://127.0.0.1:" + port + "/exportDB.php").commit();
        // Class names are recorded and the instances unregistered, so broadcasts to these
        // receivers go through step() only.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            manifestReceivers.add(w.broadcastReceiver.getClass().getName());
            app.unregisterReceiver(w.broadcastReceiver);
        }
        // The providers are registered by authority, since queries would otherwise find no
        // provider.
        Robolectric.setupContentProvider(DictionaryProvider.class, DictionaryProvider.authority);
        Robolectric.setupContentProvider(FileProvider.class, "fr.evvator.stopinfraction.fileprovider");
    }

    public void stop() {
        // Screens are popped top first and taken through pause, stop and destroy unless already
        // destroyed.
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> c = stack.pop();
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> s : services.values()) s.destroy();
        services.clear();
        // The server process is killed last.
        server.destroy();
    }

    private void print(String line) {
        if (out != null) {
            // Synchronized because the server's log thread prints at the same time.
            synchronized (out) {
                out.println(line);
            }
        }
    }

    public Activity top() {
        // Null when no screen is open.
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** Starts an activity as the system would, then runs until the app is quiet. */
    public Activity launch(Intent intent) {
        open(intent);
        pump();
        return top();
    }

    /** Starts an activity as the system would, and returns it before anything else runs. */
    public Activity open(Intent intent) {
        start(intent);
        return top();
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        try {
            ComponentName component = intent.getComponent();
            if (component == null) {
                component = resolve(intent);
            }
            ActivityInfo info = app.getPackageManager().getActivityInfo(component, 0);
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
            ActivityController<? extends Activity> current = stack.peek();
            // Same class on top, not finishing and singleTop: the intent goes to onNewIntent and
            // no new instance is made, which is how a search reaches the open main screen.
            if (current != null && current.get().getClass() == cls && !current.get().isFinishing()
                    && info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
                current.newIntent(intent);
                return;
            }
            // The old top pauses before the new one is set up and stops after it, the order a
            // device uses.
            if (current != null && !current.get().isFinishing()) current.pause();
            // setup() runs the new activity through create, start and resume.
            ActivityController<? extends Activity> next = Robolectric.buildActivity(cls, intent).setup();
            if (current != null && !current.get().isFinishing()) current.stop();
            stack.push(next);
            show(next.get());
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            // Both lookups fail as one unchecked error naming the intent.
            throw new IllegalStateException("No activity for " + intent, e);
        }
    }

    private ComponentName resolve(Intent intent) {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        // Null when no activity matches.
        return info == null ? null : new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
    }

    /** One turn of the device: main looper, started activities and services, finished ones. */
    private boolean step() {
        boolean busy = false;
        // Idling the main looper counts as work for this turn.
        if (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = true;
        }
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        while (broadcastsSeen < broadcasts.size()) {
            Intent b = broadcasts.get(broadcastsSeen++);
            // Only broadcasts that name a recorded manifest receiver are delivered, each to a
            // fresh instance.
            if (b.getComponent() != null && manifestReceivers.contains(b.getComponent().getClassName())) {
                try {
                    ((BroadcastReceiver) Class.forName(b.getComponent().getClassName()).getDeclaredConstructor().newInstance()).onReceive(app, b);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                busy = true;
            }
        }
        Intent started;
        // Services are drained first, so their work starts in this same turn.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            runService(started);
            busy = true;
        }
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            ComponentName target = started.getComponent() != null ? started.getComponent() : resolve(started);
            // An intent that resolves to nothing or to another package is kept in external and
            // printed, not run.
            if (target == null || !target.getPackageName().equals(app.getPackageName())) {
                external.add(started);
                print("\n(lancé hors de l'application: " + started + ")");
            } else {
                start(started);
            }
            busy = true;
        }
        // Iterates over a copy because finished screens are removed from stack inside the loop.
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            if (c.get().isFinishing()) {
                boolean wasTop = c == stack.peek();
                // Only the top screen is still resumed and needs a pause; the others were paused
                // and stopped when covered.
                if (wasTop) c.pause();
                c.stop().destroy();
                stack.remove(c);
                // The screen beneath a finished top comes back through restart, start and resume,
                // and is printed again.
                if (wasTop && !stack.isEmpty()) {
                    stack.peek().restart().start().resume();
                    show(stack.peek().get());
                }
                busy = true;
            }
        }
        for (Class<?> cls : new ArrayList<>(services.keySet())) {
            ServiceController<? extends Service> s = services.get(cls);
            // A service that stopped itself is destroyed and dropped, so the next start builds a
            // new one.
            if (shadowOf(s.get()).isStoppedBySelf()) {
                s.destroy();
                services.remove(cls);
                busy = true;
            }
        }
        if (ShadowToast.getLatestToast() != lastToast) {
            lastToast = ShadowToast.getLatestToast();
            print("\nToast: " + ShadowToast.getTextOfLatestToast());
        }
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // add() returns false for a dialog printed before, so only newly shown dialogs print.
            if (d.isShowing() && printedDialogs.add(d)) printDialog(d);
        }
        return busy;
    }

    @SuppressWarnings("unchecked")
    private void runService(Intent intent) {
        try {
            // The intent must name its component; an implicit service intent fails here.
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> s = services.get(cls);
            if (s == null) {
                s = Robolectric.buildService(cls, intent).create();
                services.put(cls, s);
            }
            // withIntent gives this start its own intent; ids run 1, 2 and so on.
            s.withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean working() {
        for (ServiceController<? extends Service> s : services.values()) {
            // A JobIntentService does its work on another thread, so one still held counts as busy
            // until it stops itself.
            if (s.get() instanceof JobIntentService) return true;
        }
        return false;
    }

    /** Runs until nothing is left to do (background work included), for at most 30 s. */
    public void pump() {
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            // Returns only when a turn did nothing, no JobIntentService is held and a second turn
            // also finds nothing posted meanwhile; on timeout it returns anyway.
            if (!step() && !working() && !step()) return;
            // Background work is given 20 ms to advance before the next turn.
            if (working()) sleep();
        }
    }

    /** Runs until the condition holds, for at most 30 s; other threads may still be at work. */
    public boolean pumpUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 30000;
        // Unlike pump(), sleeps only after an idle turn and reports false when the deadline
        // passes.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) return false;
            if (!step()) sleep();
        }
        return true;
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so that callers can still see it.
            Thread.currentThread().interrupt();
        }
    }

    /** Prints what the activity shows: title, subtitle, visible texts and list rows. */
    public void show(Activity activity) {
        if (out == null) return;
        // Posted updates run first, so the printed screen is current.
        shadowOf(Looper.getMainLooper()).idle();
        ActionBar bar = activity.getActionBar();
        StringBuilder sb = new StringBuilder("\n=== ").append(activity.getClass().getSimpleName()).append(" ===\n");
        if (bar != null && bar.isShowing()) {
            sb.append("Titre: ").append(bar.getTitle());
            if (bar.getSubtitle() != null) sb.append(" | ").append(bar.getSubtitle());
            sb.append('\n');
        }
        texts(activity.findViewById(android.R.id.content), sb, "  ");
        print(sb.toString());
    }

    private static void texts(View v, StringBuilder sb, String indent) {
        // Views that are not VISIBLE, and all their children, are skipped.
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        // AdapterView is tested before ViewGroup: rows are built from the adapter, at most 40,
        // each flattened to one line with " | ".
        if (v instanceof AdapterView) {
            ListAdapter adapter = (ListAdapter) ((AdapterView<?>) v).getAdapter();
            int n = adapter == null ? 0 : adapter.getCount();
            for (int i = 0; i < Math.min(n, 40); i++) {
                StringBuilder row = new StringBuilder();
                texts(adapter.getView(i, null, (ViewGroup) v), row, "");
                sb.append(indent).append("- ").append(row.toString().trim().replace("\n", " | ")).append('\n');
            }
        } else if (v instanceof TextView) {
            TextView tv = (TextView) v;
            // An empty EditText prints its hint in brackets, so an empty search field shows as
            // "[hint]".
            CharSequence text = tv.getText().length() == 0 && tv instanceof EditText ? "[" + tv.getHint() + "]" : tv.getText();
            if (text != null && text.length() > 0) sb.append(indent).append(text.toString().replace("\n", "\n" + indent)).append('\n');
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), sb, indent);
        }
    }

    private void printDialog(Dialog d) {
        StringBuilder sb = new StringBuilder("\n--- Dialogue ---\n");
        if (d instanceof AlertDialog) {
            CharSequence title = shadowOf((AlertDialog) d).getTitle();
            if (title != null && title.length() > 0) sb.append(title).append('\n');
            CharSequence message = shadowOf((AlertDialog) d).getMessage();
            if (message != null) sb.append(message).append('\n');
            // Item dialogs also list their adapter's items.
            ListAdapter items = ((AlertDialog) d).getListView() == null ? null : ((AlertDialog) d).getListView().getAdapter();
            for (int i = 0; items != null && i < items.getCount(); i++) sb.append("- ").append(items.getItem(i)).append('\n');
            // Buttons print in positive, neutral, negative order, only when visible and labelled.
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
                TextView b = ((AlertDialog) d).getButton(which);
                if (b != null && b.getVisibility() == View.VISIBLE && b.getText().length() > 0) sb.append("[").append(b.getText()).append("] ");
            }
        } else {
            // Other dialogs print the visible text of their window's decor view.
            texts(d.getWindow().getDecorView(), sb, "");
        }
        print(sb.toString());
    }
}
