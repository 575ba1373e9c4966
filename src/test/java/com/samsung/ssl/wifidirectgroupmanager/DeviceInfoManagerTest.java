/*
 * Checks how DeviceInfoManager and SelfInfo resolve the owner's and peers' identity. A peer whose
 * service record has a name but no email gets an empty email, not the owner's. When the contacts
 * provider refuses queries, the owner's picture comes back null instead of an exception escaping.
 */
package com.samsung.ssl.wifidirectgroupmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDevice;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import com.samsung.groupcamera.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** The popup's device list: who each device is and the picture shown for it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoManagerTest {

    /** A peer whose service record carries a name but no email is not shown with the owner's email (and photo). */
    @Test
    public void peerWithoutEmailDoesNotTakeTheOwnersEmail() {
        Host host = Host.phoneOnWifi("samsung", "Alex");
        // The owner's email is taken from this stored account preference.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString("selected_account_preference", "alex@example.com").commit();
        SelfInfo.SelfInfoFactory.getInstance(host.app);
        // Refreshed after creation so the instance reflects the account just stored, as the owner
        // email assertion below shows.
        SelfInfo.SelfInfoFactory.refreshInstance(host.app);
        WifiP2pDevice me = new WifiP2pDevice();
        me.deviceAddress = "02:00:00:00:00:01";
        WifiP2pDevice peer = new WifiP2pDevice();
        peer.deviceAddress = "02:00:00:00:00:02";
        DeviceInfoManager devices = DeviceInfoManager.getInstance(host.app);
        devices.setMyDevice(me);
        // The record holds only a name, no email entry.
        devices.setServiceRecord(peer, Collections.singletonMap("name", "Sam"));

        assertEquals("alex@example.com", devices.getEmail().toString());
        // An empty email for the peer, not the owner's stored one.
        assertEquals("", devices.getEmail(peer).toString());
    }

    /** Without the contacts permission, asking for the owner's picture gives none instead of crashing. */
    @Test
    public void ownerImageWithoutContactsPermissionIsNull() {
        Application app = Host.phoneOnWifi("samsung", "Alex").app;
        // Every contacts query now throws SecurityException, as on a phone without the contacts
        // permission.
        Robolectric.setupContentProvider(NoPermission.class, ContactsContract.AUTHORITY);
        SelfInfo.SelfInfoFactory.getInstance(app);
        SelfInfo.SelfInfoFactory.refreshInstance(app);

        // The exception from the contacts query must not escape; the picture is simply null.
        assertNull(SelfInfo.SelfInfoFactory.getInstance(app).getDisplayImage());
    }

    /** The contacts provider as it answers an app that lacks READ_CONTACTS. */
    public static class NoPermission extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Only query matters to the test; the other operations below are inert.
            throw new SecurityException("Permission Denial: requires android.permission.READ_CONTACTS");
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
