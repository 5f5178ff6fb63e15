package com.torvavel.reporter.net

import kotlinx.serialization.Serializable

/** Response without fields (empty JSON `{}`). */
@Serializable
class EmptyResponse
