/*
 * Sets the included flag of the ride matching r's id and stores the updated list back into the
 * state.
 */
package org.dralano.ondacut

import androidx.compose.runtime.MutableState

internal class ToggleRideLambda(private val rides: MutableState<List<Ride>>, private val r: Ride) : (Boolean) -> Unit
{
    override fun invoke(ativa: Boolean) { gravarRides(rides, lerRides(rides).map {
        x -> if (x.id == r.id) x.copy(included = ativa) else x
    }) }
}
