/*
 * Stand-in for the phone itself (see README): boots the app under Robolectric and plays the
 * system's part. It launches the activities the app starts and keeps their back stack (results,
 * REORDER_TO_FRONT, CLEAR_TOP), lets PhoneContextImpl run the services, fires alarms when they fall
 * due, taps notifications, broadcasts screen off/on and connectivity, feeds sensor events, answers
 * an image pick from the MediaStore, and acts out a person's steps on the screen (see step()).
 */
package com.melrarex.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class Device {

    /** One activity of the back stack, with the request it answers. */
    private static final class Entry {
        ActivityController<? extends Activity> controller;
        Activity caller;
        int requestCode = -1;

        Activity activity() {
            return controller.get();
        }
    }

    private static final List<Entry> stack = new ArrayList<>();
    private static final List<Throwable> thrown = new ArrayList<>();
    private static Entry pickCaller;
    private static final java.util.Map<ShadowAlarmManager.ScheduledAlarm, Long> alarmsDue = new java.util.IdentityHashMap<>();
    private static int toastsSeen;
    private static PrintStream out = System.out;
    private static final File shots = new File("target/phone");

    private Device() {
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-ins, the sensors and the network, then launches the launcher activity. */
    public static void boot(PrintStream log) {
        out = log;
        stack.clear();
        thrown.clear();
        PhoneContextImpl.reset();
        // no leak reports: the app's providers keep their databases open for the process's life
        dalvik.system.CloseGuard.setEnabled(false);
        pickCaller = null;
        alarmsDue.clear();
        toastsSeen = 0;
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                synchronized (thrown) {
                    thrown.add(e);
                }
            }
        });
        try {
            Server.start();
            Services.registerAll();
        } catch (IOException e) {
            throw new IllegalStateException("the server stand-in needs 127.0.0.1:80", e);
        }
        DeviceContent.install();
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5f);
        shadowOf(sensors).addSensor(proximity);
        network("wifi");
        launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    /**
     * Waits (up to 20 s) until the library scan and the artwork fetch are over, letting what they
     * post run while the app is there. Tests call it at their end, so no background work of one
     * test reaches the next.
     */
    public static void shutdown() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            com.melrarex.music.FusionService scan = PhoneContextImpl.service(com.melrarex.music.FusionService.class);
            run(0);
            if (scan == null || !(scan.isExtrasUpdateRunning() || scan.isFetchAllRunning()))
                break;
            Thread.sleep(100);
        }
        run(0);
    }

    /** The activity in front, or null. */
    public static Activity foreground() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity();
    }

    /** Starts an activity as the launcher does. */
    public static void launch(Intent intent) {
        app().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        settle();
    }

    /**
     * Lets millis of the phone's time pass on the main looper (0: runs what is due now). A phone
     * draws a frame every 16 ms: work that keeps posting itself at once (a fling) runs a round a
     * frame while the clock moves on a frame, so it settles as it would on a phone. After 10 s of
     * such frames the phone stops waiting for it.
     */
    private static void run(long millis) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + millis;
        // After 625 busy frames of 16 ms (10 s of phone time), this loop returns with tasks still
        // queued, whereas a phone's main looper would keep running them.
        for (int busy = 0; busy < 625; ) {
            for (int task = 0; task < 100 && !main.isIdle(); task++)
                main.runOneTask();
            long now = SystemClock.uptimeMillis(), next = main.getNextScheduledTaskTime().toMillis();
            if (!main.isIdle()) {
                busy++;
                ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            } else if (now < end) {
                ShadowSystemClock.advanceBy(Duration.ofMillis((next > now && next < end ? next : end) - now));
            } else {
                return;
            }
        }
    }

    /** Lets the main looper run until the app is still: started activities shown, finished ones gone. */
    public static void settle() {
        for (int round = 0; round < 50; round++) {
            try {
                run(0);
            } catch (Throwable e) {
                thrown.add(e);
            }
            PhoneContextImpl.reapStoppedServices();
            boolean changed = false;
            try {
                changed = startActivities() | finishActivities();
            } catch (Throwable e) {
                thrown.add(e);
            }
            if (!changed)
                break;
        }
        focusFront();
    }

    /** Only the front activity's window has the focus (text boxes show their drop-downs only then). */
    private static void focusFront() {
        for (int i = 0; i < stack.size(); i++) {
            Entry e = stack.get(i);
            boolean front = i == stack.size() - 1;
            try {
                if (e.activity().hasWindowFocus() != front)
                    e.controller.windowFocusChanged(front);
            } catch (Throwable t) {
                thrown.add(t);
            }
        }
    }

    private static boolean startActivities() {
        ShadowInstrumentation instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        boolean changed = false;
        ShadowActivity.IntentForResult next;
        while ((next = ReflectionHelpers.callInstanceMethod(instrumentation, "getNextStartedActivityForResult")) != null) {
            ReflectionHelpers.callInstanceMethod(instrumentation, "getNextStartedActivity");
            start(next.intent, next.requestCode);
            changed = true;
        }
        return changed;
    }

    private static void start(Intent intent, int requestCode) {
        Entry top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        // An image pick opens no gallery here. The caller and request code wait in pickCaller
        // until a 'pick N' step answers, while on Android a picker activity would take the screen.
        if (Intent.ACTION_PICK.equals(intent.getAction())) {
            pickCaller = new Entry();
            pickCaller.controller = top.controller;
            pickCaller.requestCode = requestCode;
            out.println("  the gallery asks for a picture: answer with 'pick N'");
            return;
        }
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            ActivityInfo info = intent.resolveActivityInfo(app().getPackageManager(), 0);
            if (info != null && info.packageName.equals(app().getPackageName()))
                cn = new ComponentName(info.packageName, info.name);
        }
        // An intent that no activity of this app takes is only printed. On Android, startActivity
        // would open another app's activity or throw ActivityNotFoundException.
        if (cn == null || !cn.getPackageName().equals(app().getPackageName())) {
            out.println("  no app on this phone opens " + intent);
            return;
        }
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            out.println("  no activity " + cn.getClassName());
            return;
        }
        int flags = intent.getFlags();
        Entry existing = null;
        for (Entry e : stack)
            if (e.activity().getClass() == cls && !e.activity().isFinishing())
                existing = e;
        // Only the intent's flags are read, not the manifest's launch modes, and the match is the
        // topmost unfinished instance of that class. With CLEAR_TOP alone, that instance is kept
        // and gets onNewIntent, whereas Android finishes and recreates a standard-mode activity
        // unless SINGLE_TOP is also set.
        if (existing != null && (flags & (Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP)) != 0
                && ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) == 0 || existing == top
                || (flags & (Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP)) != 0)) {
            if (existing != top) {
                top.controller.pause();
                if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                    for (int i = stack.size() - 1; stack.get(i) != existing; i--)
                        stack.remove(i).controller.stop().destroy();
                } else {
                    stack.remove(existing);
                    stack.add(existing);
                    top.controller.stop();
                }
                existing.controller.newIntent(intent).restart().resume().topActivityResumed(true);
            } else {
                existing.controller.pause().newIntent(intent).resume().topActivityResumed(true);
            }
            return;
        }
        Entry entry = new Entry();
        entry.caller = top == null ? null : top.activity();
        entry.requestCode = requestCode;
        if (top != null)
            top.controller.pause();
        entry.controller = Robolectric.buildActivity(cls, intent);
        stack.add(entry);
        entry.controller.setup();
        if (top != null && !entry.activity().isFinishing())
            top.controller.stop();
    }

    private static boolean finishActivities() {
        boolean changed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry e = stack.get(i);
            if (!e.activity().isFinishing())
                continue;
            changed = true;
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            ShadowActivity shadow = shadowOf(e.activity());
            if (e.caller != null && e.requestCode >= 0)
                shadowOf(e.caller).callOnActivityResult(e.requestCode, shadow.getResultCode(), shadow.getResultIntent());
            if (wasTop) {
                e.controller.pause();
                if (!stack.isEmpty())
                    stack.get(stack.size() - 1).controller.restart().resume().topActivityResumed(true);
            }
            e.controller.stop().destroy();
        }
        return changed;
    }

    // ---- what is on the screen ----

    /** The shown windows, bottom first: the front activity's, then its dialogs and pop-ups. */
    @SuppressWarnings("unchecked")
    public static List<View> windows() {
        List<View> shown = new ArrayList<>();
        Activity top = foreground();
        if (top == null)
            return shown;
        shown.add(top.getWindow().getDecorView());
        Object global = ReflectionHelpers.callStaticMethod(
                ReflectionHelpers.loadClass(Device.class.getClassLoader(), "android.view.WindowManagerGlobal"), "getInstance");
        List<View> views = new ArrayList<>((List<View>) ReflectionHelpers.getField(global, "mViews"));
        List<WindowManager.LayoutParams> params = new ArrayList<>(
                (List<WindowManager.LayoutParams>) ReflectionHelpers.getField(global, "mParams"));
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i);
            if (params.get(i).type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION
                    && v.getVisibility() == View.VISIBLE && v.isAttachedToWindow()
                    && v.getContext() instanceof android.view.ContextThemeWrapper)
                shown.add(v);
        }
        return shown;
    }

    /** The texts a person sees, front window last. */
    public static List<String> texts() {
        Set<String> found = new LinkedHashSet<>();
        for (View w : windows())
            collectTexts(w, found);
        return new ArrayList<>(found);
    }

    private static void collectTexts(View v, Set<String> found) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new android.graphics.Rect()))
            return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0)
                found.add(t.toString().trim().replace('\n', ' '));
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collectTexts(((ViewGroup) v).getChildAt(i), found);
    }

    /** Like find(text), but scrolls the front window's lists through, as a person would, until the text shows. */
    public static View findScrolling(String text) {
        View v = find(text);
        List<View> w = windows();
        List<android.widget.AbsListView> lists = new ArrayList<>();
        collectLists(w.get(w.size() - 1), lists);
        for (android.widget.AbsListView list : lists) {
            for (int pos = 0; v == null && pos < list.getCount(); pos++) {
                list.setSelection(pos);
                run(0);
                list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
                list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
                v = find(text);
            }
        }
        return v;
    }

    private static void collectLists(View v, List<android.widget.AbsListView> lists) {
        if (!v.isShown())
            return;
        if (v instanceof android.widget.AbsListView)
            lists.add((android.widget.AbsListView) v);
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collectLists(((ViewGroup) v).getChildAt(i), lists);
    }

    /** The shown view whose text or description is the given one (exactly, else as a part), front window first. */
    public static View find(String text) {
        List<View> w = windows();
        for (int pass = 0; pass < 2; pass++)
            for (int i = w.size() - 1; i >= 0; i--) {
                View v = find(w.get(i), text.trim().toLowerCase(), pass == 1);
                if (v != null)
                    return v;
            }
        return null;
    }

    private static View find(View v, String text, boolean part) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new android.graphics.Rect()))
            return null;
        CharSequence t = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
        if (t != null) {
            String s = t.toString().trim().toLowerCase();
            if (s.length() > 0 && (part ? s.contains(text) : s.equals(text)))
                return v;
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text, part);
                if (f != null)
                    return f;
            }
        return null;
    }

    /** The options menu of the front activity, as the menu key would show it. */
    public static Menu optionsMenu() {
        Activity top = foreground();
        // A fresh menu is built and onCreatePanelMenu runs on every call, so nothing set on an
        // earlier menu is kept. Android creates the options menu once and only prepares it again
        // before each showing.
        Class<?> builder = ReflectionHelpers.loadClass(Device.class.getClassLoader(), "com.android.internal.view.menu.MenuBuilder");
        Menu menu = (Menu) ReflectionHelpers.callConstructor(builder, ClassParameter.from(Context.class, top));
        top.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        top.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    private static MenuItem menuItem(String text) {
        Menu menu = optionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && item.getTitle() != null && item.getTitle().toString().equalsIgnoreCase(text.trim()))
                return item;
        }
        return null;
    }

    // ---- the steps ----

    /** Acts out one step of a script (see README), then prints what the screen shows. */
    public static void step(String line) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#"))
            return;
        out.println("> " + line);
        String[] words = line.split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : "";
        try {
            switch (words[0]) {
                case "tap": tap(arg, false); break;
                case "longtap": tap(arg, true); break;
                case "type": type(arg); break;
                case "key": key(arg); break;
                case "swipe": swipe(arg); break;
                case "rotate": rotate(); break;
                case "wait": pass(Double.parseDouble(arg)); break;
                case "shot": shot(arg); break;
                case "notification": notification(arg); break;
                case "screenoff": screen(false); break;
                case "screenon": screen(true); break;
                case "network": network(arg); break;
                case "sensor": sensor(arg); break;
                case "pick": pick(Integer.parseInt(arg)); break;
                default: out.println("  unknown step");
            }
        } catch (Throwable e) {
            thrown.add(e);
        }
        settle();
        report();
    }

    private static void report() {
        Activity top = foreground();
        out.println("  activity: " + (top == null ? "none" : top.getClass().getSimpleName()));
        if (top != null)
            out.println("  texts: " + String.join(" | ", texts()));
        List<Toast> toasts = shadowOf(app()).getShownToasts();
        for (int i = toastsSeen; i < toasts.size(); i++)
            out.println("  toast: " + toastText(toasts.get(i)));
        toastsSeen = toasts.size();
        synchronized (thrown) {
            for (Throwable e : thrown) {
                out.println("  exception: " + e);
                for (StackTraceElement s : e.getStackTrace())
                    if (s.getClassName().startsWith("com.melrarex.")) {
                        out.println("    at " + s);
                        break;
                    }
            }
            thrown.clear();
        }
    }

    private static String toastText(Toast toast) {
        CharSequence text = shadowOf(toast).getTextOfLatestToast();
        return String.valueOf(text);
    }

    private static void tap(String text, boolean longPress) {
        View v = findScrolling(text);
        if (v == null) {
            MenuItem item = longPress ? null : menuItem(text);
            if (item != null)
                foreground().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
            else
                out.println("  nothing shows '" + text + "'");
            return;
        }
        for (View c = v; ; c = (View) c.getParent()) {
            ViewParent parent = c.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(c);
                long id = list.getAdapter().getItemId(position);
                if (!longPress)
                    list.performItemClick(c, position, id);
                else if (list.getOnItemLongClickListener() != null)
                    list.getOnItemLongClickListener().onItemLongClick(list, c, position, id);
                else
                    list.showContextMenuForChild(c);
                return;
            }
            if (longPress ? c.isLongClickable() : (c.isClickable() || c instanceof Checkable)) {
                if (longPress)
                    c.performLongClick();
                else
                    c.performClick();
                return;
            }
            if (!(parent instanceof View)) {
                if (longPress)
                    v.performLongClick();
                else
                    v.performClick();
                return;
            }
        }
    }

    private static void type(String arg) {
        String[] parts = arg.split("\\s+", 2);
        Activity top = foreground();
        int id = top.getResources().getIdentifier(parts[0], "id", top.getPackageName());
        if (id == 0)
            id = top.getResources().getIdentifier(parts[0], "id", "android");
        List<View> w = windows();
        boolean focused = parts[0].equals("-");
        for (int i = w.size() - 1; i >= 0; i--) {
            // "-": the text box with the focus, else the first one, of the window typing goes to
            View v = focused ? textBox(focusedWindow()) : id == 0 ? null : w.get(i).findViewById(id);
            if (v instanceof RatingBar && v.isShown()) {
                // a finger taps the bar a quarter star short of where the given stars end (a rating
                // bar rounds a touch up to the star it is on)
                RatingBar bar = (RatingBar) v;
                float stars = Float.parseFloat(parts.length > 1 ? parts[1] : "0");
                float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight())
                        * Math.max(0f, stars - 0.25f) / bar.getNumStars();
                float y = bar.getHeight() / 2f;
                long down = SystemClock.uptimeMillis();
                bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
                bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
                return;
            }
            if (v instanceof EditText && v.isShown()) {
                v.requestFocus();
                ((EditText) v).setText(parts.length > 1 ? parts[1] : "");
                ((EditText) v).setSelection(((EditText) v).getText().length());
                return;
            }
        }
        out.println("  no text box '" + parts[0] + "'");
    }

    private static View textBox(View window) {
        View focus = window.findFocus();
        return focus instanceof EditText ? focus : firstTextBox(window);
    }

    private static View firstTextBox(View v) {
        if (v instanceof EditText && v.isShown())
            return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View box = firstTextBox(((ViewGroup) v).getChildAt(i));
            if (box != null)
                return box;
        }
        return null;
    }

    private static void key(String name) {
        int code;
        switch (name) {
            case "back": code = KeyEvent.KEYCODE_BACK; break;
            case "menu": code = KeyEvent.KEYCODE_MENU; break;
            case "search": code = KeyEvent.KEYCODE_SEARCH; break;
            case "enter": code = KeyEvent.KEYCODE_ENTER; break;
            default: out.println("  no key " + name); return;
        }
        // The menu key only prints the visible titles. No menu window opens; an item is chosen by
        // a 'tap' step naming its title.
        if (code == KeyEvent.KEYCODE_MENU) {
            Menu menu = optionsMenu();
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < menu.size(); i++)
                if (menu.getItem(i).isVisible())
                    titles.add(String.valueOf(menu.getItem(i).getTitle()));
            out.println("  menu: " + String.join(" | ", titles));
            return;
        }
        List<View> w = windows();
        if (code == KeyEvent.KEYCODE_SEARCH && w.size() == 1) {
            // the system's search key handling ends in the front activity's onSearchRequested
            foreground().onSearchRequested();
            return;
        }
        View target = focusedWindow();
        View focus = target.findFocus();
        if (code == KeyEvent.KEYCODE_ENTER && focus instanceof TextView && focus.onCheckIsTextEditor()) {
            // the keyboard's enter key is the text box's action; a box whose action is not taken sends Enter itself
            ((TextView) focus).onEditorAction(((TextView) focus).getImeOptions() & android.view.inputmethod.EditorInfo.IME_MASK_ACTION);
            return;
        }
        long now = SystemClock.uptimeMillis();
        target.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        target.dispatchKeyEvent(new KeyEvent(now, now + 50, KeyEvent.ACTION_UP, code, 0));
    }

    /** The window that keys and typing go to: the front one that takes focus (a drop-down list does not). */
    private static View focusedWindow() {
        List<View> w = windows();
        for (int i = w.size() - 1; i > 0; i--)
            if ((((WindowManager.LayoutParams) w.get(i).getLayoutParams()).flags
                    & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0)
                return w.get(i);
        return w.get(0);
    }

    private static void swipe(String direction) {
        List<View> w = windows();
        View root = w.get(w.size() - 1);
        float width = root.getWidth(), y = root.getHeight() / 2f;
        float from = direction.equals("left") ? width * 0.85f : width * 0.15f;
        float to = direction.equals("left") ? width * 0.15f : width * 0.85f;
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            run(15);
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    from + (to - from) * i / 10f, y, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, to, y, 0));
    }

    private static void rotate() {
        boolean land = app().getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
        if (stack.isEmpty())
            return;
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1).controller;
        Activity before = top.get();
        top.configurationChange(app().getResources().getConfiguration());
        if (top.get() != before)
            top.visible();
    }

    /** Lets time pass: the main looper, background threads and alarms. */
    public static void pass(double seconds) throws InterruptedException {
        long steps = Math.max(1, Math.round(seconds * 4));
        for (long i = 0; i < steps; i++) {
            // the app's threads get real time for the first seconds; after that time runs fast
            Thread.sleep(i < 20 ? 100 : 5);
            try {
                run(250);
            } catch (Throwable e) {
                thrown.add(e);
            }
            fireAlarms();
            settle();
        }
    }

    /**
     * Fires the alarms that fall due. The app reads the real wall clock, while 'wait' moves
     * Robolectric's clock, so a wall-clock alarm falls due once as much of Robolectric's time has
     * passed since the phone first saw it as it was set ahead of the real clock.
     */
    private static void fireAlarms() {
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager shadow = shadowOf(alarms);
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(shadow.getScheduledAlarms())) {
            boolean wall = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
            Long due = alarmsDue.get(alarm);
            if (due == null) {
                // For example, an RTC alarm set 60,000 ms past the real clock falls due once
                // elapsedRealtime is 60,000 ms past where it stood when the alarm was first seen.
                // Android compares the trigger time with the wall clock itself.
                due = wall ? SystemClock.elapsedRealtime() + alarm.triggerAtTime - System.currentTimeMillis()
                        : alarm.triggerAtTime;
                alarmsDue.put(alarm, due);
            }
            // Alarms with no PendingIntent are skipped here, whereas Android would call their
            // listener. Alarms also fire only while 'wait' steps pass time.
            if (due <= SystemClock.elapsedRealtime() && alarm.operation != null) {
                alarmsDue.remove(alarm);
                alarms.cancel(alarm.operation);
                if (alarm.interval > 0)
                    alarms.setRepeating(alarm.type, alarm.triggerAtTime + alarm.interval, alarm.interval, alarm.operation);
                try {
                    alarm.operation.send();
                } catch (Exception e) {
                    thrown.add(e);
                }
            }
        }
    }

    /** Saves a picture of the screen, dialogs and pop-ups included, as target/phone/NAME.png. */
    public static File shot(String name) throws IOException {
        List<View> w = windows();
        if (w.isEmpty())
            return null;
        View base = w.get(0);
        int width = Math.max(1, base.getWidth()), height = Math.max(1, base.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        base.draw(canvas);
        for (int i = 1; i < w.size(); i++) {
            View v = w.get(i);
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
            canvas.save();
            if (lp.type == WindowManager.LayoutParams.TYPE_APPLICATION) {
                canvas.drawColor(0x99000000);
                canvas.translate((width - v.getWidth()) / 2f, (height - v.getHeight()) / 2f);
            } else {
                canvas.translate(lp.x, lp.y);
            }
            v.draw(canvas);
            canvas.restore();
        }
        // A toast is drawn as a plain grey box with white text at 85% of the height, not as the
        // toast's own view as a phone shows it.
        Toast toast = ShadowToastLatest.latest(toastsSeen);
        if (toast != null) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTextSize(14 * base.getResources().getDisplayMetrics().density);
            String text = toastText(toast);
            float tw = paint.measureText(text), pad = paint.getTextSize() / 2;
            paint.setColor(0xE0303030);
            canvas.drawRect((width - tw) / 2 - pad, height * 0.85f - paint.getTextSize() - pad,
                    (width + tw) / 2 + pad, height * 0.85f + pad, paint);
            paint.setColor(Color.WHITE);
            canvas.drawText(text, (width - tw) / 2, height * 0.85f, paint);
        }
        shots.mkdirs();
        File file = new File(shots, name + ".png");
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        out.println("  screenshot: " + file.getPath());
        return file;
    }

    /** The toast shown since the last report, if any. */
    private static final class ShadowToastLatest {
        static Toast latest(int seen) {
            List<Toast> toasts = shadowOf(app()).getShownToasts();
            return toasts.size() > seen ? toasts.get(toasts.size() - 1) : null;
        }
    }

    /** Taps the notification whose title or text holds the given text. */
    public static void notification(String text) throws Exception {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            String shown = n.extras.getCharSequence(Notification.EXTRA_TITLE) + " "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " " + n.tickerText;
            if (shown.toLowerCase().contains(text.toLowerCase().trim()) && n.contentIntent != null) {
                // The notification stays posted after the tap, even with FLAG_AUTO_CANCEL, which
                // on Android would remove it.
                n.contentIntent.send();
                return;
            }
        }
        out.println("  no notification shows '" + text + "'");
    }

    public static void screen(boolean on) {
        PowerManager power = (PowerManager) app().getSystemService(Context.POWER_SERVICE);
        // Only the interactive state and the broadcast change. The front activity is not paused or
        // stopped as on a phone when the screen turns off.
        shadowOf(power).setIsInteractive(on);
        app().sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
    }

    /** Switches the network to wifi, mobile or off, and broadcasts the change. */
    @SuppressWarnings("deprecation")
    public static void network(String kind) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        boolean isWifi = kind.equals("wifi"), isMobile = kind.equals("mobile");
        NetworkInfo wifiInfo = ShadowNetworkInfo.newInstance(isWifi ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, isWifi);
        NetworkInfo mobileInfo = ShadowNetworkInfo.newInstance(isMobile ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, isMobile);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiInfo);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileInfo);
        shadowOf(cm).setActiveNetworkInfo(isWifi ? wifiInfo : isMobile ? mobileInfo : null);
        wifi.setWifiEnabled(isWifi);
        // The broadcast carries only the network type or the no-connectivity flag; a phone's also
        // carries the NetworkInfo extra.
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        if (!isWifi && !isMobile)
            change.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
        else
            change.putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, isWifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE);
        app().sendStickyBroadcast(change);
    }

    /** Feeds the sensors a shake (accelerometer) or a wave over the phone (proximity). */
    public static void sensor(String kind) {
        SensorManager sm = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (kind.equals("shake")) {
            // Each reading is sent straight to the registered listeners, whatever rate they asked
            // for: twelve readings 100 ms apart, swinging ±3 g on x and y with 1 g on z.
            for (int i = 0; i < 12; i++) {
                float swing = (i % 2 == 0 ? 1 : -1) * 3 * SensorManager.GRAVITY_EARTH;
                sensorEvent(sm, accelerometer, swing, -swing, SensorManager.GRAVITY_EARTH);
                run(100);
            }
        } else {
            // a hand passes over the phone lying flat: covered for 0.4 s
            Sensor proximity = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            sensorEvent(sm, accelerometer, 0f, 0f, SensorManager.GRAVITY_EARTH);
            sensorEvent(sm, proximity, 0f, 0f, 0f);
            run(400);
            // "Far" is the maximum range of 5 that boot gave the proximity sensor, so a listener
            // comparing with getMaximumRange sees the hand leave.
            sensorEvent(sm, proximity, proximity.getMaximumRange(), 0f, 0f);
        }
    }

    private static void sensorEvent(SensorManager sm, Sensor sensor, float x, float y, float z) {
        SensorEvent event = ReflectionHelpers.callConstructor(SensorEvent.class, ClassParameter.from(int.class, 3));
        event.sensor = sensor;
        event.accuracy = SensorManager.SENSOR_STATUS_ACCURACY_HIGH;
        event.timestamp = SystemClock.elapsedRealtimeNanos();
        event.values[0] = x;
        event.values[1] = y;
        event.values[2] = z;
        shadowOf(sm).sendSensorEventToListeners(event, sensor);
    }

    /** Answers the pending image pick with the Nth picture (from 1) of the MediaStore. */
    public static void pick(int n) {
        if (pickCaller == null) {
            out.println("  nothing asks for a picture");
            return;
        }
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Intent data = null;
        try (Cursor c = app().getContentResolver().query(images, new String[] { MediaStore.Images.Media._ID }, null, null,
                MediaStore.Images.Media._ID)) {
            if (c != null && c.moveToPosition(n - 1))
                data = new Intent().setData(ContentUris.withAppendedId(images, c.getLong(0)));
        }
        Entry caller = pickCaller;
        pickCaller = null;
        if (data == null)
            out.println("  the gallery has no picture " + n);
        shadowOf(caller.activity()).callOnActivityResult(caller.requestCode,
                data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    }

}
