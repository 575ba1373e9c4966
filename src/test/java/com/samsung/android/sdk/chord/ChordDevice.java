package com.samsung.android.sdk.chord;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.samsung.groupcamera.Devices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * One device of ChordTest, run by Devices (one JVM per device); its name does not end in Test, so the test run leaves
 * it out. It calls SchordManager and SchordChannel as SharingService does.
 */
@RunWith(RobolectricTestRunner.class)
public class ChordDevice {
    private final List<Object[]> calls = new ArrayList<>();

    @Test
    public void joinsAChannelAndExchangesData() throws Exception {
        int me = Devices.index();
        // a phone of that maker, on Wi-Fi
        ShadowBuild.setManufacturer("samsung");
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        new Schord().initialize(app);
        SchordManager chord = new SchordManager(app);
        chord.setTempDirectory(app.getExternalCacheDir().toString());
        chord.setLooper(Looper.getMainLooper());
        chord.setNetworkListener(record(SchordManager.NetworkListener.class));
        chord.setNodeKeepAliveTimeout(10 * 1000);
        chord.start(SchordManager.INTERFACE_TYPE_WIFI, record(SchordManager.StatusListener.class));
        assertTrue("started", runUntil(10000, () -> args("onStarted") != null));
        String name = (String) args("onStarted")[0];
        assertEquals(System.getProperty("devices.addresses").split(",")[me], chord.getIp());

        String channelName = app.getPackageName() + ":Public Group Video Channel";
        // device 0 joins first, so the later joiner is told who is there
        if (me > 0) assertTrue("device 0 joined", runUntil(60000, () -> Devices.reached("joined", 0)));
        SchordChannel channel = chord.joinChannel(channelName, record(SchordChannel.StatusListener.class));
        Devices.reach("joined");
        assertTrue("peer seen joining", runUntil(30000, () -> args("onNodeJoined") != null));
        String peer = (String) args("onNodeJoined")[0];
        assertNotEquals(name, peer);
        assertEquals(channelName, args("onNodeJoined")[1]);

        assertEquals(List.of(peer), channel.getJoinedNodeList());
        Devices.reach("seen");
        assertTrue("every device saw its peer", runUntil(30000, () -> Devices.allReached("seen")));

        channel.sendData(peer, "data", new byte[][] {payload(me)});
        assertTrue("data received", runUntil(30000, () -> args("onDataReceived") != null));
        Object[] data = args("onDataReceived");
        assertEquals(peer, data[0]);
        assertEquals("data", data[2]);
        assertArrayEquals(payload(1 - me), ((byte[][]) data[3])[0]);

        if (me == 0) {
            chord.leaveChannel(channelName);
        } else {
            assertTrue("peer seen leaving", runUntil(30000, () -> args("onNodeLeft") != null));
            assertEquals(peer, args("onNodeLeft")[0]);
        }
        Devices.reach("done");
        assertTrue("every device done", runUntil(60000, () -> Devices.allReached("done")));
        chord.stop();
        assertTrue("stopped", runUntil(10000, () -> args("onStopped") != null));
        assertEquals(SchordManager.StatusListener.STOPPED_BY_USER, args("onStopped")[0]);
    }

    /** Runs the main looper until the condition holds, at most the given time; returns whether it held. */
    private static boolean runUntil(long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return true;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** More than one UDP datagram's worth of bytes, different for each device. */
    private static byte[] payload(int device) {
        byte[] bytes = new byte[70000];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 31 + device);
        return bytes;
    }

    /** A listener that records each call it gets. */
    private <T> T record(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            calls.add(new Object[] {method.getName(), args});
            return null;
        }));
    }

    /** The arguments of the first recorded call of the method, or null. */
    private Object[] args(String method) {
        for (Object[] call : calls) {
            if (call[0].equals(method)) return (Object[]) call[1];
        }
        return null;
    }
}
