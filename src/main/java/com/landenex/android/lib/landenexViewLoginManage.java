/*
 * Shows the devices the current user has logged in from. init sends the user to the login screen
 * when there is no logged-in current user. Otherwise it shows the masked account and asks the
 * server for login devices using the user's access token. The items array in the reply becomes
 * landenexLoginItem rows, which loginItemListViewAdapter draws as recycled ItemView rows showing
 * the device name, a current-device tag, the last login time and the IP.
 */
package com.landenex.android.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.landenex.android.share.serverapi.IServerApiCallBack;
import com.landenex.android.share.landenexSetting;
import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexToast;
import com.landenex.android.share.utils.landenexTools;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class landenexViewLoginManage extends landenexViewBase {
    public landenexViewLoginManage(Context context){
        super(context);
    }

    private void onBackClick(View view) {
        landenexLog.i("landenexViewLoginManage, onBackClick");
        getRouter().backView(null);
    }


    /**
     * Null until the device request succeeds; the response handler then builds a new list and
     * hands it to the adapter.
     */
    List<landenexLoginItem> loginItemList;

    /**
     * One entry of the server's items array. lastTime is read as epoch seconds, and 0 means there
     * is no time to show.
     */
    static class landenexLoginItem{
        String deviceId;
        String deviceName;
        String lastIp;
        long lastTime;

        /**
         * Converts lastTime from seconds to a local date-time in the device's default zone and
         * formats it with landenexTools.getShowTime. It returns an empty string for 0, or when
         * conversion or formatting throws, for example for a value outside Instant's range.
         */
        public String getLoginTime(Context context) {
            if(lastTime == 0){
                return "";
            }

            try{
                LocalDateTime ts = Instant.ofEpochSecond(lastTime).atZone(ZoneId.systemDefault()).toLocalDateTime();
                return landenexTools.getShowTime(context, ts);
            }catch (Exception ignore) {

            }

            return "";
        }
    }

    @Override
    public void init(Map<String, Object> params, landenexViewRouter router) {
        super.init(params, router);
        landenexLog.i("landenexViewLoginManage, init");
        inflate(getContext(), R.layout.landenex_view_login_manage, this);

        landenexUser user = landenexUserManager.instance.currentUser;
        // With no current user, or one that is not logged in, the login screen is pushed and the
        // rest of init is skipped, so the account text, back button and device request are never
        // set up.
        if(user == null || user.isLogin() == false) {
            getRouter().pushView("login", null);
            return;
        }

        TextView tvAccount = findViewById(R.id.tv_account);
        tvAccount.setText(user.getSecretUserName());

        findViewById(R.id.iv_back).setOnClickListener(this::onBackClick);


        ListView lvLoginItems = findViewById(R.id.lv_login_items);
        lvLoginItems.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        // The current user's access_token is sent with the request. The ListView stays without an
        // adapter until the response arrives, and on error it stays empty.
        ServerApiImpl.getLoginDevices(getContext(), user.access_token, new IServerApiCallBack() {
            @Override
            protected void onError(int errorCode, String errorMsg) {
                landenexLog.e("landenexViewLoginManage, load login devices failed, errorCode:" + errorCode + ", errorMsg:" + errorMsg);
                landenexToast.show(getContext(), errorMsg);
            }

            @Override
            protected void onResponse(JsonObject json) {
                landenexLog.i("landenexViewLoginManage, get verify code succeed");
                // Every item must hold deviceId, deviceName, lastIp and lastTime as JSON
                // primitives. A missing key makes get return null and the getAs call throw before
                // the adapter is set.
                JsonArray jsItems = json.get("items").getAsJsonArray();
                loginItemList = new ArrayList<landenexLoginItem>();
                for (int i = 0; i < jsItems.size(); i++) {
                    JsonObject jsItem = jsItems.get(i).getAsJsonObject();
                    landenexLoginItem item = new landenexLoginItem();
                    item.deviceId = jsItem.get("deviceId").getAsString();
                    item.deviceName = jsItem.get("deviceName").getAsString();
                    item.lastIp = jsItem.get("lastIp").getAsString();
                    item.lastTime = jsItem.get("lastTime").getAsLong();
                    loginItemList.add(item);
                }

                lvLoginItems.setAdapter(new loginItemListViewAdapter(getContext(), loginItemList));
            }
        });
    }


    /**
     * Resource id 0 is passed because getView always builds its own ItemView and never uses
     * ArrayAdapter's default inflation.
     */
    static class loginItemListViewAdapter extends ArrayAdapter<landenexLoginItem> {
        public loginItemListViewAdapter(Context context, List<landenexLoginItem> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = getContext();
            // A recycled convertView is only re-bound through setup. A new ItemView is created
            // only when there is none to reuse, and it is given full-width, wrap-content layout
            // params.
            if(convertView == null) {
                convertView = new landenexViewLoginManage.loginItemListViewAdapter.ItemView(context);
                convertView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            ((landenexViewLoginManage.loginItemListViewAdapter.ItemView)convertView).setup(context, getItem(position), position);

            return convertView;
        }

        /**
         * Each constructor inflates the same row layout into the view itself, so a row built by
         * any constructor has the three text views that setup looks up.
         */
        static class ItemView extends RelativeLayout {
            public int position;
            public landenexLoginItem item;

            public ItemView(Context context) {
                super(context);
                LayoutInflater.from(context).inflate(R.layout.landenex_login_view_item, this, true);
            }

            public ItemView(Context context, ViewGroup parent) {
                super(context);
                LayoutInflater.from(context).inflate(R.layout.landenex_login_view_item, this, true);
            }

            public ItemView(Context context, AttributeSet attr) {
                super(context, attr);
                LayoutInflater.from(context).inflate(R.layout.landenex_login_view_item, this, true);
            }

            public ItemView(Context context, AttributeSet attr, int defstyle) {
                super(context, attr, defstyle);
                LayoutInflater.from(context).inflate(R.layout.landenex_login_view_item, this, true);
            }

            /**
             * Stores item and position before the null check. For a null item it returns without
             * touching the text views.
             */
            public void setup(Context context, landenexViewLoginManage.landenexLoginItem item, int position) {
                this.item = item;
                this.position = position;
                if(item == null){
                    return;
                }

                TextView tvDevice = findViewById(R.id.tv_device);
                TextView tvCommonTip = findViewById(R.id.tv_common_tip);
                TextView tvLoginTime = findViewById(R.id.tv_login_time);

                // A null or empty deviceName shows the unknown_device string instead of blank
                // text.
                if(item.deviceName == null || item.deviceName.isEmpty()){
                    tvDevice.setText(R.string.unknown_device);
                }else{
                    tvDevice.setText(item.deviceName);
                }

                // The row is marked current when its deviceId equals this device's
                // landenexSetting.deviceId.
                if(landenexSetting.deviceId.equals(item.deviceId)){
                    tvCommonTip.setText(R.string.current_device);
                    tvCommonTip.setVisibility(VISIBLE);
                }else{
                    tvCommonTip.setVisibility(GONE);
                }

                // Fills the last_login_time_and_ip format string with the formatted time and the
                // IP. When lastTime is 0, the time argument is an empty string.
                tvLoginTime.setText(context.getString(R.string.last_login_time_and_ip, item.getLoginTime(context), item.lastIp));
            }

        }
    }
}
