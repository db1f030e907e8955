/*
 * Builds a small rounded card entirely in code: 23dp tall, full width, 8dp margins, 15dp corners
 * and no elevation. Inside is a horizontal row holding a 20dp tinted icon and 11sp text. init
 * reads an optional countText XML attribute, and when it is present it replaces the default label.
 * The icon and text views are exposed through getters, and setCountText changes the label at
 * runtime.
 */
package com.jaltaria.rcloud.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;

import com.jaltaria.rcloud.R;

import unnamed.ArgChecks;

public final class CardViewCreator extends CardView {

    private ImageView iconImageView;

    private TextView textView;

    public CardViewCreator(Context context) {
        this(context, null);
    }

    public CardViewCreator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardViewCreator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * For example, 23dp at density 2.75 gives 63.25, which rounds to 63px. Only a NaN product
     * reaches the fail path, which throws IllegalArgumentException.
     */
    private int dpToPx(int dp) {
        final float scale = getResources().getDisplayMetrics().density;
        final float px = dp * scale;
        if (!Float.isNaN(px)) {
            return Math.round(px);
        }
        ArgChecks.fail("Cannot round NaN value.");
        return 0;
    }

    private void init(Context context, AttributeSet attrs) {
        // 基础设置
        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(23)));

        int margin = dpToPx(8);
        ((LayoutParams) getLayoutParams()).setMargins(margin, margin, margin, margin);
        setRadius(dpToPx(15));
        // With zero elevation the card draws no shadow.
        setCardElevation(dpToPx(0));

        // 背景颜色
        setCardBackgroundColor(Color.parseColor("#69000000"));

        // 读取 XML 自定义属性
        String countText = null;
        if (context != null) {
            @SuppressLint("Recycle") final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CardViewCreator);
            try {
                // XML 中设置的文字
                countText = typedArray.getString(R.styleable.CardViewCreator_countText);
            } finally {
                // Recycled in finally, so the TypedArray is returned even if reading the attribute
                // throws.
                typedArray.recycle();
            }
        }

        // 内容容器
        final LinearLayout contentLayout = new LinearLayout(context);
        // Fills the card so the vertical centre gravity of both children lines up with the card's
        // 23dp height.
        contentLayout.setLayoutParams(new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentLayout.setOrientation(LinearLayout.HORIZONTAL);

        // 图标
        iconImageView = new ImageView(context);
        final LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dpToPx(20), dpToPx(20));
        iconParams.gravity = Gravity.CENTER_VERTICAL;
        iconParams.setMargins(dpToPx(2), 0, 0, 0);
        this.iconImageView.setLayoutParams(iconParams);
        this.iconImageView.setImageResource(R.drawable.round_play_circle);
        this.iconImageView.setPadding(dpToPx(3), dpToPx(3), dpToPx(3), dpToPx(3));
        // Tints the icon with the same colour as the label text.
        this.iconImageView.setColorFilter(Color.parseColor("#E8E8E8"));

        // 文本
        textView = new TextView(context);
        final LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.gravity = Gravity.CENTER_VERTICAL;
        textParams.setMargins(0, 0, dpToPx(6), 0);
        this.textView.setLayoutParams(textParams);

        // 文本样式
        this.textView.setTextSize(11);
        this.textView.setText("播放量View");
        this.textView.setTextColor(Color.parseColor("#E8E8E8"));

        // XML 中设置的文字优先于默认文字
        if (countText != null) {
            // Applied after the default text so the attribute wins. A missing attribute leaves
            // countText null and the default stays.
            this.textView.setText(countText);
        }

        // 添加子视图到容器
        contentLayout.addView(this.iconImageView);
        contentLayout.addView(this.textView);

        // 添加容器到CardView
        addView(contentLayout);
    }

    public ImageView getIconImageView() {
        return iconImageView;
    }

    public TextView getTextView() {
        return textView;
    }

    /**
     * Replaces whatever label init set, whether the default or the XML attribute.
     */
    public void setCountText(@NonNull String text) {
        if (textView != null) {
            textView.setText(text);
        }
    }
}
