// Stand-in for the Android host's part that Robolectric leaves out: the device's storage volume,
// its Wi-Fi address (this machine), and the app's services, started and bound (one instance each,
// made from the manifest).
package com.facebook.react;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.net.InetAddress;

import java.util.HashMap;
import java.util.Map;

public final class AndroidHost {
    private static final Map<String, Service> services = new HashMap<>();
    private static int startId;

    private AndroidHost() {
    }

    /** Readies the device: storage mounted, Wi-Fi on this machine, services ready to bind. */
    private static void prepare(Application app) throws Exception {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        StorageManager storage = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("primary", Environment.getExternalStorageDirectory(),
                "内部存储", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
        services.clear();
        ServiceInfo[] infos = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo info : infos == null ? new ServiceInfo[0] : infos) {
            Service service = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class)).create().get();
            ComponentName name = new ComponentName(app, info.name);
            services.put(info.name, service);
            shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent().setComponent(name)));
        }
    }

    /**
     * Readies the device and launches the app's launcher activity. Robolectric records bindService
     * intents as started services too; binding starts nothing, so those records are dropped.
     */
    public static Activity launch(Application app) throws Exception {
        prepare(app);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        shadowOf(app).clearStartedServices();
        return activity;
    }

    /** Hands each intent given to startService to its service's onStartCommand. */
    public static void deliverStartedServices(Application app) {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Service service = services.get(intent.getComponent().getClassName());
            if (service != null) service.onStartCommand(intent, 0, ++startId);
        }
    }
}
