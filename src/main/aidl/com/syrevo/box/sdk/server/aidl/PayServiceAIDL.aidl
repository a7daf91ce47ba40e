package com.syrevo.box.sdk.server.aidl;

import com.syrevo.box.sdk.server.aidl.IPayCallBack;

interface PayServiceAIDL {
    void pay(String payInfo, boolean standAlone, IPayCallBack cb);
}
