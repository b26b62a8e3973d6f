package com.evtalio.core.websearch

import com.evtalio.core.normalize.Socials

/**
 * 웹페이지에서 추출한 업체 정보.
 */
data class PageInfo(
    val businessName: String? = null,
    val address: String? = null,
    val phones: List<String> = emptyList(),
    val emails: List<String> = emptyList(),
    val contactLinks: List<String> = emptyList(),
    val socials: Socials = Socials(),
    val textSample: String = "",
    val title: String = "",
    val types: List<String> = emptyList(),
)
