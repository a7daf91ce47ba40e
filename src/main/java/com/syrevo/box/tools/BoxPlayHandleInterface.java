/*
 * Callback BoxContorl makes when its setup is done; BoxContorlTest waits on it before using the
 * box.
 */
package com.syrevo.box.tools;

/**
 * 游戏实现：BoxContorl 初始化完成后回调
 */
public interface BoxPlayHandleInterface {
    void postInit();
}
