/*
 * A key function that returns null for every item given.
 */
package org.dralano.ondacut

object ItemsDefaultKeyNull : (Any?) -> Nothing?
{
    override fun invoke(it: Any?): Nothing? = null
}
