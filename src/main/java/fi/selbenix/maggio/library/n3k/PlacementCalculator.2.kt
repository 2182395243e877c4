package fi.selbenix.maggio.library.n3k

private fun addDisplayItems(displayItem: DisplayItem, itemMap: MutableMap<String, Any?>) {
    when (displayItem) {
        is DisplayItem.Rectangle -> displayItem.id?.let { itemMap[it] = displayItem }
        is DisplayItem.Text -> displayItem.id?.let { itemMap[it] = displayItem }
        is DisplayItem.Image -> displayItem.id?.let { itemMap[it] = displayItem }
        is DisplayItem.Video -> displayItem.id?.let { itemMap[it] = displayItem }
        is DisplayItem.Spacer -> Unit
        is DisplayItem.Styling -> {
            displayItem.id?.let { itemMap[it] = displayItem }
            displayItem.children.forEach { child -> addDisplayItems(child, itemMap) }
        }
    }
}

private fun <NS : EvaluationNamespaceWritable> NS.addToSelf(
    size: Size,
    margin: LayoutPoint,
    padding: LayoutPoint
) {
    modifySelf {
        set("height", size.height)
        set("width", size.width)
        set("defaultX", margin.x)
        set("defaultY", margin.y)
        set("translateX", padding.makeTranslateX())
        set("translateY", padding.makeTranslateY())
    }
}

private fun <NS : EvaluationNamespaceWritable> NS.modifySelf(closure: MutableMap<String, Any?>.() -> Unit) {
    (get("self") as? MutableMapNamespace)?.let { closure(it.values) }
}

private fun List<ColumnPositionedItem>.pickStickiesFirst(): List<ColumnPositionedItem> {
    val (stickies, others) = groupBy { columnPositionedItem ->
        if (columnPositionedItem.sticky != null) "stickies" else "normal"
    }.let { it["stickies"].orEmpty() to it["normal"].orEmpty() }
    return stickies + others
}

// Depth-first search for the first squeezable item with the given node id.
private fun squeezableItem(identifier: String, items: List<PositionedItem>): PositionedItem? =
    items.firstNotNullOfOrNull {
        if (it.isSqueezable && it.nodeId == identifier) {
            it
        } else {
            squeezableItem(identifier, it.children)
        }
    }
