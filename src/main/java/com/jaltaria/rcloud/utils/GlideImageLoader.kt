/*
 * Wraps Glide requests that load any source Glide accepts into an ImageView as a Drawable, caching
 * with DiskCacheStrategy.ALL and showing R.drawable.zhan_wei when loading fails. The public
 * methods delegate to private builders. The blur path applies BlurTransformation with a cross-fade
 * and is bound through Glide.with(imageView). The thumbnail paths use Glide.with(context), decode
 * at 400×400, center-crop, and also show that drawable as a placeholder. loadWithGlide1 differs
 * from load only in having no cross-fade.
 */
package com.jaltaria.rcloud.utils

import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.jaltaria.rcloud.R
import unnamed.BlurTransformation

/**
 * Glide图片加载工具类
 */
object GlideImageLoader {
    /**
     * 高斯模糊加载
     * @param imageView 图片视图
     * @param source 图片源（URL、资源ID等）
     * @param blurRadius 模糊半径（默认70）
     * @param downSampling 降采样因子（默认25）
     * @param transitionDuration 过渡动画时长（默认200ms）
     */
    @SuppressLint("CheckResult")
    fun loadBackgroundWithBlur(
        imageView: ImageView,
        source: Any,
        blurRadius: Int = 70,
        downSampling: Int = 25,
        transitionDuration: Int = 200
    ) {
        // The defaults of 70, 25 and 200 pass through unchanged to the blur builder.
        loadBackgroundWithBlurDirect(imageView, source, blurRadius, downSampling, transitionDuration)
    }

    /**
     * 内部方法：使用Glide直接加载模糊背景
     */
    private fun loadBackgroundWithBlurDirect(
        imageView: ImageView,
        source: Any,
        blurRadius: Int,
        downSampling: Int,
        transitionDuration: Int
    ) {

        // Glide.with(imageView) ties the request to the lifecycle of the fragment or activity that
        // holds the view.
        val builder = Glide.with(imageView)
            .`as`(Drawable::class.java)
            .load(source)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .transition(DrawableTransitionOptions.withCrossFade(transitionDuration))
            .apply(RequestOptions()
                .transform(BlurTransformation(blurRadius, downSampling)))

        // No placeholder is set here; only the error drawable is used, for a failed load.
        builder.error(R.drawable.zhan_wei)
            .into(imageView)
    }

    /**
     * 使用Glide加载图片（占位图和淡入动画）
     * @param imageView 图片视图
     * @param source 图片源（URL、资源ID等）
     */
    @SuppressLint("CheckResult")
    fun load(
        imageView: ImageView,
        source: Any
    ) {
        loadWithGlide(imageView, source)
    }

    /**
     * 使用Glide加载图片（通用封装方法）
     */
    private fun loadWithGlide(
        imageView: ImageView,
        source: Any
    ) {
        // override(400, 400) asks Glide to decode at that target size, and CenterCrop then fills
        // it, cropping the overflow on the longer side.
        val builder = Glide.with(imageView.context)
            .`as`(Drawable::class.java)
            .load(source)
            .apply(RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .override(400, 400)
                .transform(CenterCrop()))

        builder.placeholder(R.drawable.zhan_wei)
            .error(R.drawable.zhan_wei)
            .transition(DrawableTransitionOptions.withCrossFade(200))
            .into(imageView)
    }

    /**
     * 使用Glide加载图片（通用封装方法）
     */
    fun loadWithGlide1(
        imageView: ImageView,
        source: Any
    ) {
        val builder = Glide.with(imageView.context)
            .`as`(Drawable::class.java)
            .load(source)
            .apply(RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .override(400, 400)
                .transform(CenterCrop()))

        // This is the same request as loadWithGlide, but the image appears without a cross-fade.
        builder.placeholder(R.drawable.zhan_wei)
            .error(R.drawable.zhan_wei)
            .into(imageView)
    }
}
