/*
 * A form for adding a note or editing one: title, details, priority rank, target list, a completed
 * mark, and reminder rows with snooze intervals. newInstance turns an incoming Intent into
 * fragment arguments, and onCreate copies them into fields. Each onResume restarts cursor loaders
 * for the list names, the note's reminders and, for widget launches, the note row; onLoadFinished
 * uses their results to fill the spinners and reminder rows. Done writes the note through
 * createNote or updateNote, which keep notes ordered by subrank within each rank behind a
 * separator row, then reschedules alarms. Cancel and back undo the reminders added in this session
 * and delete a new note's row if it was never saved.
 */
package com.kg.kgsolutions.prioritylist.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.kg.kgsolutions.prioritylist.R;
import com.kg.kgsolutions.prioritylist.activities.MainActivity;
import com.kg.kgsolutions.prioritylist.activities.PreferencesActivity;
import com.kg.kgsolutions.prioritylist.database.DatabaseHelper;
import com.kg.kgsolutions.prioritylist.database.NoteContentProvider;
import com.kg.kgsolutions.prioritylist.reminders.Notification;
import com.kg.kgsolutions.prioritylist.reminders.OnAlarmReceiver;
import com.kg.kgsolutions.prioritylist.utils.AppUtils;
import com.kg.kgsolutions.prioritylist.utils.CustomToast;
import com.kg.kgsolutions.prioritylist.utils.FontCache;
import com.kg.kgsolutions.prioritylist.utils.Loggy;
import com.kg.kgsolutions.prioritylist.utils.OnDialogConfirmed;
import com.kg.kgsolutions.prioritylist.views.WeekDaysView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * The fragment is its own click listener, spinner listener and loader callback, so onClick and
 * onItemSelected switch on view ids and the loader callbacks switch on loader ids. The host
 * activity must implement OnDualPaneDeselect, as onAttach enforces, and is cast to MainActivity
 * throughout.
 */
public class ViewPagerDetailFragment extends BaseFragment implements
		AdapterView.OnItemSelectedListener,
		LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

	/**
	 * Holds this fragment as the loader callback; it is set in onCreate and passed to every
	 * restartLoader call in onResume.
	 */
	private LoaderManager.LoaderCallbacks<Cursor> mCallBacks;

	/**
	 * Argument key that onCreate reads; true means the arguments describe an existing note rather
	 * than a new one.
	 */
	private static final String EDIT_NOTE = "editing_note_bool";
	/**
	 * Compared against the title field's text to reject a note or reminder that has no title.
	 */
	private static final String EMPTY_TEXT = "";
	/**
	 * Name of a private preferences file for the snooze values and units chosen under advanced
	 * options; getAllPreferences falls back to the default shared preferences for any key missing
	 * here.
	 */
	private static final String PREF_FILE_NAME = "viewpagerdetailfragment_prefs";
	/**
	 * Repeats value for a new reminder; 0 checks no weekdays, so addReminderUI leaves the repeat
	 * box unticked.
	 */
	private static final long DEFAULT_REPEATS = 0;

	/**
	 * Ids of the reminders that have a row on screen: addReminderUI adds to it and a row's remove
	 * button takes the id out. Done and cleanup subtract mInitialNotifIds from it, after which it
	 * holds only the reminders created in this session.
	 */
	private ArrayList<Long> mNotificationIds = new ArrayList<Long>();
	/**
	 * Reminders that already existed when the note was loaded, collected by the reminders loader;
	 * cleanup subtracts these so it never deletes them.
	 */
	private ArrayList<Long> mInitialNotifIds = new ArrayList<Long>();
	/**
	 * Set when a reminder's date or time is picked, so Done schedules its alarm.
	 */
	private boolean mRemindersChanged = false;

	/**
	 * Distinct loader ids, so onCreateLoader and onLoadFinished can tell the three queries apart.
	 */
	private static final int GET_LISTNAMES_LOADER_ID = 400;
	private static final int GET_REMINDERS_LOADER_ID = 401;
	private static final int GET_NOTE_DETAILS_ID = 402;

	/**
	 * Values of mAppendTo. createNote and updateNote test appendTo > APPEND_TO_TOP, so 2 means
	 * bottom and anything at or below 1, including the unset -1, is handled as top.
	 */
	private static final int APPEND_TO_TOP = 1;
	private static final int APPEND_TO_BOTTOM = 2;

	/**
	 * Row id of the note; -1 until createNote inserts a row, which happens on Done or when the
	 * first reminder is added to a new note.
	 */
	private long id = -1;
	private String name;
	private String details;
	/**
	 * The title and details on screen at the last pause; null until then.
	 */
	private String mTypedName;
	private String mTypedDetails;
	/**
	 * rank is the priority and doubles as the priority spinner position; subrank orders notes
	 * within a rank starting at 1, while 0 belongs to the rank's separator row.
	 */
	private int rank;
	private int subrank;
	private long noteCreationDate;
	/**
	 * -1 means no modification date; setupScreen shows the modified line only when this is above
	 * 0.
	 */
	private long noteModificationDate = -1;
	/**
	 * Completion time in milliseconds; setupScreen treats only values above 0 as completed, and
	 * toggleCompletion writes 0 when the box is cleared.
	 */
	private long completed = -1;
	/**
	 * Id of the list the note belongs to, narrowed to int; -1 while no list is known.
	 */
	private int noteInList = -1;
	private boolean mEditingNote;
	/**
	 * True when the edit intent carried only the note id and list id, so onResume must also load
	 * the note row to fill the rest of the fields.
	 */
	private boolean mFromWidget = false;
	/**
	 * The activity seen as OnDualPaneDeselect; null from onDetach until the next onAttach.
	 */
	private OnDualPaneDeselect mCallBack;

	private RelativeLayout extendedToolbar;
	private LinearLayout belowToolbarLayout;
	private TextView noteModifiedText;
	private CheckBox mCompletedCheckbox;
	private EditText mEditNoteName;
	private EditText mEditNoteDeets;
	private Spinner mPrioritySpinner;
	private RelativeLayout mAddToPriority;
	private Spinner mAddToListSpinner;
	private RelativeLayout mAddReminder;
	private LinearLayout mReminderList;
	private RadioButton mAppendTopBtn;
	private RadioButton mAppendBottomBtn;
	private ImageButton mHelpAppendBtn;
	private CheckBox mShowAdvancedOptions;
	private RelativeLayout mAdvancedOptionsLayout;
	private ImageButton mHelpButton;
	private EditText mStartingSnooze;
	private EditText mDoingSnooze;
	private Spinner mStartingSpinner;
	private Spinner mDoingSpinner;

	/**
	 * Index into mListIds; getPickedListId turns it into a list id.
	 */
	private int mAddToListSpinnerPos;
	/**
	 * List ids in the order of the list spinner's entries.
	 */
	private ArrayList<Long> mListIds = new ArrayList<Long>();
	private int mPrioritySpinnerPos;
	/**
	 * Reset to APPEND_TO_TOP by initAddRadioButtons on every resume, then changed by the radio
	 * buttons.
	 */
	private int mAppendTo = -1;
	private int mStartingSpinnerPos;
	private int mDoingSpinnerPos;
	/**
	 * Filled by getAllPreferences. The units hold the string form of PreferencesActivity.MINUTES,
	 * HOURS or DAYS, which is why later code parses them with Long.valueOf.
	 */
	private int mStartingValue;
	private int mDoingValue;
	private String mStartingUnits;
	private String mDoingUnits;

	/**
	 * Set by Done just before it triggers back, so the cleanup in onBackPressed keeps a newly
	 * created note instead of deleting it.
	 */
	private boolean saveNote = false;

	private SharedPreferences mPrefs;
	/**
	 * Every snooze listener commits through this editor right away, so the values survive even if
	 * Done is never pressed.
	 */
	private SharedPreferences.Editor mPrefsEditor;
	private SharedPreferences mSharedPrefs;

	public ViewPagerDetailFragment() {

	}

	/**
	 * Maps the Intent's action to arguments. For EDIT_TASK with extras, a positive widget list id
	 * copies only that and the note id; otherwise all extras, a full note bundle, are copied.
	 * ACTION_SEND copies all extras. CREATE_TASK copies them only when LIST_ID is above -1. Any
	 * other action, or an edit or create intent without extras, leaves the fragment without
	 * arguments, which gives an empty new-note form.
	 */
	public static ViewPagerDetailFragment newInstance(Intent i) {
		Bundle args = new Bundle();
		ViewPagerDetailFragment frag = new ViewPagerDetailFragment();
		if ("com.kg.kgsolutions.prioritylist.EDIT_TASK".equals(i.getAction())) {
			if (i.getExtras() != null) {
				args.putBoolean(EDIT_NOTE, true);
				// Bundle.getLong returns 0 for a missing key, so only an explicit positive widget
				// list id selects the short, widget form.
				if (i.getExtras().getLong("com.kg.kgsolutions.prioritylist.widget.list_id") > 0) {
					args.putLong("com.kg.kgsolutions.prioritylist.widget.list_id",
							i.getExtras().getLong("com.kg.kgsolutions.prioritylist.widget.list_id"));
					args.putLong(BaseColumns._ID, i.getExtras().getLong(
							BaseColumns._ID));
				} else {
					args.putAll(i.getExtras());
				}
				frag.setArguments(args);
			}

		} else if (Intent.ACTION_SEND.equals(i.getAction())) {
			args.putAll(i.getExtras());
			frag.setArguments(args);
		} else if ("com.kg.kgsolutions.prioritylist.CREATE_TASK".equals(i.getAction())) {
			if (i.getExtras() != null
					&& i.getExtras().getLong(LIST_ID) > -1) {
				args.putAll(i.getExtras());
				frag.setArguments(args);
			}
		}
		return frag;
	}

	/**
	 * Key for the target list id in create-note intents and in the arguments onCreate reads.
	 */
	public static final String LIST_ID = "viewpager_detail_list_id";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so that onCreateOptionsMenu and onPrepareOptionsMenu are called for this
		// fragment.
		setHasOptionsMenu(true);

		mCallBacks = this;

		mPrefs = getActivity().getSharedPreferences(PREF_FILE_NAME,
				Context.MODE_PRIVATE);
		mPrefsEditor = mPrefs.edit();
		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		Bundle args = getArguments();
		// Without arguments every field keeps its default: id -1, no list and empty text, which is
		// a blank new note.
		if (args != null) {
			if (args.getBoolean(EDIT_NOTE)) {
				mEditingNote = args.getBoolean(EDIT_NOTE);
				// Widget path: only the id and list are known here; mFromWidget makes onResume
				// load the rest from the database.
				if (args.getLong("com.kg.kgsolutions.prioritylist.widget.list_id") > 0) {
					id = args.getLong(BaseColumns._ID);
					noteInList = (int) args.getLong("com.kg.kgsolutions.prioritylist.widget.list_id");
					mFromWidget = true;
				} else {
					// Full note bundle; the keys match the ones getAllData and the delete action
					// write.
					id = args.getLong(BaseColumns._ID);
					name = args.getString("noteName");
					details = args.getString("noteDeets");
					rank = args.getInt("noteRank");
					subrank = args.getInt("noteSubrank");
					noteCreationDate = args
							.getLong("noteCreationDate");
					noteModificationDate = args
							.getLong("noteModificationDate");
					completed = args.getLong("noteCompleted");
					noteInList = args.getInt("noteInList");
				}

			} else {
				// New note: the list is taken only when LIST_ID is above -1, and the title and
				// details may prefill the form.
				if (args.getLong(LIST_ID) > -1) {
					noteInList = (int) args.getLong(LIST_ID);
				}
				name = args.getString("noteName");
				details = args.getString("noteDeets");
			}
		}

		Loggy.warningLog("noteInList: " + noteInList);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Binds every view the form uses. The priority spinner's listener is set later in
		// setupPrioritySpinner, and the snooze spinners' listeners are set only when advanced
		// options are opened.
		View rootView = inflater.inflate(R.layout.fragment_view_pager_detail,
				container, false);
		extendedToolbar = (RelativeLayout) rootView
				.findViewById(R.id.extended_toolbar_layout);
		noteModifiedText = (TextView) rootView
				.findViewById(R.id.modified_time_text);
		belowToolbarLayout = (LinearLayout) rootView
				.findViewById(R.id.modified_time_layout);
		mCompletedCheckbox = (CheckBox) rootView
				.findViewById(R.id.extended_toolbar_cbox);
		mEditNoteName = (EditText) rootView.findViewById(R.id.note_title);
		mEditNoteDeets = (EditText) rootView.findViewById(R.id.note_extra_notes);
		mPrioritySpinner = (Spinner) rootView.findViewById(R.id.priority_spinner);
		mAddToPriority = (RelativeLayout) rootView
				.findViewById(R.id.priority_addition_table);
		mAppendTopBtn = (RadioButton) mAddToPriority
				.findViewById(R.id.radio_note_append_top);
		mAppendBottomBtn = (RadioButton) mAddToPriority
				.findViewById(R.id.radio_note_append_bottom);
		mHelpAppendBtn = (ImageButton) mAddToPriority
				.findViewById(R.id.help_append_to);
		mAddToListSpinner = (Spinner) rootView
				.findViewById(R.id.add_to_list_spinner);
		mAddReminder = (RelativeLayout) rootView.findViewById(R.id.add_reminder);
		mShowAdvancedOptions = (CheckBox) rootView
				.findViewById(R.id.show_advanced_options);
		mAdvancedOptionsLayout = (RelativeLayout) rootView
				.findViewById(R.id.advanced_options_container);
		mHelpButton = (ImageButton) rootView
				.findViewById(R.id.advanced_options_help_btn);
		mStartingSnooze = (EditText) rootView
				.findViewById(R.id.advanced_options_starting);
		mDoingSnooze = (EditText) rootView
				.findViewById(R.id.advanced_options_doing);
		mStartingSpinner = (Spinner) rootView
				.findViewById(R.id.advanced_options_starting_spinner);
		mDoingSpinner = (Spinner) rootView
				.findViewById(R.id.advanced_options_doing_spinner);
		mReminderList = (LinearLayout) rootView.findViewById(R.id.reminder_list);

		mCompletedCheckbox.setOnClickListener(this);
		mAppendTopBtn.setOnClickListener(this);
		mAppendBottomBtn.setOnClickListener(this);
		mHelpAppendBtn.setOnClickListener(this);
		mAddReminder.setOnClickListener(this);
		mShowAdvancedOptions.setOnClickListener(this);
		mAddToListSpinner.setOnItemSelectedListener(this);
		mHelpButton.setOnClickListener(this);

		// In dual pane the extended toolbar, which holds the completed checkbox, is hidden.
		if (((MainActivity) getActivity()).getDualPane()) {
			extendedToolbar.setVisibility(View.GONE);
		}

		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Fails at attach time, with a message naming the interface, if the activity does not
		// implement OnDualPaneDeselect.
		try {
			mCallBack = (OnDualPaneDeselect) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement " + OnDualPaneDeselect.class.getName());
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// restartLoader rather than initLoader, so each resume queries again and picks up changes
		// made while paused. Results arrive later through onLoadFinished, after the setup calls
		// below have already run.
		getActivity().getSupportLoaderManager().restartLoader(
				GET_LISTNAMES_LOADER_ID, null, mCallBacks);

		if (mFromWidget) {
			// opened from the widget: only the id and list are known, load the rest
			getActivity().getSupportLoaderManager().restartLoader(
					GET_NOTE_DETAILS_ID, null, mCallBacks);
		}

		// The reminders query takes the note id at the moment it is created; a new note with id -1
		// gets no rows.
		getActivity().getSupportLoaderManager().restartLoader(
				GET_REMINDERS_LOADER_ID, null, mCallBacks);

		setupActionBar();
		setupScreen();
		// Every resume resets the append choice to top, whatever was picked before the pause.
		initAddRadioButtons();
		// A spinner already set up keeps the priority picked before a pause.
		if (mPrioritySpinner.getAdapter() == null) {
			setupPrioritySpinner();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Kept so that setupScreen shows the text typed so far when the screen resumes.
		mTypedName = mEditNoteName.getText().toString();
		mTypedDetails = mEditNoteDeets.getText().toString();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The loaders were started on the activity's loader manager, which outlives this fragment,
		// so they are ended here explicitly.
		getActivity().getSupportLoaderManager().destroyLoader(
				GET_LISTNAMES_LOADER_ID);

		getActivity().getSupportLoaderManager().destroyLoader(
				GET_NOTE_DETAILS_ID);

		getActivity().getSupportLoaderManager().destroyLoader(
				GET_REMINDERS_LOADER_ID);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallBack = null;
	}

	@Override
	public boolean onBackPressed() {
		// Returns true when this method handled the navigation by popping the back stack itself,
		// and false when it only replaced the list fragment or did nothing.
		boolean retVal = false;

		((MainActivity) getActivity()).setDrawerIndicator(true);
		((MainActivity) getActivity()).setSelectedFragment(null);

		// Resets the activity's intent to MAIN, presumably so that a later rebuild does not open
		// this note again.
		setIntent(getActivity(), Intent.ACTION_MAIN);

		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		MainActivity a = (MainActivity) getActivity();

		// For a new note this deletes the row and its reminders unless Done set saveNote first; an
		// edited note keeps everything here, since Cancel cleans up before it calls back.
		if (!mEditingNote) {
			cleanupNoteAndNotifications();
		}

		// In dual pane, both panes being visible means a note is being edited beside its list: the
		// activity is told to deselect the note, the second pane's top margin is reset, and the
		// stack is popped down through this fragment's entry. Otherwise one entry is popped and
		// the second pane's weight goes back to 1.
		if (a.getDualPane()) {
			setAcionbarTitleBasedOnCurrent(a, "viewpagerdetailfragment");
			if (fm.findFragmentByTag("viewpagerfragment") != null
					&& fm.findFragmentByTag("viewpagerdetailfragment") != null) {
				if (fm.findFragmentByTag("viewpagerfragment").isVisible()
						&& fm.findFragmentByTag("viewpagerdetailfragment")
								.isVisible()) {
					Loggy.debugLog("showing edit note!");
					cleanUpSoftKeyboardOnExit();
					mCallBack.onDeselectNote(getNoteInList());

					FrameLayout f = (FrameLayout) a.findViewById(R.id.fragment2);
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) f
							.getLayoutParams();
					lp.topMargin = 0;
					f.setLayoutParams(lp);

					fm.popBackStackImmediate(
							ViewPagerDetailFragment.class.getName(),
							FragmentManager.POP_BACK_STACK_INCLUSIVE);
					retVal = true;
				} else {
					Loggy.debugLog("showing create note!");
					cleanUpSoftKeyboardOnExit();
					fm.popBackStackImmediate();

					FrameLayout f = (FrameLayout) a.findViewById(R.id.fragment2);
					LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) f
							.getLayoutParams();
					p.weight = 1;
					f.setLayoutParams(p);
					retVal = true;
				}
			}
		} else {
			if (fm.findFragmentByTag("viewpagerfragment") != null
					&& fm.findFragmentByTag("viewpagerdetailfragment") != null) {

				cleanUpSoftKeyboardOnExit();
				// Empties the whole back stack; popBackStackImmediate returns false once nothing
				// is left to pop.
				while (fm.popBackStackImmediate()) {

				}
				ft.remove(fm.findFragmentByTag("viewpagerfragment"));
				ft.commit();
				// Runs the removal now, so findFragmentByTag below finds no list fragment and a
				// fresh one is created.
				fm.executePendingTransactions();
				ft = fm.beginTransaction();

				if (fm.findFragmentByTag("viewpagerfragment") == null) {
					// opens on the note's list
					Fragment f = ViewPagerFragment.newInstance(noteInList);
					// Replacing rather than reusing the list fragment makes the list reopen on the
					// note's list.
					ft.replace(R.id.fragment1, f, "viewpagerfragment");
					ft.commit();
					fm.executePendingTransactions();
				}
				retVal = true;
			} else if (fm.findFragmentByTag("viewpagerfragment") == null) {
				Fragment f = ViewPagerFragment.newInstance(noteInList);
				ft.replace(R.id.fragment1, f, "viewpagerfragment");
				ft.commit();
			}

		}
		return retVal;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// An expanded search view is collapsed before the item is hidden, so it does not stay open
		// behind the form.
		MenuItem searchItem = menu
				.findItem(R.id.action_search_notes);
		if (searchItem != null) {
			if (MenuItemCompat.isActionViewExpanded(searchItem)) {
				MenuItemCompat.collapseActionView(searchItem);
			}
		}
		menu.findItem(R.id.action_search_notes).setVisible(false);
		menu.findItem(R.id.action_manage_lists).setVisible(false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.viewpager_detail, menu);

		// Delete is offered only for an existing note; a new note is discarded with Cancel.
		if (mEditingNote) {
			menu.findItem(R.id.delete_btn).setVisible(true);
		} else {
			menu.findItem(R.id.delete_btn).setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean selected = true;

		switch (item.getItemId()) {

		// Shares the stored name and details fields, not any unsaved edits in the text boxes.
		case R.id.menu_item_share:
			Intent i = new Intent();

			i.setAction(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_SUBJECT, name).putExtra(
					Intent.EXTRA_TEXT,
					details
							+ " \n \n \n"
							+ getResources().getString(
									R.string.viewpagerlist_shared_by)
							+ getResources().getString(R.string.app_name)
							+ " - http://app.example");
			startActivity(Intent.createChooser(
					i,
					getResources().getString(
							R.string.viewpagerlist_chooser_share_to)));

			break;

		case R.id.delete_btn:

			// Describes the note with the same keys onCreate reads, nested under "0" as the dialog
			// expects.
			Bundle args = new Bundle();
			args.putLong(BaseColumns._ID, id);
			args.putString("noteName", name);
			args.putString("noteDeets", details);
			args.putInt("noteRank", rank);
			args.putInt("noteSubrank", subrank);
			args.putLong("noteCreationDate", noteCreationDate);
			args.putInt("noteInList", noteInList);
			// The dialog reads one nested Bundle per note.
			Bundle notes = new Bundle();
			notes.putBundle("0", args);

			String extraMessage = String.format(
					getResources().getString(
							R.string.dialog_delete_note_confirm), name);

			// Once confirmed, the activity's back handling runs onBackPressed, which skips cleanup
			// because mEditingNote is true.
			DialogDeleteNoteFragment.showDialog(getActivity()
					.getSupportFragmentManager(),
					DialogDeleteNoteFragment.TYPE_NORMAL, notes, extraMessage,
					new OnDialogConfirmed() {

						@Override
						public void onDialogConfirmed() {
							getActivity().onBackPressed();
						}
					});

			break;
		case R.id.cancel_btn:
			// Removes the reminders added in this session, or the unsaved new note, before
			// leaving.
			cleanupNoteAndNotifications();

			cleanUpSoftKeyboardOnExit();

			getActivity().onBackPressed();
			break;
		case R.id.done_btn:
			// An empty title blocks saving; a toast is shown and the form stays open.
			if (mEditNoteName.getText().toString().equals(EMPTY_TEXT)) {
				CustomToast.makeText(getActivity(),
						R.string.add_title_to_note_toast, Toast.LENGTH_SHORT)
						.show();
			} else {

				if (mEditingNote) {
					Loggy.debugLog("prioritySpinnerPos: " + mPrioritySpinnerPos
							+ " - rank: " + rank);
					// Only the text is rewritten when neither the priority nor the list changed;
					// for example, rank 2 in list 5 with 2 and 5 still picked gives
					// updateNote(false).
					if (mPrioritySpinnerPos == rank && getPickedListId() == noteInList) {
						updateNote(false);
					} else {
						updateNote(true);
					}
				} else {
					Loggy.debugLog("id: " + id);
					// A positive id on a new note means adding a reminder already inserted a row
					// with an empty title, so that row is rewritten and moved into place instead
					// of inserting a second one.
					if (id > 0) {
						updateNote(true);
					} else {
						Loggy.debugLog("appendTo: " + mAppendTo);
						if (mAppendTo == -1) {
							mAppendTo = APPEND_TO_TOP;
						}
						createNote(mEditNoteName.getText().toString(),
								mEditNoteDeets.getText().toString(),
								mPrioritySpinnerPos, mAppendTo);
					}
				}

				// reminders added or moved in this session need scheduling
				mNotificationIds.removeAll(mInitialNotifIds);
				// For example, initial ids [4, 7] and on-screen ids [4, 7, 9] leave [9], so alarms
				// are rescheduled; with nothing new and no date or time picked, scheduling is
				// skipped.
				if (mNotificationIds.size() > 0 || mRemindersChanged) {
					scheduleNotifications();
				}

				cleanUpSoftKeyboardOnExit();

				// Must come before the back call below, whose cleanup checks this flag.
				saveNote = true;

				getActivity().onBackPressed();
			}
			break;
		default:
			selected = false;
			break;
		}

		return selected;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		// The click has already flipped the checkbox, so toggleCompletion reads the new state and
		// stamps the current time.
		case R.id.extended_toolbar_cbox:
			toggleCompletion(System.currentTimeMillis());
			break;

		case R.id.radio_note_append_top:
			// Each radio button clears the other, so only one choice shows as checked.
			mAppendTo = APPEND_TO_TOP;
			mAppendBottomBtn.setChecked(false);
			break;

		case R.id.radio_note_append_bottom:
			mAppendTo = APPEND_TO_BOTTOM;
			mAppendTopBtn.setChecked(false);
			break;

		case R.id.help_append_to:
			DialogOptionsHelpFragment.showDialog(getChildFragmentManager(),
					getActivity(), R.string.help_append_note_title,
					R.string.help_append_note_message);
			break;

		case R.id.add_reminder:
			// A title is required first, since adding a reminder to a new note creates its row.
			if (!mEditNoteName.getText().toString().equals(EMPTY_TEXT)) {
				addNotification();
			} else {
				CustomToast.makeText(getActivity(),
						R.string.add_title_to_note_toast, Toast.LENGTH_SHORT)
						.show();
			}
			break;

		case R.id.show_advanced_options:

			// Both snooze fields give up focus and the keyboard before the layout may be hidden.
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);

			if (mStartingSnooze.hasFocus()) {
				mStartingSnooze.clearFocus();
				imm.hideSoftInputFromWindow(mStartingSnooze.getWindowToken(),
						0);
			}
			if (mDoingSnooze.hasFocus()) {
				mDoingSnooze.clearFocus();
				imm.hideSoftInputFromWindow(mDoingSnooze.getWindowToken(), 0);
			}

			// Toggles visibility from what is shown right now, so each click on the checkbox opens
			// or closes the panel.
			mAdvancedOptionsLayout
					.setVisibility(mAdvancedOptionsLayout.isShown() ? View.GONE
							: View.VISIBLE);

			int pos = 0;
			int pos1 = 0;
			getAllPreferences();

			// spinner positions: 0 = minutes, 1 = hours, 2 = days
			if (mStartingUnits.equals(String
					.valueOf(PreferencesActivity.HOURS))) {
				// A stored unit other than hours or days maps to position 0.
				pos = 1;
			} else if (mStartingUnits.equals(String
					.valueOf(PreferencesActivity.DAYS))) {
				pos = 2;
			}
			if (mDoingUnits
					.equals(String.valueOf(PreferencesActivity.HOURS))) {
				pos1 = 1;
			} else if (mDoingUnits.equals(String
					.valueOf(PreferencesActivity.DAYS))) {
				pos1 = 2;
			}

			// The fields and spinners are refilled from the preferences on every click, both
			// opening and closing.
			mStartingSnooze.setText(String.valueOf(mStartingValue));
			mDoingSnooze.setText(String.valueOf(mDoingValue));

			mStartingSpinner.setSelection(pos, false);
			mDoingSpinner.setSelection(pos1, false);

			mStartingSpinner.setOnItemSelectedListener(this);
			mDoingSpinner.setOnItemSelectedListener(this);

			// A new watcher is added on each click. Every keystroke commits the parsed number, so
			// typing 15 commits 1 and then 15; text that does not parse is ignored and the stored
			// value stays.
			mStartingSnooze.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					try {
						if (!s.equals(EMPTY_TEXT)) {
							int val = Integer.parseInt(mStartingSnooze
									.getText().toString());
							mPrefsEditor.putInt(
									"starting_value_prefs",
									val);
							mPrefsEditor.commit();
						}

					} catch (NumberFormatException e) {
					}

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});

			mDoingSnooze.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					try {
						if (!s.equals(EMPTY_TEXT)) {
							int val = Integer.parseInt(mDoingSnooze.getText()
									.toString());
							mPrefsEditor.putInt(
									"doing_value_prefs", val);
							mPrefsEditor.commit();
						}

					} catch (NumberFormatException e) {
					}

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});

			mStartingSnooze
					.setOnEditorActionListener(new TextView.OnEditorActionListener() {

						@Override
						public boolean onEditorAction(TextView v, int actionId,
								KeyEvent event) {
							boolean handled = false;
							switch (actionId) {
							// IME Done clears focus and hides the keyboard; returning true
							// consumes the action.
							case EditorInfo.IME_ACTION_DONE:
								InputMethodManager imm = (InputMethodManager) getActivity()
										.getSystemService(
												Context.INPUT_METHOD_SERVICE);
								mStartingSnooze.clearFocus();
								imm.hideSoftInputFromWindow(
										mStartingSnooze.getWindowToken(), 0);
								handled = true;
								break;

							default:
								break;
							}

							return handled;
						}

					});

			mDoingSnooze
					.setOnEditorActionListener(new TextView.OnEditorActionListener() {

						@Override
						public boolean onEditorAction(TextView v, int actionId,
								KeyEvent event) {
							boolean handled = false;
							switch (actionId) {
							case EditorInfo.IME_ACTION_DONE:
								InputMethodManager imm = (InputMethodManager) getActivity()
										.getSystemService(
												Context.INPUT_METHOD_SERVICE);
								mDoingSnooze.clearFocus();
								imm.hideSoftInputFromWindow(
										mDoingSnooze.getWindowToken(), 0);
								handled = true;
								break;

							default:
								break;
							}

							return handled;
						}

					});

			// The panel is being closed: the stored snooze values are written to every on-screen
			// reminder. This relies on getAllPreferences having run earlier in this same click.
			if (!mShowAdvancedOptions.isChecked()) {
				syncAllNotificaionsWithSnoozeData();
			}

			break;
		case R.id.advanced_options_help_btn:
			DialogOptionsHelpFragment.showDialog(getChildFragmentManager(),
					getActivity(), R.string.reminder_snooze_title,
					R.string.reminder_snooze_message);
			break;

		}
	}

	/**
	 * Values for a new reminder row: due now, no repeats, and linked to the note id, so id must
	 * already be set when this is called.
	 */
	private ContentValues getDefaultContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("noteDueDate",
				System.currentTimeMillis());
		cv.put("noteRepeats", DEFAULT_REPEATS);
		cv.put("noteId", id);

		return cv;
	}

	/**
	 * A new note gets a row first, with an empty title, at the chosen priority and at the top, so
	 * the reminder can refer to a real note id.
	 */
	private void addNotification() {
		if (id < 0) {
			createNote(EMPTY_TEXT, EMPTY_TEXT, mPrioritySpinnerPos,
					APPEND_TO_TOP);
		}

		Notification notif = new Notification(id);
		notif.saveNotification(getActivity(), getDefaultContentValues(), false,
				false);

		// isNew makes the row start at the current time and writes its snooze intervals to the
		// database.
		addReminderUI(notif, true);
	}

	/**
	 * Builds one reminder row and wires it up. Picking a date, time or weekdays saves the reminder
	 * at once, and the remove button deletes it. The row is tagged with the reminder id so cleanup
	 * can find it with findViewWithTag. Called with isNew false for rows from the reminders
	 * loader.
	 */
	@SuppressLint("InflateParams")
	private void addReminderUI(final Notification notif, boolean isNew) {
		mNotificationIds.add(notif.id);

		View reminderView = LayoutInflater.from(getActivity()).inflate(
				R.layout.new_reminder_item, null);
		final TextView date = (TextView) reminderView
				.findViewById(R.id.reminder_date);
		final TextView time = (TextView) reminderView
				.findViewById(R.id.reminder_time);
		final CheckBox repeatCheckBox = (CheckBox) reminderView
				.findViewById(R.id.reminder_repeat);
		final WeekDaysView weekdays = (WeekDaysView) reminderView
				.findViewById(R.id.weekdays_view);
		ImageButton removeReminder = (ImageButton) reminderView
				.findViewById(R.id.remove_reminder);

		reminderView.setTag(notif.id);

		// Shared by the date and time callbacks, so a date picked later keeps a time picked
		// earlier, and the reverse.
		final Calendar cal = Calendar.getInstance();

		if (isNew) {
			notif.dueDate = cal.getTimeInMillis();
			date.setText(AppUtils.formatDate(getActivity(),
					cal.getTimeInMillis()));
			time.setText(AppUtils.formatTime(getActivity(),
					cal.getTimeInMillis()));
		} else {
			cal.setTimeInMillis(notif.dueDate);
			date.setText(AppUtils.formatDate(getActivity(),
					cal.getTimeInMillis()));
			time.setText(AppUtils.formatTime(getActivity(),
					cal.getTimeInMillis()));
		}

		// A repeats value of 0 leaves the weekdays hidden and the repeat box unticked.
		weekdays.setCheckedDays(notif.repeats);

		if (notif.repeats > 0) {
			repeatCheckBox.setChecked(true);
			weekdays.setVisibility(View.VISIBLE);
		}

		// With advanced options shown, the field values and spinner positions decide the
		// intervals: 0 is minutes, 1 is hours, 2 is days. For example, 30 with position 1 gives
		// calculateMillis(30, HOURS).
		if (mShowAdvancedOptions.isChecked()) {
			long value = 0;
			// An emptied field takes the stored value, which the field's watcher keeps at the
			// last valid entry.
			getAllPreferences();
			long startingEditTextValue = mStartingSnooze.getText().length() == 0 ? mStartingValue
					: Long.valueOf(mStartingSnooze.getText().toString());
			long doingEditTextValue = mDoingSnooze.getText().length() == 0 ? mDoingValue
					: Long.valueOf(mDoingSnooze.getText().toString());
			switch (mStartingSpinnerPos) {
			case 0:
				value = AppUtils.calculateMillis(startingEditTextValue,
						PreferencesActivity.MINUTES);
				break;
			case 1:
				value = AppUtils.calculateMillis(startingEditTextValue,
						PreferencesActivity.HOURS);
				break;
			case 2:
				value = AppUtils.calculateMillis(startingEditTextValue,
						PreferencesActivity.DAYS);
				break;
			}
			notif.starting = value;
			switch (mDoingSpinnerPos) {
			case 0:
				value = AppUtils.calculateMillis(doingEditTextValue,
						PreferencesActivity.MINUTES);
				break;
			case 1:
				value = AppUtils.calculateMillis(doingEditTextValue,
						PreferencesActivity.HOURS);
				break;
			case 2:
				value = AppUtils.calculateMillis(doingEditTextValue,
						PreferencesActivity.DAYS);
				break;
			}
			notif.doing = value;

			Loggy.debugLog("notif.starting: " + notif.starting);
			Loggy.debugLog("notif.doing: " + notif.doing);

		} else {
			// Without advanced options, the stored value and units are used as they are, with the
			// units string parsed back to the PreferencesActivity constant.
			getAllPreferences();
			notif.starting = AppUtils.calculateMillis(mStartingValue,
					Long.valueOf(mStartingUnits));
			notif.doing = AppUtils.calculateMillis(mDoingValue,
					Long.valueOf(mDoingUnits));
		}

		Loggy.debugLog("notif starting: " + notif.starting);
		Loggy.debugLog("notif doing: " + notif.doing);

		date.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				DatePickerDialog datePicker = new DatePickerDialog(
						getActivity(), new DatePickerDialog.OnDateSetListener() {

							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								// The month from the picker is zero-based, as Calendar.MONTH is,
								// so it is set unchanged.
								cal.set(Calendar.YEAR, year);
								cal.set(Calendar.MONTH, monthOfYear);
								cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

								date.setText(AppUtils.formatDate(
										getActivity(), cal.getTimeInMillis()));

								notif.dueDate = cal.getTimeInMillis();
								notif.asyncSaveNotification(getActivity(),
										false);
								mRemindersChanged = true;
							}
						}, cal.get(Calendar.YEAR),
						cal.get(Calendar.MONTH),
						cal.get(Calendar.DAY_OF_MONTH));

				datePicker.show();
			}
		});

		time.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				TimePickerDialog timePicker = new TimePickerDialog(
						getActivity(), new TimePickerDialog.OnTimeSetListener() {

							@Override
							public void onTimeSet(TimePicker view,
									int hourOfDay, int minute) {
								// Seconds are zeroed so the reminder falls on the picked minute.
								cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
								cal.set(Calendar.MINUTE, minute);
								cal.set(Calendar.SECOND, 0);

								time.setText(AppUtils.formatTime(getActivity(),
										cal.getTimeInMillis()));

								notif.dueDate = cal.getTimeInMillis();
								notif.asyncSaveNotification(getActivity(),
										false);
								mRemindersChanged = true;
							}
						}, cal.get(Calendar.HOUR_OF_DAY),
						cal.get(Calendar.MINUTE), false);

				timePicker.show();
			}
		});

		repeatCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Shows or hides the weekday picker. notif.repeats changes only through the weekday
				// view, so unticking clears its days and its listener saves repeats of 0.
				if (isChecked) {
					weekdays.setVisibility(View.VISIBLE);
				} else {
					weekdays.setVisibility(View.GONE);
					weekdays.setCheckedDays(0);
				}
			}
		});

		weekdays.setOnCheckedDaysChangeListener(new WeekDaysView.onCheckedDaysChangeListener() {

			@Override
			public void onChange(long checkedDays) {
				notif.repeats = checkedDays;

				notif.asyncSaveNotification(getActivity(), false);
			}
		});

		removeReminder.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// reminder view is v.getParent().getParent().getParent();
				mReminderList.removeView((View) v.getParent().getParent()
						.getParent());
				// Taking the id out keeps Done and cleanup from acting on a reminder that is
				// already deleted.
				mNotificationIds.remove(notif.id);

				Notification.deleteNotification(getActivity(), true, notif.id);
			}
		});

		// Every row, new or loaded, is saved once when it is built; new rows then get their
		// computed snooze intervals written to the reminder row by id.
		notif.asyncSaveNotification(getActivity(), false);
		if (isNew) {
			ContentValues snooze = new ContentValues();
			snooze.put("noteStarting", notif.starting);
			snooze.put("noteDoing", notif.doing);
			getActivity().getContentResolver().update(NoteContentProvider.CONTENT_URI_REMINDER, snooze,
					BaseColumns._ID + " = ?", new String[] { String.valueOf(notif.id) });
		}

		// Rows are appended in the order they are built: loader order for existing reminders, then
		// each added one at the end.
		mReminderList.addView(reminderView);
	}

	/**
	 * Inserts a note into the list picked in the spinner at the given rank and stores its row id in
	 * id. Subrank 0 is held by the "Sep" row that a non-zero rank gets with its first note; real
	 * notes start at subrank 1. APPEND_TO_TOP puts the note at subrank 1 after shifting the others
	 * down. Any larger appendTo places it after the rows already at that rank. The note's rank and
	 * subrank are kept in rank and subrank.
	 */
	private void createNote(String title, String deets, int rank, int appendTo) {
		// The note goes to the list picked in the spinner, which also becomes noteInList.
		noteInList = getPickedListId();
		Loggy.warningLog("noteInList++: " + noteInList);
		// The rows returned include the separator at subrank 0 when one exists.
		Cursor c = getActivity().getContentResolver().query(
				NoteContentProvider.CONTENT_URI_NOTE,
				new String[] { BaseColumns._ID,
						"noteRank",
						"noteSubrank" },
				"noteInList = ? AND noteRank = ?",
				new String[] { String.valueOf(noteInList), String.valueOf(rank) },
				null);

		ContentValues cv = new ContentValues();
		if (c.getCount() > 0) {
			ArrayList<Integer> subRankPositions = new ArrayList<Integer>();
			c.moveToFirst();
			while (!c.isAfterLast()) {
				// Column 2 is noteSubrank, from the projection above.
				subRankPositions.add(c.getInt(2));
				c.moveToNext();
			}

			if (appendTo > APPEND_TO_TOP) {
				cv.put("noteName", title);
				cv.put("noteDeets", deets);
				cv.put("noteRank", rank);
				// Rows come in subrank order, so the last one holds the highest subrank. For
				// example, subranks 1, 2 and 3 give 4, with or without a separator at 0.
				cv.put("noteSubrank",
						subRankPositions.get(subRankPositions.size() - 1) + 1);
				cv.put("noteCreationDate",
						System.currentTimeMillis());
				cv.put("noteInList", noteInList);

				Uri inserted = getActivity().getContentResolver().insert(
						NoteContentProvider.CONTENT_URI_NOTE, cv);
				// The new row's id is the last path segment of the Uri that insert returns.
				id = Long.parseLong(inserted.getLastPathSegment());
			} else {
				// shift the existing notes of this rank down to make room at the top
				c.moveToFirst();
				while (!c.isAfterLast()) {
					// Rows at subrank 0 are skipped, so the separator stays at the head; for
					// example, subranks 0, 1, 2 become 0, 2, 3 and the new note takes 1. While
					// shifting, cv carries only noteSubrank, and it is refilled with the note's
					// fields afterwards.
					if (c.getInt(c
							.getColumnIndex("noteSubrank")) > 0) {
						cv.put(
								"noteSubrank",
								c.getInt(c
										.getColumnIndex("noteSubrank")) + 1);

						getActivity()
								.getContentResolver()
								.update(NoteContentProvider.CONTENT_URI_NOTE
										.buildUpon()
										.appendPath(
												String.valueOf(c.getLong(c
														.getColumnIndex(BaseColumns._ID))))
										.build(), cv, null, null);

					}
					c.moveToNext();
				}

				cv.put("noteName", title);
				cv.put("noteDeets", deets);
				cv.put("noteRank", rank);
				cv.put("noteSubrank", 1);
				cv.put("noteCreationDate",
						System.currentTimeMillis());
				cv.put("noteInList", noteInList);

				Uri inserted = getActivity().getContentResolver().insert(
						NoteContentProvider.CONTENT_URI_NOTE, cv);
				id = Long.parseLong(inserted.getLastPathSegment());
			}
		} else {
			// first note of a non-zero rank: add the separator entry for it
			if (rank != 0) {
				// Rank 0 has no separator, so a note in an empty rank 0 is inserted alone at
				// subrank 1.
				cv.put("noteName",
						"Sep");
				cv.put("noteDeets", String.valueOf(rank));
				cv.put("noteRank", rank);
				cv.put("noteSubrank", 0);
				cv.put("noteInList", noteInList);

				// The separator's Uri is not kept; cv is then overwritten with the note's own
				// values, and those also add a creation date.
				getActivity().getContentResolver().insert(
						NoteContentProvider.CONTENT_URI_NOTE, cv);
			}

			cv.put("noteName", title);
			cv.put("noteDeets", deets);
			cv.put("noteRank", rank);
			cv.put("noteSubrank", 1);
			cv.put("noteCreationDate",
					System.currentTimeMillis());
			cv.put("noteInList", noteInList);

			Uri inserted = getActivity().getContentResolver().insert(
					NoteContentProvider.CONTENT_URI_NOTE, cv);
			id = Long.parseLong(inserted.getLastPathSegment());
		}
		c.close();
		// cv holds the note's own values last, in each branch
		this.rank = rank;
		subrank = cv.getAsInteger("noteSubrank");
	}

	/**
	 * Writes the form back to row id. Without a rank or list change, the stored rank and subrank
	 * are kept and only the text and modification date are written. With one, the note first
	 * leaves the gap in its old rank, then goes to the top or bottom of the new rank, as mAppendTo
	 * says, and that rank first gets a separator row if it has no rows.
	 */
	private void updateNote(boolean changeRank) {
		// Also stores the new modification date in the field, so getAllData and the next
		// setupScreen show it.
		ContentValues cv = new ContentValues();
		noteModificationDate = System.currentTimeMillis();

		if (changeRank) {
			// The old list is kept, since noteInList switches to the picked list right away and
			// the old rank's gap has to be closed in the list the note is leaving.
			int oldList = noteInList;
			noteInList = getPickedListId();
			Loggy.warningLog("noteInList++: " + noteInList);
			Loggy.warningLog("mPrioritySpinnerPos: " + mPrioritySpinnerPos);
			Loggy.warningLog("rank: " + rank);

			// close the gap the note leaves in its old list and rank
			Cursor c = getActivity().getContentResolver().query(NoteContentProvider.CONTENT_URI_NOTE,
					new String[] { BaseColumns._ID, "noteSubrank" },
					"noteInList = ? AND noteRank = ? AND " + BaseColumns._ID + " != ?",
					new String[] { String.valueOf(oldList), String.valueOf(rank), String.valueOf(id) }, null);
			ContentValues cv2 = new ContentValues();
			c.moveToFirst();
			while (!c.isAfterLast()) {
				// Only rows below the note move up; for example, a note leaving subrank 2 among 0,
				// 1, 2 and 3 turns 3 into 2, while 0 and 1 stay.
				if (c.getInt(c.getColumnIndex("noteSubrank")) > subrank) {
					cv2.put(
							"noteSubrank",
							c.getInt(c
									.getColumnIndex("noteSubrank")) - 1);
					getActivity()
							.getContentResolver()
							.update(NoteContentProvider.CONTENT_URI_NOTE
									.buildUpon()
									.appendPath(
											String.valueOf(c.getLong(c
													.getColumnIndex(BaseColumns._ID))))
									.build(), cv2, null, null);
				}
				c.moveToNext();
			}
			// only the old rank's separator is left: remove it
			if (c.getCount() == 1 && rank != 0) {
				// The count leaves out the note itself, so a count of 1 means one row remains
				// beside it; rank 0 has no separator to delete.
				getActivity().getContentResolver().delete(NoteContentProvider.CONTENT_URI_NOTE,
						"noteInList = ? AND noteRank = ? AND noteSubrank = 0",
						new String[] { String.valueOf(oldList), String.valueOf(rank) });
			}
			c.close();

			c = getActivity().getContentResolver().query(
					NoteContentProvider.CONTENT_URI_NOTE,
					new String[] { BaseColumns._ID,
							"noteRank",
							"noteSubrank" },
					"noteInList = ? AND noteRank = ?",
					new String[] { String.valueOf(noteInList),
							String.valueOf(mPrioritySpinnerPos) }, null);

			// top makes room at subrank 1; bottom leaves the notes of the new rank where they are
			c.moveToFirst();
			// The mAppendTo test ends the loop at once for bottom, so the shift runs only for top,
			// unset included; the separator at subrank 0 is skipped as in createNote.
			while (mAppendTo <= APPEND_TO_TOP && !c.isAfterLast()) {
				if (c.getInt(c.getColumnIndex("noteSubrank")) > 0) {
					cv.put(
							"noteSubrank",
							c.getInt(c
									.getColumnIndex("noteSubrank")) + 1);
					getActivity()
							.getContentResolver()
							.update(NoteContentProvider.CONTENT_URI_NOTE
									.buildUpon()
									.appendPath(
											String.valueOf(c.getLong(c
													.getColumnIndex(BaseColumns._ID))))
									.build(), cv, null, null);
				}
				c.moveToNext();
			}
			c.close();

			// The note itself is left out: a new note's placeholder row may already sit in this
			// rank.
			c = getActivity()
					.getContentResolver()
					.query(NoteContentProvider.CONTENT_URI_NOTE,
							new String[] { BaseColumns._ID,
									"noteRank",
									"noteSubrank" },
							"noteInList = ? AND noteRank = ? AND " + BaseColumns._ID + " != ?",
							new String[] { String.valueOf(noteInList),
									String.valueOf(mPrioritySpinnerPos), String.valueOf(id) }, null);

			// the new rank has no notes yet: add its separator entry (rank 0 has none)
			if (c.getCount() == 0 && mPrioritySpinnerPos != 0) {
				// cv may still hold a noteSubrank from the shift above; every field the separator
				// needs is set again here.
				cv.put("noteName",
						"Sep");
				cv.put("noteDeets", String.valueOf(mPrioritySpinnerPos));
				cv.put("noteRank", mPrioritySpinnerPos);
				cv.put("noteSubrank", 0);
				cv.put("noteInList", noteInList);

				getActivity().getContentResolver().insert(
						NoteContentProvider.CONTENT_URI_NOTE, cv);
			}

			// The note's fields overwrite whatever cv held. With bottom, remaining subranks 0, 1,
			// 2 give 3, and an empty rank gives 1 because moveToLast returns false; with top the
			// note always takes 1.
			cv.put("noteName", mEditNoteName.getText().toString());
			cv.put("noteDeets", mEditNoteDeets.getText().toString());
			cv.put("noteRank", mPrioritySpinnerPos);
			// rows come in subrank order, so the last one holds the highest subrank
			cv.put("noteSubrank", mAppendTo > APPEND_TO_TOP && c.moveToLast() ? c.getInt(2) + 1 : 1);
			cv.put("noteInList", noteInList);

			cv.put("noteModificationDate",
					noteModificationDate);

			getActivity()
					.getContentResolver()
					.update(NoteContentProvider.CONTENT_URI_NOTE.buildUpon()
							.appendPath(String.valueOf(id)).build(), cv, null,
							null);

			c.close();
		} else {
			// Done chooses this branch only when the picked list equals noteInList, so the list
			// written stays the same.
			noteInList = getPickedListId();

			cv.put("noteName", mEditNoteName.getText().toString());
			cv.put("noteDeets", mEditNoteDeets.getText().toString());
			cv.put("noteRank", rank);
			cv.put("noteSubrank", subrank);
			cv.put("noteInList", noteInList);

			cv.put("noteModificationDate",
					noteModificationDate);

			getActivity()
					.getContentResolver()
					.update(NoteContentProvider.CONTENT_URI_NOTE.buildUpon()
							.appendPath(String.valueOf(id)).build(), cv, null,
							null);
		}
	}

	private void setupActionBar() {
		ActionBar actionBar = ((MainActivity) getActivity())
				.getSupportActionBar();
		if (actionBar != null) {
			// Shows the up arrow; the title tells adding apart from editing.
			actionBar.setDisplayHomeAsUpEnabled(true);

			if (mEditingNote) {
				actionBar.setTitle(R.string.action_bar_edit_note);

			} else {
				actionBar.setTitle(R.string.action_bar_add_note);
			}
		}
	}

	/**
	 * Writes the completed time, or 0, and shows or removes the "completed" line to match the
	 * checkbox. The lookup by id keeps the line from being added twice, since this also runs from
	 * setupScreen and after the widget load.
	 */
	@SuppressLint("InflateParams")
	private void toggleCompletion(long completedMillis) {
		// The update matches rows by id, so with id -1 no row is written and only the on-screen
		// line changes.
		ContentValues cv = new ContentValues();
		if (mCompletedCheckbox.isChecked()) {
			cv.put("noteCompleted", completedMillis);

			if (belowToolbarLayout
					.findViewById(R.id.simple_text_item) == null) {
				View completedView = LayoutInflater.from(getActivity())
						.inflate(R.layout.simple_text_item, null);
				((TextView) completedView).setText(String.format(getResources()
						.getString(R.string.extended_toolbar_completed_text),
						AppUtils.formatDate(getActivity(),
								completedMillis)));
				belowToolbarLayout.addView(completedView);
			}
		} else {
			cv.put("noteCompleted", 0);

			if (belowToolbarLayout
					.findViewById(R.id.simple_text_item) != null) {
				View v = belowToolbarLayout
						.findViewById(R.id.simple_text_item);
				belowToolbarLayout.removeView(v);
			}
		}

		getActivity().getContentResolver().update(
				NoteContentProvider.CONTENT_URI_NOTE,
				cv,
				BaseColumns._ID + " = ?",
				new String[] { String.valueOf(id) });
	}

	private void setupScreen() {
		if (!mEditingNote) {
			extendedToolbar.setVisibility(View.GONE);
			belowToolbarLayout.setVisibility(View.GONE);
		}

		// After a pause the typed text wins over the stored fields. On the widget path this first
		// runs with name still null, and again once the note row has loaded.
		mEditNoteName.setText(mTypedName != null ? mTypedName : name);
		mEditNoteDeets.setText(mTypedDetails != null ? mTypedDetails : details);

		mEditNoteName.setTypeface(FontCache.get("fonts/Roboto-Regular.ttf",
				getActivity()));
		mEditNoteDeets.setTypeface(FontCache.get("fonts/Roboto-Regular.ttf",
				getActivity()));

		// Editing hides the append choice until a different priority is picked, which
		// onItemSelected then reveals.
		if (mEditingNote) {
			mAddToPriority.setVisibility(View.GONE);
		}

		if (mEditingNote) {
			if (noteModificationDate > 0) {
				String date = AppUtils.formatDate(getActivity(),
						noteModificationDate);
				String time = AppUtils.formatTime(getActivity(),
						noteModificationDate);

				String dateTime = (date + " - " + time);

				noteModifiedText
						.setText(String
								.format(getResources()
										.getString(
												R.string.extended_toolbar_modified_date),
										dateTime));
			}

			// A stored completion time ticks the box and shows the completed line with that
			// original time.
			if (completed > 0) {
				mCompletedCheckbox.setChecked(true);
				toggleCompletion(completed);
			}
		}

		// Rebuilds the options menu, so delete and the hidden search items match the current mode.
		getActivity().supportInvalidateOptionsMenu();
	}

	private void cleanupNoteAndNotifications() {
		// remove reminders that weren't there initially; a new note that
		// wasn't saved is deleted together with its reminders

		if (mEditingNote) {
			// Leaves only the reminders added in this session; their rows are removed by tag, then
			// the reminders are deleted from storage.
			mNotificationIds.removeAll(mInitialNotifIds);
			for (int i = 0; i < mNotificationIds.size(); ++i) {
				View v = mReminderList.findViewWithTag(mNotificationIds.get(i));
				mReminderList.removeView(v);
			}

			Notification.asyncRemoveNotifications(getActivity(),
					mNotificationIds.toArray(new Long[mNotificationIds.size()]));
		} else {
			// Runs only when a row was created and Done was not pressed; the note's row is deleted
			// first, then any reminders attached to it.
			if (id > -1 && !saveNote) {
				getActivity().getContentResolver().delete(
						NoteContentProvider.CONTENT_URI_NOTE,
						BaseColumns._ID + " = ?",
						new String[] { String.valueOf(id) });
				if (mNotificationIds.size() > 0) {
					Notification
							.asyncRemoveNotifications(getActivity(),
									mNotificationIds
											.toArray(new Long[mNotificationIds
													.size()]));
				}
			}
		}
	}

	private void cleanUpSoftKeyboardOnExit() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Only one of the two text fields can hold focus, so at most one keyboard hide is needed.
		if (mEditNoteName.hasFocus()) {
			mEditNoteName.clearFocus();
			imm.hideSoftInputFromWindow(mEditNoteName.getWindowToken(), 0);
		} else if (mEditNoteDeets.hasFocus()) {
			mEditNoteDeets.clearFocus();
			imm.hideSoftInputFromWindow(mEditNoteDeets.getWindowToken(), 0);
		}
	}

	/**
	 * Only the context is passed, so the receiver works out which alarms to set by itself rather
	 * than from these reminder ids.
	 */
	private void scheduleNotifications() {
		OnAlarmReceiver.cancelNotification(getActivity());
		OnAlarmReceiver.schedule(getActivity());
	}

	/**
	 * Read by onBackPressed for the dual-pane deselect callback.
	 */
	public int getNoteInList() {
		return noteInList;
	}

	/**
	 * Maps the spinner position to a list id; for example, mListIds [3, 8] at position 1 gives 8.
	 */
	private int getPickedListId() {
		// before the list names load, the note keeps its list
		return mListIds.isEmpty() ? noteInList : mListIds.get(mAddToListSpinnerPos).intValue();
	}

	/**
	 * Packs the stored note fields, not unsaved edits, under the same keys onCreate reads for an
	 * edited note, and gives the built intent the EDIT_TASK action.
	 */
	public Intent getAllData() {
		Intent i;

		Bundle b = new Bundle();

		b.putLong(BaseColumns._ID, id);
		b.putString("noteName", name);
		b.putString("noteDeets", details);
		b.putInt("noteRank", rank);
		b.putInt("noteSubrank", subrank);
		b.putLong("noteCompleted", completed);
		b.putLong("noteCreationDate", noteCreationDate);
		b.putLong("noteModificationDate", noteModificationDate);
		b.putInt("noteInList", noteInList);

		i = AppUtils.buildEditIntent(b);
		i.setAction("com.kg.kgsolutions.prioritylist.EDIT_TASK");

		return i;
	}

	/**
	 * Lets the activity restore its list pane when the detail pane closes, given the id of the
	 * list to show.
	 */
	public interface OnDualPaneDeselect {
		public void onDeselectNote(int noteInList);
	}

	private void setupPrioritySpinner() {
		String[] array = getResources().getStringArray(R.array.priority_array);
		ArrayAdapter<String> priorityAdapter;
		// When editing, the current rank's entry is labelled, so rank must be a valid index into
		// priority_array.
		if (mEditingNote) {
			ArrayList<String> listHolder = new ArrayList<String>(Arrays.asList(array));
			listHolder
					.set(rank,
							getResources().getString(R.string.current_priority)
									+ "  " + listHolder.get(rank));
			priorityAdapter = new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_spinner_item, listHolder);
		} else {
			priorityAdapter = new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_spinner_item, array);
		}
		priorityAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mPrioritySpinner.setAdapter(priorityAdapter);
		// Puts the note's rank in view; a new note has rank 0. The listener is set after the
		// adapter, and onItemSelected then sets mPrioritySpinnerPos.
		mPrioritySpinner.setSelection(rank);
		mPrioritySpinner.setOnItemSelectedListener(this);
	}

	/**
	 * Spinner positions follow mListIds, the order the list-name loader returns them. While
	 * editing, the current list's entry is labelled, so noteInList must be one of those ids. A new
	 * note with no list (-1) starts at position 0.
	 */
	private void setupNoteInListSpinner(ArrayList<String> list) {
		// Builds the list spinner from the names the list loader returned, in the same order as
		// mListIds.
		ArrayAdapter<String> noteInListAdapter;
		int noteInListPos = 0;
		if (mEditingNote) {
			noteInListPos = mListIds.indexOf((long) noteInList);
			ArrayList<String> listHolder = new ArrayList<String>(list);
			listHolder.set(noteInListPos, getResources().getString(
					R.string.current_priority)
					+ "  " + listHolder.get(noteInListPos));
			noteInListAdapter = new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_spinner_item, listHolder);
		} else {
			// A new note whose list is not among the loaded ids stays at position 0.
			if (mListIds.contains((long) noteInList)) {
				noteInListPos = mListIds.indexOf((long) noteInList);
			}
			noteInListAdapter = new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_spinner_item, list);
		}
		mAddToListSpinner.setAdapter(noteInListAdapter);
		// Selecting a position ends up in onItemSelected, which keeps mAddToListSpinnerPos, and so
		// getPickedListId, in step with the spinner.
		mAddToListSpinner.setSelection(noteInListPos);

		noteInListAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	private void initAddRadioButtons() {
		// Matches the APPEND_TO_TOP default that Done also falls back to.
		mAppendTopBtn.setChecked(true);
		mAppendTo = APPEND_TO_TOP;
	}

	/**
	 * The id parameter hides the note id field, so code here must use this.id to reach the note.
	 * Both snooze spinners commit their units at once, and getAllPreferences reads them back.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		switch (parent.getId()) {
		case R.id.priority_spinner:
			mPrioritySpinnerPos = position;
			// Picking the original rank again does not hide the append choice once it is shown.
			if (mPrioritySpinnerPos != rank) {
				if (mEditingNote) {
					mAddToPriority.setVisibility(View.VISIBLE);
				}
			}
			break;

		case R.id.add_to_list_spinner:
			mAddToListSpinnerPos = position;
			break;

		case R.id.advanced_options_starting_spinner:
			mStartingSpinnerPos = position;
			switch (mStartingSpinnerPos) {
			case 0:
				mPrefsEditor.putString("starting_units",
						String.valueOf(PreferencesActivity.MINUTES));
				mPrefsEditor.commit();
				break;
			case 1:
				mPrefsEditor.putString("starting_units",
						String.valueOf(PreferencesActivity.HOURS));
				mPrefsEditor.commit();
				break;
			case 2:
				mPrefsEditor.putString("starting_units",
						String.valueOf(PreferencesActivity.DAYS));
				mPrefsEditor.commit();
				break;
			default:
				break;
			}
			break;
		case R.id.advanced_options_doing_spinner:
			mDoingSpinnerPos = position;
			switch (mDoingSpinnerPos) {
			case 0:
				mPrefsEditor.putString("doing_units",
						String.valueOf(PreferencesActivity.MINUTES));
				mPrefsEditor.commit();
				break;
			case 1:
				mPrefsEditor.putString("doing_units",
						String.valueOf(PreferencesActivity.HOURS));
				mPrefsEditor.commit();
				break;
			case 2:
				mPrefsEditor.putString("doing_units",
						String.valueOf(PreferencesActivity.DAYS));
				mPrefsEditor.commit();
				break;
			default:
				break;
			}
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cursorLoader = null;

		switch (id) {
		case GET_LISTNAMES_LOADER_ID:
			cursorLoader = new CursorLoader(getActivity(),
					NoteContentProvider.CONTENT_URI_NOTE_LIST, new String[] {
							BaseColumns._ID,
							"noteListTitle" }, null, null,
					null);
			break;

		case GET_REMINDERS_LOADER_ID:
			// Loads all reminders linked to the note's id; a note without a row, whose id is -1,
			// gets none.
			cursorLoader = new CursorLoader(getActivity(),
					NoteContentProvider.CONTENT_URI_REMINDER,
					DatabaseHelper.allReminderColumns,
					"noteId = ?",
					new String[] { String.valueOf(this.id) }, null);
			break;

		case GET_NOTE_DETAILS_ID:
			// The note row must match both the id and the list id passed from the widget.
			cursorLoader = new CursorLoader(getActivity(),
					NoteContentProvider.CONTENT_URI_NOTE,
					DatabaseHelper.allNoteColumns,
					BaseColumns._ID + " = ? AND noteInList = ?",
					new String[] { String.valueOf(this.id), String.valueOf(noteInList) },
					null);
			break;
		}
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		switch (loader.getId()) {
		case GET_LISTNAMES_LOADER_ID:
			ArrayList<String> list = new ArrayList<String>();
			// mListIds is rebuilt in step with the names, so list position i names list id i.
			mListIds.clear();
			if (!c.isClosed()) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					mListIds.add(c.getLong(c.getColumnIndex(BaseColumns._ID)));
					list.add(c.getString(c
							.getColumnIndex("noteListTitle")));
					c.moveToNext();
				}
			}

			setupNoteInListSpinner(list);
			break;

		case GET_NOTE_DETAILS_ID:
			// The row's values replace the fields, then the screen, completed line and priority
			// spinner are rebuilt; the spinner set up in onResume used the default rank of 0.
			if (c != null) {
				c.moveToFirst();
				name = c.getString(c.getColumnIndex("noteName"));
				details = c.getString(c
						.getColumnIndex("noteDeets"));
				rank = c.getInt(c.getColumnIndex("noteRank"));
				subrank = c.getInt(c
						.getColumnIndex("noteSubrank"));
				noteCreationDate = c.getLong(c
						.getColumnIndex("noteCreationDate"));
				noteModificationDate = c
						.getLong(c
								.getColumnIndex("noteModificationDate"));
				completed = c.getLong(c
						.getColumnIndex("noteCompleted"));
			}

			setupScreen();
			toggleCompletion(completed);
			setupPrioritySpinner();
			break;

		case GET_REMINDERS_LOADER_ID:
			if (!c.isClosed()) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					// skip reminders that already have a view, so returning
					// to the same note doesn't duplicate them
					if (!mNotificationIds.contains(c.getLong(c
							.getColumnIndex(BaseColumns._ID)))) {
						// Each reminder found here counts as pre-existing, so cleanup never
						// deletes it.
						mInitialNotifIds.add(c.getLong(c
								.getColumnIndex(BaseColumns._ID)));
						addReminderUI(new Notification(c), false);
					}
					c.moveToNext();
				}
			}
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	/**
	 * Two-level lookup: the fragment's private file wins, then the default shared preferences,
	 * then the PreferencesActivity defaults. For example, if the private file lacks
	 * starting_value_prefs and the default preferences hold 10, mStartingValue is 10.
	 */
	private void getAllPreferences() {
		mStartingValue = mPrefs.getInt(
				"starting_value_prefs",
				mSharedPrefs.getInt(
						"starting_value_prefs", PreferencesActivity.DEFAULT_STARTING_VALUE));
		mDoingValue = mPrefs.getInt(
				"doing_value_prefs",
				mSharedPrefs.getInt(
						"doing_value_prefs", PreferencesActivity.DEFAULT_DOING_VALUE));
		mStartingUnits = mPrefs.getString(
				"starting_units", mSharedPrefs.getString(
						"starting_units", String.valueOf(PreferencesActivity.MINUTES)));
		mDoingUnits = mPrefs.getString(
				"doing_units", mSharedPrefs.getString(
						"doing_units", String.valueOf(PreferencesActivity.MINUTES)));
	}

	/**
	 * Gives every on-screen reminder the same intervals, computed from the fields that
	 * getAllPreferences last filled, then confirms with a toast.
	 */
	private void syncAllNotificaionsWithSnoozeData() {
		ContentValues cv = new ContentValues();
		if (changesMade()) {
			for (int i = 0; i < mNotificationIds.size(); ++i) {
				Cursor c = getActivity().getContentResolver().query(
						NoteContentProvider.CONTENT_URI_REMINDER,
						DatabaseHelper.allReminderColumns, BaseColumns._ID + " = ?",
						new String[] { String.valueOf(mNotificationIds.get(i)) },
						null);

				c.moveToFirst();
				c.close();

				cv.put(
						"noteStarting",
						AppUtils.calculateMillis(mStartingValue,
								Long.valueOf(mStartingUnits)));
				cv.put("noteDoing", AppUtils
						.calculateMillis(mDoingValue, Long.valueOf(mDoingUnits)));

				getActivity()
						.getContentResolver()
						.update(NoteContentProvider.CONTENT_URI_REMINDER, cv,
								BaseColumns._ID + " = ?",
								new String[] { String.valueOf(mNotificationIds.get(i)) });
			}
			CustomToast.makeText(
					getActivity(),
					getResources().getString(
							R.string.reminder_snooze_times_updated),
					Toast.LENGTH_SHORT).show();
		}
	}

	private boolean changesMade() {
		return true;
	}
}
