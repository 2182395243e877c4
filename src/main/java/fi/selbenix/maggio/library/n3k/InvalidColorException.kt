package fi.selbenix.maggio.library.n3k

private class InvalidColorException(
    value: Any
) : Exception()
