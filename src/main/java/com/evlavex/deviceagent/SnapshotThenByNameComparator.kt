package com.evlavex.deviceagent

import com.evlavex.deviceagent.data.DeviceInfo

class SnapshotThenByNameComparator(private val comparator: Comparator<DeviceInfo>): Comparator<DeviceInfo> {
    override fun compare(p0: DeviceInfo, p1: DeviceInfo): Int {
        val c = comparator.compare(p0,p1)
        // Ties from the wrapped comparator are broken by name; nonzero results pass through.
        return if (c==0)compareValues(p0.name,p1.name) else c
    }
}
