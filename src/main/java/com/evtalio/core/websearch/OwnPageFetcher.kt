/*
 * Adapts WebsiteCrawler.fetchPage so that a null result stays null and any other result becomes a
 * FetchedPage for the requested url.
 */
package com.evtalio.core.websearch

import com.evtalio.core.crawler.WebsiteCrawler

/** WebsiteCrawler를 PageFetcher로 어댑팅한다. */
class OwnPageFetcher(private val crawler: WebsiteCrawler) : PageFetcher {
    override suspend fun fetch(url: String): FetchedPage? =
        crawler.fetchPage(url)?.let { FetchedPage(url, it) }
}
