package no.midatix.bikbok.common.network

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.crashlytics.android.Crashlytics
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonSyntaxException

import io.fabric.sdk.android.Fabric

import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory

import no.midatix.bikbok.R
import no.midatix.bikbok.common.network.model.Error
import no.midatix.bikbok.services.retrofit.Backend

import okhttp3.ResponseBody

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error

import retrofit2.Converter
import retrofit2.Response

internal class Networker<T>(
  private val manager: CallExecution<T>,
  private val context: Context
) : AnkoLogger {

  /**
   * Each Networker owns a single worker thread, and each execute() on CallExecution creates a new
   * Networker. The thread ends once its one request is handled.
   */
  private val executor = Executors.newSingleThreadExecutor(ThreadFactory { createThread(it) })
  private val mainHandler = Handler(Looper.getMainLooper())

  fun execute(isHeader: Boolean = false) {
    executor.execute {
      try {
        // Blocking call, so it must stay on the worker thread.
        val response = manager.call.execute()

        if (response.isSuccessful) {
          onSuccess(response, isHeader)
        } else {
          onFailure(response)
        }
      } catch (ex: IOException) {
        error("A network error occurrect", ex)
        // Code -1 marks a transport failure, since no HTTP status is negative.
        mainHandler.post {
          manager.failure(
              manager.context.getString(R.string.network_error), -1)
        }
      }
    }
    executor.shutdown()
  }

  private fun createThread(runnable: Runnable): Thread {
    val thread = Thread(runnable)
    thread.priority = Thread.MAX_PRIORITY

    return thread
  }

  private fun onSuccess(
    response: Response<T>,
    isHeader: Boolean
  ) {
    // The lambda reads the callback from the manager when it runs on the main thread. A cancel()
    // before then suppresses the result.
    mainHandler.post {
      if (isHeader) {
        manager.successWithHeader(response.body(), response.headers(), response.code())
      } else {
        manager.success(response.body(), response.code())
      }
    }
  }

  private fun onFailure(response: Response<T>) {
    val gson = Gson()

    /* Passes an empty annotation to look up a converter for JsonElement responses, which is used to
       parse the error response */
    val retrofit = Backend(context).retrofit
    val annotation = object : Annotation {}
    val converter: Converter<ResponseBody, JsonElement> =
        retrofit.responseBodyConverter(
          JsonElement::class.java, arrayOf(annotation))
    // The error body is parsed as generic JSON first, so both object and array payloads are
    // accepted.
    var json: JsonElement = converter.convert(response.errorBody())

    /* Parsing of some responses containing errors are in array-format. If this happens,
       pick the first error; an empty array gives the generic network error */
    if (json.isJsonArray) {
      json = json.asJsonArray.firstOrNull() ?: json
    }

    val error = parseJsonError(gson, json)

    mainHandler.post {
      manager.failure(error.description, response.code())
    }
  }

  /**
   * JSON that does not fit Error falls back to the generic network error text for both fields.
   * Crashlytics is only called once Fabric is initialized.
   */
  private fun parseJsonError(
    gson: Gson,
    json: JsonElement
  ): Error {
    return try {
      gson.fromJson(json, Error::class.java)
    } catch (e: JsonSyntaxException) {
      error("Parsing invalid error JSON: $json")

      if (Fabric.isInitialized()) {
        Crashlytics.log("Parsing invalid JSON error message: $json")
      }

      val errorMessage = context.getString(R.string.network_error)
      Error(errorMessage, errorMessage)
    }
  }
}
