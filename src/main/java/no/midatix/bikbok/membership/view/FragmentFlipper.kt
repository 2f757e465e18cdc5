/*
 * Interface with one no-argument callback, onFragmentFlipped, that implementers must provide.
 */
package no.midatix.bikbok.membership.view

interface FragmentFlipper {
    fun onFragmentFlipped()
}
