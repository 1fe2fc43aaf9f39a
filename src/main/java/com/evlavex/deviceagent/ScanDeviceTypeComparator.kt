package com.evlavex.deviceagent

import com.evlavex.deviceagent.data.DeviceInfo

class ScanDeviceTypeComparator: Comparator<DeviceInfo> {
    override fun compare(p0: DeviceInfo, p1: DeviceInfo): Int {
            // Equal types return 0, leaving tie-breaks to a wrapping comparator.
            return compareValues(p0.type, p1.type)
    }
}
