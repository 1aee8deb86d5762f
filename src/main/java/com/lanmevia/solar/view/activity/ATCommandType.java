/*
 * Integer codes naming AT command kinds: none 0, write module ID 1, read baud rate 2, write baud
 * rate 3, restart 4.
 */
package com.lanmevia.solar.view.activity;

class ATCommandType {

    /**
     * 重启
     */
    public static final int TYPE_RESET = 4;
    /**
     * 设置模块ID
     */
    public static final int TYPE_WRITE_MODULE_ID = 1;
    /**
     * 读取波特率
     */
    public static final int TYPE_READ_MODULE_BAUDRATE = 2;
    /**
     * 设置波特率
     */
    public static final int TYPE_WRITE_MODULE_BAUDRATE = 3;
    /**
     * 无AT命令
     */
    public static final int TYPE_NONE = 0;

}
