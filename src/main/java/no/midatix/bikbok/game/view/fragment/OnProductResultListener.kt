/*
 * Callback an activity implements to hear when a product result is liked or unliked.
 */
package no.midatix.bikbok.game.view.fragment

interface OnProductResultListener {
    fun onProductLike(productId: String)
    fun onProductDislike(productId: String)
}
