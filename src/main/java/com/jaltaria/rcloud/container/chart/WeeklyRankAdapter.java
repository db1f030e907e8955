/*
 * Displays a ranked list of weekly users in a RecyclerView. submitList swaps in a new list and
 * forces every visible row to rebind. onCreateViewHolder inflates one row layout and caches its
 * views in a ViewHolder. onBindViewHolder fills each row with the rank and its tint, the nickname,
 * the avatar and a weekly duration split into hours and minutes. The list starts empty, so the
 * adapter reports zero rows until the first submit.
 */
package com.jaltaria.rcloud.container.chart;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaltaria.rcloud.R;
import com.jaltaria.rcloud.model.WeeklyUser;
import com.jaltaria.rcloud.service.MiddleOut;
import com.jaltaria.rcloud.theme.TraceTextView;
import com.jaltaria.rcloud.utils.GlideImageLoader;

import java.util.List;
import java.util.Objects;

import kotlin.collections.CollectionsKt;

public final class WeeklyRankAdapter extends RecyclerView.Adapter<WeeklyRankAdapter.ViewHolder> {

    /**
     * Starts as an empty list so getItemCount returns 0 before submitList is ever called.
     */
    private List<WeeklyUser> userList = CollectionsKt.emptyList();

    /**
     * Stores the given reference as is. notifyDataSetChanged then rebinds every row, with no
     * diffing and no item animations. A null list would make the next getItemCount call throw a
     * NullPointerException.
     */
    public final void submitList(List<WeeklyUser> list) {
        this.userList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.userList.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        WeeklyUser user = (WeeklyUser) this.userList.get(position);
        holder.getTvRankin().setText(String.valueOf(user.getRank()));
        // Ranks up to 3, which includes zero or negative values, get the colorPrimary tint key,
        // and all others get text_level2. Both branches set a key because holders are recycled;
        // dropping the else would let a recycled row keep a top-three tint.
        if (user.getRank() <= 3) {
            holder.getTvRankin().setTraceTextTintKey("colorPrimary");
        } else {
            holder.getTvRankin().setTraceTextTintKey("text_level2");
        }
        holder.getTvNickname().setText(user.getUserNickname());
        // The avatar value goes through MiddleOut.requestLink first, and the loader receives only
        // the returned link.
        String requestLink = MiddleOut.INSTANCE.requestLink(user.getUserAvatar());
        GlideImageLoader.INSTANCE.load(holder.getIvAvatar(), requestLink);
        // Milliseconds are reduced to whole seconds, then minutes, then hours, with every division
        // truncating. For example, 5,430,000 ms gives 5430 s, then 90 minutes, so i = 1 hour and
        // minutes = 30. Any leftover seconds are dropped.
        long longValue = user.getWeeklyDuration() / 1000;
        int minutes = (int) (longValue / 60);
        int i = minutes / 60;
        minutes %= 60;
        // The duration is written only when layoutData has at least four children. Child 0 gets
        // the hour count, child 1 is shown or hidden with it, and child 2 gets the minutes. With
        // fewer children these views are left as they were.
        if (holder.getLayoutData().getChildCount() >= 4) {
            View childAt = holder.getLayoutData().getChildAt(0);
            TextView textView = (TextView) childAt;
            View childAt2 = holder.getLayoutData().getChildAt(1);
            TextView textView2 = (TextView) childAt2;
            View childAt3 = holder.getLayoutData().getChildAt(2);
            TextView textView3 = (TextView) childAt3;
            View childAt4 = holder.getLayoutData().getChildAt(3);
            TextView textView4 = (TextView) childAt4;
            // Under one hour, children 0 and 1 become GONE so they take no space; for example, 45
            // minutes shows only the minute value. Both branches set visibility, so a recycled row
            // that showed hours is reset.
            if (i > 0) {
                textView.setText(String.valueOf(i));
                textView.setVisibility(View.VISIBLE);
                textView2.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
                textView2.setVisibility(View.GONE);
            }
            textView3.setText(String.valueOf(minutes));
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself. The parent is still
        // passed so the row's layout parameters are resolved against it.
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_rankin, parent, false);
        return new ViewHolder(Objects.requireNonNull(inflate));
    }

    /**
     * Looks up the row's views once per inflation, so binding does no repeated findViewById calls.
     */
    public final class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView ivAvatar;
        private final LinearLayout layoutData;
        private final TextView tvNickname;
        private final TraceTextView tvRankin;

        public ViewHolder(View itemView) {
            super(itemView);
            // Each lookup is cast to its expected type, so a layout whose view has a different
            // class throws ClassCastException here. An id that is not found leaves the field null,
            // which fails later when onBindViewHolder uses it.
            View findViewById = itemView.findViewById(R.id.tv_rankin);
            this.tvRankin = (TraceTextView) findViewById;
            View findViewById2 = itemView.findViewById(R.id.tv_nickname);
            this.tvNickname = (TextView) findViewById2;
            View findViewById3 = itemView.findViewById(R.id.layout_data);
            this.layoutData = (LinearLayout) findViewById3;
            View findViewById4 = itemView.findViewById(R.id.iv_avatar);
            this.ivAvatar = (ImageView) findViewById4;
        }

        public final ImageView getIvAvatar() {
            return this.ivAvatar;
        }

        public final LinearLayout getLayoutData() {
            return this.layoutData;
        }

        public final TextView getTvNickname() {
            return this.tvNickname;
        }

        public final TraceTextView getTvRankin() {
            return this.tvRankin;
        }
    }
}
