/*
 * Shows relay centers from FlashDefsManager in a dialog with a SearchView above a list, and lets
 * the user pick one row by radio button and confirm it with the positive button. onCreateDialog
 * inflates the layout, and setData wires up the SearchView and a SearchAdapter. Typing goes
 * through onQueryTextChange into the adapter's Filter, which swaps in a new list. Row clicks and
 * radio clicks both update the shared fields selectedRelayCenter and selectedPosition, which the
 * default positive-button listener hands to the SearchableItem callback.
 */
package com.zallevio.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.TextView;

import com.zallevio.managers.FlashDefsManager;
import com.zallevio.model.M4RelayCenter;
import com.zallevio.ui.R;

import java.io.Serializable;
import java.util.ArrayList;

public class SearchableListDialog extends DialogFragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    /**
     * Bundle key under which newInstance stores the relay center list.
     */
    private static final String ITEMS = "items";

	/**
	 * Receives the confirmed choice. It is Serializable so onSaveInstanceState can keep it across
	 * recreation under the key "item".
	 */
	private SearchableItem _searchableItem;
	private OnSearchTextChanged _onSearchTextChanged;

	private DialogInterface.OnClickListener _onClickListener;
	private String _strPositiveButtonText;
	private String _strTitle;

	/**
	 * Index of the chosen center in the full FlashDefsManager list, not in the filtered list. It
	 * stays 0 until a radio button is clicked.
	 */
	public int selectedPosition = 0;

	/**
	 * 
	 * @param relayCenterList an [ArrayList]
	 * @return A new instance of fragment SearchableDialog.
	 */
	public static SearchableListDialog newInstance(ArrayList<M4RelayCenter> relayCenterList) {
		// Use this factory rather than the constructor so the list travels in the fragment
		// arguments.
		SearchableListDialog fragment = new SearchableListDialog();
		Bundle arguments = new Bundle();
        arguments.putSerializable(ITEMS, relayCenterList);
		fragment.setArguments(arguments);
		return fragment;
	}

	private ListView _listViewItems;

	private SearchView _searchView;

	@Override
	public void onCreate(Bundle savedInstanceState) {


		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Keeps the soft keyboard hidden when the dialog window first shows, so the list stays in
		// view.
		getDialog().getWindow().setSoftInputMode(
		        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);


		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		
		// After recreation the callback set before showing is gone, so it is read back from the
		// state written by onSaveInstanceState.
		if(savedInstanceState != null)
			_searchableItem = (SearchableItem) savedInstanceState.getSerializable("item");
		
		// The list is reloaded from FlashDefsManager each time the dialog is built, so it reflects
		// the manager's contents at that moment.
		ArrayList<M4RelayCenter> relayCenters = FlashDefsManager.getRelayCenters();


		View dialogLayout = inflater.inflate(R.layout.searchable_list_dialog, null);
		
		
		setData(dialogLayout, relayCenters);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(dialogLayout);
		// Falls back to the OK string and the relay-center-search title when the setters were not
		// called before the dialog was built.
		String str = _strPositiveButtonText;
		if (str == null)
			str = getString(R.string.btn_ok);
		
		// A listener passed to setPositiveButton(String, OnClickListener) replaces this default,
		// which reports the selection and then dismisses.
		if (_onClickListener == null) {
			_onClickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// _searchableItem must be set by now, either through
					// setOnSearchableItemClickListener or from saved state. selectedRelayCenter is
					// still null if no row has been bound yet.
					_searchableItem
							.onSearchableItemClicked(selectedRelayCenter, selectedPosition);
					SearchableListDialog.this.getDialog().dismiss();
				}
			};
			
		}
		
		builder.setPositiveButton(str, _onClickListener);
		str = _strTitle;
		if (str == null)
			str = getString(R.string.relay_center_search);
		builder.setTitle(str);

        AlertDialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);


		return dialog;
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the callback so onCreateDialog can restore it after recreation.
        outState.putSerializable("item", _searchableItem);
        super.onSaveInstanceState(outState);
    }

    /**
     * These setters must run before the dialog is created, since onCreateDialog reads the fields
     * only once.
     */
    public void setTitle(String strTitle) {
		_strTitle = strTitle;
	}

	public void setPositiveButton(String strPositiveButtonText) {
		this._strPositiveButtonText = strPositiveButtonText;
	}

	public void setPositiveButton(String strPositiveButtonText,
			DialogInterface.OnClickListener onClickListener) {
		this._strPositiveButtonText = strPositiveButtonText;
		this._onClickListener = onClickListener;
	}

	public void setOnSearchableItemClickListener(
			SearchableItem searchableItem) {
		this._searchableItem = searchableItem;
	}

	public void setOnSearchTextChangedListener(
			OnSearchTextChanged onSearchTextChanged) {
		this._onSearchTextChanged = onSearchTextChanged;
	}

	private void setData(View dialogLayout,  ArrayList<M4RelayCenter> relayCenters) {


		SearchManager searchManager = (SearchManager) getActivity().getSystemService(
				Context.SEARCH_SERVICE);
		_searchView = (SearchView) dialogLayout.findViewById(R.id.search);
		// Hooks the SearchView to the activity's searchable configuration and shows it expanded.
		// Query text and close events are routed to this fragment.
		_searchView.setSearchableInfo(searchManager
				.getSearchableInfo(getActivity().getComponentName()));
		_searchView.setIconifiedByDefault(false);
		_searchView.setOnQueryTextListener(this);
		_searchView.setOnCloseListener(this);
		// Clearing focus and hiding the keyboard keeps the search field from grabbing input as the
		// dialog opens.
		_searchView.clearFocus();
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(_searchView.getWindowToken(), 0);
		_listViewItems = (ListView) dialogLayout.findViewById(R.id.listItems);
		
		SearchAdapter adapter = new SearchAdapter(relayCenters); 
		_listViewItems.setAdapter(adapter);
		_listViewItems.setTextFilterEnabled(true);
		_listViewItems.setOnItemClickListener(new ListView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

                // A tap anywhere on a row is forwarded to its radio button, so row clicks and
                // radio clicks share the selection path set up in SearchAdapter.getView.
                RowHolder rowHolder = (RowHolder) view.getTag();
                rowHolder.selector.performClick();


			}
		});


	}

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses on pause, so the dialog is gone when the host comes back from being paused.
        dismiss();
    }

    /**
     * Returning true marks the submit as handled, so SearchView does not start a search intent.
     * Filtering already happens on each keystroke.
     */
    @Override
	public boolean onQueryTextSubmit(String query) {
		_searchView.clearFocus();
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Empty text passes null to the filter, which rebuilds the full list instead of matching
		// an empty string. Filtering runs on a worker thread, and the list updates later in
		// publishResults.
		if (TextUtils.isEmpty(newText)) {
			((Filterable) _listViewItems.getAdapter()).getFilter()
					.filter(null);
		} else {
			((Filterable) _listViewItems.getAdapter()).getFilter()
					.filter(newText);
			
		}

		// The external listener is optional and receives the raw text, including empty text.
		if (this._onSearchTextChanged != null) {
			_onSearchTextChanged.onSearchTextChanged(newText);
		}

		return true;
	}

	/**
	 * Returning false lets SearchView apply its default close handling.
	 */
	@Override
	public boolean onClose() {
		return false;
	}

	/**
	 * Callback for the confirmed choice. The default button listener passes an M4RelayCenter as
	 * the item.
	 */
	public interface SearchableItem<T> extends Serializable {
		public void onSearchableItemClicked(T item, int position);
	}
	public interface OnSearchTextChanged {
		public void onSearchTextChanged(String strText);
	}


    /**
     * The chosen center, shared by the adapter rows and the positive button. When it is null,
     * binding a row sets it to the first entry of the current list.
     */
    public M4RelayCenter selectedRelayCenter = null;

	/**
	 * Each filter result replaces this adapter's relayCenters field, so getCount, getItem and
	 * getView all read the current filtered list.
	 */
	public class SearchAdapter extends BaseAdapter implements Filterable {
        public ArrayList<M4RelayCenter> relayCenters;
        /**
         * On the first filtering this is set to the unfiltered list. Later name searches match
         * against it, so each query narrows from the full list rather than from the previous
         * result.
         */
        public ArrayList<M4RelayCenter> searchResults;
        public SearchAdapter(ArrayList<M4RelayCenter> relayCenters) {
            super();
            this.relayCenters = relayCenters;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            RowHolder rowHolder = null;

            // Rows are recycled: a new row is inflated only when no convertView is offered, and
            // its RowHolder is kept in the view's tag for reuse and click handling.
            if(convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(SearchableListDialog.this.getActivity());
                convertView = inflater.inflate(R.layout.fxorelaycenter_row, parent, false);
                rowHolder = new RowHolder(convertView);
                convertView.setTag(rowHolder);
            }
            else rowHolder = (RowHolder) convertView.getTag();

            M4RelayCenter relayCenter = relayCenters.get(position);
            // Field 2 is shown as the store number and field 9 as the name, each falling back to
            // empty text. The number is also the key used to mark and look up the selection.
            String strStoreNumber = relayCenter.getStringData(2);
            if(strStoreNumber == null) strStoreNumber = "";
            String strStoreName = relayCenter.getStringData(9);
            if(strStoreName == null) strStoreName = "";

            rowHolder.storeNumber.setText(strStoreNumber);
            rowHolder.storeName.setText(strStoreName);
            rowHolder.storeAddress.setText(relayCenter.getStringData(3));
            rowHolder.storeHours.setText(relayCenter.getStringData(5));
            // For example, a distance of 3 shows as 3, a space, then the miles string.
            rowHolder.storeDistance.setText(relayCenter.distance + " " + SearchableListDialog.this.getString(R.string.fxo_miles));


            String strPhoneNumber = relayCenter.getStringData(6);
            // A phone value of five characters or fewer, such as "12345", hides the field. Six or
            // more characters are shown.
            if((strPhoneNumber == null) || (strPhoneNumber.length() <= 5)) rowHolder.storePhoneNumber.setVisibility(View.GONE);
            else {
                rowHolder.storePhoneNumber.setVisibility(View.VISIBLE);
                rowHolder.storePhoneNumber.setText(strPhoneNumber);
            }

            RadioButton rdoStore = (RadioButton) convertView.findViewById(R.id.selector);
            rdoStore.setTag(rowHolder);

            // getView is only called when the list has items, so the first entry exists here and
            // its row starts checked.
            if(selectedRelayCenter == null) {
                selectedRelayCenter = relayCenters.get(0);
            }

            // Rows are checked by comparing store numbers, not object identity, so the check mark
            // survives filtering into a new list.
            if( strStoreNumber.equals(selectedRelayCenter.getStringData(2)) ) {
                rdoStore.setChecked(true);
            } else {
                rdoStore.setChecked(false);    
            }
            


            // The listener is set again on every bind because the RadioButton may be recycled for
            // another row.
            rdoStore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RowHolder rh = (RowHolder)v.getTag();
                    // The selection is looked up by the store number text shown in the clicked
                    // row.
                    if(rh != null)
                        SearchableListDialog.this.selectedRelayCenter = M4RelayCenter.getRelayCenterInfo(rh.storeNumber.getText().toString());

                    // need to find new position based on store number
                    ArrayList<M4RelayCenter> potentialRcs = FlashDefsManager.getRelayCenters();
                    // selectedPosition indexes the full FlashDefsManager list. For example,
                    // picking the third center while a filter shows only that center still gives
                    // 2. If store numbers repeat, the last match wins.
                    for(int i = 0; i < potentialRcs.size(); i++) {
                        if(TextUtils.equals(potentialRcs.get(i).getStringData(2), selectedRelayCenter.getStringData(2)))
                            selectedPosition = i;
                    }

                    // Rebinding the visible rows moves the check mark to the new selection and
                    // clears it from the other rows.
                    notifyDataSetChanged();
                }
            });

            return convertView;
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override public FilterResults performFiltering(CharSequence constraint) {
                    FilterResults oReturn = new FilterResults();
                    ArrayList<M4RelayCenter> results = new ArrayList<M4RelayCenter>();
                    if(searchResults == null)
                        searchResults = relayCenters;
                    if(constraint != null) {
                        if(searchResults != null && searchResults.size() > 0) {
                            for(M4RelayCenter g: searchResults) {
                                // Matching is a case-insensitive substring test on field 9. For
                                // example, "main" matches "MAIN ST", and entries with no name are
                                // dropped.
                                if(g.getStringData(9) != null && g.getStringData(9).toLowerCase().contains(constraint.toString().toLowerCase()))results.add(g);
                            }
                        }
                        oReturn.values = results;
                    } else {
                        // A null constraint copies the manager's current list into a new one,
                        // which gives the full unfiltered view.
                        ArrayList<M4RelayCenter> allCenters = FlashDefsManager.getRelayCenters();
                        for(M4RelayCenter g: allCenters)results.add(g);
                        oReturn.values = results;
                    }

                    return oReturn;
                }


                @Override public void publishResults(CharSequence constraint,FilterResults results) {
                    ArrayList<M4RelayCenter> values = (ArrayList<M4RelayCenter>)results.values;

                    // A null result leaves the current list in place. Otherwise the adapter
                    // switches to the new list on the UI thread.
                    if(values != null) relayCenters = values;
                    notifyDataSetChanged();
                }
        };

        }

        @Override
        public int getCount() {
            return relayCenters.size();
        }

        @Override
        public Object getItem(int position) {
            return relayCenters.get(position);
        }

        @Override
        public long getItemId(int position) {
           return 0;
        }


    }



    /**
     * Caches a row's child views. It is stored as the tag of both the row and its radio button, so
     * click handlers can reach the row's store number.
     */
    public final class RowHolder {

        public TextView storeNumber;
        public TextView storeName;
        public TextView storeAddress;
        public TextView storeHours;
        public TextView storeDistance;
        public TextView storePhoneNumber;
        public RadioButton selector;

        public RowHolder(View row) {
            this.storeNumber = (TextView) row.findViewById(R.id.relay_centernumber);
            this.storeName = (TextView) row.findViewById(R.id.relay_centername);
            this.storeAddress = (TextView) row.findViewById(R.id.relay_address);
            this.storeHours = (TextView) row.findViewById(R.id.relay_hours);
            this.storeDistance = (TextView) row.findViewById(R.id.relay_distance);
            this.storePhoneNumber = (TextView) row.findViewById(R.id.relay_phone);
            this.selector = (RadioButton) row.findViewById(R.id.selector);
        }

    }

}
