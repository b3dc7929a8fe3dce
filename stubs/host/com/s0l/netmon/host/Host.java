/*
 * Stand-in for the Android host under Robolectric: does what the device and the system would do
 * before and around NetMonActivity. It grants the manifest's permissions, marks the Google Maps
 * app installed, mounts external storage, creates NetMonService and hands its binder to
 * bindService (Robolectric creates no service by itself), then builds the activity from the
 * manifest. The start and the tests both run the app through it, and do a user's CLF import.
 */
package com.s0l.netmon.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.androidplot.Plot;
import com.s0l.netmon.NetMonActivity;
import com.s0l.netmon.database.cellsDB.clf.CLFCellsDBAdapter;
import com.s0l.netmon.database.cellsDB.find.CellsDBAdapter;
import com.s0l.netmon.database.eventsDB.evdb.EventsDBAdapter;
import com.s0l.netmon.radioinfo.service.NetMonService;
import com.s0l.netmon.tools.CLFChooser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public ServiceController<NetMonService> service;
    public ActivityController<NetMonActivity> activity;

    private static Host last;

    public Host() throws Exception {
        // Each start is a new process: the earlier start's screens are closed (their background
        // tasks end with them) and no static state of it is left in the app.
        if (last != null) last.close();
        last = this;
        ReflectionHelpers.setStaticField(NetMonActivity.class, "myService", null);
        NetMonActivity.mContext = null;
        for (Class<?> db : new Class<?>[]{CellsDBAdapter.class, CLFCellsDBAdapter.class, EventsDBAdapter.class})
            ReflectionHelpers.setStaticField(db, "instance", null);
        PackageInfo own = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(own.requestedPermissions);
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        maps.applicationInfo = new ApplicationInfo();
        maps.applicationInfo.packageName = maps.packageName;
        shadowOf(app.getPackageManager()).installPackage(maps);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private void close() {
        try {
            if (activity != null) activity.pause().stop().destroy();
            if (service != null) service.destroy();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /** What Android does on the app's first startService: creates the service, ready for binding. */
    public NetMonService startService() {
        service = Robolectric.buildService(NetMonService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NetMonService.class), service.get().onBind(null));
        return service.get();
    }

    public NetMonActivity startActivity() {
        if (service == null) startService();
        activity = Robolectric.buildActivity(NetMonActivity.class).setup();
        run(Duration.ofMillis(500));
        return activity.get();
    }

    /** What Android does with the activity that the shown one started: opens it on top. */
    public static Activity follow(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || next.getComponent() == null) return from;
        Activity shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        run(Duration.ofMillis(300));
        return shown;
    }

    /**
     * What a user does to import CLF files: puts them on the device's storage and picks them, one
     * after another, in one CLFChooser screen.
     */
    public static void importClf(String... paths) throws Exception {
        for (String path : paths)
            Files.copy(Paths.get(path), new File(Environment.getExternalStorageDirectory(), new File(path).getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        ListView list = Robolectric.buildActivity(CLFChooser.class).setup().get().getListView();
        for (String path : paths) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (((CLFChooser.Option) list.getAdapter().getItem(i)).getName().equals(new File(path).getName()))
                    shadowOf(list).performItemClick(i);
            }
            run(Duration.ofSeconds(2));
        }
    }

    /** Lets time pass with the main looper running, so background tasks and their UI updates go on. */
    public static void run(Duration time) {
        for (long t = 0; t < time.toMillis(); t += 100) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The texts a person sees: every shown TextView and plot title under the view, in layout order. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append('\n');
        if (view.isShown() && view instanceof Plot)
            out.append(((Plot) view).getTitle()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }
}
