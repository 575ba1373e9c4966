package com.samsung.ssl.chordservice.utils;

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
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.provider.Settings;
import android.util.Base64;

import com.samsung.ssl.chordservice.R;
import com.samsung.ssl.chordservice.utils.logging.Logging;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

/**
 * Requests and stores contact information about the user of this application.
 */
public class SelfInfo {
	/** This SelfInfo objects context. */
	private Context mContext;
	/** The user's display name. */
	private String mDisplayName;
	/** The user's display image. */
	private WeakReference<Bitmap> mDisplayImage;
	/** Users email */
	private String mEmail;
	/** The unique identifier associated to this device. */
	private String mUniqueIdentifier;
	/** Used to determine if an image was retrieved from elsewhere or resorted to the default. */
	private boolean mIsDefaultImage = false;

	/**
	 * Creating a private constructor to avoid creating two instances. Instances must be retrieved
	 * through the SelfInfoFactory singleton so there is only one instance running.
	 * 
	 * @param context The context of this application.
	 */
	private SelfInfo(Context context) {
		// The application context is held so the singleton does not keep an Activity alive.
		mContext = context.getApplicationContext();
		populateSelfInfo();
	}
	
	/**
	 * Populates the information visible to participants in a session.
	 */
    public void populateSelfInfo() {
		ContentResolver cr = mContext.getContentResolver();
        Cursor c = null;
        // The profile contact is only queried from API 14.
        if (SelfInfo.isIcs()) {
            try {
                c = cr.query(ContactsContract.Profile.CONTENT_URI, null, null, null, null);
                c.moveToFirst();
                if (c.getCount() > 0) {
                    int mDisplayNameColumn = c.getColumnIndex(
                            ContactsContract.Profile.DISPLAY_NAME);
                    String displayName = c.getString(mDisplayNameColumn);
                    
                    // If display name is null or blank, then nothing was retrieved.
                    if (displayName != null && displayName.length() != 0) {
                        mDisplayName = displayName;
                    } else {
                        // Closing and nulling c sends control to the account fallback below and
                        // makes populateUserImage skip the profile image.
                        c.close();
                        c = null;
                    }
                }
            } catch (SecurityException e) {
                Logging.Log("SecurityException, app does not allow contact information to be retreived. Using default contact info. Full info requires android.permission.READ_CONTACTS");
                // c is still null here, so the fallback below replaces this name with the
                // preference value or an account name.
                mDisplayName = "Anonymous " + System.currentTimeMillis();
            }
        }

        // A profile with no rows leaves c open and non-null, so this is skipped and mDisplayName
        // stays null; getDisplayName then uses the email.
        if (c == null) {
        	// The selected account preference wins over the account list; an empty string means it
        	// is unset.
        	String preferenceEmail = PreferenceManager.getDefaultSharedPreferences(mContext).getString("selected_account_preference", "");
        	mDisplayName = preferenceEmail;
        	if ("".equals(preferenceEmail)) {
	            try {
	                // We failed to retrieve anything from the contact DB. Use default account information.
	                AccountManager am = AccountManager.get(mContext);
	                Account[] accounts = am.getAccounts();
	                // This takes the first account of any type, while populateEmail uses only
	                // "com.google" accounts.
	                if (accounts.length > 0 && accounts[0].name.length() > 0) {
	                    mDisplayName = accounts[0].name;
	                }
	            } catch (SecurityException e) {
	                Logging.Log("SecurityException, app does not allow account information to be retreived. Using default account info. Full info requires android.permission.GET_ACCOUNTS");
	                mDisplayName = "anonymous@" + System.currentTimeMillis();
	            }
        	}
        }
        
        // This runs before c is closed, because populateUserImage reads the profile row from c.
        populateUniqueIdentifier();
		populateUserImage(c);
		populateEmail();
        
        if (c != null) c.close();
    }

	/**
	 * Grabs the email from the preferences, if available, otherwise grabs the email from the account manager.
	 */
	private void populateEmail() {
		String preferenceEmail = PreferenceManager.getDefaultSharedPreferences(mContext).getString("selected_account_preference", "");
		mEmail = preferenceEmail;

		if ("".equals(preferenceEmail)) {
			try {
				AccountManager am = AccountManager.get(mContext);
				Account account = getAccount(am);
				if (account != null) {
					mEmail = account.name;
				}
			} catch (SecurityException e) {
				Logging.Log("SecurityException, app does not allow account information to be retreived. Using default account info. Full info requires android.permission.GET_ACCOUNTS");
				mEmail = "anonymous@" + System.currentTimeMillis();
			}
		}
	}
	
	/**
	 * Converts a hex string as received from the Android ID to
	 * raw bytes, then encodes the bytes Base64.
	 * @param hex the hex string to convert.
	 */
	public static String getBase64FromHEX(String hex) {
		// Odd lengths get a leading zero, so "abc" becomes "0abc" and then the bytes 0x0a, 0xbc.
		if (hex.length() % 2 != 0) {
			hex = "0" + hex;
		}
		// length+1 bytes is more than the length/2 bytes needed.
		ByteBuffer bb = ByteBuffer.allocate(hex.length()+1);
		while (hex.length() > 0) {
			int nBegin = 0;
			int nEnd = Math.min(2, hex.length());
			String code = hex.substring(nBegin , nEnd);
			// A character that is not hex makes parseInt throw NumberFormatException.
			int ch = Integer.parseInt(code, 16);
			bb.put((byte) ch);
			hex = hex.substring(2);
		}
		// URL-safe, unpadded and unwrapped: a 16-digit hex string gives 8 bytes and 11 characters.
		return Base64.encodeToString(bb.array(), 0, bb.position(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING).trim();
	}	

	/**
	 * Derives a unique identifier from this device's Android ID.
	 */
	private void populateUniqueIdentifier() {
		String aID = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		mUniqueIdentifier = SelfInfo.getBase64FromHEX(aID);
	}

	/**
	 * Populates the user's image from the device owner's profile contact.
	 */
	private void populateUserImage() {
		Cursor c = null;

		if (SelfInfo.isIcs()) {
			ContentResolver cr = mContext.getContentResolver();
			try {
				c = cr.query(ContactsContract.Profile.CONTENT_URI, null, null, null, null);
			} catch (SecurityException e) {
				Logging.Log(e);
			}
			if (c != null) {
				// The first profile row is taken as the device owner.
				c.moveToFirst(); // Assume this is us, so get first entry.
			}
		}

		populateUserImage(c);

		if (c != null) c.close();
	}
	
	private void populateUserImage(Cursor c) {
		// Without a profile row, mDisplayImage and mIsDefaultImage are left unchanged.
		if (c != null && c.getCount() > 0) {

			Bitmap orig = null;
			// Get the contactURI for this user.
			long personId = c.getLong(c.getColumnIndex(Contacts._ID));

			Uri contactPhotoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, personId);
			Logging.Log("PhotoURI: " + contactPhotoUri);

			if (contactPhotoUri != null) {
				InputStream image_stream = ContactsContract.Contacts.openContactPhotoInputStream(mContext.getContentResolver(), contactPhotoUri);
				if (image_stream != null) {
					orig = BitmapFactory.decodeStream(image_stream);
					IOUtil.closeQuietly(image_stream);
				}
			}

			if (orig == null) {
				Logging.Log("Using default icon.");
				// Nothing in this class sets this back to false; it stays true for the life of
				// this instance.
				mIsDefaultImage = true;
				// The app's own resource is tried first, then "android.internal", then "android";
				// the first one found wins.
				orig = getImageResource("ic_contact_picture", mContext.getPackageName());
				// Attempt to retrieve standard picture resource identifiers.
				if (orig == null) orig = getImageResource("ic_contact_picture", "android.internal");
				if (orig == null) orig = getImageResource("ic_contact_picture", "android");
				if (orig == null) Logging.LogW("Could not find an appropriate default user contact image for this application.");
			}
			// Held weakly, so the bitmap can be collected once nothing else holds it;
			// getDisplayImage then reloads it.
			mDisplayImage = new WeakReference<Bitmap>(orig);
		}
	}

	/**
	 * Internal helper method for populateUserImage().
	 * 
	 * @param name of the resource.
	 * @param namespace of the resource.
	 * @return Bitmap with content being the image retrieved from the resource. Null if anything goes wrong.
	 */
	private Bitmap getImageResource(String name, String namespace) {
		Bitmap orig = null;
		int resID = mContext.getResources().getIdentifier(name, "drawable", namespace);
		// getIdentifier returns 0 when no such resource exists.
		if (resID != 0) {
			orig = BitmapFactory.decodeResource(mContext.getResources(), resID);
		}
		return orig;
	}

	/** @return the display name of the user of this application */
	public String getDisplayName() {
		// Default to the email address, if necessary.
		String result = mDisplayName;
		// Only a null name falls back to the email; an empty name goes straight to the anonymous
		// string.
		if (result == null) result = getEmail();
		if (result == null || result.length() == 0) {
			int resID = mContext.getResources().getIdentifier("anonymous", "string", mContext.getPackageName());
			if (resID != 0) {
				result = mContext.getResources().getString(resID);
			} else {
				result = "";
			}

		}
		return result;
	}
	
	/** @return True if the display name for the user is known, false otherwise. */
	public boolean isDisplayNameKnown() {
		// Compares against R.string.anonymous directly, while getDisplayName looks that string up
		// by name.
		return mDisplayName != null && mDisplayName.length() > 0 && !mContext.getResources().getString(R.string.anonymous).equals(mDisplayName);
	}

	/** @return the user's image as a bitmap, or null if one could not be retrieved. */
	public Bitmap getDisplayImage() {
		Bitmap result = null;
		if (mDisplayImage != null) result = mDisplayImage.get();
		// Reload from the contacts when the image was never loaded or has been collected.
		if (result == null) {
			populateUserImage();
			if (mDisplayImage != null) {
				result = mDisplayImage.get();
			}
		}

		// A recycled bitmap is dropped and the whole lookup runs again.
		if (result != null && result.isRecycled()) {
			mDisplayImage = null;
			result = getDisplayImage();
		}

		return result;
	}

	/**
	 * Sets a custom image to use as the user's contact image.
	 * 
	 * @param image the Bitmap to use as the contact image.
	 */
	public void setDisplayImage(Bitmap image) {
		// Also held weakly: unless the caller keeps a strong reference, the next get may reload
		// the contact image instead.
		mDisplayImage = new WeakReference<Bitmap>(image);
	}

	/** @return The email address of the user's account. */
	public String getEmail() {
		return mEmail;
	}
	
	/** @return the user's unique identifier */
    public String getUniqueIdentifier() {
    	return mUniqueIdentifier;
    }	

	/** @return Whether or not the default profile image is being used. */
	public boolean isDefaultImage() {
		return mIsDefaultImage;
	}
	
	/**
	 * Retrieves this device's associated account information.
	 */
	private static Account getAccount(AccountManager accountManager) {
		Account account = null;
        // Only the first "com.google" account is used; with none, null is returned.
        Account[] accounts = accountManager.getAccountsByType("com.google");
        account = (accounts.length > 0) ? accounts[0] : null;
        return account;
    }
	
	/**
	 * Companion factory used to provide SelfInfo singleton.
	 */
	public static class SelfInfoFactory {
	    /** A SelfInfo accessible to the application. */
	    private static SelfInfo sInstance;

	    /**
	     * Use this method to fetch self information.
	     *
	     * @return a SelfInfo with information on the applications user.
	     */
	    public static SelfInfo getInstance(Context context) {
	        // With a null context, the current instance is returned, which may still be null.
	        if (sInstance == null && context != null) {
	            sInstance = new SelfInfo(context);
	        }
	        return sInstance;
	    }

	    /**
	     * Refreshes the SelfInfo singleton to its current state.
	     * 
	     * @param context
	     */
	    public static void refreshInstance(Context context) {
			// Does nothing when there is no instance yet or context is null; getInstance creates
			// the first one.
			if (sInstance != null && context != null) {
				sInstance = null;
				sInstance = new SelfInfo(context);
			}
	    }
	}
	
	/**
	 * Returns true if version is ICS (4.0) or later.
	 * @return true if API 14 or later.
	 */
    public static boolean isIcs() {
        return android.os.Build.VERSION.SDK_INT >= 14;
    }

    /**
	 * Used to retrieve the user's photo URI from their e-mail address.
	 *
	 * @param context that the query will be completed within.
	 * @param email the email to query for.
	 * @return a URI pointing to the user's photo. Or null if retrieval fails.
	 */
	public static Uri getPhotoFromEmail(Context context, CharSequence email) {
		Uri result = null;
		if (email != null) {
			String[] projection = { Email._ID, Contacts.DISPLAY_NAME, Email.PHOTO_ID, Email.DATA, Email.CONTACT_ID };
			// Names without '@' sort first, then case-insensitively, so a real name beats an
			// email-like display name.
			String sort = " CASE WHEN " + Contacts.DISPLAY_NAME + " NOT LIKE '%@%' THEN 1 ELSE 2 END, "
					+ Contacts.DISPLAY_NAME + " COLLATE NOCASE";

			String selection = Email.DATA + " = ?";
			String[] selectionArgs = { email.toString() };
			Cursor cursor = context.getContentResolver().query(Email.CONTENT_URI, projection, selection, selectionArgs, sort);
			// Only the first match after sorting is used.
			if (cursor != null && cursor.moveToFirst()) {
				Uri person = ContentUris.withAppendedId(Contacts.CONTENT_URI, cursor.getLong(cursor.getColumnIndex(Email.CONTACT_ID)));
				// Points at the contact's photo directory without checking that a photo exists.
				result = Uri.withAppendedPath(person, Contacts.Photo.CONTENT_DIRECTORY);
			}
			if (cursor != null) cursor.close();
		}
		return result;
	}
}
