/*
 * Keeps the app's settings and local records in one private SharedPreferences file. Plain values
 * are stored directly, and the video list, the user and the device info as Gson JSON. Compound
 * updates read the stored value, change it and write the whole value back. apply() updates memory
 * at once and writes to disk in the background.
 */
package com.torravel.snaptik.api.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torravel.snaptik.data.DeviceInfo;
import com.torravel.snaptik.data.User;
import com.torravel.snaptik.data.VideoDownload;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's settings and local data. Preferences are opened on each call, so a helper may be built
 * before its context is attached (as an activity's field).
 */
public class PreferenceHelper {
    /**
     * Every instance shares this file; renaming it or a key below leaves the values already saved
     * unread.
     */
    private static final String PREF_NAME = "snaptik";
    private static final String KEY_VIDEOS = "videos";
    private static final String KEY_USER = "user";
    private static final String KEY_NUMBER_DOWNLOAD = "number_download";
    private static final String KEY_AUTO_DOWNLOAD = "auto_download";
    private static final String KEY_SHOW_INITIAL_BONUS = "show_initial_bonus";
    private static final String KEY_COUNTRY_CODE = "country_code";
    private static final String KEY_DEVICE_INFO = "device_info";
    private static final String KEY_LAST_FETCH_TRENDING = "last_fetch_trending";
    private static final String KEY_LAST_FETCH_SEARCH = "last_fetch_search";

    private final Context context;
    /**
     * Gson maps fields by name, so renaming a field of User, VideoDownload or DeviceInfo leaves it
     * empty when older JSON is read.
     */
    private final Gson gson = new Gson();

    public PreferenceHelper(Context context) {
        this.context = context;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public List<VideoDownload> getVideos() {
        List<VideoDownload> videos = gson.fromJson(prefs().getString(KEY_VIDEOS, "[]"),
                new TypeToken<ArrayList<VideoDownload>>() {}.getType());
        // A stored JSON null parses to null, so callers always get a fresh list they can add to.
        return videos == null ? new ArrayList<>() : videos;
    }

    public void saveVideo(VideoDownload video) {
        // Appends, so the stored list is oldest first; VideoFragment reverses it for display.
        List<VideoDownload> videos = getVideos();
        videos.add(video);
        prefs().edit().putString(KEY_VIDEOS, gson.toJson(videos)).apply();
    }

    public String getUserString() {
        return prefs().getString(KEY_USER, "");
    }

    public User getUser() {
        User user = gson.fromJson(getUserString(), User.class);
        // With no stored user, getUser returns a new User that is not VIP, and it doesn't save it.
        return user == null ? new User() : user;
    }

    public void setUser(User user) {
        prefs().edit().putString(KEY_USER, gson.toJson(user)).apply();
    }

    public void createLocalUser() {
        // Overwrites any stored user, VIP flag included.
        setUser(new User());
    }

    public void setVip(boolean vip) {
        // setVip and setLastOnline write back the whole user, so the field they don't change keeps
        // its stored value.
        User user = getUser();
        user.setVip(vip);
        setUser(user);
    }

    public void setLastOnline(String lastOnline) {
        User user = getUser();
        user.setLastOnline(lastOnline);
        setUser(user);
    }

    public int getNumberDownload() {
        return prefs().getInt(KEY_NUMBER_DOWNLOAD, 0);
    }

    public void increaseNumberDownload() {
        // A stored 3 becomes 4; nothing caps it, so past Integer.MAX_VALUE it wraps to a negative
        // number.
        prefs().edit().putInt(KEY_NUMBER_DOWNLOAD, getNumberDownload() + 1).apply();
    }

    public void resetNumberDownload() {
        prefs().edit().putInt(KEY_NUMBER_DOWNLOAD, 0).apply();
    }

    public boolean getAutoDownload() {
        return prefs().getBoolean(KEY_AUTO_DOWNLOAD, false);
    }

    public void setAutoDownload(boolean autoDownload) {
        prefs().edit().putBoolean(KEY_AUTO_DOWNLOAD, autoDownload).apply();
    }

    public boolean getShowInitialBonus() {
        // Returns true until setShowInitialBonus(false) is stored.
        return prefs().getBoolean(KEY_SHOW_INITIAL_BONUS, true);
    }

    public void setShowInitialBonus(boolean show) {
        prefs().edit().putBoolean(KEY_SHOW_INITIAL_BONUS, show).apply();
    }

    public String getCountryCode() {
        return prefs().getString(KEY_COUNTRY_CODE, "");
    }

    public void setCountryCode(String countryCode) {
        prefs().edit().putString(KEY_COUNTRY_CODE, countryCode).apply();
    }

    public DeviceInfo getDeviceInfo() {
        // Unlike the other getters, this returns null when nothing was stored.
        return gson.fromJson(prefs().getString(KEY_DEVICE_INFO, null), DeviceInfo.class);
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        prefs().edit().putString(KEY_DEVICE_INFO, gson.toJson(deviceInfo)).apply();
    }

    public long getLastFetchTrending() {
        return prefs().getLong(KEY_LAST_FETCH_TRENDING, 0);
    }

    public void setLastFetchTrending(long time) {
        prefs().edit().putLong(KEY_LAST_FETCH_TRENDING, time).apply();
    }

    public long getLastFetchSearch() {
        return prefs().getLong(KEY_LAST_FETCH_SEARCH, 0);
    }

    public void setLastFetchSearch(long time) {
        prefs().edit().putLong(KEY_LAST_FETCH_SEARCH, time).apply();
    }
}
