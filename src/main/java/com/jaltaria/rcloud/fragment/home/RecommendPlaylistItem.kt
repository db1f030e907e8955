/*
 * Holds one recommended playlist as four nullable strings and makes it Parcelable, so it can be
 * passed in a Bundle or Intent. The Parcel constructor reads the fields back in the order
 * writeToParcel writes them.
 */
package com.jaltaria.rcloud.fragment.home

import android.os.Parcel
import android.os.Parcelable

 data class RecommendPlaylistItem(
    val id: String?,
    val name: String?,
    val img: String?, // 封面图URL
    val listencnt: String? // 播放量
) : Parcelable {

    /**
     * The read order must match writeToParcel; changing one without the other swaps field values.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(img)
        parcel.writeString(listencnt)
    }

    override fun describeContents(): Int = 0

    /**
     * Named CREATOR so the Android framework finds it when rebuilding items from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<RecommendPlaylistItem> {
        override fun createFromParcel(parcel: Parcel): RecommendPlaylistItem {
            return RecommendPlaylistItem(parcel)
        }

        override fun newArray(size: Int): Array<RecommendPlaylistItem?> {
            return arrayOfNulls(size)
        }
    }
}
