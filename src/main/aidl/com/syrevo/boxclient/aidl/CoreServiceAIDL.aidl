package com.syrevo.boxclient.aidl;

interface CoreServiceAIDL {
    void saveLog(String appId, String type, String value);
}
