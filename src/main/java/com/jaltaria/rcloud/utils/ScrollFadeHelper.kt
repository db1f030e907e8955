/*
 * Ties a view's alpha to a ScrollView's vertical scroll. The view starts hidden and stays hidden
 * until scrollY passes a start threshold, then fades in linearly over a further distance and stays
 * opaque beyond it. Both thresholds are given in dp and converted once, when the listener is
 * installed. applyScrollFadeFromChild finds the nearest ScrollView ancestor and hands off to
 * applyScrollFade.
 */
package com.jaltaria.rcloud.utils

import android.view.View
import android.widget.ScrollView

/**
 * 滚动淡入效果辅助类
 * 根据ScrollView的滚动位置控制目标视图的透明度
 */
object ScrollFadeHelper {
    
    /**
     * 配置滚动淡入效果
     * 
     * @param scrollView 要监听滚动的ScrollView
     * @param maxAlphaDp 开始淡入的滚动距离（dp）
     * @param extraDp 完全显示的额外滚动距离（dp）
     * @param targetView 要控制透明度的目标视图
     */
    fun applyScrollFade(
        targetView: View,
        scrollView: ScrollView,
        maxAlphaDp: Float = 10f,
        extraDp: Float = 10f
    ) {
        val context = targetView.context
        val maxAlphaScroll = ScrollFadeHelperKt.dpToPx(maxAlphaDp, context)
        val extra = ScrollFadeHelperKt.dpToPx(extraDp, context)
        
        // 初始透明度设为0
        targetView.alpha = 0f
        
        // Runs on every scroll change in the view tree. For example, with both thresholds
        // converted to 30 px, scrollY 45 gives (45 − 30) / 30 = 0.5 alpha, and scrollY 60 or more
        // is clamped to 1.
        scrollView.viewTreeObserver.addOnScrollChangedListener {
            val scrollY = scrollView.scrollY.toFloat()
            
            if (scrollY > maxAlphaScroll) {
                val progress = ((scrollY - maxAlphaScroll) / extra)
                targetView.alpha = progress.coerceIn(0f, 1f)
            } else {
                targetView.alpha = 0f
            }
        }
    }
    
    /**
     * 从视图中查找ScrollView并应用滚动淡入效果
     * 
     * @param targetView 要控制透明度的目标视图
     * @param view 起始视图（向上查找ScrollView）
     * @param maxAlphaDp 开始淡入的滚动距离（dp）
     * @param extraDp 完全显示的额外滚动距离（dp）
     */
    fun applyScrollFadeFromChild(
        targetView: View,
        view: View,
        maxAlphaDp: Float = 10f,
        extraDp: Float = 10f
    ) {
        // 向上查找ScrollView
        var parent = view.parent
        // If no ancestor is a ScrollView, no listener is installed and the target's alpha is left
        // unchanged.
        while (parent != null) {
            if (parent is ScrollView) {
                applyScrollFade(targetView, parent, maxAlphaDp, extraDp)
                break
            }
            parent = parent.parent
        }
    }
    
    /**
     * 带自定义滚动范围的滚动淡入效果
     * 
     * @param scrollView 要监听滚动的ScrollView
     * @param maxAlphaDp 开始淡入的滚动距离（dp）
     * @param endDp 完全显示的滚动距离（dp）
     * @param targetView 要控制透明度的目标视图
     */
    fun applyScrollFadeRange(
        targetView: View,
        scrollView: ScrollView,
        maxAlphaDp: Float,
        endDp: Float
    ) {
        val context = targetView.context
        val maxAlphaScroll = ScrollFadeHelperKt.dpToPx(maxAlphaDp, context)
        // endDp is an absolute end point, not an added distance: maxAlphaDp 10 and endDp 50 make
        // the fade span the 40 dp between them.
        val range = ScrollFadeHelperKt.dpToPx(endDp, context) - maxAlphaScroll
        
        targetView.alpha = 0f
        
        scrollView.viewTreeObserver.addOnScrollChangedListener {
            val scrollY = scrollView.scrollY.toFloat()
            
            if (scrollY > maxAlphaScroll) {
                val progress = ((scrollY - maxAlphaScroll) / range)
                targetView.alpha = progress.coerceIn(0f, 1f)
            } else {
                targetView.alpha = 0f
            }
        }
    }
}
