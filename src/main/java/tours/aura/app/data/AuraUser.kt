/*
 * Holds a user's names, numeric id and optional profile picture URL, all mutable.
 */
package tours.aura.app.data

data class AuraUser(
  var profilePictureUrl: String?,
  var lastName: String,
  var name: String,
  var userId: Int
)
