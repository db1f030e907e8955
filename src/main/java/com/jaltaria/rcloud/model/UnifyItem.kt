/*
 * Groups four kinds of list entry under one sealed type, so an exhaustive when covers every case;
 * each variant carries an action string that defaults to empty.
 */
package com.jaltaria.rcloud.model

sealed class UnifyItem {
    /**
     * Only this variant holds local-file details; its defaults describe an item that is not
     * downloaded, with fileExists true and fileSize 0.
     */
    data class MediaItem(
        val musicSearchResult: MusicSearchResult,
        val action: String = "",
        val isDownloaded: Boolean = false,
        val localCoverPath: String? = null,
        val fileExists: Boolean = true,
        val quality: String? = null,
        val fileSize: Long = 0
    ) : UnifyItem()

    data class CoolmeMediaItem(
        val coolmeMusicItem: CoolmeMusicItem,
        val action: String = ""
    ) : UnifyItem()

    data class KeywordItem(
        val keyword: String,
        val action: String = ""
    ) : UnifyItem()

    data class CloudMediaItem(
        val cloudMusicItem: CloudMusicItem,
        val action: String = ""
    ) : UnifyItem()
}
