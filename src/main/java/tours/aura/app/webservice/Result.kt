/*
 * Wraps a call's state for observers: a status plus either data or a ServiceError. The private
 * constructor forces callers through success, error or loading, which keeps those pairings
 * consistent.
 */
package tours.aura.app.webservice

class Result<out T> private constructor(
    val status: Status,
    val data: T?,
    val fromNetwork: Boolean,
    val apiError: ServiceError?
) {

  enum class Status {
    SUCCESS,
    ERROR,
    LOADING
  }

  data class ServiceError(val code: Int?, val message: String?)

  companion object {
    fun <T> success(data: T?, fromNetwork: Boolean): Result<T> {
      return Result(Status.SUCCESS, data, fromNetwork, null)
    }

    fun <T> error(
        apiError: ServiceError,
        fromNetwork: Boolean
    ): Result<T> {
      // Error results never carry data, so readers must check apiError.
      return Result(Status.ERROR, null, fromNetwork, apiError)
    }

    fun <T> loading(data: T?, fromNetwork: Boolean): Result<T> {
      return Result(Status.LOADING, data, fromNetwork, null)
    }
  }
}
