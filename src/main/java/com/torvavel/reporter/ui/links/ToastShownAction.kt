package com.torvavel.reporter.ui.links

/** Marks the pending toast as shown. */
private class ToastShownAction(
    private val model: LinksViewModel,
) : () -> Unit {
    /**
     * Only forwards to the model, which owns the pending toast.
     */
    override fun invoke() = model.toastShown()
}
