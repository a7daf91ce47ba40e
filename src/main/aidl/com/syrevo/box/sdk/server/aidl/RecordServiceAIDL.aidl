package com.syrevo.box.sdk.server.aidl;

import com.syrevo.box.sdk.server.aidl.IRecordCallBack;

interface RecordServiceAIDL {
    void register(String appId, IRecordCallBack cb);
    void unRegister(String appId);
    void handleComplete(String body);
}
