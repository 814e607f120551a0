/*
 * Maps a list index to the content type of that item.
 */
package org.dralano.ondacut

class ItemsContentTypeLambda(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any?
{
    override fun invoke(index: Int): Any? = contentType(items[index])
}
