/*
 * Concatenates several ListAdapters into one list, in the order they were added. Each
 * position-based method walks the child adapters, subtracting each child's count until the
 * position falls inside one, then delegates using that local position. View types are renumbered
 * so each child's types take a separate range after those of earlier children. An observer on each
 * child relays its change events to this adapter's observers.
 */
package com.kg.kgsolutions.prioritylist.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class MergeAdapters extends BaseAdapter {

	protected AdapterList adapterList = new AdapterList();
	
	public void addAdapter (ListAdapter adapter) {
		
		adapterList.add(adapter);
		// Relays the child's changes so a list bound to the merged adapter refreshes when any
		// child changes.
		adapter.registerDataSetObserver(new SimpleDataSetObserver());
		
	}
	
	@Override
	public Object getItem (int position) {
		
		Object result = null;
		for (ListAdapter piece : getAdapterSegments()) {
			
			int size = piece.getCount();
			// Example: with children of 3 and 4 items, position 5 skips the first (5-3=2) and
			// returns item 2 of the second; a position past the total returns null.
			if (position < size) {
				
				result = piece.getItem(position);
				break;
				
			}
			
			position -= size;
			
		}
		
		return (result);
		
	}
	
	/**
	 * Same walk as getItem, but returns the child adapter that owns the position, or null if out
	 * of range.
	 */
	public ListAdapter getAdapter(int position) {
		
		ListAdapter result = null;
		for (ListAdapter piece : getAdapterSegments()) {
			
			int size = piece.getCount();
			if (position < size) {
				
				result = piece;
				break;
				
			}
			
			position -= size;
			
		}
		
		return result;
		
	}
	
	@Override
	public int getCount() {
		
		int total = 0;
		for (ListAdapter piece : getAdapterSegments()) {
			
			total += piece.getCount();
			
		}
		
		return total;
		
	}
	
	@Override
	public int getViewTypeCount() {
		
		int total = 0;
		for (AdapterSegment piece : adapterList.getRawPieces()) {
			
			total += piece.adapter.getViewTypeCount();
			
		}
		
		// At least 1 is returned, because a ListView needs one view type even when no adapters
		// have been added.
		return Math.max(total, 1);
		
	}
	
	@Override
	public int getItemViewType(int position) {
		
		int typeOffset = 0;
		int result = -1;
		
		for (AdapterSegment piece : adapterList.getRawPieces()) {
			
			int size = piece.adapter.getCount();
			
			if (position < size) {
				
				result = typeOffset + piece.adapter.getItemViewType(position);
				break;
				
			}
			
			position -= size;

			// Example: the first child has 3 items and 2 types, the second 1 type; position 5
			// becomes local position 2 of the second child, giving type 2 + 0 = 2. Out-of-range
			// positions return -1.
			typeOffset += piece.adapter.getViewTypeCount();
			
		}
		
		return result;
		
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return(true);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View result = null;
		
		for (ListAdapter piece : getAdapterSegments()) {
			
			int size = piece.getCount();
			
			if (position < size) {
				
				// The separate type ranges from getItemViewType mean a recycled convertView passed
				// here came from the same child's layout.
				result = piece.getView(position, convertView, parent);
				break;
				
			}
			
			position -= size;
			
		}
		
		return result;
		
	}
	
	@Override
	public long getItemId(int position) {
		
		long result = -1;
		for (ListAdapter piece : getAdapterSegments()) {
			
			int size = piece.getCount();
			if (position < size) {
				
				result = piece.getItemId(position);
				break;
				
		    }
			
			position -= size;
			
		}
		
		return result;
		
	}
	
	protected List<ListAdapter> getAdapterSegments() {
		
		return(adapterList.getPieces());
		
	}

	private class SimpleDataSetObserver extends DataSetObserver {
		
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}
		
		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
		
	}
	
	private static class AdapterList {
		protected ArrayList<AdapterSegment> segments = new ArrayList<AdapterSegment>();
		protected ArrayList<ListAdapter> adapters = null;
		
		void add(ListAdapter adapter) {
			segments.add(new AdapterSegment(adapter));
		}
		
		List<AdapterSegment> getRawPieces() {
			return(segments);
		}
		
		List<ListAdapter> getPieces() {
			
			// The adapter list is built from the segments once, on the first call, and that same
			// list is returned on later calls.
			if (adapters == null) {
				
				adapters = new ArrayList<ListAdapter>();
				for (AdapterSegment segment : segments) {
					adapters.add(segment.adapter);
					
				}
				
			}
			
			return adapters;
			
		}
		
	} 
	
	private static class AdapterSegment {
		
		ListAdapter adapter;
		
		AdapterSegment(ListAdapter adapter){
			this.adapter = adapter;
		}
		
	} 

}
