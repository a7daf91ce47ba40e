/*
 * Base result with a numeric status and a message, extended by the login and pay results.
 */
package com.syrevo.box.sdk;

/**
 * 服务调用结果
 */
public class Result {
    public int status;
    public String message;
}
