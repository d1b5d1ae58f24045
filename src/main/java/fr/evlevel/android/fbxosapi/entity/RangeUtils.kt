package fr.evlevel.android.fbxosapi.entity

/**
 * Index of the last boundary of [range] that [value] reaches, 0 when it reaches none. With range
 * [0, 20, 50], 10 gives 0, 20 gives 1 and 80 gives 2.
 */
fun getRangeIndex(range: List<Double>, value: Double): Int {
    var index = 0
    range.forEachIndexed { i, boundary ->
        if (value >= boundary) {
            index = i
        }
    }
    return index
}
