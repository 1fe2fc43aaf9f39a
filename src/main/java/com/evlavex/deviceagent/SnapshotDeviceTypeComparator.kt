package com.evlavex.deviceagent

import com.evlavex.deviceagent.data.DeviceInfo

class SnapshotDeviceTypeComparator :Comparator<DeviceInfo> {
    override fun compare(p0: DeviceInfo, p1: DeviceInfo): Int {
                // Null types, if any, sort before non-null ones under compareValues.
                return compareValues(p0.type, p1.type)
    }
}
