package com.ralnevel.android.eventedge.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.languages.LanguagesDAO;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 * <b>File Description:</b>
 * this class providing common helper methods
 * like e-mail validation, bitmap handling, alerts and snackbars....etc
 * </p>
 */
public class CommonUtil {
    static final int[] PRESSED = {android.R.attr.state_pressed};
    static final int[] DEFAULT = {-android.R.attr.state_pressed};

    /**
     * Returns a bitmap read from the file at path, or null if anything throws. It first picks a
     * power-of-two sample size from the image bounds, then either rotates it by its EXIF
     * orientation or fits it into Constants.UploadImage.mDstWidth x mDstHeight.
     */
    public static Bitmap getLargeEfficientBitmap(Context context, String path) {
        Bitmap croppedBitmap;
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            BitmapFactory.Options input = new BitmapFactory.Options();
            // Bounds-only decode: fills outWidth and outHeight without allocating pixels, so the
            // sample size can be chosen before the real decode.
            input.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, input);

            // Doubles sampleSize while halving again would still leave both sides at or above the
            // target. For a 4000x3000 file and a 1000x750 target this gives 4, which decodes to
            // 1000x750. The loop ends only because the halved size falls below a positive target.
            // An unreadable file leaves non-positive bounds, so the loop stops at 1.
            int sampleSize = 1;
            while (true) {
                if (((input.outWidth / sampleSize / 2) < Constants.UploadImage.mDstWidth) || ((input.outHeight / sampleSize
                        / 2) < Constants.UploadImage.mDstHeight))
                    break;
                sampleSize *= 2;
            }
            // the bitmap after scaling down
            Bitmap bitmap;
            // inSampleSize is only set when the image is at least twice the target in both sides.
            // If decodeFile returns null, the next getWidth call throws and the method returns
            // null.
            if (sampleSize > 1) {
                BitmapFactory.Options o2 = new BitmapFactory.Options();
                o2.inSampleSize = sampleSize;
                // the bitmap after scaling down
                bitmap = BitmapFactory.decodeFile(path, o2);
            } else {
                // the bitmap after scaling down
                bitmap = BitmapFactory.decodeFile(path);
            }
            // to rotate bitmap.

            final Matrix static_matrix = new Matrix();
            // Orientation is read from the file, not from the decoded bitmap. Files without the
            // tag count as ORIENTATION_NORMAL.
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // The rotated branches only rotate and are not fitted to the target size. Only an
            // unrotated image goes through the fit below.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                static_matrix.postRotate(180);
                croppedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(), bitmap.getHeight(), static_matrix, true);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                static_matrix.postRotate(90);

                croppedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(), bitmap.getHeight(), static_matrix, true);

            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {

                static_matrix.postRotate(270);

                croppedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(), bitmap.getHeight(), static_matrix, true);
            } else {
                if (bitmap.getWidth() > Constants.UploadImage.mDstWidth
                        || bitmap.getHeight() > Constants.UploadImage.mDstHeight) {
                    Log.d("ImageBitmap", "Original Bitmap-->" + bitmap.getWidth()
                            + "-" + bitmap.getHeight());
                    croppedBitmap = ScalingUtilities.createScaledBitmap(bitmap,
                            Constants.UploadImage.mDstWidth, Constants.UploadImage.mDstHeight,
                            ScalingUtilities.ScalingLogic.FIT);
                    // The input is recycled once a separate scaled copy exists. Callers get a
                    // different instance here and must not use the decoded one.
                    bitmap.recycle();
                    Log.d("ImageBitmap", "Scaled   Bitmap-->"
                            + croppedBitmap.getWidth() + "-"
                            + croppedBitmap.getHeight());

                } else {
                    croppedBitmap = bitmap;
                }
            }

            return croppedBitmap;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on both the return and the exception path.
            System.gc();
        }
        // Reached only when an exception was caught above.
        return null;
    }

    /**
     * Appends .jpg unless the name already ends in .jpg or .png, ignoring case. The data is always
     * JPEG at quality 95, even for a .png name. The path is returned whether or not the write
     * succeeded.
     */
    public static String saveImageInSdCard(Bitmap bmp, String fileName) {
        if (!fileName.toLowerCase().endsWith(".jpg") && !fileName.toLowerCase().endsWith(".png")) {
            fileName = fileName + ".jpg";
        }
        File file = new File(EventEdgeApplication.tmpFileUrl, fileName);
        OutputStream fos = null;
        try {
            verifyDirectoryExist(EventEdgeApplication.tmpFileUrl);
            fos = new FileOutputStream(file);
        } catch (Exception e) {
        }
        try {
            // If the stream could not be opened, fos is null. The exception this throws is
            // swallowed, and no file is written.
            bmp.compress(Bitmap.CompressFormat.JPEG, 95, fos);
            fos.flush();

        } catch (Exception e) {

        } finally {
            if (fos != null)
                try {
                    fos.close();
                } catch (Exception e1) {
                }
        }
        return file.getAbsolutePath();
    }
    public static String downloadImageInSdCard(Bitmap bmp, String fileName) {
        // The file is named by the hash of fileName, so the same name overwrites the same file.
        // The hash can be negative, for example "-123.jpg", and different names can collide.
        File file = new File(EventEdgeApplication.downloadFileUrl, fileName.hashCode() + ".jpg");
        OutputStream fos = null;
        try {
            verifyDirectoryExist(EventEdgeApplication.downloadFileUrl);
            fos = new FileOutputStream(file);
        } catch (Exception e) {
        }
        try {
            bmp.compress(Bitmap.CompressFormat.JPEG, 95, fos);
            fos.flush();

        } catch (Exception e) {

        } finally {
            if (fos != null)
                try {
                    fos.close();
                } catch (Exception e1) {
                }
        }
        return file.getAbsolutePath();
    }

    /**
     * Name is the current time in milliseconds. Two calls in the same millisecond write to the
     * same file.
     */
    public static String saveImageInSdCard(Bitmap bmp) {
        String photoname = String.valueOf(System.currentTimeMillis());
        return saveImageInSdCard(bmp, photoname);
    }

    /**
     * The mkdirs result is ignored. A directory that can't be created only shows up later, when
     * the stream fails to open.
     */
    public static void verifyDirectoryExist(String path) {
        try {
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
        } catch (Exception e) {
        }
    }

    public static boolean isEmailValid(String value) {
        if (TextUtils.isEmpty(value))
            return false;

        return Pattern.compile("[a-zA-Z0-9\\+\\'\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+").matcher(value).matches();
    }


    /**
     * Get Base64 encoded string of bitmap
     *
     * @param bitmap
     * @return
     */
    public static String getBitmapBase64(Bitmap bitmap) {
        // JPEG at quality 95, encoded with the package's own Base64 class.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream);
        byte[] byte_arr = stream.toByteArray();
        // Base64 string
        return Base64.encodeBytes(byte_arr);

    }

    /**
     * Return the integer value for the string, Returns zero if the string is null or empty.
     *
     * @param val Value to use
     * @return Returns the int representation of the string.
     */
    public static int toInt(String val) {
        // Non-numeric text such as "1.5" or " 3" makes parseInt throw NumberFormatException. Only
        // null or empty input gives 0.
        if (!TextUtils.isEmpty(val))
            return Integer.parseInt(val);
        else
            return 0;
    }

    /**
     * Return the boolean value for the string, Returns false if the string is null or empty.
     *
     * @param val Value to use
     * @return Returns the boolean representation of the string.
     */
    public static boolean toBoolean(String val) {
        // Only the exact string "1" is true, so "true" is false. This matches toString(boolean),
        // which writes "1" or "0".
        if (!TextUtils.isEmpty(val))
            return val.equals("1") ? true : false;
        else
            return false;
    }

    /**
     * method ::> getBitmapInBase64
     * return type ::>String
     * description ::> Decode the image file at the given path and return it
     * as a Base64 encoded JPEG, or an empty string on failure
     *
     * @param filePath
     * @return String
     */
    public static String getBitmapInBase64(String filePath) {
        // Returns "" for an empty path, an undecodable file (the null bitmap throws and is caught)
        // or any encoding error. Decodes at full resolution, with no sampling.
        try {
            if (!TextUtils.isEmpty(filePath)) {
                Bitmap bm = BitmapFactory.decodeFile(filePath);
                ByteArrayOutputStream baos = null;
                try {
                    baos = new ByteArrayOutputStream();
                    bm.compress(Bitmap.CompressFormat.JPEG, 95, baos); //bm is the bitmap object
                    byte[] byteArrayImage = baos.toByteArray();
                    // Recycled only after its bytes are copied out, and before encoding.
                    bm.recycle();
                    return Base64.encodeBytes(byteArrayImage);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (baos != null)
                            baos.close();
                    } catch (Exception e1) {
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /*****
     * @return Scaled Bitmap Object, or null on failure.
     * @param -->
     * Bitmap Object
     * @description --> if the image is larger than the given size then
     * it will be resized (scaled down) to fit into it
     */
    public static Bitmap getResizedBitmap(Bitmap bitmap, int dstWidth,
                                          int dstHeight) {
        Bitmap scaledBitmap = null;
        try {
            // Only scales down. An image already within dstWidth x dstHeight is returned as the
            // same instance and is not recycled.
            if (bitmap.getWidth() > dstWidth
                    || bitmap.getHeight() > dstHeight) {
                Log.d("ImageBitmap", "Original Bitmap-->" + bitmap.getWidth()
                        + "-" + bitmap.getHeight());
                scaledBitmap = ScalingUtilities.createScaledBitmap(bitmap, dstWidth,
                        dstHeight, ScalingUtilities.ScalingLogic.FIT);
                bitmap.recycle();
                Log.d("ImageBitmap", "Scaled   Bitmap-->"
                        + scaledBitmap.getWidth() + "-"
                        + scaledBitmap.getHeight());
            } else {
                scaledBitmap = bitmap;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return scaledBitmap;
    }


    /**
     * Parse and perform all common sql
     */
    public static void parseSqlInjectionPush(JSONArray sql) {
        // A null or empty array does nothing. The statements run later, on the shared thread pool.
        if (sql != null && sql.length() > 0) {
            EventEdgeApplication.threadPool.execute(new SqlInjectTask(sql));
        }
    }


    static class SqlInjectTask implements Runnable {
        private JSONArray sql;

        public SqlInjectTask(JSONArray sql) {
            this.sql = sql;
        }

        @Override
        public void run() {
            // One try around the whole loop: the first failing statement stops the rest.
            // Statements already run stay applied, because no transaction wraps them.
            try {

                SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
                int size = sql.length();
                for (int index = 0; index < size; index++) {
                    database.execSQL(sql.optString(index));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * save parse data to shared preferce
     *
     * @param pushContent
     */
    public static void parsePrefernceInjection(final String pushContent) {
        // Runs asynchronously, so the values are not yet stored when this method returns.
        EventEdgeApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!TextUtils.isEmpty(pushContent)) {
                        JSONObject jsonObject = new JSONObject(pushContent);
                        JSONArray jsonArray = jsonObject.optJSONArray("data");

                        if (jsonArray != null && jsonArray.length() > 0) {
                            int max = jsonArray.length();

                            for (int i = 0; i < max; i++) {
                                // A non-object entry (null here) or a missing "key" throws and
                                // ends the loop. save() is then skipped. A missing "value" is
                                // stored as "".
                                JSONObject object = jsonArray.optJSONObject(i);
                                SharedPreferenceUtil.putValue(object.getString("key"), object.optString("value"));
                            }
                            SharedPreferenceUtil.save();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }


    /**
     * Save whether linkedIn is logged in for the event
     *
     * @param isLoginFlag
     */
    public static void saveIsLinkedInLogin(boolean isLoginFlag, String eventId) {
        // Stored per event as "1" or "0" and read back with toBoolean.
        EventPreferenceUtil.savePreference(Constants.LinkedIn.KEY_LINKEDIN_IS_LINKED_LOGIN, toString(isLoginFlag), eventId);
    }

    /**
     * check whether linkedIn is already login or not
     *
     * @return
     */
    public static boolean isLinkedInLogin(String eventId) {
        return toBoolean(EventPreferenceUtil.getPreference(Constants.LinkedIn.KEY_LINKEDIN_IS_LINKED_LOGIN, eventId));
    }


    /**
     * return boolean flag to check whether facebook is already login
     */
    public static boolean isFacebookLoggedIn() {
        // Unlike the LinkedIn flag, this one is app-wide, not per event.
        return SharedPreferenceUtil.getBoolean(Constants.Facebook.KEY_IS_FACEBOOK_LOGIN, false);
    }

    /**
     * Save Facebook login flag
     */
    public static void saveIsFacebookLogin(boolean isLoginFlag) {
        SharedPreferenceUtil.putValue(Constants.Facebook.KEY_IS_FACEBOOK_LOGIN, isLoginFlag);
        SharedPreferenceUtil.save();
    }

    /**
     * remove index from json array
     *
     * @param jsonArray
     * @param index
     * @return
     */
    public static JSONArray removeFromJSONArray(JSONArray jsonArray, int index) {
        // Builds a new array and leaves the input unchanged. [a,b,c] with index 1 gives [a,c]. An
        // out-of-range index copies everything.
        JSONArray arrayJSONArray = new JSONArray();
        try {
            int max = jsonArray.length();
            for (int i = 0; i < max; i++) {

                if (i != index) {
                    arrayJSONArray.put(jsonArray.get(i));
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arrayJSONArray;
    }

    /**
     * return latest modified date for geofence
     *
     * @return
     */
    public static String getLatestModifiedDateForGeofence() {
        // The all-zero timestamp is returned when no date has been saved yet.
        return SharedPreferenceUtil.getString("latestModifiedDate", "0000-00-00 00:00:00");
    }

    /**
     * save latest modified date for geofence
     *
     * @param date
     */
    public static void saveLatestGeofenceModifiedDate(String date) {
        SharedPreferenceUtil.putValue("latestModifiedDate", date);
        SharedPreferenceUtil.save();
    }

    /**
     * method ::>getTypeface
     * return ::> Typeface object
     * description ::> load font ttf file as typeface
     *
     * @param context
     * @param typeFaceResID
     * @return
     */
    public static Typeface getTypeface(Context context, int typeFaceResID) {
        // The resource ID names a string holding the asset path, not the font itself.
        return Typeface.createFromAsset(context.getAssets(), context.getString(typeFaceResID));
    }

    /**
     * Add the EventEdge GET params (event id, salted profile id, device key,
     * selected language and the two optional values) to the https form of the URL.
     * Each value is Base64 encoded twice.
     *
     * @param requestUrl
     */
    public static String appendEEParams(String requestUrl, String lang1, String lang2) {
        Uri.Builder uriBuilder = new Uri.Builder();
        // The URL is made https first, so the parameters are added to the secure form.
        String updatedUrl = getSecureUrl(requestUrl);
        // No scheme or authority is set, so build() yields this string as given, followed by "?"
        // and the parameters.
        uriBuilder.encodedPath(updatedUrl);

        // Every value is Base64 encoded twice. "12" becomes "MTI=", then "TVRJPQ==".
        // appendQueryParameter then percent-encodes the '=' signs.
        String encodedEventId = Base64.encodeBytes(Base64.encodeBytes(EventEdgeApplication.EVENT_ID.getBytes()).getBytes());
        // An empty profile ID is sent as "0", with the fixed prefix in front, before encoding.
        String encodedProfileId = Base64.encodeBytes(Base64.encodeBytes(("PROFILE_SALT_PLACEHOLDER" + (!TextUtils.isEmpty(EventEdgeApplication.PROFILE_ID) ? EventEdgeApplication.PROFILE_ID : "0")).getBytes()).getBytes());

        uriBuilder.appendQueryParameter("4437cfaca07febc397b36b521305be41", encodedEventId);
        uriBuilder.appendQueryParameter("83a0eb3f072903a8bf64a340e9e89003", encodedProfileId);

        // The device key parameter is left out entirely when the key is empty. The event, profile
        // and language parameters are always sent.
        if (!TextUtils.isEmpty(EventEdgeApplication.DEVICE_KEY)) {
            String encodedDeviceKey = Base64.encodeBytes(Base64.encodeBytes(EventEdgeApplication.DEVICE_KEY.getBytes()).getBytes());
            uriBuilder.appendQueryParameter("788653b29e72ad1774ae7849658edf6d", encodedDeviceKey);
        }

        String encodedLangCode = Base64.encodeBytes(
                Base64.encodeBytes(String.valueOf(LanguagesDAO.getSelectedLanguage(EventEdgeApplication.EVENT_ID))
                        .getBytes())
                        .getBytes());
        uriBuilder.appendQueryParameter("78e6dd7a49f5b0cb2106a3a434dd5c86", encodedLangCode);
        // Each optional value is added only when it is non-empty.
        if(!TextUtils.isEmpty(lang1))
        	uriBuilder.appendQueryParameter("e176d762e7e2fd31fd88e69380ddcec0", Base64.encodeBytes(Base64.encodeBytes(lang1.getBytes()).getBytes()));
        if(!TextUtils.isEmpty(lang2))
        	uriBuilder.appendQueryParameter("86d175dd2cc9d065f45e77d53dfd9f9b", Base64.encodeBytes(Base64.encodeBytes(lang2.getBytes()).getBytes()));
        return uriBuilder.build().toString();
    }
    public static String appendEEParams(String requestUrl) {
    	return appendEEParams(requestUrl, null, null);
    }

    /**
     * method ::>getSecureUrl
     * return ::> String
     * description ::> if the url has http change it to https
     *
     * @param requestUrl
     * @return
     */
    public static String getSecureUrl(String requestUrl) {
        String secureUrl = requestUrl;
        if (requestUrl != null) {
            if (requestUrl.startsWith("https://")) {
                return secureUrl;
            } else if (requestUrl.startsWith("http://")) {
                secureUrl = requestUrl.replaceFirst("http://", "https://");
            } else {
                secureUrl = "https://" + requestUrl;
            }
        }
        return secureUrl;

    }

    /***
     * to show snakbar on screen.
     * @param activity
     * @param parent a view to look for a suitable parent view from, if possible.
     * @param msg String which you want to show on screen.
     */

    public static void showSnackbar(final Context activity, View parent, String msg) {
        // A message over 70 characters is shown as a toast instead. A message of 51 to 70
        // characters gets a plain snackbar. One of 50 or fewer also gets a Dismiss action, whose
        // empty listener works because clicking the action closes the snackbar.
        if (activity != null && !TextUtils.isEmpty(msg)) {
            int maxTextChar = 70;
            if (msg.length() > maxTextChar) {
                showToast(activity, msg);
            } else {
                if (msg.length() > 50) {
                    Snackbar.make(parent, msg, Snackbar.LENGTH_LONG)
                            .show();
                } else {
                    Snackbar.make(parent, msg, Snackbar.LENGTH_LONG)
                            .setAction(activity.getString(R.string.alert_btn_dismiss), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            })
                            .show();
                }
            }
        }
    }

    /***
     * Call activity callback when snack-bar action clicked.
     * @param activity instance of current activity.
     * @param parent a view to look for a suitable parent view from, if possible.
     * @param msg String which you want to show on screen.
     * @param actionTitle Label for perform action.
     */

    public static void showSnackbar(Context activity, View parent, String msg, String actionTitle, View.OnClickListener onClickListener) {
        // No length limit here, unlike the other overloads.
        if (activity != null && !TextUtils.isEmpty(msg)) {
            Snackbar.make(parent, msg, Snackbar.LENGTH_LONG)
                    .setAction(actionTitle, onClickListener)
                    .show();
        }
    }

    /***
     * to show snakbar with dismiss button on screen.
     * @param activity
     * @param parent a view to look for a suitable parent view from, if possible.
     * @param msg String which you want to show on screen.
     */

    public static void showSnackbarDismiss(final Context activity, View parent, String msg) {
        // Same 70-character toast limit, but the Dismiss action is added at any shorter length.
        if (activity != null && !TextUtils.isEmpty(msg)) {
            int maxTextChar = 70;
            if (msg.length() > maxTextChar) {
                showToast(activity, msg);
            } else {

                Snackbar.make(parent, msg, Snackbar.LENGTH_LONG)
                        .setAction(activity.getString(R.string.alert_btn_dismiss), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        })
                        .show();
            }
        }
    }

    /**
     * show OK alert with message
     *
     * @param activity context to use
     * @param resID    string resources
     */
    public static void showOKAlert(final Context activity, final int resID) {
        CommonUtil.showOKAlert(activity, activity.getString(resID));
    }

    /**
     * show OK alert with message
     *
     * @param activity context to use
     * @param message  message to show
     */
    public static void showOKAlert(final Context activity, final String message) {
        // A null title means the dialog is shown without one.
        CommonUtil.showOKAlert(activity, null, message);
    }

    /**
     * show OK alert with title and message
     *
     * @param activity      context to use
     * @param titleResID    title res Id
     * @param messageResrID message res Id
     */
    public static void showOKAlert(final Context activity, final int titleResID, final int messageResrID) {
        CommonUtil.showOKAlert(activity, activity.getString(titleResID), activity.getString(messageResrID));
    }

    public static void showToast(final Context activity, final String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * show OK alert with title and message
     *
     * @param activity context to use
     * @param title    title to show
     * @param message  message to show
     */
    public static void showOKAlert(final Context activity, final String title, final String message) {

        // The OK button has no listener, so it only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setCancelable(true)
                .setPositiveButton(R.string.alert_btn_ok, null);

        // An empty title or message is left off the dialog rather than shown blank.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    /**
     * print the hash key of the certificates the app is signed with
     *
     * @param context
     */
    public static void getHashKey(Context context) {
        // Prints a Base64 SHA-1 digest of each signing certificate. Lookup and digest errors are
        // ignored, so nothing is printed.
        try {
            final String packageName = context.getPackageName();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            for (Signature signature : packageInfo.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                System.out.println("HASH Name>>>>>>>>>>>>: " + android.util.Base64.encodeToString(md.digest(), android.util.Base64.NO_WRAP));
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }

    }

    
    /**
     * save bitmap and return temp stored path
     * @param bitmap
     * @return
     */
    public static String saveImageTemparary(Bitmap bitmap){
    	String photoname = String.valueOf(System.currentTimeMillis());
    	return saveImageTemparary(bitmap, photoname);
    }
    /**
     * save bitmap and return temp stored path
     * @param bitmap
     * @return
     */
    public static String saveImageTemparary(Bitmap bitmap, String name){
    	// Goes through downloadImageAt, so the extension rule and the JPEG-only output are the
    	// same as in saveImageInSdCard.
    	return downloadImageAt(bitmap, name, EventEdgeApplication.tmpFileUrl);
    }
    /**
     * save bitmap with name  and return stored path 
     * @param bmp
     * @param fileName
     * @param absolutePath
     * @return
     */
    public static String downloadImageAt(Bitmap bmp, String fileName, String absolutePath) {
    	// Appends .jpg unless the name already ends in .jpg or .png, ignoring case. The content is
    	// always JPEG.
    	if (!fileName.toLowerCase().endsWith(".jpg") && !fileName.toLowerCase().endsWith(".png")) {
			fileName = fileName + ".jpg";
		}
        File file = new File(absolutePath, fileName);
        OutputStream fos = null;
        try {
            verifyDirectoryExist(absolutePath);
            fos = new FileOutputStream(file);
        } catch (Exception e) {
        }
        try {
        	bmp.compress(Bitmap.CompressFormat.JPEG, 95, fos);
            fos.flush();
        } catch (Exception e) {
        } finally {
            if (fos != null)
                try {
                    fos.close();
                } catch (Exception e1) {
                }
        }
        // Returned even when opening or writing the file failed.
        return file.getAbsolutePath();
    }
    public static String toString(boolean value) {
        return value ? "1" : "0";
    }
}
