/*
 * Collects the local user's display name, email, photo and device identifier, held as one shared
 * instance that SelfInfoFactory creates lazily. The constructor keeps the application context and
 * runs populateSelfInfo. On Ice Cream Sandwich and later, that method first reads the profile
 * contact. It falls back to a stored preference and then to device accounts, and then fills the
 * identifier, image and email in that order. The photo is held only weakly, and getDisplayImage
 * rebuilds it on demand. getPhotoFromEmail is a static lookup that does not use the shared
 * instance.
 */
package com.samsung.ssl.wifidirectgroupmanager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class SelfInfo {

  /**
   * Class to manage an instance of SelfInfo.
   */
  public static class SelfInfoFactory {

    /**
     * Created on the first getInstance call with a non-null context; later calls return it and
     * ignore their context.
     */
    private static SelfInfo sInstance;

    /**
     * Gets the instance of SelfInfo.
     * @param context The context to use.
     * @return The SelfInfo instance.
     */
    public static SelfInfo getInstance(Context context) {
      // With no instance yet and a null context, this returns null.
      if (sInstance == null && context != null) {
        sInstance = new SelfInfo(context);
      }
      return sInstance;
    }

    /**
     * Force refresh the current instance.
     *
     * @param context The context to use.
     */
    public static void refreshInstance(Context context) {
      // Does nothing until getInstance has created an instance, so a refresh cannot create the
      // first one.
      if (sInstance != null && context != null) {
        sInstance = null;
        sInstance = new SelfInfo(context);
      }
    }
  }

  private String mDisplayName;
  private String mEmail;
  /**
   * Weak so the bitmap can be reclaimed; getDisplayImage reloads it when the reference has been
   * cleared.
   */
  private WeakReference<Bitmap> mDisplayImage;
  private String mUniqueIdentifier;
  private boolean mIsDefaultImage = false;
  private Context mContext;

  private SelfInfo(Context context) {
    // The application context is kept so the cached instance does not hold on to a shorter-lived
    // context such as an Activity.
    mContext = context.getApplicationContext();
    populateSelfInfo();
  }

  /**
   * Populates the information in this class.
   */
  public void populateSelfInfo() {

    ContentResolver cr = mContext.getContentResolver();
    Cursor cursor = null;

    // Below Ice Cream Sandwich the profile is not queried, so the cursor stays null and the
    // fallback branch below always runs.
    if (isICS()) {
      try {
        cursor = cr.query(ContactsContract.Profile.CONTENT_URI, null, null, null, null);
        cursor.moveToFirst(); // real contact

        if (cursor.getCount() > 0) { // found real contact
          int nameIdx = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
          String name = cursor.getString(nameIdx);
          // An empty profile name closes and drops the cursor, so the fallback runs and no photo
          // is read from the profile here.
          if (name == null || name.length() == 0) {
            cursor.close();
            cursor = null;
          } else {
            mDisplayName = name;
          }
        }
      } catch (SecurityException e) {
        // The cursor stays null here, so the name comes from the fallback below.
        Logging.Log("SecurityException, app does not allow contact information to be retreived. "
                + "Using default contact info. Full info requires android.permission.READ_CONTACTS "
                + "and android.permission.READ_PROFILE");
        Logging.Log(e);
      }
    }
    // Fallback order: the stored account preference, then the first account of any type, then an
    // anonymous name with a timestamp if account access is refused. If all are empty, mDisplayName
    // stays "" and getDisplayName returns the anonymous string resource.
    if (cursor == null) {
      mDisplayName = PreferenceManager.getDefaultSharedPreferences(mContext).getString(
              "selected_account_preference",
              "");
      if ("".equals(mDisplayName)) {
        try {
          AccountManager manager = AccountManager.get(mContext);
          Account[] accounts = manager.getAccounts();
          if (accounts.length > 0) {
            Account primaryAccount = accounts[0];
            if (primaryAccount.name.length() > 0) {
              mDisplayName = primaryAccount.name;
            }
          }
        } catch (SecurityException e) {
          Logging.Log(
                  "SecurityException, app does not allow account information to be retreived. "
                  + "Using default account info. Full info requires android.permission.GET_ACCOUNTS");
          mDisplayName = "anonymous@" + System.currentTimeMillis();
        }
      }

    }

    populateUniqueIdentifier();
    // Runs while the cursor is still open, because the image is read from the same profile row;
    // the cursor is closed only afterwards.
    populateUserImage(cursor);
    populateEmail();

    if (cursor != null) {
      cursor.close();
    }

  }

  /**
   * Uses the same preference key as the display name, but its account fallback is the first
   * account of one fixed type rather than any type.
   */
  private void populateEmail() {
    mEmail = PreferenceManager.getDefaultSharedPreferences(mContext).getString(
            "selected_account_preference",
            "");
    if ("".equals(mEmail)) {
      try {
        AccountManager manager = AccountManager.get(mContext);
        Account primaryAccount = getAccount(manager);
        if (primaryAccount != null) {
          mEmail = primaryAccount.name;
        }
      } catch (SecurityException e) {
        Logging.Log(
                "SecurityException, app does not allow account information to be retreived. "
                + "Using default account info. Full info requires android.permission.GET_ACCOUNTS");
        mEmail = "anonymous@" + System.currentTimeMillis();
      }
    }
  }

  private void populateUniqueIdentifier() {
    ContentResolver cr = mContext.getContentResolver();
    mUniqueIdentifier = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
  }

  /**
   * Used when no profile cursor is at hand. It queries the profile again, and if access is refused
   * the null cursor makes the overload below do nothing.
   */
  private void populateUserImage() {

    Cursor cursor = null;
    if (isICS()) {
      ContentResolver cr = mContext.getContentResolver();
      try {
        cursor = cr.query(ContactsContract.Profile.CONTENT_URI, null, null, null, null);
      } catch (SecurityException e) {
        Logging.Log(e);
      }
      if (cursor != null) {
        cursor.moveToFirst(); // real contact
      }
    }

    populateUserImage(cursor);

    if (cursor != null) {
      cursor.close();
    }

  }

  /**
   * Acts only on a non-empty cursor already moved to its first row. With a null or empty cursor,
   * mDisplayImage is left unchanged.
   */
  private void populateUserImage(Cursor cursor) {

    if (cursor != null && cursor.getCount() > 0) { // found real contact
      InputStream photoDataStream = null;
      Bitmap defaultPhoto = null;

      int contactIdFieldIdx = cursor.getColumnIndex(ContactsContract.Contacts._ID);
      long contactId = cursor.getLong(contactIdFieldIdx);
      Uri defaultPhotoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
              contactId);
      Logging.Log("PhotoURI: " + defaultPhotoUri);

      if (defaultPhotoUri != null) {
        photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(
                mContext.getContentResolver(), defaultPhotoUri);
        if (photoDataStream != null) {
          defaultPhoto = BitmapFactory.decodeStream(photoDataStream);
          try {
            photoDataStream.close();
          } catch (IOException e) {
            Logging.Log("Could not close the photo stream.");
          }
        }
      }

      // Covers both a missing photo stream and a stream that fails to decode; the bundled user
      // icon is used instead.
      if (defaultPhoto == null) {
        Logging.Log("Using default icon.");
        mIsDefaultImage = true;
        defaultPhoto = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.ic_user_icon);
      }
      mDisplayImage = new WeakReference<Bitmap>(defaultPhoto);
    }

  }

  /**
   * Gets the display name of the current user.
   * @return The best name we can come up with for a user.
   */
  public String getDisplayName() {
    String displayName = mDisplayName;
    if (displayName == null) {
      displayName = getEmail();
    }
    if (displayName == null || displayName.length() == 0) {
      displayName = mContext.getResources().getString(R.string.anonymous);
    }
    return displayName;
  }

  public boolean isDisplayNameKnown() {
    // Timestamped "anonymous@..." names do not equal the resource string, so they count as known
    // here.
    return mDisplayName != null && mDisplayName.length() > 0 && !mContext.getResources()
            .getString(R.string.anonymous).equals(mDisplayName);
  }

  /**
   * Gets the current users image for identification.
   * @return The best image we can find for a user.
   */
  public Bitmap getDisplayImage() {
    Bitmap userImage = null;
    if (mDisplayImage != null) {
      userImage = mDisplayImage.get();
    }

    // A null result means the image was never loaded or has been collected, so the profile is
    // queried and the image decoded again.
    if (userImage == null) {
      populateUserImage();
      if (mDisplayImage != null) {
        userImage = mDisplayImage.get();
      }
    }
    // A recycled bitmap cannot be drawn. Clearing the reference makes the recursive call reload a
    // fresh image through populateUserImage.
    if (userImage != null && userImage.isRecycled()) {
      mDisplayImage = null;
      userImage = getDisplayImage();
    }
    return userImage;
  }

  /**
   * Gets the current users email.
   * @return The current users email.
   */
  public String getEmail() {
    return mEmail;
  }

  /**
   * Gets the current users unique identifier.
   * @return The current users unique identifier.
   */
  public String getUniqueIdentifier() {
    return mUniqueIdentifier;
  }

  /**
   * Checks whether we are using the default image.
   * @return True if we are currently using the default image.
   */
  public boolean isDefaultImage() {
    return mIsDefaultImage;
  }

  /**
   * Gets the device's account.
   * @param accountManager The account manager.
   * @return The account for this device.
   */
  private static Account getAccount(AccountManager accountManager) {
    // Returns the first account of the single hard-coded type, or null when there is none.
    Account[] accounts = accountManager.getAccountsByType("com.google");
    Account account;
    if (accounts.length > 0) {
      account = accounts[0];
    } else {
      account = null;
    }
    return account;
  }

  /**
   * Checks whether this version is running on a device with an API of at least Ice Cream Sandwich.
   * @return True if version is ICE CREAM SANDWICH or later.
   */
  public static boolean isICS() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
  }

  /**
   * Returns the photo URI of the first contact whose email data exactly equals the given address.
   * It returns null when email is null or nothing matches.
   */
  public static Uri getPhotoFromEmail(Context context, CharSequence email) {
    Uri contactUri = null;
    if (email != null) {
      String[] PROJECTION = {ContactsContract.CommonDataKinds.Email._ID,
              ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
              ContactsContract.CommonDataKinds.Email.PHOTO_ID,
              ContactsContract.CommonDataKinds.Email.DATA,
              ContactsContract.CommonDataKinds.Email.CONTACT_ID};
      String order =
              " CASE WHEN "
                      + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME
                      + " NOT LIKE '%@%' THEN 1 ELSE 2 END, "
                      + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME
                      + " COLLATE NOCASE";
      String filter = ContactsContract.CommonDataKinds.Email.DATA + " = ?";
      Cursor cursor =
              context.getContentResolver().query(
                      ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                      PROJECTION, filter,
                      new String[] {email.toString()}, order);
      if (cursor != null && cursor.moveToFirst()) {
        Uri contactBaseUri = ContentUris.withAppendedId(
                ContactsContract.Contacts.CONTENT_URI, cursor.getLong(
                        cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID)));
        // The contact's photo sub-directory URI is built from CONTACT_ID; whether a photo actually
        // exists is not checked.
        contactUri = Uri.withAppendedPath(contactBaseUri,
                ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
      }
      if (cursor != null) {
        cursor.close();
      }
    }
    return contactUri;
  }
}
