package com.torvavel.reporter

/** Paise as rupees for people: `₹1,23,456.50`, grouped the Indian way. */
object Rupees {
    fun format(paise: Long): String {
        val sign = if (paise < 0) "-" else ""
        val abs = Math.abs(paise)
        val whole = (abs / 100).toString()
        // The last three digits form one group; every two digits before them form another.
        val grouped = if (whole.length <= 3) whole else {
            val head = whole.dropLast(3)
            head.reversed().chunked(2).joinToString(",").reversed() + "," + whole.takeLast(3)
        }
        return "$sign₹$grouped.${"%02d".format(abs % 100)}"
    }
}
