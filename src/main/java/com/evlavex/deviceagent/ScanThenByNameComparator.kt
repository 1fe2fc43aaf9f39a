/*
 * Wraps another comparator and breaks its ties by name, so two items of equal type order by name.
 */
package com.evlavex.deviceagent

import com.evlavex.deviceagent.data.DeviceInfo

class ScanThenByNameComparator(private  val comparator: Comparator<DeviceInfo>): Comparator<DeviceInfo>{
    override fun compare(a: DeviceInfo, b: DeviceInfo): Int {
        val c = comparator.compare(a,b)
        return if (c==0)compareValues(a.name,b.name) else c
    }
}
