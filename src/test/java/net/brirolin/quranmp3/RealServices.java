/*
 * Runs real service instances inside Robolectric tests. A registry keyed by class name holds one
 * created instance per service class. bind() empties that registry and registers the AudioService
 * and AudioCacheService binders for bindService, while pump() drains the queue of started intents
 * into onStartCommand on those same instances. Tests call bind() before building an activity so
 * that its binds connect, then call pump() whenever the code under test has called startService.
 */
package net.brirolin.quranmp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric records startService and hands a bound client a null binder; this runs the real services
 * instead: bind() creates them and answers binds with their binders, pump() delivers the started intents.
 */
final class RealServices {

    /**
     * Keyed by class name, so a service class has at most one live instance until bind() clears
     * the map; get(), bind() and pump() all reach that same object.
     */
    private static final Map<String, Service> running = new HashMap<>();

    private RealServices() {
    }

    /**
     * Returns the cached instance, or creates one through onCreate only; onStartCommand is never
     * called here, because pump() supplies the starts.
     */
    static <T extends Service> T get(Class<T> cls) {
        Service service = running.get(cls.getName());
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            running.put(cls.getName(), service);
        }
        return cls.cast(service);
    }

    /** Binds to AudioService answer with the real AudioService, binds to the cache with AudioCacheService. */
    static void bind() {
        // Clearing first drops instances left by an earlier test, so every bind answers with a
        // freshly created service.
        running.clear();
        Application app = RuntimeEnvironment.getApplication();
        ComponentName audio = new ComponentName(app, AudioService.class);
        // Registered by component name, so any bind intent naming AudioService receives this
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindService(audio,
                get(AudioService.class).onBind(new Intent().setComponent(audio)));
        Intent cacheIntent = new Intent("net.brirolin.quranmp3.AudioCache.action.START", null, app, AudioCacheService.class);
        // The cache binder is matched on the whole intent, so only binds with this action and
        // component get it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                cacheIntent.getComponent(), get(AudioCacheService.class).onBind(cacheIntent));
    }

    /** Statics outlive a test as they outlive a process: clears the broadcast manager and the cache registry. */
    static void freshProcess() throws ReflectiveOperationException {
        // Nulling the singleton makes the next getInstance build a new manager with none of the
        // receivers registered by earlier tests.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Passing null for each cache name drops whatever an earlier test registered under it.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Podcast37168_cache.dat", null);
    }

    /** The screen's list, laid out on a 1080x1920 screen so that its visible rows exist. */
    static RecyclerView rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Without an explicit measure and layout the list has no child views, so getChildAt would
        // return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** Delivers every intent passed to startService so far to its service, then runs the main looper. */
    static void pump() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // A delivered start may itself call startService, so the loop runs until the queue is
        // empty and idles the looper between deliveries.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Service service = get(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
                // Every delivery uses flags 0 and start id 1.
                service.onStartCommand(intent, 0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Idles even when nothing was started, so work already posted to the main thread still
        // runs.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
