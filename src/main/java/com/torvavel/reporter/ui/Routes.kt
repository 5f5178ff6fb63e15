package com.torvavel.reporter.ui

/** Navigation routes. */
object Routes {
    const val HOME = "home"
    const val ORDERS = "orders"
    const val ORDER_DETAIL = "orders/{intentId}"
    const val LINKS = "links"
    const val UNPLACED = "unplaced"
    /** More: the door to the screens without a tab of their own. */
    const val MORE = "more"
    const val PAYMENTS = "payments"
    const val ACTIVITY = "activity"
    const val SETTINGS = "settings"

    /**
     * This fills the intentId slot of ORDER_DETAIL, so an id of "42" gives "orders/42".
     */
    fun orderDetail(intentId: String) = "orders/$intentId"
}
