/*
 * A ViewPager page that inflates the shared notification layout and hands its list view to
 * NotifyAdapter.load with the flag true; NotifyFragment does the same with false.
 */
package com.jaltaria.rcloud.notify;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.jaltaria.rcloud.R;

public final class InteractiveMessageFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.viewpage_notify, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The page lists the user's personal notifications (互动消息).
        NotifyAdapter.load(this, (RecyclerView) view.findViewById(R.id.rv_list), true);
    }
}
