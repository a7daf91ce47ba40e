/*
 * Message shapes exchanged with Unity as JSON through Gson, and the type codes carried in
 * Param.type; Gson matches JSON keys to these field names.
 */
package com.syrevo.box.tools;

import java.util.List;

/**
 * Unity工具 消息发送、支付信息格式
 */
public class UnityUtil {

    /**外部消息*/
    public static class Param{
        /**
         * One of the TYPE_ constants; selects the handler in unityMsg.
         */
        int type;
        /**
         * JSON text of the payload, parsed again by the handler for its type.
         */
        String body;
    }

    /**支付信息*/
    public static class PayResponse{
        public int rstate;
        public List<PayData> data;
    }

    /**支付信息*/
    public static class PayData{
        public String appuserid;
        public String appusername;
        public String appid;
        public String appserverid;
        public String billno;
        public float amt;
        public String prcid;
        public String prcname;
        public String ext1;
        public String ext2;
        public int currenttype;
        public long time;
    }

    /**支付申请*/
    public static class PayApplyParm{
        public String appid;
        public String appserverid;
        public String billno;
        public float payamt;
        public String prcid;
        public String appname;
        public String ext1;
        public String ext2;
        public String appservername;
        public String prcname;
    }

    /**登录验证*/
    public static class AuthCodeGetParm{
        /**
         * Passed with checkkey to SyrevoLogin.login.
         */
        public long time;
        public String checkkey;
    }

    /** 消息类型*/
    final static int TYPE_GET_AUTH_CODE = 1;
    /**
     * In UnitySdkUtil, TYPE_GET_AUTH_CODE, TYPE_PAY_APPLY and TYPE_VOICE_NOTIFY travel both ways,
     * while TYPE_PAY_NOTIFY_RSV_OK is only sent to Unity.
     */
    final static int TYPE_PAY_APPLY = 2;
    final static int TYPE_REG_PAY_LISTENER = 4;
    final static int TYPE_UNREG_PAY_LISTENER = 5;
    final static int TYPE_GAME_START = 6;
    final static int TYPE_GAME_EXIT = 7;
    final static int TYPE_REG_VOICE_LISTENER = 8;
    final static int TYPE_UNREG_VOICE_LISTENER = 9;
    final static int TYPE_VOICE_NOTIFY = 10;
    final static int TYPE_PAY_NOTIFY_RSV_OK = 11;
}
