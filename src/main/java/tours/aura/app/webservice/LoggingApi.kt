/*
 * Sends app events to a separate logging service via one suspend POST that returns a LogResponse.
 * The factory works like the guide client: a system property can replace the default base URL, and
 * every request gets a Basic Authorization header from an interceptor.
 */
package tours.aura.app.webservice

import java.io.IOException
import okhttp3.Credentials
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

interface LoggingApi {

  @POST("log/save")
  suspend fun logEvent(@Body event: RequestBody): LogResponse

  companion object {
    private const val BASE_URL = "https://log-api.example/v1/"

    /**
     * A malformed property value makes toHttpUrlOrNull return null, so the !! throws here rather
     * than on the first request.
     */
    fun create(): LoggingApi = create(System.getProperty("aura.log.url", BASE_URL).toHttpUrlOrNull()!!)

    fun create(httpUrl: HttpUrl): LoggingApi {

      // Unlike the guide client, no logging interceptor is attached, so event bodies are not
      // printed.
      val client = OkHttpClient.Builder()
          .addInterceptor(object : Interceptor {
            @Throws(IOException::class)
            override fun intercept(chain: Interceptor.Chain): Response {
              val credential = Credentials.basic("YOUR_BASIC_AUTH_USER", "YOUR_BASIC_AUTH_PASSWORD")
              val authenticatedRequest = chain.request().newBuilder()
                  .addHeader("Authorization", credential).build()
              return chain.proceed(authenticatedRequest)
            }
          })
          .build()

      return Retrofit.Builder()
          .baseUrl(httpUrl)
          .client(client)
          .addConverterFactory(GsonConverterFactory.create())
          .build()
          .create(LoggingApi::class.java)
    }
  }
}
