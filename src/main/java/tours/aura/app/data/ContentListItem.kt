/*
 * Immutable id, type string and order for one entry, made Serializable for Java serialization.
 */
package tours.aura.app.data

import java.io.Serializable

data class ContentListItem(
  val id: Int,
  val type: String,
  val order: Int
): Serializable
