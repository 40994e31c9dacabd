/*
 * Holds one account's identity, login channel, binding flags, tokens and timing fields, and
 * derives display values from them. It maps the login channel to an icon and turns the last-login
 * string into a readable time. It picks a name from email, then phone, then username, either whole
 * or partly masked with asterisks. Two instances are equal when they share a non-null user_id.
 * toJson writes every field, tokens and password included, into a Gson JsonObject.
 */
package com.landenex.android.lib;

import android.content.Context;

import com.google.gson.JsonObject;
import com.landenex.android.share.utils.landenexTools;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class landenexUser {
    String user_id;
    String username;
    String email;
    String phone;
    String channel;                     // 登陆方式
    boolean register;
    boolean email_bound;
    boolean phone_bound;
    int real_name_state;
    int real_type;
    boolean can_login;
    String anti_message;
    String access_token;
    String refresh_token;
    String address;
    String password;                    // 用户的密码
    int remain_time;                    // 剩余在线时间
    String login_time;                  // 上次登录时间

    public boolean isBound() {
        // Decides from the email and phone strings alone; the email_bound and phone_bound flags
        // are not consulted.
        if (email != null && !email.isEmpty()) {
            return true;
        } else return phone != null && !phone.isEmpty();
    }

    public boolean isLogin() {
        return access_token != null && !access_token.isEmpty();
    }

    // 获取渠道图像
    public int getIcon() {
        // A switch on a null channel throws NullPointerException, and any unlisted name gets the
        // guest avatar.
        switch (channel) {
            case "facebook":
                return R.drawable.facebook_icon;
            case "apple":
                return R.drawable.apple_icon;
            case "google":
                return R.drawable.google_icon;
            case "sininm":
                return R.drawable.yoyoo_icon;
            case "vkid":
                return R.drawable.vkid_icon;
            default:
                return R.drawable.guest_avatar;
        }
    }

    // 获取登录时间的显示文本，login_time为空或解析失败时返回空
    public String getLoginTime(Context context) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

        if (login_time != null && !login_time.isEmpty()) {
            try {
                // Any string not in exactly this pattern throws and ends in the catch, which
                // returns an empty string.
                LocalDateTime dateTime = LocalDateTime.parse(login_time, formatter);

                return landenexTools.getShowTime(context, dateTime);

            } catch (Exception e) {
                return "";
            }
        } else {
            return "";
        }
    }

    // 获取用户名字，邮箱、手机号、用户名都为空时返回空
    public String getUserName() {
        // Priority is email, then phone, then username, and an empty string counts the same as
        // null.
        if (email != null && !email.isEmpty()) {
            return email;
        } else if (phone != null && !phone.isEmpty()) {
            return phone;
        } else if (username != null && !username.isEmpty()) {
            return username;
        }

        return "";
    }

    // 获取脱敏后的用户名字，邮箱、手机号、用户名都为空时返回空
    public String getSecretUserName() {
        if (email != null && !email.isEmpty()) {
            String[] parts = email.split("@");
            // Only an address that splits into exactly two parts is masked. An address with no @
            // or with several comes back unchanged.
            if (parts.length == 2) {
                int length = parts[0].length();

                if (length == 1) {
                    return "*@" + parts[1];
                }

                // 星号默认为3位
                int star_size = 3;

                // 邮箱前缀长度不大于5位时首尾各保留1位，否则首部保留3位、尾部保留2位
                int head_size;
                int end_size;
                if (length <= 5) {
                    head_size = 1;
                    end_size = 1;
                } else {
                    head_size = 3;
                    end_size = 2;
                }

                // Worked cases: prefix "ab" gives star 1 and end 0, so "a*". Prefix "abcd" gives
                // end 0, so "a***". Prefix "abcde" gives "a***e". Prefix "abcdef" gives end 0, so
                // "abc***". Prefix "abcdefg" gives end 1, so "abc***g". Longer prefixes always get
                // three stars.
                if (head_size + star_size > length) {
                    star_size = length - head_size;
                    end_size = 0;
                } else if (head_size + star_size + end_size > length) {
                    end_size = length - (head_size + star_size);
                }

                String head = parts[0].substring(0, head_size);
                // When end_size is 0 this substring is empty.
                String end = parts[0].substring(length - end_size, length);
                String star = StringRepeat.repeat("*", star_size);

                return (head + star + end + "@" + parts[1]);
            }

            return email;

        } else if (phone != null && !phone.isEmpty()) {
            // Keeps the first 3 and last 4 characters; a phone of fewer than 7 characters is
            // shown as is. For example, "12345678901" becomes "123****8901".
            int length = phone.length();
            if (length < 7) {
                return phone;
            }

            String head = phone.substring(0, 3);
            String end = phone.substring(length - 4, length);
            // A 7-character phone gets zero stars, so it also comes back whole.
            String star = StringRepeat.repeat("*", length - 7);

            return (head + star + end);

        } else if (username != null && !username.isEmpty()) {
            int length = username.length();
            // Names of up to 7 characters are shown whole. Longer ones keep the first 3 and last
            // 4, e.g. "abcdefghij" becomes "abc***ghij".
            if (length <= 7) {
                return username;
            }

            String head = username.substring(0, 3);
            String end = username.substring(length - 4, length);
            String star = StringRepeat.repeat("*", length - 7);

            return (head + star + end);
        }

        return "";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        landenexUser user = (landenexUser) o;
        // Two distinct users with null user_id are never equal, even though both hash to 0, which
        // the hashCode contract permits.
        return (user_id != null) && user_id.equals(user.user_id);
    }

    @Override
    public int hashCode() {
        return user_id != null ? user_id.hashCode() : 0;
    }

    // 把用户属性写到json中
    public JsonObject toJson() {
        // Null string fields are stored as JSON null values rather than being omitted.
        JsonObject details = new JsonObject();
        details.addProperty("user_id", user_id);
        details.addProperty("username", username);
        details.addProperty("email", email);
        details.addProperty("phone", phone);
        details.addProperty("channel", channel);
        details.addProperty("register", register);
        details.addProperty("email_bound", email_bound);
        details.addProperty("phone_bound", phone_bound);
        details.addProperty("real_name_state", real_name_state);
        details.addProperty("real_type", real_type);
        details.addProperty("can_login", can_login);
        details.addProperty("anti_message", anti_message);
        details.addProperty("access_token", access_token);
        details.addProperty("refresh_token", refresh_token);
        details.addProperty("address", address);
        details.addProperty("password", password);
        details.addProperty("remain_time", remain_time);
        details.addProperty("login_time", login_time);
        return details;
    }
}
