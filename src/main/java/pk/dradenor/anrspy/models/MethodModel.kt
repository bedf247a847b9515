/*
 * Record of a method's id, name, thread and changeable elapsed time.
 */
package pk.dradenor.anrspy.models

import androidx.annotation.Keep

@Keep
data class MethodModel(
    val id : Long,
    val name : String,
    val thread : Thread,
    var elapsedTime: Long
)
