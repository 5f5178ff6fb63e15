package com.torvavel.reporter.ui.links

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Body returned for a duplicate link: the existing link's pay URL and amount. */
@Serializable
internal data class DuplicateBody(
    @SerialName("pay_url") val payUrl: String = "",
    // Amount of the existing link, in paise.
    @SerialName("list_paise") val listPaise: Long = 0,
)
