/*
 * Gson-mapped reply from the member upload, with status, message, key and picture.
 */
package tours.aura.app.webservice

data class MemberServiceResponse(
    val code: Int,
    val message: String?,
    val key: String?,
    val picture: String?
)
