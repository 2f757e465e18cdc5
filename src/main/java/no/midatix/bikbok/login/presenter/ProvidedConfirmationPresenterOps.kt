package no.midatix.bikbok.login.presenter

/**
 * Presenter operations accessible to the view.
 * The view calls one of these methods when it wants to interact
 * with the presenter.
 *
 * @see ConfirmationPresenter
 */
interface ProvidedConfirmationPresenterOps {
    fun requestPassword(number: String)
    fun verifyPassword(id: String, code: String)
    /**
     * In ConfirmationPresenter this stops a password request, not a verification.
     */
    fun cancelRequest()
}
