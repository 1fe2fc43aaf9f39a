/*
 * Orders DeviceInfo by type only; items of the same type compare equal.
 */
package com.evlavex.deviceagent

import com.evlavex.deviceagent.data.DeviceInfo

class SnapshotDeviceTypeComparator :Comparator<DeviceInfo> {
    override fun compare(a: DeviceInfo, b: DeviceInfo): Int {
                return compareValues(a.type, b.type)
    }
}
