/*
 * A marker Source for search results, created by the static factory from a context, a
 * SearchResult, a ScreenDistance and a Zoom, or from a pointer. Highlighted objects are read from
 * native code on each access, both as a list and as a channel.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.Context
import ru.alneria.sdk.StatefulChannel
import ru.alneria.sdk.directory.DirectoryObject
import ru.alneria.sdk.directory.SearchResult

public class SearchResultMarkerSource : Source {
    public constructor(ptr: Long) : super(ptr)

    public val highlightedObjects: List<DirectoryObject>
        get() = this._highlightedObjects()

    public val highlightedObjectsChannel: StatefulChannel<List<DirectoryObject>>
        get() = this._highlightedObjectsChannel()

    /**
     * One call both highlights and unhighlights the whole list, depending on the flag.
     */
    public external fun setHighlighted(objects: List<DirectoryObject>, highlighted: Boolean)

    private external fun _highlightedObjects(): List<DirectoryObject>

    private external fun _highlightedObjectsChannel(): StatefulChannel<List<DirectoryObject>>

    public companion object {
        // @JvmStatic lets Java callers use the factory on the class itself rather than through
        // Companion.
        @JvmStatic
        public external fun createSearchResultMarkerSource(
            context: Context,
            result: SearchResult,
            distance: ScreenDistance,
            zoom: Zoom
        ): SearchResultMarkerSource
    }
}
