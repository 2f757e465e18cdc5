/*
 * These are callbacks the login screen implements: a context, a progress toggle, and the outcome
 * of a password request with its response code and user details.
 */
package no.midatix.bikbok.login.view

import android.content.Context

interface RequiredLoginViewOps {
  fun getActivityContext(): Context
  fun onSuccessRequestPassword(code: Int, userId: String, countryCode: String, phoneNumber: String)
  fun onFailRequestPassword(message: String)
  fun setProgressBarVisible()
}
