package com.qualcomm.adrenobrowser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.qualcomm.adrenobrowser.analytics.AnalyticsService;
import com.qualcomm.adrenobrowser.service.ThreadedService;
import com.qualcomm.adrenobrowser.service.games.GamesService;
import com.qualcomm.adrenobrowser.service.games.PackageListener;
import com.qualcomm.adrenobrowser.service.image.ImageService;
import com.qualcomm.adrenobrowser.service.news.NewsService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays the device for the app under Robolectric: Robolectric only records bindService and
 * startService, so this creates the app's services and hands their own binders to the app when it
 * binds them, delivers the intents the app starts services with to that service's onStartCommand,
 * installs stand-in games as launcher activities, and runs the main looper while the services'
 * worker threads answer.
 */
public class Device {
    public final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<Class<? extends Service>, ServiceController<? extends Service>> services =
            new LinkedHashMap<>();
    /** Worker threads left by earlier tests, which this device doesn't wait for. */
    private final Set<Thread> earlierThreads = new HashSet<>(Thread.getAllStackTraces().keySet());

    public Device() {
        // The device's decoder knows the startup sound.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
                "android.resource://" + app.getPackageName() + "/" + R.raw.byyourcommand),
                new ShadowMediaPlayer.MediaInfo(300, 0));
        // Robolectric registers the manifest's receivers without their data scheme, so package
        // broadcasts would miss PackageListener: it gets the manifest's whole filter here.
        IntentFilter packages = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packages.addAction(Intent.ACTION_PACKAGE_CHANGED);
        packages.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packages.addDataScheme("package");
        app.registerReceiver(new PackageListener(), packages);
        for (Class<? extends Service> c : new Class[] {GamesService.class, ImageService.class,
                NewsService.class, AnalyticsService.class}) {
            Intent bind = new Intent(app, c);
            ServiceController<? extends Service> controller = Robolectric.buildService(c, bind).create();
            services.put(c, controller);
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName(app, c), controller.get().onBind(bind));
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> c) {
        return (T) services.get(c).get();
    }

    /**
     * Starts GameBrowserActivity as its user does. On a fresh install the EULA opens over it, and
     * its Accept button is tapped.
     */
    public ActivityController<GameBrowserActivity> startAccepted() {
        ActivityController<GameBrowserActivity> main =
                Robolectric.buildActivity(GameBrowserActivity.class).setup();
        settle();
        ShadowActivity.IntentForResult request =
                shadowOf(main.get()).getNextStartedActivityForResult();
        if (request != null) {
            SnapdragonEulaActivity eula = Robolectric.buildActivity(SnapdragonEulaActivity.class,
                    request.intent).setup().get();
            eula.findViewById(R.id.EulaAccept).performClick();
            shadowOf(main.get()).receiveResult(request.intent, shadowOf(eula).getResultCode(),
                    shadowOf(eula).getResultIntent());
        }
        return main;
    }

    /** Installs a game with one launcher activity, as the device's installed apps are. */
    public void installGame(String packageName, String label) {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        packages.getDeletedPackages().remove(packageName);
        packages.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        packages.addActivityIfNotPresent(main).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, filter);
    }

    /** Installs a game and sends the package broadcast that the system sends. */
    public void addPackage(String packageName, String label) {
        installGame(packageName, label);
        app.sendBroadcast(packageIntent(Intent.ACTION_PACKAGE_ADDED, packageName));
    }

    /** Removes a game and sends the package broadcast that the system sends. */
    public void removePackage(String packageName) {
        shadowOf(app.getPackageManager()).deletePackage(packageName);
        app.sendBroadcast(packageIntent(Intent.ACTION_PACKAGE_REMOVED, packageName));
    }

    private static Intent packageIntent(String action, String packageName) {
        return new Intent(action, Uri.fromParts("package", packageName, null));
    }

    /**
     * Runs the main looper, its clock going on with real time, and hands started services their
     * intents, until the services' worker threads have answered and nothing has happened for a
     * while.
     */
    public void settle() {
        long quietSince = System.currentTimeMillis();
        long deadline = quietSince + 20000;
        while (System.currentTimeMillis() < deadline) {
            boolean busy = deliverStartedServices() || workersBusy();
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (busy) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 300) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Settles until the condition holds, for at most fifty settles: a wait on the main looper's
     * clock, such as the splash's deadman timer, takes nearly twenty.
     */
    public void settleUntil(BooleanSupplier condition) {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            settle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("The device never reached the expected state");
        }
    }

    /** Lets the device's clock run on by ms, then settles. */
    public void passTime(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle();
    }

    /** True while a service's worker thread does anything but wait for its next request. */
    private boolean workersBusy() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (earlierThreads.contains(thread.getKey())) {
                continue;
            }
            StackTraceElement[] stack = thread.getValue();
            for (int i = 1; i < stack.length; i++) {
                if (stack[i].getClassName().equals(ThreadedService.class.getName())
                        && stack[i].getMethodName().equals("run")
                        && !stack[i - 1].getMethodName().equals("wait")) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean deliverStartedServices() {
        boolean delivered = false;
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            Class<? extends Service> target = intent.getComponent() != null
                    ? classOf(intent.getComponent().getClassName())
                    : ImageService.ACTION_PRECACHE_IMAGE.equals(intent.getAction()) ? ImageService.class : null;
            if (target != null && services.containsKey(target)) {
                services.get(target).get().onStartCommand(intent, 0, 1);
                delivered = true;
            }
        }
        return delivered;
    }

    private Class<? extends Service> classOf(String name) {
        for (Class<? extends Service> c : services.keySet()) {
            if (c.getName().equals(name)) {
                return c;
            }
        }
        return null;
    }
}
