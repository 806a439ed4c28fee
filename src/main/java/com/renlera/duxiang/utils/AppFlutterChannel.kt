/*
 * Reports the address of the system default proxy for HTTPS traffic as text, or an empty string
 * when there is none.
 */
package com.renlera.duxiang.utils

import java.net.Proxy
import java.net.ProxySelector
import java.net.URI
import java.net.URISyntaxException

object  AppFlutterChannel {

    private fun proxy(): String {
        return try {
            val proxySelector: ProxySelector = ProxySelector.getDefault()//获取系统默认的代理选择器
            // Only the first proxy chosen for a fixed HTTPS URI is used.
            val proxys: List<Proxy> = proxySelector.select(URI("https://www.baidu.com/"))
            // A direct connection has no address and yields "".
            if (proxys.isNotEmpty() && null != proxys[0].address()) {
                proxys[0].address().toString()
            } else {
                ""
            }
        } catch (e: URISyntaxException) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * Never returns null despite the nullable type.
     */
    fun getProxy(): String? {
        return proxy()
    }
}
