// Stand-in for the ByteDance conversion SDK's settings: only the log flag.
package com.bytedance.ads.convert.config

class BDConvertConfig {
    var logEnabled = false
        private set

    fun setEnableLog(enable: Boolean) {
        logEnabled = enable
    }
}
