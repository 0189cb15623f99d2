/*
 * Declares the Retrofit endpoints for guide content and search, and builds the client that serves
 * them. The suspend methods return the parsed body directly, so a non-2xx reply surfaces as an
 * HttpException that ResponseHandler.handleException can turn into a Result. The two filter
 * methods instead return a Call, which NetworkCall.makeCall can enqueue. The factory resolves the
 * base URL, then stacks a Basic-auth interceptor and a body logger on an OkHttp client before
 * Retrofit generates the implementation.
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
import okhttp3.logging.HttpLoggingInterceptor
import okhttp3.logging.HttpLoggingInterceptor.Level
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import tours.aura.app.data.Discover
import tours.aura.app.data.Guide
import tours.aura.app.data.GuideChapter
import tours.aura.app.data.GuideCollection
import tours.aura.app.data.GuideObject
import tours.aura.app.data.GuideRoom
import tours.aura.app.data.GuideSearchSection
import tours.aura.app.data.GuideTour

interface GuideWebApi {

  @GET("guide/{id}")
  suspend fun getGuide(@Path("id") id: Int): Guide

  @GET("collection/{id}")
  suspend fun getCollection(@Path("id") id: Int): GuideCollection

  @GET("object/{id}")
  suspend fun getObject(@Path("id") id: Int): GuideObject

  @GET("chapter/{id}")
  suspend fun getChapter(@Path("id") id: Int): GuideChapter

  @GET("tour/{id}")
  suspend fun getTour(@Path("id") id: Int): GuideTour

  @GET("room/{id}")
  suspend fun getRoom(@Path("id") id: Int): GuideRoom

  @GET("discover")
  suspend fun getDiscovery(): Discover

  @GET("search/filters/intro/{guide}")
  fun searchFilters(@Path("guide") guide: Int?): Call<Array<String>>

  @GET("search/filters/intro")
  fun searchMainFilters(): Call<Array<String>>

  @POST("search")
  suspend fun search(@Body keyword: RequestBody): List<GuideSearchSection>

  companion object {
    private const val BASE_URL = "https://guide-api.example/v3/"

    // The system property overrides the base URL; if the value is malformed, toHttpUrlOrNull
    // yields null and the !! throws at creation time.
    fun create(): GuideWebApi = create(System.getProperty("aura.guide.url", BASE_URL).toHttpUrlOrNull()!!)

    fun create(httpUrl: HttpUrl): GuideWebApi {
      val logger = HttpLoggingInterceptor().apply {
        level = Level.BODY
        redactHeader("Authorization")
      }

      // Application interceptors run in the order they are added, so the logger sees each request
      // after the Authorization header is attached; that is why the logger redacts that header.
      val client = OkHttpClient.Builder()
          .addInterceptor(object : Interceptor {
            @Throws(IOException::class)
            override fun intercept(chain: Interceptor.Chain): Response {
              val credential = Credentials.basic("YOUR_BASIC_AUTH_USER", "YOUR_BASIC_AUTH_PASSWORD")
              val authenticatedRequest = chain.request().newBuilder()
                  .addHeader("Authorization", credential).build()
              return chain.proceed(authenticatedRequest)
            }
          }).addInterceptor(logger)
          .build()

      // Relative paths such as "guide/{id}" resolve against this URL, so it must end with a slash,
      // or Retrofit rejects it.
      return Retrofit.Builder()
          .baseUrl(httpUrl)
          .client(client)
          .addConverterFactory(GsonConverterFactory.create())
          .build()
          .create(GuideWebApi::class.java)
    }
  }
}
