/*
 * Stores each device's name, email, thumbnail bitmap and service record under a key: the device's
 * address, or "localhost" for the own device, which is either a null device or one whose address
 * matches the device given to setMyDevice. Names and emails persist in private SharedPreferences
 * as "key.property". Bitmaps are held in memory through weak references and on disk as files in
 * the cache directory. Service records live only in memory. One shared instance is created lazily,
 * and setMyDevice must run before any call that passes a non-null device, because key computation
 * reads that device's address.
 */
package com.samsung.ssl.wifidirectgroupmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDevice;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceInfoManager {

    private ConcurrentHashMap<String, WeakReference<Bitmap>> mCache = new ConcurrentHashMap<String, WeakReference<Bitmap>>();
    private WifiP2pDevice mMyDevice;
    private ConcurrentHashMap<String, Map<String, String>> mServiceRecords = new ConcurrentHashMap<String, Map<String, String>>();
    private SharedPreferences mUserInfo;
    private Context mContext;
    private static DeviceInfoManager sInstance;

    private DeviceInfoManager(Context context) {
        mContext = context.getApplicationContext();
        if(mUserInfo == null){
            mUserInfo = context.getApplicationContext().getSharedPreferences("WifiDirectGroupManager.userinfo", Context.MODE_PRIVATE);
            // A null device makes these keys "localhost.name" and "localhost.email", and getKey
            // returns before reading mMyDevice, which is still unset at this point.
            if(!mUserInfo.contains(getPrefKey(null, "name"))) {
                SelfInfo self = SelfInfo.SelfInfoFactory.getInstance(mContext);
                setName(null, self.getDisplayName());
            }
            if(!mUserInfo.contains(getPrefKey(null, "email"))) {
                SelfInfo self = SelfInfo.SelfInfoFactory.getInstance(mContext);
                setEmail(null, self.getEmail());
            }
        }
    }
    
    /**
     * Only the first call's context is used; later calls return the same instance and ignore their
     * argument.
     */
    public static DeviceInfoManager getInstance(Context context) {
        if(sInstance == null) sInstance = new DeviceInfoManager(context);
        return sInstance;
    }

    public void setMyDevice(WifiP2pDevice device){
        mMyDevice = device;
    }

    /**
     * A null device means the own device. The stored name comes first. If there is none and
     * mMyDevice is also unset, the "this_device" string resource is used. Otherwise the device's
     * own Wi-Fi Direct deviceName is returned.
     */
    public CharSequence getName(WifiP2pDevice device) {
        if (device == null) device = mMyDevice;

        String userName = mUserInfo.getString(getPrefKey(device, "name"), null);
        if (userName == null && device == null) userName = mContext.getString(R.string.this_device);
        if(userName == null) userName = device.deviceName;
        return userName;
    }

    public CharSequence getName() {
        return getName(null);
    }
    
    /**
     * Example: with mMyDevice's address "aa", a device with address "aa" gives "localhost", and
     * one with "bb" gives "bb".
     */
    private String getKey(WifiP2pDevice device) {
        return (device == null || TextUtils.equals(mMyDevice.deviceAddress, device.deviceAddress)) ? "localhost" : device.deviceAddress;
    }
    
    private String getPrefKey(WifiP2pDevice device, String property) {
        final String key = getKey(device);
        return key + "." + property;
    }

    public CharSequence getEmail(WifiP2pDevice device) {
        CharSequence s = mUserInfo.getString(getPrefKey(device, "email"), null);
        // When nothing is stored, the own device falls back to SelfInfo's email; other devices,
        // or a null SelfInfo email, give "". The result is never null.
        if(s == null) {
            SelfInfo self = SelfInfo.SelfInfoFactory.getInstance(mContext);
            s = (self.getEmail() == null || !"localhost".equals(getKey(device))) ? "" : self.getEmail();
        }
        return s;
    }

    public CharSequence getEmail() {
        return getEmail(null);
    }
    
    /**
     * Only the first stored name for a key is kept; later calls do nothing. A null or empty name
     * leaves the key missing, because setName ignores it.
     */
    public void setNameIfMissing(WifiP2pDevice device, String name) {
        if(!mUserInfo.contains(getPrefKey(device, "name"))) {
            setName(device, name);
        }
    }

    /**
     * Null or empty values are ignored, so a stored name is never cleared here. commit writes the
     * change synchronously.
     */
    public void setName(WifiP2pDevice device, String name) {
        if(name != null && name.length() > 0){
            SharedPreferences.Editor e = mUserInfo.edit();
            e.putString(getPrefKey(device, "name"), name);
            e.commit();
        }
    }

    public void setEmail(WifiP2pDevice device, String email) {
        if(email != null && email.length() > 0){
            SharedPreferences.Editor e = mUserInfo.edit();
            e.putString(getPrefKey(device, "email"), email);
            e.commit();
        }
    }
    
    public void setEmailIfMissing(WifiP2pDevice device, String email) {
        if(!mUserInfo.contains(getPrefKey(device, "email"))) {
            setEmail(device, email);
        }
    }

    /**
     * The photo is looked up by email; a peer with no stored email is passed "".
     */
    public Uri getPhoto(WifiP2pDevice device){
        return SelfInfo.getPhotoFromEmail(mContext, getEmail(device));
    }

    /**
     * Checks the memory cache first. A missing entry or a cleared weak reference falls through to
     * the "<key>.dev.png" file in the cache directory, and then, for the own device only, to
     * SelfInfo's display image. Returns null when none of these gives a bitmap.
     */
    public Bitmap getBitmap(WifiP2pDevice device) {
        final WeakReference<Bitmap> ref = mCache.get(getKey(device));
        Bitmap bitmap = null;
        
        if(ref != null) bitmap = ref.get();

        if (bitmap == null) {
            File file = new File(mContext.getCacheDir(), getKey(device) + ".dev.png");
            if(file.exists()) {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                mCache.put(getKey(device), new WeakReference<Bitmap>(bitmap));
            } else if("localhost".equals(getKey(device))) {
                SelfInfo si = SelfInfo.SelfInfoFactory.getInstance(mContext);
                bitmap = si.getDisplayImage();
                if(bitmap != null){
                    mCache .put(getKey(device), new WeakReference<Bitmap>(bitmap));
                }
            }
        }
        return bitmap;
    }

    /**
     * Encodes as WEBP at quality 9 of 100 into the same file that getBitmap reads. The memory
     * cache is updated only after the file opens; a failed open is logged and skipped. A null
     * bitmap does nothing.
     */
    public void setBitmap(WifiP2pDevice device, Bitmap bitmap) {
        if(bitmap != null){
            File thumbFile = new File(mContext.getCacheDir(), getKey(device)+".dev.png");
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(thumbFile);
                bitmap.compress(Bitmap.CompressFormat.WEBP, 9, fos);
                mCache.put(getKey(device), new WeakReference<Bitmap>(bitmap));
            } catch (FileNotFoundException e) {
                Logging.Log("Failed to save bitmap thumb.");
            } finally {
                if(fos != null) try { fos.close(); } catch (IOException e) {}
            }
        }
    }
    
    /**
     * Name and email from the record are stored only when none exist yet, so values already stored
     * win. The record replaces any earlier record under the same key. The record must be non-null.
     */
    public void setServiceRecord(WifiP2pDevice device, Map<String, String> record) {
        if(record.containsKey("name")) {
            setNameIfMissing(device, record.get("name"));
        }
        if(record.containsKey("email")) {
            setEmailIfMissing(device, record.get("email"));
        }
        mServiceRecords.put(getKey(device), record);
    }
    
    /**
     * Returns null when the device has no record or the record lacks the property.
     */
    public String getServiceRecord(WifiP2pDevice device, String property) {
        final Map<String, String> record = mServiceRecords.get(getKey(device));
        return record != null ? record.get(property) : null;
    }
}
