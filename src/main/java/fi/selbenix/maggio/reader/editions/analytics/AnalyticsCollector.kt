/*
 * Holds a single callback that receives the Page where crossword filling began.
 */
package fi.selbenix.maggio.reader.editions.analytics

import fi.selbenix.maggio.reader.editions.Page

class AnalyticsCollector(
    val didStartFillingCrossword: (page: Page) -> Unit
)
