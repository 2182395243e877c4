package fi.selbenix.maggio.library.news

class LocalAsyncImageProvider(
    val existingImage: (name: String) -> AsyncImage.Source?,
    val largestImageIgnoringQueryParameters: (name: String) -> AsyncImage.Source?,
)
