/*
 * Runs a bottom bar of four tappable cards, each with a blur background, plus icons and a music
 * strip with cover, name, artist and play/pause. A tap on a card selects it with a scale
 * animation; a second tap on it deselects it; a tap on a different card swaps the two in
 * currentOrder, notifies the listener and restacks the cards. setCardOrder and resetCardOrder set
 * that order from outside after checking it. XML attributes read at construction set icons, card
 * tints and an initial icon highlight, and the public setters change tints, visibility and music
 * info.
 */
package com.jaltaria.rcloud.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.core.view.children
import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.databinding.CustomBottomBarBinding
import com.jaltaria.rcloud.manager.BottomCardManager
import com.jaltaria.rcloud.theme.TraceBlurView
import com.jaltaria.rcloud.theme.TraceCardView
import com.jaltaria.rcloud.theme.TraceImageView
import com.jaltaria.rcloud.theme.TraceMaterialCardView
import com.jaltaria.rcloud.theme.TraceTextView
import unnamed.ArgChecks

class CustomBottomBarDisplay @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {
    /**
     * Inflated with attachToRoot true, so the layout's views become part of this view. Every view
     * field below reads from binding, so it must stay declared first, because property
     * initializers run in order.
     */
    private val binding = CustomBottomBarBinding.inflate(LayoutInflater.from(context), this, true)

    private val card1: TraceMaterialCardView = binding.card1
    private val card2: TraceMaterialCardView = binding.card2
    private val card3: TraceMaterialCardView = binding.card3
    private val card4: TraceMaterialCardView = binding.card4

    // 背景View
    private val blurView1: com.jaltaria.rcloud.theme.TraceBlurView = binding.blurView1
    private val blurView2: com.jaltaria.rcloud.theme.TraceBlurView = binding.blurView2
    private val blurView3: com.jaltaria.rcloud.theme.TraceBlurView = binding.blurView3
    private val blurView4: com.jaltaria.rcloud.theme.TraceBlurView = binding.blurView4

    private val icon1: TraceImageView = binding.icon1
    private val icon3: TraceImageView = binding.icon3
    private val icon4: TraceImageView = binding.icon4

    // 音乐播放相关
    private val musicCoverContainer: TraceCardView = binding.musicCoverContainer
    private val musicCover: TraceImageView = binding.musicCover
    private val musicInfoLayout: LinearLayout = binding.musicInfoLayout
    private val musicNameText: TraceTextView = binding.musicNameText
    private val musicArtistText: TraceTextView = binding.musicArtistText
    private val playPauseButton: TraceImageView = binding.playPauseButton

    /**
     * Each position holds a fixed card index (0..3 for card1..card4). Entries later in the list
     * are brought to the front later.
     */
    private var currentOrder: List<Int> = listOf(0, 1, 2, 3) // 当前顺序
    private var dragOrderListener: OnDragOrderChangeListener? = null

    // 选择状态
    private var selectedCard: TraceMaterialCardView? = null
    /**
     * -1 means no card is selected. selectCard and deselectCard always set this together with
     * selectedCard.
     */
    private var selectedCardIndex = -1

    init {
        // 跑马灯
        musicNameText.isSelected = true
        setupClickListeners()
        // Runs only when the view is inflated from XML, and after the click listeners are already
        // attached.
        attrs?.let { initAttrs(it) }
    }

    /**
     * Matches by card identity, not by position in currentOrder, so it gives the same index before
     * and after swaps. Any other view gives -1.
     */
    private fun getCardIndex(card: TraceMaterialCardView): Int {
        return when(card) {
            card1 -> 0
            card2 -> 1
            card3 -> 2
            card4 -> 3
            else -> -1
        }
    }

    private fun selectCard(card: TraceMaterialCardView, index: Int) {
        selectedCard = card
        selectedCardIndex = index
        // The chosen card grows to 1.2x at 0.9 alpha, while the other three shrink to 0.8x at 0.6
        // alpha, all over 200 ms.
        card.animate().scaleX(1.2f).scaleY(1.2f).alpha(0.9f).setDuration(200).start()
        listOf(card1, card2, card3, card4)
            .filter { it != card }
            .forEach { other ->
                other.animate().scaleX(0.8f).scaleY(0.8f).alpha(0.6f).setDuration(200).start()
            }
    }

    private fun deselectCard() {
        selectedCard = null
        selectedCardIndex = -1
        // Restores all four cards to full scale and alpha, whichever card was selected.
        listOf(card1, card2, card3, card4).forEach { card ->
            card.animate().scaleX(1.0f).scaleY(1.0f).alpha(1.0f).setDuration(200).start()
        }
    }

    private fun setupClickListeners() {
        // index is the card's fixed index, not its current position. handleCardClick converts it
        // through currentOrder.
        listOf(card1, card2, card3, card4).forEachIndexed { index, card ->
            card.isClickable = true
            card.setOnClickListener {
                handleCardClick(card, index)
            }
        }
        // 卡片内部子View不拦截点击
        post {
            for (card in listOf(card1, card2, card3, card4)) {
                for (child in card.children) {
                    child.isClickable = false
                    child.isFocusable = false
                }
            }
        }
    }

    private fun handleCardClick(clickedCard: TraceMaterialCardView, clickedIndex: Int) {
        when {
            selectedCard == null -> {
                selectCard(clickedCard, clickedIndex)
            }

            selectedCard == clickedCard -> {
                deselectCard()
            }

            else -> {
                // Converts fixed indices to positions. Example: currentOrder [2,0,1,3], selected
                // card index 0 and clicked index 3 give positions 1 and 3, and the swap yields
                // [2,3,1,0].
                val selectedPos = currentOrder.indexOf(selectedCardIndex)
                val clickedPos = currentOrder.indexOf(clickedIndex)
                swapCards(selectedPos, clickedPos)
                deselectCard()
            }
        }
    }

    private fun swapCards(pos1: Int, pos2: Int) {
        // A position equal to the other, or missing from the order (-1), leaves the order and the
        // listener untouched.
        if (pos1 == pos2 || pos1 == -1 || pos2 == -1) return
        val cards = listOf(card1, card2, card3, card4)
        val card1 = cards[pos1]
        val card2 = cards[pos2]
        // The swap is done on a copy that then replaces currentOrder, so a list handed out earlier
        // by getCurrentOrder keeps its old contents.
        val newOrder = currentOrder.toMutableList()
        val temp = newOrder[pos1]
        newOrder[pos1] = newOrder[pos2]
        newOrder[pos2] = temp
        currentOrder = newOrder
        // The listener gets the new order before the cards are restacked.
        dragOrderListener?.onOrderChanged(currentOrder)
        updateCardOrder(newOrder)
    }

    // 设置卡片顺序
    fun setCardOrder(order: List<Int>) {
        // Checks run in this order: length, then uniqueness, then range. Any failing check throws
        // IllegalArgumentException without reordering the cards.
        if (order.size != 4) {
            ArgChecks.illegalArgument("Order must contain exactly 4 indices")
            return
        }
        if (order.toSet().size != 4) {
            ArgChecks.illegalArgument("Order must contain unique indices 0-3")
            return
        }
        if (!order.isEmpty()) {
            for (index in order) {
                if (index < 0 || index >= 4) {
                    ArgChecks.illegalArgument("Order must contain indices in range 0-3")
                    return
                }
            }
        }
        // Stores a copy, so later edits to a mutable list passed in don't change the stored order.
        // Unlike a tap swap, this path doesn't call the listener.
        currentOrder = order.toList()
        updateCardOrder(order)
    }

    private fun updateCardOrder(order: List<Int>) {
        val cardsMap = mapOf(
            0 to card1,
            1 to card2,
            2 to card3,
            3 to card4
        )

        // Each bringToFront moves that card to the end of its parent's children. After the loop
        // the cards sit in the same sequence as order. Example: [3,1,0,2] leaves card4, card2,
        // card1, card3, with card3 last.
        for (index in order) {
            // The non-null assertion relies on every entry being 0..3, which setCardOrder checks
            // and a swap of a valid list keeps.
            val currentCard = cardsMap[index]!!
            currentCard.bringToFront()
        }

    }

    fun getCurrentOrder(): List<Int> {
        // Returns the stored list itself, typed read-only.
        return currentOrder
    }

    // 重置到默认顺序
    fun resetCardOrder() {
        val defaultOrder = listOf(0, 1, 2, 3)
        setCardOrder(defaultOrder)
    }

    private fun initAttrs(attrs: AttributeSet) {
        // The finally block recycles the array even if a setter below throws.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomBottomBar)
        try {
            // XML 卡片图标
            val icon1Id = typedArray.getResourceId(R.styleable.CustomBottomBar_icon1, R.drawable.add)
            // R.drawable.add is both the default and the marker for "not set". An icon is replaced
            // only when the attribute names a different drawable. Card2 has no icon attribute.
            if (icon1Id != R.drawable.add) icon1.setImageResource(icon1Id)

            val icon3Id = typedArray.getResourceId(R.styleable.CustomBottomBar_icon3, R.drawable.add)
            if (icon3Id != R.drawable.add) icon3.setImageResource(icon3Id)

            val icon4Id = typedArray.getResourceId(R.styleable.CustomBottomBar_icon4, R.drawable.add)
            if (icon4Id != R.drawable.add) icon4.setImageResource(icon4Id)

            // A missing tint attribute gives null, so that card keeps its tint. A present value is
            // passed on as a key string.
            typedArray.getString(R.styleable.CustomBottomBar_card1Tint)?.let {
                card1.setTraceCardBackgroundTintKey(it)
            }
            typedArray.getString(R.styleable.CustomBottomBar_card2Tint)?.let {
                card2.setTraceCardBackgroundTintKey(it)
            }
            typedArray.getString(R.styleable.CustomBottomBar_card3Tint)?.let {
                card3.setTraceCardBackgroundTintKey(it)
            }
            typedArray.getString(R.styleable.CustomBottomBar_card4Tint)?.let {
                card4.setTraceCardBackgroundTintKey(it)
            }

            // XML添加选中效果
            val selectedIndex = typedArray.getInt(R.styleable.CustomBottomBar_selectedIndex, 0)
            if (selectedIndex != 1) {
                setSelectedCard(selectedIndex)
            }
        } finally {
            typedArray.recycle()
        }
    }

    // 拖动排序改变监听器
    fun interface OnDragOrderChangeListener {
        fun onOrderChanged(newOrder: List<Int>)
    }

    /**
     * Only one listener is held, and a new one replaces the old one. It fires only on tap swaps.
     */
    fun setOnDragOrderChangeListener(listener: OnDragOrderChangeListener) {
        dragOrderListener = listener
    }

    // 更新音乐信息
    fun updateMusicInfo(name: String, artist: String, coverUrl: String?) {
        musicNameText.text = name
        musicArtistText.text = artist
        // Whatever coverUrl holds, the cover gets the zhan_wei drawable.
        if (!coverUrl.isNullOrEmpty()) {
            musicCover.setImageResource(R.drawable.zhan_wei)
        } else {
            musicCover.setImageResource(R.drawable.zhan_wei)
        }
    }

    // 设置播放/暂停按钮图标
    fun setPlayingState(isPlaying: Boolean) {
        if (isPlaying) {
            playPauseButton.setImageResource(R.drawable.lh_media_pause)
        } else {
            playPauseButton.setImageResource(R.drawable.lh_media_play)
        }
    }

    // 图标/卡片显示/隐藏
    fun setCardVisibility(
        home: Boolean = true,
        play: Boolean = true,
        search: Boolean = true,
        profile: Boolean = true
    ) {
        // The mapping is home→card1, play→card2, profile→card3 and search→card4, which is not the
        // order of the parameters. GONE also removes the card from layout.
        card1.visibility = if (home) VISIBLE else GONE
        card2.visibility = if (play) VISIBLE else GONE
        card3.visibility = if (profile) VISIBLE else GONE
        card4.visibility = if (search) VISIBLE else GONE
    }

    /**
     * index is the fixed card index, not a position in currentOrder. Values outside 0..3 give
     * null.
     */
    fun getBlurView(index: Int): com.jaltaria.rcloud.theme.TraceBlurView? {
        return when (index) {
            0 -> blurView1
            1 -> blurView2
            2 -> blurView3
            3 -> blurView4
            else -> null
        }
    }

    fun getBlurViews(): List<com.jaltaria.rcloud.theme.TraceBlurView> {
        return listOf(blurView1, blurView2, blurView3, blurView4)
    }

    // 重置所有卡片图标着色
    fun resetAllCards() {
        // Puts all three icons on the "image_level2" key, so none stays highlighted.
        icon1.setTraceTintKey("image_level2")
        icon3.setTraceTintKey("image_level2")
        icon4.setTraceTintKey("image_level2")
    }

    // 设置整体图标
    fun setIcons(icon1Res: Int, icon3Res: Int, icon4Res: Int) {
        icon1.setImageResource(icon1Res)
        icon3.setImageResource(icon3Res)
        icon4.setImageResource(icon4Res)
    }

    // 卡片选中状态&切换
    fun setSelectedCard(cardIndex: Int) {
        // Only cards 0, 2 and 3 have icons. Index 1 or any other value returns and leaves all
        // tints as they were. Example: 2 sets icon3 to "colorPrimary" and the other two to
        // "image_level2". This highlight is separate from the tap selection state.
        when (cardIndex) {
            0 -> {
                icon1.setTraceTintKey("colorPrimary")
                icon3.setTraceTintKey("image_level2")
                icon4.setTraceTintKey("image_level2")
            }

            2 -> {
                icon1.setTraceTintKey("image_level2")
                icon3.setTraceTintKey("colorPrimary")
                icon4.setTraceTintKey("image_level2")
            }

            3 -> {
                icon1.setTraceTintKey("image_level2")
                icon3.setTraceTintKey("image_level2")
                icon4.setTraceTintKey("colorPrimary")
            }

            else -> return
        }
    }

    fun updateCardVisibilityFromManager() {
        // The flags are passed by position, so isShowSearch fills the search parameter (card4) and
        // isShowProfile fills profile (card3).
        val manager = BottomCardManager.INSTANCE
        setCardVisibility(
            manager.isShowHome,
            manager.isShowPlay,
            manager.isShowSearch,
            manager.isShowProfile
        )
    }
}
