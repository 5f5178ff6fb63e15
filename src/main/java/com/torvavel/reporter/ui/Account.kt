package com.torvavel.reporter.ui

/**
 * Account details as UI state: whether the signed-in account has a tenant.
 */
data class Account(val hasTenant: Boolean)
