/*
 * Screen that shows a generated guest account and password, passed in through the init parameters,
 * and lets the user keep them. init fills two text views from the "account" and "password"
 * entries. The save button copies both to the clipboard and renders the guest container into an
 * image saved to the gallery. Once the save reports back, it completes the login through the
 * hosting activity.
 */
package com.landenex.android.lib;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.landenex.android.share.utils.ImageSaver;
import com.landenex.android.share.utils.landenexContextTools;
import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexToast;

import java.util.Map;

public class landenexViewGuestAccount extends landenexViewBase {
    /**
     * Both stay empty strings when the parameter map is null or lacks the entry, so the text views
     * and the file name still get a value.
     */
    String account = "";
    String password = "";

    public landenexViewGuestAccount(Context context) {
        super(context);
    }

    private void onSaveClick(View view) {
        landenexLog.i("landenexViewLoginByCode, onClick");

        ClipboardManager clipboard = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            // The clipboard text joins the two formatted lines with a newline: the account line
            // first, then the password line.
            ClipData clipData = ClipData.newPlainText("text", getContext().getString(R.string.guest_account, this.account)
                    + "\n" + getContext().getString(R.string.guest_password, this.password));
            clipboard.setPrimaryClip(clipData);
        }

        View container = findViewById(R.id.guest_container);

        container.setDrawingCacheEnabled(true);
        container.buildDrawingCache();

        Bitmap resultBitmap = Bitmap.createBitmap(container.getWidth(), container.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        // A new ARGB_8888 bitmap starts fully transparent, so it is filled white first to give the
        // saved image an opaque background behind the view's drawing.
        canvas.drawColor(Color.WHITE);
        container.draw(canvas);

        ImageSaver imgSaver = new ImageSaver(landenexContextTools.getActivity(view));
        imgSaver.saveBitmapToGallery(resultBitmap, "guest-img-" + account, (boolean success, Uri url) -> {
            landenexToast.show(getContext(), success ? "save_to_album_succeed" : "landenex_save_image_failed");
            // The bitmap is recycled only inside the callback, after the saver has finished with
            // it. Login then proceeds whether the save succeeded or failed.
            resultBitmap.recycle();

            // 直接登录
            landenexUserCenterActivity userCenterActivity = (landenexUserCenterActivity)landenexContextTools.getActivity(getContext());
            if (userCenterActivity != null) {
                userCenterActivity.onLoginSucceed();
            }
        });
    }

    @Override
    public void init(Map<String, Object> param, landenexViewRouter router) {
        super.init(param, router);
        landenexLog.i("landenexViewGuestAccount, init");

        View.inflate(getContext(), R.layout.landenex_view_guest_account, this);

        if (param != null) {
            Object accountObj = param.get("account");
            Object passwordObj = param.get("password");
            if (accountObj != null) {
                account = (String) accountObj;
            }

            if (passwordObj != null) {
                password = (String) passwordObj;
            }
        }

        TextView tvAccount = findViewById(R.id.tv_account);
        TextView tvPassword = findViewById(R.id.tv_password);

        tvAccount.setText(getContext().getString(R.string.guest_account, account));
        tvPassword.setText(getContext().getString(R.string.guest_password, password));

        findViewById(R.id.btn_save).setOnClickListener(this::onSaveClick);
    }
}
