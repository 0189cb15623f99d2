/*
 * Gson-mapped reply from the log/save endpoint, with its status code and message.
 */
package tours.aura.app.webservice

data class LogResponse(val code: Int = 0, val message: String?)
