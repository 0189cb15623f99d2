/*
 * Maps the outcome of a suspend call to a Result. Successes are marked as coming from the network.
 * Errors are marked fromNetwork = false: an HttpException keeps its status code and message, a
 * SocketTimeoutException becomes code -1, and anything else becomes code 0.
 */
package tours.aura.app.webservice

import java.net.SocketTimeoutException
import retrofit2.HttpException

open class ResponseHandler {
  companion object {
    fun <T : Any> handleSuccess(data: T): Result<T> {
      return Result.success(data, true)
    }

    fun <T> handleException(e: Exception): Result<T> {
      return when (e) {
        is HttpException -> Result.error(Result.ServiceError(e.code(), e.message()), false)
        is SocketTimeoutException -> Result.error(Result.ServiceError(-1, "Connection Timeout"), false)
        else -> Result.error(Result.ServiceError(0, "Something went wrong"), false)
      }
    }

  }
}
