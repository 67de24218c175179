// Stand-in for the Wear OS support library's android.support.wearable.phone.PhoneDeviceType.
package android.support.wearable.phone;

import android.content.Context;

/** The kind of phone the watch is paired with: here always an Android one. */
public class PhoneDeviceType {

    public static final int DEVICE_TYPE_ERROR_UNKNOWN = 0;
    public static final int DEVICE_TYPE_ANDROID = 1;
    public static final int DEVICE_TYPE_IOS = 2;

    public static int getPhoneDeviceType(Context context) {
        return DEVICE_TYPE_ANDROID;
    }
}
