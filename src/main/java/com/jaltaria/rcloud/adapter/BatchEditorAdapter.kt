/*
 * Shows a list of UnifyItem rows that the user selects by tapping the row or its icon and, when
 * drag is enabled, reorders by holding the drag handle. Selection is kept as a set of positions in
 * items, so every change to the order has to remap that set, and clearView does this once per drop
 * rather than per step. The ItemTouchHelper built by createItemTouchHelper is stored in the
 * adapter, and each row's handle uses it to start a drag, so it must be created and attached to
 * the RecyclerView before dragging works. Selection counts go out through onSelectionChanged and
 * the new order through onItemsReordered.
 */
package com.jaltaria.rcloud.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.jaltaria.rcloud.R
import com.jaltaria.rcloud.databinding.ItemBatchEditorMediaBinding
import com.jaltaria.rcloud.manager.UnifyManager
import com.jaltaria.rcloud.model.UnifyItem
import com.jaltaria.rcloud.utils.HapticFeedbackHelper

class BatchEditorAdapter(
    private var items: List<UnifyItem>,
    private val onItemClick: (UnifyItem) -> Unit = {},
    private val onSelectionChanged: (Int) -> Unit = {},
    private val enableDrag: Boolean = false,
    private val onItemsReordered: ((List<UnifyItem>) -> Unit)? = null
) : RecyclerView.Adapter<BatchEditorAdapter.BatchViewHolder>() {

    // Positions, not items, of the selected rows; the set keeps insertion order, so
    // getSelectedItems returns toggled items in the order they were picked.
    private val selectedItems = mutableSetOf<Int>()
    // Becomes true after the first drop that lands somewhere other than its start; nothing in this
    // class sets it back to false.
    private var hasDragged = false
    private var dragFromPosition = -1
    private var dragToPosition = -1
    // Position where the current drag began, read in clearView to move the item once from here to
    // its drop position.
    private var dragStartPosition = -1
    // Set by createItemTouchHelper; until then a touch on the drag handle starts nothing.
    private var itemTouchHelper: ItemTouchHelper? = null

    inner class BatchViewHolder(
        private val binding: ItemBatchEditorMediaBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        @SuppressLint("ClickableViewAccessibility")
        fun bind(item: UnifyItem, isSelected: Boolean) {
            // Only the three media kinds carry a play count; a KeywordItem gets null, so the count
            // card is hidden below.
            val playCount = when (item) {
                is UnifyItem.MediaItem -> item.musicSearchResult.playCount
                is UnifyItem.CloudMediaItem -> item.cloudMusicItem.playCount
                is UnifyItem.CoolmeMediaItem -> item.coolmeMusicItem.playCount
                is UnifyItem.KeywordItem -> null
            }

            when (item) {
                is UnifyItem.MediaItem -> {
                    binding.tvMusicName.text = item.musicSearchResult.songName ?: ""
                    binding.tvMusicArtist.text = item.musicSearchResult.artistName ?: ""
                }

                is UnifyItem.CloudMediaItem -> {
                    binding.tvMusicName.text = item.cloudMusicItem.NAME ?: ""
                    binding.tvMusicArtist.text = item.cloudMusicItem.ARTIST ?: ""
                }

                is UnifyItem.CoolmeMediaItem -> {
                    binding.tvMusicName.text = item.coolmeMusicItem.NAME ?: ""
                    binding.tvMusicArtist.text = item.coolmeMusicItem.ARTIST ?: ""
                }

                is UnifyItem.KeywordItem -> {
                    binding.tvMusicName.text = ""
                    binding.tvMusicArtist.text = ""
                }
            }

            // A count of zero or less hides the count card just as a null one does; only a
            // positive count is formatted and shown.
            playCount?.let {
                if (it > 0) {
                    binding.tvCount.text = UnifyManager.formatPlayCount(it)
                    binding.cardCount.visibility = View.VISIBLE
                    binding.earphone.visibility = View.VISIBLE
                }
                else binding.cardCount.visibility = View.GONE
            } ?: run { binding.cardCount.visibility = View.GONE }

            binding.cardCount.setBackgroundAlpha(0.18f)

            binding.ivType.setImageResource(
                if (isSelected) R.drawable.check_circle else R.drawable.radio_button_unchecked
            )

            binding.ivType.setTraceTintKey(if (isSelected) "colorPrimary" else "image_level2")

            if (enableDrag) {
                binding.dragIcon?.visibility = View.VISIBLE
            } else {
                binding.dragIcon?.visibility = View.GONE
            }

            // Listeners are set on every bind because holders are reused for other rows, and they
            // read bindingAdapterPosition at click time instead of capturing a position.
            binding.dragIcon.setOnTouchListener(onDragTouch())
            binding.ivType.setOnClickListener(onIconClick())
            binding.rlLayout.setOnClickListener(onRowClick())
        }

        @SuppressLint("ClickableViewAccessibility")
        private fun onDragTouch(
        ) = View.OnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                itemTouchHelper?.startDrag(this)
                true
            } else {
                false
            }
        }

        private fun onIconClick(
        ) = View.OnClickListener {
            HapticFeedbackHelper.performKeyboardTap(binding.ivType)
            // Icon and row clicks do the same thing: they flip this row's selection.
            toggleSelection(bindingAdapterPosition)
        }

        private fun onRowClick(
        ) = View.OnClickListener {
            HapticFeedbackHelper.performKeyboardTap(binding.rlLayout)
            toggleSelection(bindingAdapterPosition)
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BatchViewHolder {
        val binding = ItemBatchEditorMediaBinding
            .inflate(LayoutInflater.from(parent.context), parent, false)
        return BatchViewHolder(binding)
    }

    override fun onBindViewHolder(holder: BatchViewHolder, position: Int) {
        holder.bind(items[position], selectedItems.contains(position))
    }

    private fun toggleSelection(position: Int) {
        // NO_POSITION means the holder no longer maps to an adapter row, for example while a data
        // change is waiting for layout, so the tap is ignored.
        if (position == RecyclerView.NO_POSITION) return
        if (selectedItems.contains(position)) {
            selectedItems.remove(position)
        } else {
            selectedItems.add(position)
        }
        // Only this row is rebound, which redraws its check icon; the callback gets the new total,
        // so 3 selected plus one new tap reports 4.
        notifyItemChanged(position)
        onSelectionChanged(selectedItems.size)
    }

    fun selectAll() {
        selectedItems.clear()
        // Replaces any earlier selection with every index, so 5 items give {0,1,2,3,4} and a count
        // of 5.
        selectedItems.addAll(items.indices)
        notifyDataSetChanged()
        onSelectionChanged(selectedItems.size)
    }

    fun clearSelection() {
        selectedItems.clear()
        notifyDataSetChanged()
        onSelectionChanged(0)
    }

    fun getSelectedCount(): Int = selectedItems.size

    fun getSelectedItems(): List<UnifyItem> {
        // Maps the stored positions back to items in the set's order; each position is used
        // directly as an index into the current list.
        return selectedItems.map { items[it] }
    }

    fun updateItems(items: List<UnifyItem>) {
        // The selection set is left unchanged, so its positions now point into the new list.
        this.items = items
        notifyDataSetChanged()
    }

    fun createItemTouchHelper(): ItemTouchHelper {
        val callback = object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0
        ) {
            // Drags start only from the handle, through startDrag in onDragTouch.
            override fun isLongPressDragEnabled(): Boolean = false

            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                val fromPosition = viewHolder.adapterPosition
                val toPosition = target.adapterPosition

                if (fromPosition != RecyclerView.NO_POSITION && toPosition != RecyclerView.NO_POSITION) {
                    dragToPosition = toPosition
                    // The list itself is reordered once in clearView; here only the views move.
                    val item = items.toMutableList().removeAt(fromPosition)
                    items.toMutableList().add(toPosition, item)

                    // Moving the views on each step lets the row follow the finger, and the
                    // holder's adapterPosition then tracks its current slot, which clearView reads
                    // as the drop position.
                    notifyItemMoved(fromPosition, toPosition)
                    return true
                }
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // No swipe actions
            }

            override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                super.onSelectedChanged(viewHolder, actionState)
                when (actionState) {
                    ItemTouchHelper.ACTION_STATE_DRAG -> {
                        // The dragged row is dimmed while held and set back to full opacity in
                        // clearView.
                        viewHolder?.itemView?.alpha = 0.7f
                        dragFromPosition = viewHolder?.adapterPosition ?: -1
                        // The start is recorded here, when the drag is picked up, before any
                        // onMove has shifted positions.
                        dragStartPosition = dragFromPosition
                        dragToPosition = dragFromPosition
                    }
                    ItemTouchHelper.ACTION_STATE_IDLE -> {
                        dragFromPosition = -1
                        dragToPosition = -1
                    }
                }
            }

            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                viewHolder.itemView.alpha = 1.0f

                // After the step-by-step moves, the holder's position is where the row was
                // dropped.
                val finalPosition = viewHolder.adapterPosition

                if (dragStartPosition != -1 && finalPosition != RecyclerView.NO_POSITION) {
                    // A drop back on the start position changes nothing, so the list, the
                    // selection and the callback are all left alone.
                    if (dragStartPosition != finalPosition) {
                        hasDragged = true
                        val mutableList = items.toMutableList()
                        val item = mutableList.removeAt(dragStartPosition)
                        mutableList.add(finalPosition, item)
                        items = mutableList
                        // Selection is remapped by moving its flags the same way as the item.
                        // Example: items A,B,C,D with A selected, dragged from 0 to 2: the list
                        // becomes B,C,A,D, the flags T,F,F,F become F,F,T,F, and the selection is
                        // {2}, which is still A.
                        val flags = mutableList.indices.map { it in selectedItems }.toMutableList()
                        flags.add(finalPosition, flags.removeAt(dragStartPosition))
                        selectedItems.clear()
                        flags.forEachIndexed { index, selected -> if (selected) selectedItems.add(index) }

                        onItemsReordered?.invoke(items)
                        // A full refresh is needed because every position between start and drop
                        // shifted, and their selection states shifted with them.
                        notifyDataSetChanged()
                        dragFromPosition = -1
                        dragToPosition = -1
                        dragStartPosition = -1
                    }
                }
            }
        }

        itemTouchHelper = ItemTouchHelper(callback)
        return itemTouchHelper!!
    }

    fun hasDragged(): Boolean = hasDragged
}
