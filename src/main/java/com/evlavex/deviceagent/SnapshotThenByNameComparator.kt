/*
 * Uses the wrapped comparator first, and compares names only when it returns 0.
 */
package com.evlavex.deviceagent

import com.evlavex.deviceagent.data.DeviceInfo

class SnapshotThenByNameComparator(private val comparator: Comparator<DeviceInfo>): Comparator<DeviceInfo> {
    override fun compare(a: DeviceInfo, b: DeviceInfo): Int {
        val c = comparator.compare(a,b)
        return if (c==0)compareValues(a.name,b.name) else c
    }
}
