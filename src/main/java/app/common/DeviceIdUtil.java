/*
 * Reads the device's ANDROID_ID and returns its first twelve characters as one byte each.
 */
package app.common;

import android.content.Context;
import android.provider.Settings;

public  abstract class DeviceIdUtil {

    //取ANDROID_ID的前12个字符，逐个减去'0'转为字节
    public static byte[] getAndroidIdDigits(Context mContext) {
        String uid= Settings.Secure.getString(mContext.getContentResolver(),Settings.Secure.ANDROID_ID);
        byte[] bigIntByte=new byte[uid.substring(0,12).length()];
        for(int i=0;i < uid.substring(0,12).length();i++){
            // Digits give 0 to 9, but a hex letter gives more: 'a' - '0' = 49.
            bigIntByte[i]=(byte) (uid.charAt(i)-'0');
        }
        return bigIntByte;

    }

}
