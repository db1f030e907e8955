/*
 * Inflates the share page layout through view binding and keeps the binding only while the
 * fragment's view exists, clearing it in onDestroyView.
 */
package com.jaltaria.rcloud.fragment.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.jaltaria.rcloud.databinding.ViewpageShareBinding;

public final class ShareFragment extends Fragment {
    @androidx.annotation.Nullable
    private ViewpageShareBinding _binding;

    /**
     * Throws NullPointerException if called before onCreateView or after onDestroyView, because
     * _binding is null outside that window.
     */
    private final ViewpageShareBinding getBinding() {
        ViewpageShareBinding binding = _binding;
        if (binding != null) {
            return binding;
        }
        throw new NullPointerException();
    }

    private final void setupViews() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this._binding = ViewpageShareBinding.inflate(inflater, container, false);
        return this.getBinding().getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the binding lets the view hierarchy be released while the fragment instance
        // itself lives on, for example on the back stack.
        this._binding = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.setupViews();
    }
}
