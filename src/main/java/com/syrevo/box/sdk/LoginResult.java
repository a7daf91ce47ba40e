/*
 * Login result: the shared status and message plus an authorization code.
 */
package com.syrevo.box.sdk;

/**
 * 登录结果
 */
public class LoginResult extends Result {
    public String authorizationCode;
}
