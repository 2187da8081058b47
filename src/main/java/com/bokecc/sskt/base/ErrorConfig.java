/*
 * Integer error codes the SDK reports, one per failure category, numbered consecutively from
 * hexadecimal 100 (256) to 106 (262).
 */
package com.bokecc.sskt.base;

public final class ErrorConfig {

    /**
     * 房间状态错误，不能出现的时机出现一些操作，例如连接服务器后不能publish，publish后不能创建房间
     */
    public static final int ERR_ROOM_STATE = 0x100;
    /**
     * 访问Atlas的API出现问题
     */
    public static final int ERR_ATLAS = 0x101;
    /**
     * stream 对象问题
     */
    public static final int ERR_STREAM = 0x102;
    /**
     * 相机部分问题
     */
    public static final int ERR_CAMERA = 0x103;
    /**
     * 调用接口时出现异常，原因可能是 sdk 内部出现了问题
     */
    public static final int ERR_INTERFACE = 0x104;
    /**
     * 参数问题，传入参数不合法
     */
    public static final int ERR_PARAM = 0x105;
    /**
     * 非直播中，无法使用此功能
     */
    public static final int ERR_LIVE_STATUS = 0x106;

}
