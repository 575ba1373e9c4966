/*
 * Runs a moderator TimeSyncer and a client TimeSyncer in one Robolectric JVM, each over a fake
 * session that queues outgoing packets instead of sending them. syncOnce initializes both, carries
 * the client's first request to the moderator and carries the moderator's reply back. It advances
 * the shadowed system clock by 10 ms before each delivery. The tests then check that the client's
 * adjusted time equals the moderator's, and that a TimeSync taken before the sync reports being
 * synced after Java serialization.
 */
package com.samsung.ssl.chordservice.services.timesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.samsung.ssl.chordservice.data.User;
import com.samsung.ssl.chordservice.listeners.DataReceivedListener;
import com.samsung.ssl.chordservice.services.ITimeSyncSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A device syncing its clock to the moderator's over UDP; both run in this JVM on one clock. */
@RunWith(RobolectricTestRunner.class)
public class TimeSyncerTest {

    /**
     * These users are passed as senders to onReceivedData; the moderator's is also what every Side
     * returns from getModerator.
     */
    private final User moderatorUser = new User(1);
    private final User clientUser = new User(2);
    private final Side moderatorSide = new Side(true);
    private final Side clientSide = new Side(false);
    private final TimeSyncer moderator = new TimeSyncer(moderatorSide, null);
    private final TimeSyncer client = new TimeSyncer(clientSide, null);

    /** One device's session: the packets it sends wait here until the test carries them, 10 ms each way. */
    private class Side implements ITimeSyncSession {
        final boolean isModerator;
        final BlockingQueue<byte[]> sent = new LinkedBlockingQueue<byte[]>();
        /**
         * Holds only the listener added last. removeDataReceivedListener clears it whichever
         * listener it is given, so a side delivers to at most one.
         */
        DataReceivedListener listener;

        Side(boolean isModerator) {
            this.isModerator = isModerator;
        }

        public void addDataReceivedListener(DataReceivedListener listener) {
            this.listener = listener;
        }

        public void removeDataReceivedListener(DataReceivedListener listener) {
            this.listener = null;
        }

        public void sendUdp(User receiver, byte[] data) {
            // Records the packet whatever the receiver; nothing reaches the other side until
            // syncOnce polls it.
            sent.add(data);
        }

        public boolean isModerator() {
            return isModerator;
        }

        public User getModerator() {
            return moderatorUser;
        }
    }

    /** The client's first request and the moderator's answer. */
    private void syncOnce() throws Exception {
        moderator.initialize();
        client.initialize();
        // poll waits up to 5 s in case the request is sent from another thread, and returns null
        // if nothing arrives.
        byte[] request = clientSide.sent.poll(5, TimeUnit.SECONDS);
        // Advancing the shadowed clock before each delivery stands for 10 ms of travel on each
        // leg, 20 ms for the round trip.
        ShadowSystemClock.advanceBy(10, TimeUnit.MILLISECONDS);
        moderatorSide.listener.onReceivedData(clientUser, request);
        byte[] reply = moderatorSide.sent.poll(5, TimeUnit.SECONDS);
        ShadowSystemClock.advanceBy(10, TimeUnit.MILLISECONDS);
        clientSide.listener.onReceivedData(moderatorUser, reply);
    }

    @Test
    public void clientTakesTheModeratorsTime() throws Exception {
        syncOnce();
        assertTrue(client.isTimeSyncReady());
        // The assertion is exact, with no tolerance: after the round trip the client's adjusted
        // time must equal the moderator's sync time.
        assertEquals(moderator.getSyncTime(), client.getAdjustedSyncTime());
        client.reset();
    }

    /** A clip's start time is taken when recording starts and sent with the clip later, after the sync. */
    @Test
    public void startTimeTakenBeforeTheSyncArrivesSynced() throws Exception {
        // The TimeSync is taken before any reply has arrived, so this checks that it reports a
        // sync reached later.
        TimeSync start = client.getTimeSync();
        syncOnce();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Writing and reading the object with Java serialization stands for sending it with the
        // clip; the copy must report hasTimeSync and keep the same time.
        new ObjectOutputStream(bytes).writeObject(start);
        TimeSync received = (TimeSync) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertTrue(received.hasTimeSync());
        assertEquals(start.getTime(), received.getTime());
        client.reset();
    }
}
