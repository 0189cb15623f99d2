package tours.aura.app.webservice

import androidx.lifecycle.MutableLiveData
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

open class NetworkCall<T> {

  lateinit var call: Call<T>

  /**
   * Must run on the main thread, because result.value is set directly and LOADING is posted before
   * the request starts.
   */
  fun makeCall(call: Call<T>): MutableLiveData<Result<T>> {
    this.call = call.clone()
    val callBack = ResultCallback<T>()
    callBack.result.value = Result.loading(null, true)
    // A Retrofit Call runs once only; the clone is stored and enqueued, so cancel stops the running
    // request and the caller's call stays usable.
    this.call.enqueue(callBack)
    return callBack.result
  }

  fun cancel() {
    // Without this check, cancel before any makeCall would throw
    // UninitializedPropertyAccessException.
    if (this::call.isInitialized) {
      call.cancel()
    }
  }

  class ResultCallback<T> : Callback<T> {

    var result: MutableLiveData<Result<T>> = MutableLiveData()

    override fun onFailure(call: Call<T>, t: Throwable) {
      // Transport failures always surface as code 404 with the exception's message.
      result.value = Result.error(Result.ServiceError(404, t.message), true)
      t.printStackTrace()
    }

    override fun onResponse(call: Call<T>, response: Response<T>) {
      if (response.isSuccessful) {
        result.value = Result.success(response.body(), true)
      } else result.value = Result.error(Result.ServiceError(response.code(), response.errorBody()?.string()), true)
    }
  }
}
