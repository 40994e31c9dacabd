/*
 * Loads a per-region user map from the "landenex" SharedPreferences as JSON when constructed,
 * keeps it in memory, and rewrites the whole map after every add, remove or token clear. Every
 * lookup goes through currentUserList, which picks the list for the region landenexSetting reports
 * at call time, so a region change changes which users the other methods see. currentUser is a
 * cached reference to the head of that list, refreshed by resetCurrentUser after the load and
 * after changes. The constructor publishes itself in the static instance field that the views
 * read, until destroy clears it.
 */
package com.landenex.android.lib;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.landenex.android.share.landenexSetting;
import com.landenex.android.share.utils.landenexLog;

import java.lang.reflect.Type;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps a list of users per region, stored as JSON in the "landenex" SharedPreferences under
 * "zoneUserList". Within a region the most recently added user is first, and currentUser is that
 * first entry.
 */
public class landenexUserManager {

    /**
     * Maps a region key to its users, newest first. It is replaced by an empty HashMap if the
     * stored JSON cannot be parsed.
     */
    private Map<String, List<landenexUser> > zoneUserList;
    public landenexUser currentUser;
    public static landenexUserManager instance;

    public landenexUserManager(Context ctx) {
        instance = this;
        loadUserList(ctx);
    }

    private void loadUserList(Context ctx) {
        String userList = "[]";
        SharedPreferences sp = ctx.getSharedPreferences("landenex", Context.MODE_PRIVATE);
        userList = sp.getString("zoneUserList", userList);
        Gson gson = new GsonBuilder().create();
        try {
            Type t = new TypeToken<Map<String, List<landenexUser> > >(){}.getType();
            // resetCurrentUser runs inside the try, so on a parse failure currentUser keeps its
            // null default.
            zoneUserList = gson.fromJson(userList, t);
            resetCurrentUser();
        } catch (Exception e) {
            landenexLog.exception(e);
            zoneUserList = new HashMap<>();
        }
    }

    private void saveUserList(Context ctx) {
        String userList = "{}";
        SharedPreferences sp = ctx.getSharedPreferences("landenex", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        if (zoneUserList != null) {
            Gson gson = new Gson();
            userList = gson.toJson(zoneUserList);
        }
        editor.putString("zoneUserList", userList);
        // commit writes synchronously and its boolean result is only logged; a failed write still
        // leaves the in-memory map changed.
        if (editor.commit()) {
            landenexLog.i("landenexUserManager.saveUserList succeed");
        } else {
            landenexLog.e("landenexUserManager.saveUserList failed");
        }
    }

    public List<landenexUser> currentUserList() {
        String zone = landenexSetting.getRegion();
        if (zone == null || zone.isEmpty()) {
            // A null or empty region gives null rather than an empty list, so callers must check
            // for null.
            return null;
        }
        return zoneUserList.get(zone);
    }

    public void addUser(Context ctx, landenexUser user) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime now = LocalDateTime.now();
        user.login_time = now.format(formatter);
        List<landenexUser> userList = currentUserList();
        if (userList == null) {
            userList = new ArrayList<>();
            zoneUserList.put(landenexSetting.getRegion(), userList);
        }
        // Only the first entry with the same user_id is removed, then the new object goes to the
        // front: with [A, B, C], adding a fresh B gives [B, A, C] and B becomes currentUser.
        for (int i = 0; i < userList.size(); i++) {
            if (userList.get(i).user_id.equals(user.user_id)) {
                userList.remove(i);
                break;
            }
        }
        userList.add(0, user);
        resetCurrentUser();
        saveUserList(ctx);
    }

    public void removeUser(Context ctx, landenexUser user) {
        List<landenexUser> userList = currentUserList();
        if (userList == null) {
            return;
        }
        // Removal matches by equals, while the currentUser check below compares references.
        userList.remove(user);
        if (currentUser == user) {
            resetCurrentUser();
        }
        saveUserList(ctx);
    }

    public void clearUserToken(Context ctx, landenexUser user) {
        if (user == null) {
            return;
        }
        // The user object is changed in place, so the save persists the change only when this
        // object is one held in the map.
        user.access_token = "";
        user.refresh_token = "";
        saveUserList(ctx);
    }

    public void resetCurrentUser() {
        List<landenexUser> userList = currentUserList();
        if (userList == null || userList.isEmpty()) {
            currentUser = null;
        } else  {
            currentUser = userList.get(0);
        }
    }

    public landenexUser getUser(String userId) {
        // Only the current region's list is searched; a user stored under another region is not
        // found.
        if (currentUser != null && currentUser.user_id.equals(userId)) {
            return currentUser;
        }
        List<landenexUser> userList = currentUserList();
        if (userList == null || userList.isEmpty()) {
            return null;
        }
        for (int i = 0; i < userList.size(); i++) {
            if (userList.get(i).user_id.equals(userId)) {
                return userList.get(i);
            }
        }
        return null;
    }

    public void destroy () {
        instance = null;
    }
}
