package com.torvavel.reporter.ui.links

/** Submits the ad-hoc form. */
private class CreateOneOffAction(
    private val model: LinksViewModel,
) : () -> Unit {
    /**
     * Forwards to the model's one-off submit; this class holds no state.
     */
    override fun invoke() = model.createOneOff()
}
