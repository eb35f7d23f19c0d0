/*
 * Shows a vertical list whose rows can be dragged to move them, with a bare RecyclerView as the
 * fragment's whole view. onViewCreated builds a RecyclerListAdapter that gets this fragment as its
 * drag listener. It also builds an ItemTouchHelper, driven by SimpleItemTouchHelperCallback over
 * the same adapter. When the adapter calls onStartDrag, the fragment hands that row to the helper.
 */
package com.zallevio.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zallevio.interfaces.OnStartDragListener;
import com.zallevio.managers.SimpleItemTouchHelperCallback;

public class RecyclerListFragment extends Fragment implements OnStartDragListener {

    private ItemTouchHelper mItemTouchHelper;
    private RecyclerListAdapter adapter;

    public RecyclerListAdapter getAdapter(){return this.adapter;}
    public void setAdapter(RecyclerListAdapter adapter){this.adapter = adapter;}

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is built from the container's context, so this throws if the fragment is added
        // without a container.
        return new RecyclerView(container.getContext());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Overwrites any adapter given through setAdapter, so a value set before the view exists
        // is discarded.
        adapter = new RecyclerListAdapter(getActivity(), this);
        RecyclerView recyclerView = (RecyclerView) view;
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(adapter, getActivity());
        mItemTouchHelper = new ItemTouchHelper(callback);
        // onStartDrag relies on this helper, and the helper field stays null until onViewCreated
        // has run.
        mItemTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        mItemTouchHelper.startDrag(viewHolder);
    }
}
