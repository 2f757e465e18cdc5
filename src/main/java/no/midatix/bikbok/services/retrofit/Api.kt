/*
 * Declares the backend's Retrofit endpoints. Each method maps to one HTTP request and returns a
 * Call that is not yet run, so the caller must execute or enqueue it. Most responses are parsed as
 * JsonApiContainer. The exceptions are verify, which posts form fields and yields
 * AuthenticationResponse, and unregisterUserPushToken, which yields a raw JsonObject.
 */
package no.midatix.bikbok.services.retrofit

import com.google.gson.JsonObject
import no.midatix.bikbok.login.model.AuthenticationResponse
import no.midatix.bikbok.services.retrofit.model.JsonApiContainer
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface Api {
    /**
     * Kotlin callers may leave out grantType, and then "password" is sent as the grant_type field.
     */
    @FormUrlEncoded
    @POST(AUTH_URL)
    fun verify(@Field("username") username: String?,
               @Field("password") password: String,
               @Field("grant_type") grantType: String = "password"): Call<AuthenticationResponse>

    /**
     * Paths that start with "/" resolve from the host root and drop any path in the base URL,
     * while paths without it resolve relative to the base URL.
     */
    @GET(STORES_URL)
    fun getStores(): Call<JsonApiContainer>

    // region Profile
    @GET("/api/v1/profile")
    fun getProfile(): Call<JsonApiContainer>

    @PATCH("/api/v1/profile")
    fun updateProfile(@Body body: JsonApiContainer): Call<JsonApiContainer>

    /**
     * The DELETE on the profile deactivates it, and activateProfile below undoes that with a PATCH
     * to the reactivate path.
     */
    @DELETE("/api/v1/profile")
    fun deactivateProfile(): Call<JsonApiContainer>

    @PATCH("/api/v1/profile/reactivate")
    fun activateProfile(): Call<JsonApiContainer>
    //endregion

    //region Rewards
    @GET("api/v1/wallet")
    fun getRewards(): Call<JsonApiContainer>

    /**
     * The {id} segment is filled from id, and the container is sent as the PATCH body.
     */
    @PATCH("api/v1/wallet/{id}")
    fun updateRewards(@Path("id") id: String, @Body container: JsonApiContainer): Call<JsonApiContainer>

    @DELETE("api/v1/wallet/{id}")
    fun deleteReward(@Path("id") id: String): Call<JsonApiContainer>
    //endregion

    //region Push notifications
    @POST("/api/v1/device")
    fun registerUserPushToken(@Body body: JsonObject): Call<JsonApiContainer>

    @HTTP(method = "DELETE", path = "/api/v1/device", hasBody = true)
    fun unregisterUserPushToken(@Body body: JsonObject): Call<JsonObject>
    //endregion

    //region Activities
    @POST("/api/v1/activities/app-open")
    fun openApp(): Call<JsonApiContainer>

    @POST("/api/v1/activities/article-read")
    fun readArticle(@Body body: JsonObject): Call<JsonApiContainer>

    @POST("/api/v1/activities/play-game")
    fun playGame(@Body body: JsonObject): Call<JsonApiContainer>
    //endregion

    //region Likes
    @GET("/api/v1/likes")
    fun getLikedProducts(): Call<JsonApiContainer>

    /**
     * Creating and deleting a like share one path and differ only in the HTTP method.
     */
    @POST("/api/v1/likes/{product_id}")
    fun createLike(@Path("product_id") productId: String): Call<JsonApiContainer>

    @DELETE("/api/v1/likes/{product_id}")
    fun deleteLike(@Path("product_id") productId: String): Call<JsonApiContainer>
    //endregion

    //region Membership
    @GET("api/v1/membership/levels")
    fun getMembershipCard(): Call<JsonApiContainer>
    //endregion

    //region Verify
    @POST(VERIFY_URL)
    fun requestPassword(@Body body: JsonObject): Call<JsonApiContainer>
    //endregion

    @GET("api/v1/feed")
    fun getFeed(@Query("paginate[page]") page: String,
                @Query("paginate[limit]") limit: String): Call<JsonApiContainer>

    /**
     * These are const so they can serve as annotation arguments, which must be compile-time
     * constants.
     */
    companion object {
        const val AUTH_URL = "/oauth2/token"
        const val STORES_URL = "api/v1/stores"
        const val VERIFY_URL = "api/verify"
    }
}
