package com.syrevo.box.sdk.server.aidl;

interface ILoginCallBack {
    void result(int status, String authorizationCode, String message);
}
