package com.torvavel.reporter.net

import kotlinx.serialization.Serializable

/** Replay result: `{id, replayed?}`. */
@Serializable
data class ReplayResponse(
    val id: String,
    val replayed: Boolean = false,
)
