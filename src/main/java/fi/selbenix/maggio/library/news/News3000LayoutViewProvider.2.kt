package fi.selbenix.maggio.library.news

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Optional
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.coroutineSingle
import fi.selbenix.maggio.library.news.cache.NewsCache
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

fun newsCacheImage(
    newsCacheSingle: Single<Optional<NewsCache>>,
    newsCacheBlock: suspend (NewsCache?) -> NewsCache.CachedAsset?,
): Single<Optional<Bitmap?>> = newsCacheSingle
    .flatMap { cacheOptional: Optional<NewsCache> ->
        coroutineSingle(CoroutineScope(Dispatchers.Default)) {
            Optional(value = newsCacheBlock(cacheOptional.value))
        }
    }
    .observeOn(Schedulers.from(ExecutorPool.cpuExecutor))
    .map { cacheResponse ->
        val data = cacheResponse.value?.data
        if (data != null) {
            BitmapFactory.decodeByteArray(data, 0, data.size)
        }
        else
            throw Exception("Not found in cache")
    }
    .map { bitmap -> Optional<Bitmap?>(value = bitmap) }
    .observeOn(UiScheduler.scheduler)
    .onErrorReturn { _ -> Optional(value = null) }
