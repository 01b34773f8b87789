/*
 * Caches two kinds of per-device records in app preferences, keyed by the device MAC address: a
 * settings map under "roomfixConfigList" and an EQ band count under "roomEQBandNumberList". Each
 * call reads the list fresh from AppPrefs, scans it for a matching MAC and writes the whole list
 * back when it changes. The config save never overwrites an existing entry. The band-count save
 * replaces an entry by removing it first and saving again.
 */
package app.common;

import android.content.Context;
import android.util.Log;

import com.melrerex.svs.utils.RoomEQBandNumber;
import com.melrerex.svs.utils.RoomFixConfig;

import java.util.ArrayList;
import java.util.Map;

public abstract class RoomFixCache {

    /**
     * Adds an entry only when no entry for this address exists. An existing entry keeps its old
     * setting map, so replacing it needs removeRoomFixConfig first, and nothing is written when
     * the address is already present.
     */
    public static void saveRoomFixConfig(Context context, String address, Map userSetting) {
        boolean b_exist = false;
        AppPrefs sp = AppPrefs.getInstance(context);
        ArrayList<RoomFixConfig> roomfixConfigList = (ArrayList<RoomFixConfig>) sp.get("roomfixConfigList");
        // An empty stored list is treated like a missing one and replaced by a new list, to which
        // the entry is then added.
        if (roomfixConfigList != null && roomfixConfigList.size()!=0) {
            for (RoomFixConfig roomfixConfig : roomfixConfigList) {
                if (roomfixConfig.getMac().equals(address)) {
                    b_exist = true;
                }
            }
        } else {
            roomfixConfigList = new ArrayList<>();
        }
        if (!b_exist) {
            RoomFixConfig newRoomFixConfig = new RoomFixConfig();
            newRoomFixConfig.setMac(address);
            newRoomFixConfig.setUserSetting(userSetting);
            roomfixConfigList.add(newRoomFixConfig);
            Log.e("Robin", "缓存存储roomfixConfig");
            sp.put("roomfixConfigList", roomfixConfigList);
        }
    }
    /**
     * Works as an upsert: a new address is appended and saved, while a known one goes through the
     * else branch below.
     */
    public static void saveRoomEQBandNumber(Context context, String address, int bandNumber) {
        AppPrefs sp = AppPrefs.getInstance(context);

        ArrayList<RoomEQBandNumber> roomEQBandNumberList = (ArrayList<RoomEQBandNumber>) sp.get("roomEQBandNumberList");
        boolean b_exist = false;
        if (roomEQBandNumberList != null&&roomEQBandNumberList.size()!=0) {

            for (RoomEQBandNumber roomEQBandNumber : roomEQBandNumberList) {
                if (roomEQBandNumber.getMac().equals(address)) {
                    b_exist = true;
                }
            }
        } else {
            roomEQBandNumberList = new ArrayList<>();
        }
        if (!b_exist) {
            RoomEQBandNumber newRoomEQBandNumber = new RoomEQBandNumber();
            newRoomEQBandNumber.setMac(address);
            newRoomEQBandNumber.setBandNumber(bandNumber);
            roomEQBandNumberList.add(newRoomEQBandNumber);
            Log.e("Robin", "缓存存储roomEQbandNumber");
            sp.put("roomEQBandNumberList", roomEQBandNumberList);
        } else {
            // Removing first means the recursive call finds no match and takes the append branch.
            // The recursion is therefore one level deep, and the updated entry moves to the end of
            // the list.
            removeRoomEQBandNumber(context, address);
            saveRoomEQBandNumber(context, address, bandNumber);
        }
    }

    /**
     * Scans the whole list without stopping, so if several entries shared a MAC the last one would
     * be returned; null when the list is absent or nothing matches.
     */
    public static RoomEQBandNumber getRoomEQBandNumber(Context context, String address) {

        AppPrefs sp = AppPrefs.getInstance(context);

        ArrayList<RoomEQBandNumber> roomEQBandNumberList = (ArrayList<RoomEQBandNumber>) sp.get("roomEQBandNumberList");
        RoomEQBandNumber roomEQBandNumber=null;
        if (roomEQBandNumberList != null) {

            for (RoomEQBandNumber theRoomEQBandNumber : roomEQBandNumberList) {
                if (theRoomEQBandNumber.getMac().equals(address)) {
                    roomEQBandNumber = theRoomEQBandNumber;
                }
            }
        }
        if(roomEQBandNumber!=null){
            return roomEQBandNumber;
        }else{
            return null;
        }


    }

    /**
     * Saves the list only when a match was removed; a missing list or an unknown address leaves
     * preferences untouched.
     */
    public static void removeRoomEQBandNumber(Context context, String address) {
        AppPrefs sp = AppPrefs.getInstance(context);
        ArrayList<RoomEQBandNumber> roomEQBandNumberList = (ArrayList<RoomEQBandNumber>) sp.get("roomEQBandNumberList");
        if (roomEQBandNumberList != null) {
            for (RoomEQBandNumber roomEQBandNumber : roomEQBandNumberList) {
                if (roomEQBandNumber.getMac().equals(address)) {
                    roomEQBandNumberList.remove(roomEQBandNumber);
                    sp.put("roomEQBandNumberList", roomEQBandNumberList);
                    // 删除后立即退出，避免迭代中修改列表抛出异常
                    break;
                }
            }
        }
    }

    /**
     * True when any stored config carries this MAC; a missing list gives false.
     */
    public static boolean hasRoomFixConfig(Context context, String address) {

        AppPrefs sp = AppPrefs.getInstance(context);

        ArrayList<RoomFixConfig> roomfixConfigList = (ArrayList<RoomFixConfig>) sp.get("roomfixConfigList");
        boolean b_exist = false;
        if (roomfixConfigList != null) {

            for (RoomFixConfig roomfixConfig : roomfixConfigList) {
                if (roomfixConfig.getMac().equals(address)) {
                    b_exist = true;
                    Log.e("Robin", "缓存不为空===？"+roomfixConfig.getMac());
                }
            }
        }
        return b_exist;
    }

    /**
     * Removes the first matching config and writes the list back; no match means no write.
     */
    public static void removeRoomFixConfig(Context context, String address) {
        AppPrefs sp = AppPrefs.getInstance(context);
        ArrayList<RoomFixConfig> roomfixConfigList = (ArrayList<RoomFixConfig>) sp.get("roomfixConfigList");
        if (roomfixConfigList == null) {
            return;
        }
        for (RoomFixConfig roomfixConfig : roomfixConfigList) {
            if (roomfixConfig.getMac().equals(address)) {
                roomfixConfigList.remove(roomfixConfig);
                Log.e("Robin", "移除缓存roomfixConfig");
                sp.put("roomfixConfigList", roomfixConfigList);
                // 删除后立即退出，避免迭代中修改列表抛出异常
                break;
            }
        }
    }

    /**
     * Same scan as getRoomEQBandNumber: the last match wins, and the result is null when nothing
     * matches.
     */
    public static RoomFixConfig getRoomFixConfig(Context context, String address) {

        AppPrefs sp = AppPrefs.getInstance(context);

        ArrayList<RoomFixConfig> roomfixConfigList = (ArrayList<RoomFixConfig>) sp.get("roomfixConfigList");
        RoomFixConfig roomFixConfig = null;
        if (roomfixConfigList != null) {

            for (RoomFixConfig roomfixConfig : roomfixConfigList) {
                if (roomfixConfig.getMac().equals(address)) {
                    roomFixConfig = roomfixConfig;
                }
            }
        }
        if (roomFixConfig != null) {
            return roomFixConfig;
        } else {
            return null;
        }

    }
}
