package com.evtalio.core.websearch

/**
 * 웹페이지 추출 계약.
 */
interface PageFetcher {
    /**
     * [url]을 가져와 HTML 페이지를 돌려준다. 페이지를 얻지 못하면 null.
     */
    suspend fun fetch(url: String): FetchedPage?
}
