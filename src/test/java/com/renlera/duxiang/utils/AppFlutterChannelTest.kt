/*
 * getProxy gives an empty string when no https proxy is set; otherwise it gives an unresolved host
 * and port as host/<unresolved>:port.
 */
package com.renlera.duxiang.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class AppFlutterChannelTest {
    @Test
    fun proxyIsTheHttpsProxyAddressOrEmptyForDirect() {
        assertEquals("", AppFlutterChannel.getProxy())
        System.setProperty("https.proxyHost", "proxy.internal")
        System.setProperty("https.proxyPort", "3128")
        try {
            assertEquals("proxy.internal/<unresolved>:3128", AppFlutterChannel.getProxy())
        } finally {
            // The properties are cleared so other tests see no proxy.
            System.clearProperty("https.proxyHost")
            System.clearProperty("https.proxyPort")
        }
    }
}
