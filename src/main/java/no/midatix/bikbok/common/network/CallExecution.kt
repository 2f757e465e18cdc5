/*
 * Collects a Retrofit call and its callbacks, then hands itself to a Networker, which runs the
 * call on a worker thread and invokes the callbacks on the main thread. call(...) must run before
 * execute, executeWithHeader or cancel, because reading the lateinit call property before it is
 * set throws. Any callback left unset is a no-op.
 */
package no.midatix.bikbok.common.network

import android.content.Context
import okhttp3.Headers
import retrofit2.Call

class CallExecution<T>(val context: Context) {

  lateinit var call: Call<T>
    private set

  private val defaultSuccessCallback: (response: T, code: Int) -> Unit = { _: T, _: Int ->
    // Default success callback function for _CallExecution_
  }

  private val defaultFailureCallback: (errorMessage: String, code: Int) -> Unit =
      { _: String, _: Int ->
        // Default failure callback function for _CallExecution_
      }

  private val defaultSuccessWithHeadersCallback: (response: T, headers: Headers, code: Int) -> Unit =
      { _: T, _: Headers, _: Int ->
        // Default success callback function for _CallExecution_
      }

  var success: (response: T, code: Int) -> Unit = defaultSuccessCallback
    private set

  var successWithHeader: (response: T, headers: Headers, code: Int) -> Unit =
      defaultSuccessWithHeadersCallback
    private set

  var failure: (errorMessage: String, code: Int) -> Unit = defaultFailureCallback
    private set

  fun call(call: Call<T>): CallExecution<T> {
    this.call = call
    return this
  }

  /**
   * Setting the plain success callback resets the header variant to a no-op, so at most one of the
   * two is non-default. execute invokes this one, and executeWithHeader invokes the other.
   */
  fun onSuccess(body: (response: T, code: Int) -> Unit): CallExecution<T> {
    success = body
    successWithHeader = defaultSuccessWithHeadersCallback
    return this
  }

  fun onSuccessWithHeader(body: (response: T, headers: Headers, code: Int) -> Unit): CallExecution<T> {
    successWithHeader = body
    success = defaultSuccessCallback
    return this
  }

  fun onFailure(body: (errorMessage: String, code: Int) -> Unit): CallExecution<T> {
    failure = body
    return this
  }

  fun execute(): CallExecution<T> {
    Networker(this, context).execute()
    return this
  }

  fun executeWithHeader(): CallExecution<T> {
    Networker(this, context).execute(isHeader = true)
    return this
  }

  /**
   * The callbacks go back to no-ops because Networker reads them only when its posted main-thread
   * task runs, so a response already in flight calls nothing.
   */
  fun cancel() {
    call.cancel()
    success = defaultSuccessCallback
    successWithHeader = defaultSuccessWithHeadersCallback
    failure = defaultFailureCallback
  }

}
