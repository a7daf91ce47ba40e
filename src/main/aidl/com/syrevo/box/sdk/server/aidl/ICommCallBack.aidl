package com.syrevo.box.sdk.server.aidl;

interface ICommCallBack {
    int payPush(int code, String body);
}
