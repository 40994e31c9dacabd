/*
 * A user-center screen shown inside a view router: init inflates the layout, reads the current
 * user from landenexUserManager, and sends anyone not logged in to the login view. For a logged-in
 * user it fills a fixed row of function slots in order and hides the slots left over. Each slot's
 * click handler pushes another router view, shows the agreement, runs the real-name lookup on the
 * server, or logs out. curUser is set in init, and all later callbacks read it from there.
 */
package com.landenex.android.lib;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.google.gson.JsonObject;
import com.landenex.android.agreement.landenexAgreement;
import com.landenex.android.share.Constants.RealNameInfo;
import com.landenex.android.share.serverapi.IServerApiCallBack;
import com.landenex.android.share.landenexSetting;
import com.landenex.android.share.utils.landenexContextTools;
import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexMessageBox;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class landenexViewUserCenter extends landenexViewBase {

    /**
     * Set once in init. The click callbacks and the server callback read it later, so it must hold
     * the user the screen was built for.
     */
    private landenexUser curUser;

    public landenexViewUserCenter(Context context) {
        super(context);
    }

    /**
     * Asks the server for the user's real-name record with the current access token. If the server
     * gives the 1018 error, the realName view is pushed with source "userCenter" so the user can
     * fill the record in. Any other error code does nothing. On success an alert shows the stored
     * name and ID number.
     */
    private void onRealNameClicked() {
        ServerApiImpl.getRealNameInfo(getContext(), curUser.access_token, new IServerApiCallBack() {
            @Override
            protected void onError(int code, String message) {
                // 1018: the user has no real-name info yet
                if (code == 1018) {
                    Map<String, Object> params = new HashMap<>();
                    params.put("source", "userCenter");
                    getRouter().pushView("realName", params);
                }
            }

            @Override
            protected void onResponse(JsonObject data) {

                // The message box needs an Activity. If the context is not backed by one, nothing
                // is shown.
                Activity activity = landenexContextTools.getActivity(getContext());
                if (activity == null)
                    return;

                // Both fields are read without checks, so the response must contain "name" and
                // "id_number".
                String name = data.get("name").getAsString();
                String idNumber = data.get("id_number").getAsString();
                String message = getContext().getString(R.string.usercenter_real_name_1, name) + "\n" +
                        getContext().getString(R.string.usercenter_user_id_number, idNumber);

                landenexMessageBox.alert(activity, getContext().getString(R.string.usercenter_real_name_info), message, null);
            }
        });
    }

    private void onCloseClick(View view) {
        landenexLog.i("landenexViewUserCenter, onCloseClick");
        getRouter().close();
    }

    private void onSwitchAccountClick() {
        landenexLog.i("landenexViewUserCenter, onSwitchAccountClick");
        Map<String, Object> params = new HashMap<>();
        // canBack tells the historyLogin view that it may return to this screen.
        params.put("canBack", true);
        getRouter().pushView("historyLogin", params);
    }

    @Override
    public void init(Map<String, Object> params, landenexViewRouter router) {
        super.init(params, router);
        landenexLog.i("landenexViewUserCenter, init");
        // The layout must be inflated before any findViewById below, or those calls find nothing.
        inflate(getContext(), R.layout.landenex_view_user_center, this);

        curUser = landenexUserManager.instance.currentUser;

        // replaceView takes this screen's place rather than stacking on it. The early return
        // leaves every function slot unset.
        if (curUser == null || !curUser.isLogin()) {
            getRouter().replaceView("login", null);
            return;
        }

        landenexUserView userItem = findViewById(R.id.user_view_item);
        userItem.setup(getContext(), curUser);
        userItem.setupTextFunc(getContext(), R.string.switch_account, (btn) -> onSwitchAccountClick());


        findViewById(R.id.iv_close).setOnClickListener(this::onCloseClick);

        // index counts the slots used so far. Each section takes the next slot, so the layout
        // order is the order of the setup calls.
        int index = 0;
        boolean cnRegion = Objects.equals(landenexSetting.getRegion(), "cn");

        landenexUserCenterFuncItem[] btns = new landenexUserCenterFuncItem[]
                {
                        findViewById(R.id.func_item_1),
                        findViewById(R.id.func_item_2),
                        findViewById(R.id.func_item_3),
                        findViewById(R.id.func_item_4),
                        findViewById(R.id.func_item_5),
                        findViewById(R.id.func_item_6),
                };

        // 用户管理
        btns[index++].setup(getContext(), R.drawable.uc_account_manage_icon,
                R.string.usercenter_account_manage, null, () -> {
                    getRouter().pushView("accountManage", null);
                });

        // 登录管理
        btns[index++].setup(getContext(), R.drawable.uc_login_manage_icon,
                R.string.usercenter_login_manage, null, () -> {
                    getRouter().pushView("loginManage", null);
                });

        if (cnRegion) {
            // 实名认证
            String desc = null;
            // Shows the "authed" label only when both checks pass: the account type is above guest
            // and the real-name state is above "no need".
            if (curUser.real_type > RealNameInfo.TYPE_GUEST && curUser.real_name_state > RealNameInfo.STATE_NO_NEED)
                desc = getContext().getString(R.string.usercenter_real_name_authed);

            btns[index++].setup(getContext(), R.drawable.uc_realname_icon,
                    R.string.usercenter_real_name, desc, () -> {
                        onRealNameClicked();
                    });
        }

        // 用户协议
        btns[index++].setup(getContext(), R.drawable.uc_agreement_icon,
                R.string.usercenter_agreement, null, () -> {
                    landenexAgreement.showAgreement(landenexContextTools.getActivity(getContext()), null);
                });

        // 注销登录
        btns[index++].setup(getContext(), R.drawable.uc_logout_icon,
                R.string.usercenter_logout, null, () -> {
                    // The logout action runs only after the user agrees in the confirm dialog.
                    landenexMessageBox.confirm(landenexContextTools.getActivity(this),
                            getContext().getString(R.string.tips),
                            getContext().getString(R.string.usercenter_logout_confirm_message), () -> {
                                // The token is cleared first. Then the hosting activity is told,
                                // and the router stack is cleared before login is pushed, so going
                                // back cannot reach this screen again.
                                landenexUserManager.instance.clearUserToken(getContext(), curUser);
                                landenexUserCenterActivity activity = (landenexUserCenterActivity) landenexContextTools.getActivity(getContext());
                                if (activity != null)
                                    activity.onLogout();
                                getRouter().clear();
                                getRouter().pushView("login", null);
                            });


                });

        // Outside the cn region 4 slots are used, so slots 5 and 6 are hidden. In the cn region 5
        // are used, so only slot 6 is hidden. INVISIBLE keeps their space in the layout.
        for (int i = index; i < btns.length; i++) {
            btns[i].setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onRouterBack(Map<String, Object> params) {
        landenexLog.i("landenexViewUserCenter, onRouterBack");
    }
}
