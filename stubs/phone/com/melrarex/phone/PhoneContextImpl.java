/*
 * Stand-in for the phone's service manager (part of the phone stand-in, see README): Robolectric
 * only records startService and bindService, so this shadow of ContextImpl creates the app's
 * services, delivers onStartCommand, hands onBind's binder to the connection and destroys a
 * service once it is neither started nor bound, as the system does. Tests and the phone use it
 * with @Config(shadows = PhoneContextImpl.class).
 */
package com.melrarex.phone;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Keeps one Record per running service in running, with byConnection mapping each bound connection
 * to its Record; start and bind post their work to the main looper, and destroyIfIdle destroys a
 * service only when it is neither started nor bound.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class PhoneContextImpl extends ShadowContextImpl {

    private static final class Record {
        ServiceController<? extends Service> controller;
        boolean started;
        int startId;
        final Map<Intent.FilterComparison, IBinder> binders = new HashMap<>();
        final Set<ServiceConnection> connections = new HashSet<>();
    }

    private static final Map<ComponentName, Record> running = new LinkedHashMap<>();
    private static final Map<ServiceConnection, Record> byConnection = new HashMap<>();

    @Resetter
    public static void reset() {
        running.clear();
        byConnection.clear();
    }

    /** The running instance of an app service, or null. */
    public static <T extends Service> T service(Class<T> cls) {
        Record r = running.get(new ComponentName(RuntimeEnvironment.getApplication(), cls));
        return r == null ? null : cls.cast(r.controller.get());
    }

    /** Ends the services that called stopSelf and are no longer bound; the phone calls it after each idle. */
    public static void reapStoppedServices() {
        for (Record r : new ArrayList<>(running.values())) {
            ShadowService shadow = Shadow.extract(r.controller.get());
            if (shadow.isStoppedBySelf()) {
                ReflectionHelpers.setField(shadow, "selfStopped", false);
                r.started = false;
                destroyIfIdle(r);
            }
        }
    }

    private static ComponentName resolve(Intent intent) {
        if (intent.getComponent() != null)
            return intent.getComponent();
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        return info == null ? null : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    private static Record create(ComponentName cn, Intent intent) {
        Record r = running.get(cn);
        if (r == null) {
            r = new Record();
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(cn.getClassName());
                r.controller = Robolectric.buildService(cls, intent);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("no such service " + cn, e);
            }
            running.put(cn, r);
            r.controller.create();
        }
        return r;
    }

    private static void destroyIfIdle(Record r) {
        if (!r.started && r.connections.isEmpty() && running.values().remove(r))
            r.controller.destroy();
    }

    private static void post(Runnable work) {
        new Handler(Looper.getMainLooper()).post(work);
    }

    @Implementation
    protected ComponentName startService(final Intent intent) {
        final ComponentName cn = resolve(intent);
        if (cn == null)
            return null;
        post(new Runnable() {
            public void run() {
                Record r = create(cn, intent);
                r.started = true;
                r.controller.get().onStartCommand(intent, 0, ++r.startId);
            }
        });
        return cn;
    }

    @Implementation
    protected ComponentName startForegroundService(Intent intent) {
        // Unlike Android, nothing here requires the service to call startForeground afterwards.
        return startService(intent);
    }

    @Implementation
    protected boolean stopService(Intent intent) {
        ComponentName cn = resolve(intent);
        Record r = cn == null ? null : running.get(cn);
        if (r == null)
            return false;
        r.started = false;
        destroyIfIdle(r);
        return true;
    }

    @Implementation
    protected boolean bindService(final Intent intent, final ServiceConnection conn, int flags) {
        final ComponentName cn = resolve(intent);
        if (cn == null)
            return false;
        // The flags are ignored, so the service is created even without BIND_AUTO_CREATE, which
        // Android needs before it creates one.
        post(new Runnable() {
            public void run() {
                Record r = create(cn, intent);
                Intent.FilterComparison key = new Intent.FilterComparison(intent);
                IBinder binder = r.binders.get(key);
                if (binder == null) {
                    binder = r.controller.get().onBind(intent);
                    r.binders.put(key, binder);
                }
                r.connections.add(conn);
                byConnection.put(conn, r);
                conn.onServiceConnected(cn, binder);
            }
        });
        return true;
    }

    @Implementation
    protected boolean bindService(Intent intent, int flags, Executor executor, ServiceConnection conn) {
        // The executor is ignored: callbacks run on the main looper rather than on the given
        // executor, as Android does.
        return bindService(intent, conn, flags);
    }

    @Implementation
    protected void unbindService(ServiceConnection conn) {
        // An unknown connection is ignored here, whereas Android throws IllegalArgumentException.
        Record r = byConnection.remove(conn);
        if (r == null)
            return;
        r.connections.remove(conn);
        if (r.connections.isEmpty())
            r.controller.get().onUnbind(new Intent());
        destroyIfIdle(r);
    }
}
