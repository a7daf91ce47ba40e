package com.syrevo.box.sdk.server.aidl;

interface IPayCallBack {
    void result(int errorCode, String errorMessage);
}
