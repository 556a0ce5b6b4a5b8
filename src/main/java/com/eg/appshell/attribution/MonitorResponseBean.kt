/*
 * Serializable response to a tracking event, carrying its event id, result code and description.
 */
package com.eg.appshell.attribution

import java.io.Serializable

class MonitorResponseBean(
    var eventid: String,
    var code: String,
    var desc: String

) : Serializable {

    override  fun  toString():String{
        return "eventid="+eventid+",code="+code+",desc="+desc
   }
}
