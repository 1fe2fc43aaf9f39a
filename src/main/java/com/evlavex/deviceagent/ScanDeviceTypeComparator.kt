/*
 * Orders DeviceInfo by type alone; same-type items compare as 0, leaving ties unresolved.
 */
package com.evlavex.deviceagent

import com.evlavex.deviceagent.data.DeviceInfo

class ScanDeviceTypeComparator: Comparator<DeviceInfo> {
    override fun compare(a: DeviceInfo, b: DeviceInfo): Int {
            return compareValues(a.type, b.type)
    }
}
