package com.minelix.ams501;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.Service;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import app.prefs.AppSettings;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.minelix.ams501.fragment.PhoneMusicTest;
import stubs.device.DeviceStandIn;
import stubs.hifi.HifiShopServer;
import stubs.hifi.OuramsServer;
import stubs.upgrade.UpgradeServer;

/**
 * The start command (see README): runs the app as the launcher intent would, from SplashActivity,
 * against the device stand-in and a phone that sees the device's Wi-Fi network, lets the main
 * looper run, and reports each screen reached (activity, texts and controls, a PNG under
 * target/start/). Settings: -Dstart.skipGuide=true starts past the first-launch guide;
 * -Dstart.do=STEP,STEP,... are taps a person would make, one each time the screen has been still
 * for a while: "ID" taps the shown view with that id, "ID:N" taps row N of that list (or of the list
 * inside it, as in a pull-to-refresh list), "ID:N/CHILD" taps the view CHILD inside that row,
 * "ID*N" taps the view N times at once, "ID=TEXT" types into that field, "BACK" presses the
 * phone's back key, "NOTIFY:N" sends action N of the app's shown notification,
 * "DEVICE:KEY=VALUE" has the device report that change (phonecall=1 or 0), "ID~DX/DY" drags a
 * finger from the view's middle by DX, DY dp, "KEY:NAME" (or "KEY:NAME*N", N times) presses the
 * phone's key KEYCODE_NAME (the default is "btn_start", the guide's button); a step ending in
 * "@NameActivity" waits until that screen shows (one that a search in the background opens after
 * a while); "ID:N" on a plain group taps its child N. Of several shown views with one id, the one
 * in sight is taken. A view is first brought into sight as a person scrolls to it; one outside
 * the window is not tapped. The phone is a common size (411 x 891 dp). -Dstart.locale=zh-CN is the phone's
 * language and region (the Hi-Fi shop is offered in China); -Dstart.connectedBefore=true is a
 * launch after the phone once connected to the device (the app then checks the Hi-Fi account at
 * once); -Dstart.denyPermissions=true has the phone's user deny what the app asks (granted
 * otherwise); -Dstart.seconds=S is the longest the app runs (the run ends 10 s after the last
 * step); -Dstart.log=true prints the app's log.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Phone.WifiShadow.class, Phone.ScannerShadow.class}, qualifiers = "w411dp-h891dp")
public class AppStart {
    private static DeviceStandIn device;
    private static HifiShopServer shop;
    private static OuramsServer ourams;
    private static UpgradeServer upgrades;
    private int shown;
    private ShadowActivity.PermissionsRequest answered;
    private int toasts;
    private Bitmap frame;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /**
     * Before the app starts: the device, the Hi-Fi shop, the account server and the upgrade
     * server; their address settings are read when AppContext and ApiClient load.
     */
    @BeforeClass
    public static void startDevice() throws Exception {
        // Each run anew: no pictures of an earlier one, a device as it left the factory (its music
        // folder seeded anew).
        File start = new File("target/start");
        if (start.exists()) {
            try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(start.toPath())) {
                files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        }
        device = Phone.startDevice(new File(start, "device"));
        shop = HifiShopServer.start(new HashMap<String, String>());
        Map<String, String> account = new HashMap<>();
        if (Boolean.getBoolean("start.connectedBefore")) {
            // The account server as that first connection left it: the device activated.
            File data = new File("target/start/ourams-data.json");
            String json = new String(AppStart.class.getResourceAsStream(OuramsServer.DATA).readAllBytes(), StandardCharsets.UTF_8);
            Files.write(data.toPath(), json.replaceFirst("\"activated\": false", "\"activated\": true").getBytes(StandardCharsets.UTF_8));
            account.put("ourams.data", data.getPath());
        }
        ourams = OuramsServer.start(account);
        upgrades = UpgradeServer.start(java.util.Collections.singletonMap("upgrade.root", "target/start/upgrade"));
        System.setProperty("ams501.hifi.url", shop.getBaseUrl());
        System.setProperty("ams501.ourams.url", ourams.getBaseUrl());
        System.setProperty("ams501.upgrade.url", upgrades.getBaseUrl());
    }

    @AfterClass
    public static void stopDevice() {
        upgrades.stop();
        ourams.stop();
        shop.stop();
        device.stop();
    }

    @Test
    public void start() throws Exception {
        run();
    }

    private void run() throws Exception {
        if (Boolean.getBoolean("start.log")) {
            ShadowLog.stream = System.out;
        }
        if (System.getProperty("start.locale") != null) {
            // The phone's language and region, which the app follows by default.
            java.util.Locale locale = java.util.Locale.forLanguageTag(System.getProperty("start.locale"));
            java.util.Locale.setDefault(locale);
            RuntimeEnvironment.setQualifiers("+" + locale.getLanguage() + "-r" + locale.getCountry());
        }
        Application app = RuntimeEnvironment.getApplication();
        if (Boolean.getBoolean("start.skipGuide")) {
            app.getSharedPreferences("my_pref", Context.MODE_PRIVATE).edit()
                    .putString("guide_activity", "false").commit();
        }
        if (Boolean.getBoolean("start.connectedBefore")) {
            // A launch after the phone has once reached the main screen connected to the device.
            AppSettings.getInstance().setConnectDeviceEver(true);
        }
        // The phone's user has allowed music access; two tagged songs lie in its Music folder,
        // indexed by its media store.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        // The phone has a package installer, which the user lets this app use.
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        IntentFilter apk = new IntentFilter(Intent.ACTION_VIEW);
        apk.addCategory(Intent.CATEGORY_DEFAULT);
        apk.addDataScheme("content");
        apk.addDataType("application/vnd.android.package-archive");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(installer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(installer, apk);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // and WeChat, whose pay page pays nothing.
        Phone.installWeixin(app);
        File shared = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MUSIC);
        shared.mkdirs();
        Robolectric.setupContentProvider(PhoneMusicTest.PhoneMediaStore.class, MediaStore.AUTHORITY);
        PhoneMusicTest.placeTagged(new File(shared, "harbour.mp3"), "Harbour Lights", "Delta Quay", "Night Ferries");
        PhoneMusicTest.placeTagged(new File(shared, "tidal.mp3"), "Tidal Clock", "Marsh Wren", "Low Water");
        Phone phone = Phone.nearDevice(app).near(device);
        Deque<String> steps = new ArrayDeque<>(Arrays.asList(
                System.getProperty("start.do", "btn_start").split(",")));
        // At most that long; 10 s after the last step the run ends.
        long ticks = Integer.getInteger("start.seconds", 600) * 10L;
        long after = 0;
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SplashActivity.class);
        ActivityController<? extends Activity> current = Robolectric.buildActivity(SplashActivity.class, intent).setup();
        Activity activity = current.get();
        Deque<ActivityController<? extends Activity>> back = new ArrayDeque<>();
        int still = 0;
        String lastJoin = null;
        for (long t = 0; t < ticks && after < 100; t++) {
            after = steps.isEmpty() ? after + 1 : 0;
            // A third of the app's time passes on this machine too, in which the app's requests
            // over the network go on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            drawFrame();
            Thread.sleep(30);
            String joined = phone.answerConnect();
            if (joined != null && !joined.equals(lastJoin)) {
                System.out.println("   (the phone " + joined + ")");
            }
            lastJoin = joined != null ? joined : lastJoin;
            answerPermissions(activity);
            runServices(app);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                // The permission dialog, which answerPermissions answers.
            } else if (next != null && !isOfApp(next)) {
                // Such an intent is the phone's part (an installer, a browser, WeChat, ...).
                System.out.println("   (the app asked the phone: " + next.getAction() + " "
                        + (next.getData() != null ? next.getData() : next.getType() != null ? next.getType() : next.getComponent()) + ")");
                if (next.getComponent() != null && Phone.WEIXIN.equals(next.getComponent().getPackageName())) {
                    // WeChat's pay page, where nothing is paid: WeChat answers cancelled.
                    System.out.println("   (WeChat answered: cancelled, " + Phone.weixinAnswers(app, BaseResp.ErrCode.ERR_USER_CANCEL) + ")");
                } else if (!activity.isFinishing()) {
                    // That app's screen shows over this one, and the person comes back from it.
                    ShadowActivity.IntentForResult asked = shadowOf(activity).peekNextStartedActivityForResult();
                    current.pause().stop();
                    if (asked != null && asked.intent.filterEquals(next)) {
                        shadowOf(activity).receiveResult(next, Activity.RESULT_CANCELED, null);
                    }
                    current.restart().resume();
                    report(activity);
                }
            } else if (next != null) {
                report(activity);
                ActivityController<? extends Activity> left = current.pause();
                current = open(next);
                activity = current.get();
                // As Android does: the left activity stops once the next one shows, and goes when
                // it has finished.
                if (left.get().isFinishing()) {
                    left.stop().destroy();
                } else {
                    left.stop();
                    back.push(left);
                }
                still = 0;
            } else if (activity.isFinishing() && !back.isEmpty()) {
                // Finished with nothing started: the screen below it shows again.
                report(activity);
                current.pause().stop().destroy();
                current = back.pop().restart().resume();
                activity = current.get();
                still = 0;
            } else if (++still >= 30 && !steps.isEmpty() && onScreen(activity, steps.peek())) {
                report(activity);
                String step = steps.poll().trim().replaceFirst("@\\w+Activity$", "");
                System.out.println("   > " + step + apply(activity, step));
                still = 0;
            }
        }
        report(activity);
    }

    /**
     * The services the app starts run, and its connections to them get their binders, as on a
     * phone (Robolectric runs none by itself); the ones it stops end.
     */
    @SuppressWarnings("unchecked")
    private void runServices(Application app) throws Exception {
        for (Intent stopped = shadowOf(app).getNextStoppedService(); stopped != null; stopped = shadowOf(app).getNextStoppedService()) {
            ServiceController<? extends Service> service = services.remove(stopped.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
        for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService()) {
            String name = started.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), started).create();
                services.put(name, service);
            }
            service.withIntent(started).startCommand(0, 1);
            IBinder binder = service.get().onBind(started);
            for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
                connection.onServiceConnected(started.getComponent(), binder);
            }
        }
    }

    /**
     * A frame of every window drawn, as the phone's display draws them (Robolectric draws none by
     * itself), so that scrolls and a pager's page changes run.
     */
    private void drawFrame() {
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (v.getWidth() > 0 && v.getHeight() > 0) {
                if (frame == null || frame.getWidth() < v.getWidth() || frame.getHeight() < v.getHeight()) {
                    frame = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
                }
                v.draw(new Canvas(frame));
            }
        }
    }

    /** Whether the intent names one of the app's own screens. */
    private static boolean isOfApp(Intent intent) {
        try {
            return intent.getComponent() != null && Activity.class.isAssignableFrom(Class.forName(intent.getComponent().getClassName()));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * The phone's user answers a permission request as Android would: grants what is asked (or
     * denies it, with -Dstart.denyPermissions=true), and the app gets onRequestPermissionsResult.
     */
    private void answerPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked == null || asked == answered) {
            return;
        }
        answered = asked;
        boolean deny = Boolean.getBoolean("start.denyPermissions");
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, deny ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED);
        if (!deny) {
            shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        }
        System.out.println("   (the phone " + (deny ? "denied " : "granted ") + String.join(", ", asked.requestedPermissions) + ")");
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> open(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(
                intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** Whether the step may apply now: one ending in "@NameActivity" only on that screen. */
    private static boolean onScreen(Activity activity, String step) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("@(\\w+Activity)$").matcher(step.trim());
        return !m.find() || m.group(1).equals(activity.getClass().getSimpleName());
    }

    /**
     * The activity's shown windows, the front one first: its dialogs and pop-ups, then its own.
     */
    private static List<View> windows(Activity activity) {
        List<View> out = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            Context c = root.getContext();
            while (c instanceof ContextWrapper && c != activity) {
                c = ((ContextWrapper) c).getBaseContext();
            }
            if (c == activity && root.getVisibility() == View.VISIBLE && root != activity.getWindow().getDecorView()) {
                out.add(0, root);
            }
        }
        out.add(activity.getWindow().getDecorView());
        return out;
    }

    /**
     * The shown view with that id name a person sees: in the front window that has one, the one in
     * sight among several (another page of a pager is out of sight), else the first.
     */
    private static View find(Activity activity, String idName) {
        List<Integer> id = ids(activity, idName);
        for (View root : windows(activity)) {
            List<View> shown = new ArrayList<>();
            allShownIn(root, id, shown);
            for (View v : shown) {
                if (v.getGlobalVisibleRect(new Rect())) {
                    return v;
                }
            }
            if (!shown.isEmpty()) {
                return shown.get(0);
            }
            // A modal dialog takes every touch: the windows behind it can't be reached.
            if (root.getLayoutParams() instanceof WindowManager.LayoutParams && (((WindowManager.LayoutParams) root.getLayoutParams()).flags
                    & (WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)) == 0
                    && root != activity.getWindow().getDecorView()) {
                return null;
            }
        }
        return null;
    }

    /** The ids of that name: the app's and Android's own (a list's "list"). */
    private static List<Integer> ids(Activity activity, String idName) {
        return Arrays.asList(activity.getResources().getIdentifier(idName, "id", activity.getPackageName()),
                activity.getResources().getIdentifier(idName, "id", "android"));
    }

    private static View shownIn(View v, List<Integer> id) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v.getId() != View.NO_ID && id.contains(v.getId())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = shownIn(((ViewGroup) v).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void allShownIn(View v, List<Integer> id, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v.getId() != View.NO_ID && id.contains(v.getId())) {
            out.add(v);
            return;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            allShownIn(((ViewGroup) v).getChildAt(i), id, out);
        }
    }

    /**
     * Brings the view into sight as a person scrolls to it (its scrolling parents scrolled to it);
     * whether any of it then lies inside the window.
     */
    private static boolean inSight(View v) {
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return v.getGlobalVisibleRect(new Rect());
    }

    /** Applies one step; what the screen report adds to it ("" when it was done). */
    private static String apply(Activity activity, String step) throws Exception {
        if (step.equals("BACK")) {
            // A shown dialog gets the key first.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                dialog.onBackPressed();
            } else {
                activity.onBackPressed();
            }
            return "";
        }
        if (step.startsWith("DEVICE:")) {
            String[] change = step.substring(7).split("=", 2);
            device.pushIdle(change[0], change[1]);
            return "";
        }
        if (step.startsWith("NOTIFY:")) {
            List<View> actions = notificationActions(activity);
            int n = Integer.parseInt(step.substring(7));
            if (n >= actions.size()) {
                return " (no such notification action)";
            }
            actions.get(n).performClick();
            return "";
        }
        if (step.startsWith("KEY:")) {
            return pressKey(activity, step.substring(4));
        }
        String[] typed = step.split("=", 2);
        String[] times = step.split("\\*", 2);
        String[] row = step.split(":", 2);
        String[] drag = step.split("~", 2);
        String name = typed.length == 2 ? typed[0] : times.length == 2 ? times[0] : drag.length == 2 ? drag[0] : row[0];
        View v = find(activity, name);
        if (v == null) {
            return " (not on this screen)";
        }
        if (!inSight(v)) {
            return " (off screen)";
        }
        if (typed.length == 2) {
            ((TextView) v).setText(typed[1]);
        } else if (drag.length == 2) {
            String[] by = drag[1].split("/", 2);
            drag(v, Float.parseFloat(by[0]), Float.parseFloat(by[1]));
        } else if (times.length == 2) {
            for (int i = Integer.parseInt(times[1]); i > 0; i--) {
                v.performClick();
            }
        } else if (row.length == 2) {
            String[] inRow = row[1].split("/", 2);
            int n = Integer.parseInt(inRow[0]);
            AdapterView<?> list = listIn(v);
            View item;
            if (list == null) {
                item = ((ViewGroup) v).getChildAt(n);
            } else {
                if (n < list.getFirstVisiblePosition() || n > list.getLastVisiblePosition()) {
                    list.setSelection(n);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                }
                item = list.getChildAt(n - list.getFirstVisiblePosition());
            }
            if (item == null) {
                return " (no such row)";
            }
            if (!inSight(item)) {
                return " (off screen)";
            }
            if (inRow.length == 2) {
                View child = shownIn(item, ids(activity, inRow[1]));
                if (child == null) {
                    return " (not in that row)";
                }
                child.performClick();
            } else if (list == null) {
                item.performClick();
            } else {
                list.performItemClick(item, n, list.getItemIdAtPosition(n));
            }
        } else {
            v.performClick();
        }
        return "";
    }

    /**
     * A finger put down on the middle of the view, moved by dx, dy dp in ten moves over 0.4 s and
     * lifted, as touch events given to its window, so that the views' own touch handling runs.
     */
    private static void drag(View v, float dx, float dy) {
        View root = v.getRootView();
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        float density = v.getResources().getDisplayMetrics().density;
        long down = android.os.SystemClock.uptimeMillis();
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float moved = Math.min(i, 10) / 10f;
            MotionEvent e = MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), action,
                    x + dx * density * moved, y + dy * density * moved, 0);
            root.dispatchTouchEvent(e);
            e.recycle();
            if (i > 0 && i < 11) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            }
        }
    }

    /**
     * The phone's key KEYCODE_NAME pressed (down, then up) on the front window that takes keys (a
     * dialog before the screen); "NAME*N" presses it N times 0.4 s apart, as a person presses
     * quickly.
     */
    private static String pressKey(Activity activity, String key) throws Exception {
        String[] times = key.split("\\*", 2);
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + times[0]);
        if (code == KeyEvent.KEYCODE_UNKNOWN) {
            return " (no such key)";
        }
        for (int i = times.length == 2 ? Integer.parseInt(times[1]) : 1; i > 0; i--) {
            View front = activity.getWindow().getDecorView();
            for (View root : windows(activity)) {
                if (!(root.getLayoutParams() instanceof WindowManager.LayoutParams)
                        || (((WindowManager.LayoutParams) root.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
                    front = root;
                    break;
                }
            }
            long now = android.os.SystemClock.uptimeMillis();
            front.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
            front.dispatchKeyEvent(new KeyEvent(now, now + 100, KeyEvent.ACTION_UP, code, 0));
            for (int t = 0; i > 1 && t < 4; t++) {
                // The app's requests over the network go on meanwhile.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(30);
            }
        }
        return "";
    }

    /** The controls of the app's latest notification, as the phone's notification shade shows it. */
    private static List<View> notificationActions(Activity activity) {
        List<View> out = new ArrayList<>();
        Notification n = latestNotification(activity);
        if (n != null && n.contentView != null) {
            collectClickable(notificationView(activity, n), out);
        }
        return out;
    }

    /** The notification's view as the shade lays it out, the window's width. */
    private static View notificationView(Activity activity, Notification n) {
        return laidOut(activity, n.contentView.apply(activity.getApplication(), null));
    }

    /** A view of no window laid out the window's width, as the phone shows it. */
    private static View laidOut(Activity activity, View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(activity.getWindow().getDecorView().getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        return v;
    }

    private static Notification latestNotification(Activity activity) {
        List<Notification> all = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    private static void collectClickable(View v, List<View> out) {
        if (v.hasOnClickListeners()) {
            out.add(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collectClickable(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** The list itself, or the first list inside it (a pull-to-refresh list holds one). */
    private static AdapterView<?> listIn(View v) {
        if (v instanceof AdapterView) {
            return (AdapterView<?>) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            AdapterView<?> list = listIn(((ViewGroup) v).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    private void report(Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        shown++;
        System.out.println("== screen " + shown + ": " + name + (activity.isFinishing() ? " (finishing)" : ""));
        List<View> windows = windows(activity);
        for (int i = windows.size() - 1; i >= 0; i--) {
            if (i < windows.size() - 1) {
                System.out.println("   " + (windows.get(i) == dialogDecor() ? "dialog:" : "pop-up:"));
            }
            for (String line : ScreenReport.describe(windows.get(i))) {
                System.out.println((i < windows.size() - 1 ? "     " : "   ") + line);
            }
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            Toast toast = ShadowToast.getLatestToast();
            System.out.println("   toast: " + (toast.getView() != null ? ScreenReport.describe(laidOut(activity, toast.getView()))
                    : ShadowToast.getTextOfLatestToast()));
        }
        Notification n = latestNotification(activity);
        if (n != null && n.contentView != null) {
            System.out.println("   notification: " + ScreenReport.describe(notificationView(activity, n))
                    + ", actions " + notificationActions(activity).size());
        }
        File png = ScreenReport.shoot(windows, new File(String.format("target/start/%02d-%s.png", shown, name)));
        System.out.println("   picture: " + png.getPath());
    }

    private static View dialogDecor() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }
}
