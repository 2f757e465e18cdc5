/*
 * Keeps the access, refresh and push tokens and the access token's expiry time in a private
 * SharedPreferences file named after this class. The save methods write asynchronously with apply,
 * while clear removes every key synchronously with commit.
 */
package no.midatix.bikbok.common.network

import android.content.Context
import android.content.SharedPreferences

import java.util.Calendar

class TokenStorage(context: Context) {

  /**
   * The preferences file is opened lazily, on the first token read or write rather than at
   * construction.
   */
  private val sharedPrefs: SharedPreferences by lazy {
    context.getSharedPreferences(TokenStorage::class.java.simpleName, Context.MODE_PRIVATE)
  }

  private val KEY_ACCESS_TOKEN = "KEY_ACCESS_TOKEN"
  private val KEY_EXPIRES_AT = "KEY_ACCESS_AT"
  private val KEY_TOKEN_TYPE = "KEY_TOKEN_TYPE"
  private val KEY_REFRESH_TOKEN = "KEY_REFRESH_TOKEN"
  private val KEY_PUSH_TOKEN = "KEY_PUSH_TOKEN"

  fun getAccessToken(): String {
    return sharedPrefs.getString(KEY_ACCESS_TOKEN, "")
  }

  fun getAccessTokenType(): String {
    return sharedPrefs.getString(KEY_TOKEN_TYPE, "")
  }

  fun getRefreshToken(): String {
    return sharedPrefs.getString(KEY_REFRESH_TOKEN, "")
  }

  fun getPushToken(): String{
    return sharedPrefs.getString(KEY_PUSH_TOKEN, "")
  }

  fun saveToken(
      accessToken: String,
      tokenType: String,
      expiresIn: Int,
      refreshToken: String?
  ) {
    // The expiry is now plus expiresIn seconds, stored as epoch milliseconds; for example,
    // expiresIn 3600 stores a time 3,600,000 ms after now.
    val expiresAt = Calendar.getInstance()
    expiresAt.add(Calendar.SECOND, expiresIn)

    val editor = sharedPrefs.edit()
        .putString(KEY_ACCESS_TOKEN, accessToken)
        .putString(KEY_TOKEN_TYPE, tokenType)
        .putLong(KEY_EXPIRES_AT, expiresAt.time.time)

    // A null refresh token leaves the stored one in place.
    refreshToken?.let {
      editor.putString(KEY_REFRESH_TOKEN, it)
    }

    editor.apply()
  }

  fun savePushToken(token: String){
    val editor = sharedPrefs.edit()
        .putString(KEY_PUSH_TOKEN, token)

    editor.apply()
  }

  fun hasAccessToken(): Boolean {
    return getAccessToken().isNotBlank()
  }

  fun clear() {
    sharedPrefs.edit().clear().commit()
  }
}
