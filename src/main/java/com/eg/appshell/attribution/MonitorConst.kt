/*
 * Shared constants for tracking: a login event name, a monitor action name and two code values.
 */
package com.eg.appshell.attribution

/**
 * 打点用常量值
 */
object MonitorConst{

    /**
     * 登录事件
     */
    const val EVENT_LOGIN = "login"



    /**
     * 打点事件监听
     */
    const val ACTION_MONITOR = "ACTION_MONITOR"



    /**
     * 开屏位Id
     */
    const val CODE_AD = ""

    const val CODE_AF = ""


}
