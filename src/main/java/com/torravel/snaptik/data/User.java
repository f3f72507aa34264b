package com.torravel.snaptik.data;

/**
 * The app's user record, kept locally by PreferenceHelper and in the cloud by FirebaseHelper.
 */
public class User {
    private boolean vip;
    private String lastOnline = "";

    public boolean isVip() {
        return vip;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }

    public String getLastOnline() {
        return lastOnline == null ? "" : lastOnline;
    }

    public void setLastOnline(String lastOnline) {
        this.lastOnline = lastOnline;
    }

    @Override
    public String toString() {
        return "User{vip=" + vip + ", lastOnline='" + lastOnline + "'}";
    }
}
