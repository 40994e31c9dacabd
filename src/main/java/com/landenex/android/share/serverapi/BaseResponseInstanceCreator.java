/*
 * Supplies Gson with a new, empty BaseResponse to fill whenever a server reply is parsed.
 */
package com.landenex.android.share.serverapi;

import com.google.gson.InstanceCreator;

import java.lang.reflect.Type;

public class BaseResponseInstanceCreator implements InstanceCreator<BaseResponse> {
    @Override
    public BaseResponse createInstance(Type type) {
        return new BaseResponse();
    }
}
