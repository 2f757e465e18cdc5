/*
 * Builds the app's Retrofit client and routes every call through one OkHttp interceptor. The
 * interceptor adds HTTP Basic client authorization to the login, token and store-list calls, and
 * adds the stored access token to all other calls. When any response comes back 401, it posts a
 * refresh_token grant, saves the returned token and resends the original request once. If the
 * refresh fails, it clears the stored tokens and opens the login screen in a new task.
 * TokenStorage is the shared state: it is read on each request and rewritten or cleared by the
 * refresh path.
 */
package no.midatix.bikbok.services.retrofit

import android.content.Context
import android.content.Intent
import android.util.Base64
import android.util.Log

import com.google.gson.Gson
import com.google.gson.GsonBuilder

import java.net.HttpURLConnection

import no.midatix.bikbok.common.network.TokenStorage
import no.midatix.bikbok.login.model.AuthenticationResponse
import no.midatix.bikbok.login.view.LoginActivity

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Suppress("PrivatePropertyName")
class Backend(private val context: Context) {
	
	private var tokenStorage: TokenStorage = TokenStorage(context)
	
	private val LOG_TAG = this::class.java.simpleName
	
	/**
	 * The fixed id:secret string is Base64-encoded without line breaks and prefixed with the Basic
	 * scheme, computed once on first use and reused for auth and refresh requests.
	 */
	private val BASIC: String by lazy {
		("CLIENT_ID:CLIENT_SECRET".toByteArray().let {
			Base64.encodeToString(it, Base64.NO_WRAP)
		}.let {
			"Basic $it"
		})
	}
	
	private val MIME_TYPE_FORM = "application/x-www-form-urlencoded"
	private val MIME_TYPE_JSON = "application/json"
	
	// gson used for parsing refresh responses
	private val gson: Gson = GsonBuilder().create()
	
	lateinit var retrofit: Retrofit
	lateinit var api: Api
	
	// The server's address; the system property "backend.url" points the app at another server.
	private val baseUrl: String = System.getProperty("backend.url", "https://api.backend.example")
	
	/**
	 * The interceptor is registered before the client is built, so every call made through api
	 * passes through addAuthOrTokenInterceptor.
	 */
	init {
		val httpClient = OkHttpClient.Builder()
		
		httpClient.addInterceptor { chain: Interceptor.Chain ->
			// patch our request and forward the request
			addAuthOrTokenInterceptor(chain)
		}
		
		// build our retrofit
		retrofit = Retrofit.Builder()
			.addConverterFactory(GsonConverterFactory.create())
			.baseUrl(baseUrl)
			.client(httpClient.build())
			.build()
		
		api = retrofit.create<Api>(Api::class.java)
	}
	
	// for logging all requests/responses
	@Suppress("unused")
	private fun addLoggingInterceptor(httpClient: OkHttpClient.Builder) {
		val logInterceptor = HttpLoggingInterceptor()
		logInterceptor.level = HttpLoggingInterceptor.Level.BODY
		httpClient.addInterceptor(logInterceptor)
	}
	
	/**
	 * Matching is by suffix of the full URL string plus method, so a POST ending in /oauth2/token
	 * matches but a GET there does not, and a trailing query such as api/v1/stores?page=2 does not
	 * match either.
	 */
	private fun isAuthRequest(url: String, method: String) =
		(url.endsWith("api/verify") && method == "POST")
			|| (url.endsWith("/oauth2/token") && method == "POST")
			|| (url.endsWith("api/v1/stores") && method == "GET")
	
	// add http header with env token
	private fun addAuthOrTokenInterceptor(chain: Interceptor.Chain): Response {
		
		// check url and method
		val authRequest = isAuthRequest(
			chain.request().url().toString(),
			chain.request().method()
		)
		
		var response = if (authRequest) {
			addAuthInterceptor(chain)
		} else {
			addTokenInterceptor(chain)
		}
		
		// Only non-2xx responses reach the handler, and only a 401 is replaced there.
		if(!requestWentWell(response)) {
			// retry
			response = handleUnsuccessfulRequest(chain, response)
		}
		
		return response
	}
	
	private fun addAuthInterceptor(chain: Interceptor.Chain): Response {
		val requestBuilder = chain.request().newBuilder()
		
		// GET auth requests are labelled as form data, all other auth requests as JSON.
		if(chain.request().method() == "GET") {
			requestBuilder.header("Content-Type", MIME_TYPE_FORM)
		} else {
			requestBuilder.header("Content-Type", MIME_TYPE_JSON)
		}
		
		// attach auth env token
		requestBuilder.header("Authorization", BASIC)
		
		val request = requestBuilder.build()
		
		Log.d(
			LOG_TAG,
			"patched request = $request, IS-A auth request"
		)
		
		return chain.proceed(requestBuilder.build())
	}
	
	private fun addTokenInterceptor(chain: Interceptor.Chain): Response {
		val requestBuilder = chain.request().newBuilder()
		
		requestBuilder.header("Content-Type", MIME_TYPE_JSON)
		
		// The value is the stored type and token, each trimmed, joined by a single space.
		requestBuilder.addHeader("Authorization",  StringBuilder()
			.append(tokenStorage.getAccessTokenType().trim()).append(" ")
			.append(tokenStorage.getAccessToken().trim())
			.toString()
		)
		
		val request = requestBuilder.build()
		
		Log.d(
			LOG_TAG,
			"patched request = $request, IS-NOT-A auth request"
		)
		
		return chain.proceed(request)
	}
	
	private fun requestWentWell(response: Response): Boolean {
		return response.isSuccessful || response.code() == 200
	}
	
	private fun handleUnsuccessfulRequest(
		chain: Interceptor.Chain,
		response: Response): Response {
		// Any other error status is handed back to Retrofit unchanged.
		return when (response.code()) {
			HttpURLConnection.HTTP_UNAUTHORIZED -> {
				// The 401 is closed first: OkHttp sends no further request on this call while it is open.
				response.close()
				refreshTokenAndRetry(
					chain
				)
			}
			else -> response
		}
	}
	
	private fun refreshTokenAndRetry(
		chain: Interceptor.Chain): Response {
		
		Log.d(LOG_TAG, "Start token refreshing process")
		
		// This request goes through chain.proceed, which passes it to the rest of the chain rather
		// than back into this interceptor, so it is not re-tagged or retried.
		val refreshRequest = buildRefreshTokenRequest()
		
		// send refresh request
		var refreshResponse = chain.proceed(refreshRequest)
		
		// cancel and go back to login
		if (!requestWentWell(refreshResponse)) {
			// On a failed refresh, the refresh response itself is returned to the caller.
			tokenStorage.clear()
			goBackToLoginScreen()
		} else {
			// update token with new fetched token
			gson.fromJson(
				refreshResponse.body()?.string(),
				AuthenticationResponse::class.java
			).apply {
				tokenStorage.saveToken(this.token, this.type, this.expiresIn, null)
			}
			
			// The original request is resent with the newly saved token, and its result is
			// returned without another 401 check.
			refreshResponse = addTokenInterceptor(chain)
		}
		
		return refreshResponse
	}
	
	private fun buildRefreshTokenRequest(): Request {
		return Request.Builder().apply {
			// The URL is built from baseUrl directly because this request is made outside
			// Retrofit.
			url("$baseUrl/oauth2/token")
			
			header("Content-Type", MIME_TYPE_FORM)
			header("Authorization", BASIC)
			
			post(RequestBody.create(
				MediaType.parse(MIME_TYPE_FORM),
				"grant_type=refresh_token&refresh_token=${tokenStorage.getRefreshToken()}"
			))
		}.build()
	}
	
	private fun goBackToLoginScreen() {
		tokenStorage.clear()
		
		// The two flags together drop the current activity stack and show login as the only
		// screen.
		val intent = Intent(context, LoginActivity::class.java)

		// clear the existing task
		intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
		// start the login screen in a new task
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
		// save some info e.g.: "Refresh-Token has expired!"
		intent.putExtra("login-reason", "Refresh-token expired")
		
		context.startActivity(intent)
	}
}
