/*
 * Holds one tracking event: an action, an event id and a nested Params payload, serializable for
 * passing between components.
 */
package com.eg.appshell.attribution

import java.io.Serializable

/**
 * 打点事件数据
 */
class MonitorBean (

    /**
     * 事件类型
     */
    var action:String,

    /**
     * 具体参数
     */
    var params: Params,

    /**
     * 事件Id
     */
    var eventid:String

    ):Serializable{




    /**
     * The url may be null, and eventValues accepts any type.
     */
    data class Params(var name:String,var eventName:String,var account:String,var url:String? ,var eventValues:Any)

}
