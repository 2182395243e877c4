/*
 * A zero-argument function object that runs NewsCache initialization when invoked.
 */
package fi.selbenix.maggio.library.news.cache

public class NewsCacheLambda0 : () -> Unit {
    override fun invoke() {
        NewsCache.initialize()
    }
}
