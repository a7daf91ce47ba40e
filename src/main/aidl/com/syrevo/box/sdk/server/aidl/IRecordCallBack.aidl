package com.syrevo.box.sdk.server.aidl;

interface IRecordCallBack {
    void recordSuccess(String token, String msg);
}
