package com.torvavel.reporter.ui.settings

/** Which kind of credential is being minted. */
enum class Mint {
    /**
     * Declaration order fixes ordinal and entries order; reordering changes both.
     */
    API_KEY,
    WEBHOOK_SECRET
}
