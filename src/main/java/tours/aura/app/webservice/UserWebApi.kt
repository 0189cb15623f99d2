/*
 * Uploads a member picture as multipart form data and returns a Call, which a caller such as
 * NetworkCall.makeCall can enqueue. The factory needs a Context, because its interceptor asks
 * UserManager for the current access token on every request. Each request always gets a Basic
 * Authorization header, and an AccessToken header when a token is present.
 */
package tours.aura.app.webservice

import android.content.Context
import java.io.IOException
import okhttp3.Credentials
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import tours.aura.app.manager.UserManager

interface UserWebApi {

  @Multipart
  @POST("uploadpicture")
  fun uploadPicture(@Part file: MultipartBody.Part): Call<MemberServiceResponse>

  companion object {
    private const val BASE_URL = "https://user-api.example/v1/member/"

    // As in the other clients, a malformed system property value makes the !! throw at creation.
    fun create(context: Context): UserWebApi = create(context, System.getProperty("aura.user.url", BASE_URL).toHttpUrlOrNull()!!)

    fun create(context: Context, httpUrl: HttpUrl): UserWebApi {
      val client = OkHttpClient.Builder()
          .addInterceptor(object : Interceptor {
            @Throws(IOException::class)
            override fun intercept(chain: Interceptor.Chain): Response {
              // Both the credential and the token are read inside intercept, so a sign-in or
              // sign-out after the client is built affects the very next request without
              // rebuilding the client.
              val credential = Credentials.basic("YOUR_BASIC_AUTH_USER", "YOUR_BASIC_AUTH_PASSWORD")
              // The access token is only sent once the user is signed in
              val token: String? = UserManager.getInstance(context).token
              val authenticatedRequest: Request = if (token != null) {
                chain.request().newBuilder()
                    .addHeader("Authorization", credential)
                    .addHeader("AccessToken", token)
                    .build()
              } else {
                chain.request().newBuilder().addHeader("Authorization", credential).build()
              }
              return chain.proceed(authenticatedRequest)
            }
          })
          .build()

      return Retrofit.Builder()
          .baseUrl(httpUrl)
          .client(client)
          .addConverterFactory(GsonConverterFactory.create())
          .build()
          .create(UserWebApi::class.java)
    }
  }
}
