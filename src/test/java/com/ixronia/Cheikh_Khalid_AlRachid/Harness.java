/*
 * Stands in for the Android system under Robolectric. Each pump round idles the main looper, hands
 * queued started intents to onStartCommand with rising start ids, destroys stopped services and
 * services that stopped themselves, builds newly started activities and finishes those that are
 * finishing. Services live in a map keyed by class name and are created on first start or bind;
 * activities live in a stack whose last entry is the top screen. settle, await and advance repeat
 * pump rounds with short real sleeps so background threads can finish, and advance also runs the
 * fake clock in half-second steps. The constructor resets the app's static state, starts
 * PodcastHost, and installs the decoder and WiFi, so each test needs a new Harness.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import podcasthost.PodcastHost;

/**
 * Host harness: does the Android system's part that Robolectric leaves out, and no more. It creates
 * the service an intent names, hands started intents to onStartCommand, answers bindService with
 * the service's own onBind binder, starts recorded activities, idles the main looper and waits for
 * background work. It also plays the phone's decoder for ShadowMediaPlayer and sets the network.
 */
public final class Harness {
    /** Duration the decoder reports for every playable source. */
    public static final int MEDIA_DURATION_MS = 60_000;

    /**
     * The Robolectric application; intents started through it are picked up by pump.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name; the linked order is creation order, which the stop sweep in pump
     * follows.
     */
    private final Map<String, Service> services = new LinkedHashMap<>();
    /**
     * The start id of each service's latest start command, matched against the id given to
     * stopSelf.
     */
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    /**
     * Services ever bound; the stopSelf sweep never destroys these, as nothing removes a name from
     * this list.
     */
    private final List<String> bound = new ArrayList<>();
    /**
     * Activity stack: the last entry is the top screen, which top() returns.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * Shared by all services, so ids only rise.
     */
    private int startId;

    public Harness() throws java.io.IOException {
        // Each test starts like a new process: the app's statics hold nothing yet.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "sCacheMaps", null);
        ReflectionHelpers.setStaticField(AudioService.class, "instance", null);
        ReflectionHelpers.setStaticField(Podcast32594_PlaylistManager.class, "currentPlaylist", null);
        ReflectionHelpers.setStaticField(Podcast32595_PlaylistManager.class, "loadedPlaylist", null);
        // Starts the local podcast host, which serves the feeds and episodes that the tests
        // download and the decoder checks.
        PodcastHost.start();
        ShadowMediaPlayer.setMediaInfoProvider(Harness::decode);
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // Marks external storage as mounted for code that checks it.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        // The instrumentation's bind data map becomes a BindAnswers, whose getOrDefault builds the
        // connection data for a bound component.
        ReflectionHelpers.setField(instrumentation, "serviceConnectionDataForIntent", new BindAnswers());
    }

    /**
     * The phone's decoder: a source plays when it can be read, and fails otherwise. The failure
     * comes 1 ms into playback, as ShadowMediaPlayer fires only events after the start position.
     */
    private static ShadowMediaPlayer.MediaInfo decode(DataSource source) {
        // Every source gets the same MEDIA_DURATION_MS length; a failure is added below only for
        // sources that cannot be read.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 0);
        // The data source's private field holds the path or uri string set on the player.
        String name = ReflectionHelpers.getField(source, "dataSource");
        if (name.startsWith("http")) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(name).openConnection();
                // A HEAD request checks the uri without fetching the body; any code other than
                // 200, or any exception, schedules the error.
                connection.setRequestMethod("HEAD");
                if (connection.getResponseCode() != 200) {
                    info.scheduleErrorAtOffset(1, 1, -1004);
                }
                connection.disconnect();
            } catch (Exception e) {
                info.scheduleErrorAtOffset(1, 1, -1004);
            }
        } else if (name.startsWith("/") && !new java.io.File(name).isFile()) {
            info.scheduleErrorAtOffset(1, 1, -1004);
        }
        return info;
    }

    /** Puts the phone on a network of the given ConnectivityManager type, or offline for -1. */
    public void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type leaves no active network, which reads as offline; any other type reports
        // a connected network.
        NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /** Answers bindService with the named service's own binder, creating the service if needed. */
    @SuppressWarnings("unchecked")
    private static final Class<Object> WRAPPER = (Class<Object>) ReflectionHelpers.loadClass(Harness.class.getClassLoader(),
            "org.robolectric.shadows.ShadowInstrumentation$ServiceConnectionDataWrapper");

    private final class BindAnswers extends HashMap<Intent.FilterComparison, Object> {
        @Override
        public Object getOrDefault(Object key, Object fallback) {
            Intent intent = ((Intent.FilterComparison) key).getIntent();
            // An implicit intent names no class, so the map's own fallback is returned.
            if (intent.getComponent() == null) {
                return fallback;
            }
            Service service = service(intent.getComponent().getClassName());
            // The name is added only once, and pump then never destroys this service on stopSelf.
            if (!bound.contains(intent.getComponent().getClassName())) {
                bound.add(intent.getComponent().getClassName());
            }
            // The wrapper pairs the component with the binder that the service's onBind returns
            // for this very intent.
            return ReflectionHelpers.callConstructor(WRAPPER,
                    ReflectionHelpers.ClassParameter.from(ComponentName.class, intent.getComponent()),
                    ReflectionHelpers.ClassParameter.from(android.os.IBinder.class, service.onBind(intent)));
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        // Returns null for a service not created yet; nothing is created here.
        return (T) services.get(type.getName());
    }

    private Service service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                Class<? extends Service> type = Class.forName(className).asSubclass(Service.class);
                // create() runs onCreate once; later starts and binds reuse the same object until
                // destroy removes it.
                service = Robolectric.buildService(type).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, service);
        }
        return service;
    }

    /** Starts the activity as the launcher would, and lets it settle. */
    public <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume; the previous top screen is
        // not paused here.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        settle();
        return controller.get();
    }

    /** The screen on top. */
    public Activity top() {
        return activities.get(activities.size() - 1).get();
    }

    /** Closes the top screen through its whole lifecycle. */
    public void finishTop() {
        // The removed screen runs through pause, stop and destroy, and the one beneath is
        // restarted and resumed, as when returning to it.
        ActivityController<? extends Activity> controller = activities.remove(activities.size() - 1);
        controller.pause().stop().destroy();
        if (!activities.isEmpty()) {
            activities.get(activities.size() - 1).restart().resume();
        }
        settle();
    }

    /** One round of system work; true when anything happened. */
    private boolean pump() {
        boolean worked = false;
        // Idling first runs posted main-thread work, which may start services or activities to
        // handle in this round.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // Each start command gets the next shared id, stored so that a later stopSelf(id) can
            // be matched.
            lastStartIds.put(name, ++startId);
            service(name).onStartCommand(intent, 0, startId);
            worked = true;
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            destroy(intent.getComponent().getClassName());
            worked = true;
        }
        // Copying the keys lets destroy remove entries during the loop.
        for (String name : new ArrayList<>(services.keySet())) {
            ShadowService shadow = shadowOf(services.get(name));
            Integer last = lastStartIds.get(name);
            // An unbound service that stopped itself is destroyed when its recorded stop id is 0,
            // when it was never started, or when the id matches its latest start: started with ids
            // 4 then 7, stopSelf(4) keeps it and stopSelf(7) ends it.
            if (!bound.contains(name) && shadow.isStoppedBySelf()
                    && (shadow.getStopSelfId() == 0 || last == null || shadow.getStopSelfId() == last)) {
                destroy(name);
                worked = true;
            }
        }
        // Only one started activity is built per round; any others wait for the following rounds.
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null) {
            try {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // The old top is paused, not stopped, when the new screen covers it.
                if (!activities.isEmpty()) {
                    activities.get(activities.size() - 1).pause();
                }
                activities.add(Robolectric.buildActivity(type, next).setup());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            worked = true;
        }
        // Walks from the top down, so removing an entry does not shift the ones still to visit.
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (activities.get(i).get().isFinishing() && !activities.get(i).get().isDestroyed()) {
                ActivityController<? extends Activity> controller = activities.remove(i);
                controller.pause().stop().destroy();
                // Only when the removed screen was the top and one remains beneath is that one
                // restarted and resumed: with two screens and the top at index 1 finishing, the
                // size drops to 1 and index 0 resumes.
                if (i == activities.size() && i > 0) {
                    activities.get(i - 1).restart().resume();
                }
                worked = true;
            }
        }
        // Idles again so that work posted by the services and lifecycle calls above runs in this
        // round.
        shadowOf(Looper.getMainLooper()).idle();
        return worked;
    }

    private void destroy(String name) {
        Service service = services.remove(name);
        // Unknown or already destroyed names do nothing.
        if (service != null) {
            service.onDestroy();
        }
    }

    /** Runs system work until nothing has happened for a short while (at most ten seconds). */
    public void settle() {
        // Ten-second cap; unlike await, reaching it returns without failing.
        long end = System.currentTimeMillis() + 10_000;
        long quietSince = System.currentTimeMillis();
        // Stops once 300 ms of real time pass with no work: work found at 0 and 120 ms ends the
        // wait near 420 ms.
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 300) {
            if (pump()) {
                quietSince = System.currentTimeMillis();
            }
            sleep();
        }
    }

    /** Runs system work until the condition holds; fails after ten seconds. */
    public void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pump();
            sleep();
        }
        // One more round after the condition holds, so that work it set off, such as a broadcast,
        // is delivered before the caller checks.
        pump();
    }

    /** Lets the phone's clock run on, playing media and firing delayed work. */
    public void advance(long millis) {
        for (long done = 0; done < millis; done += 500) {
            // Steps of at most 500 ms: 1200 ms runs as 500, 500 and 200, each followed by a pump,
            // so intents that media callbacks start are delivered at that point of playback.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(500, millis - done)));
            pump();
        }
        // A final settle lets background work started during the run finish.
        settle();
    }

    private static void sleep() {
        try {
            // Ten ms of real time lets background threads make progress between rounds.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, so a caller can still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }
}
