/*
 * These are callbacks the confirmation screen implements: a context, plus signals for a resent
 * code, a verified code and a failure.
 */
package no.midatix.bikbok.login.view

import android.content.Context

interface RequiredConfirmationViewOps {
  fun getActivityContext() : Context
  fun onSuccessRequestPassword()
  fun onFail(message: String)
  fun onSuccessVerifyPassword()
}
