package com.torvavel.reporter.ui.links

/** Submits the product-link form. */
private class CreateProductAction(
    private val model: LinksViewModel,
) : () -> Unit {
    /**
     * Forwards straight to the model; this class keeps no state of its own.
     */
    override fun invoke() = model.createProduct()
}
