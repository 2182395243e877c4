package fi.selbenix.maggio.reader.editions.analytics

class AnalyticsCollector(
    val didStartFillingCrossword: (contentPageIndex: Int) -> Unit
)
