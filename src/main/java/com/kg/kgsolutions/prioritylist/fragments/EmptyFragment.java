/*
 * Shows a text message as a placeholder when there is nothing else to display. newInstance stores
 * the text and a type in the arguments, and onCreate reads them back. onCreateView inflates the
 * layout and, for VIEWPAGER_TYPE only, adds a top margin to the inner container. onResume then
 * sets the text, so the view from onCreateView must exist by then.
 */
package com.kg.kgsolutions.prioritylist.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kg.kgsolutions.prioritylist.R;

public class EmptyFragment extends Fragment {
	
	//Constants
	private static final String EMPTY_FRAG_TEXT = "emptyfragmenttext";
	public static final String EMPTY_FRAG_TYPE = "emptyfragtype";
	public static final int NORMAL_EMPTY = 2;
	public static final int VIEWPAGER_TYPE = 1;
	
	//Member variables
	private String emptyText;
	private TextView text;
	private int mEmptyType;
	
	public static EmptyFragment newInstance(String text, int type) {
	  EmptyFragment frag = new EmptyFragment();    
	  Bundle args = new Bundle();
	  args.putString(EMPTY_FRAG_TEXT, text);
	  // Every type other than VIEWPAGER_TYPE is stored as NORMAL_EMPTY.
	  if(type == VIEWPAGER_TYPE){
		  args.putInt(EMPTY_FRAG_TYPE, VIEWPAGER_TYPE);
	  } else {
		  args.putInt(EMPTY_FRAG_TYPE, NORMAL_EMPTY);
	  }
		
	  frag.setArguments(args);
	  return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    Bundle args = getArguments();
	    // The arguments must be set, as newInstance does; a fragment built another way would have
	    // none.
	    emptyText = args.getString(EMPTY_FRAG_TEXT);
	    mEmptyType = args.getInt(EMPTY_FRAG_TYPE);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
	    View rootView = inflater.inflate(R.layout.fragment_empty, container, false);
	    text = ((TextView)rootView.findViewById(R.id.no_item_selected_text));
	    		
	    if(mEmptyType == VIEWPAGER_TYPE){
	    	//Push the content down when shown inside a view pager
	    	LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) rootView.findViewById(R.id.fragment_empty_inner_container).getLayoutParams();
	    	// Converts 32.5 dp to pixels for this display, and the cast truncates. At density 1.5
	    	// that gives 48.75, stored as 48; at density 2.0 it gives 65.
	    	int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32.5f, getResources().getDisplayMetrics());
	    	lp.topMargin = px;
	    }
	    return rootView;
	}
	
	@Override
	public void onResume() {
	    super.onResume();

	    // Set here rather than in onCreateView, so the text is applied again on every resume.
	    text.setText(emptyText);
	}

}
