/*
 * Lists the JSON backup files found in the backup folder. It lets the user create a new backup
 * from the options menu, and a long press opens a contextual action mode to restore or delete the
 * pressed backup. The file list is rebuilt from disk by getBackupFileData on create, on resume,
 * after an export and after a delete, and handed to VanillaAdapter. The long-pressed row index is
 * kept in selectedPos; it drives both the highlighted row and which BackupItem the action mode
 * works on. Writing and restoring run in AsyncTasks that return numeric codes to the UI thread,
 * where each code becomes a toast or a list refresh.
 */
package com.kg.kgsolutions.prioritylist.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.kg.kgsolutions.prioritylist.R;
import com.kg.kgsolutions.prioritylist.activities.CompareBackupsActivity;
import com.kg.kgsolutions.prioritylist.backup.BackupItem;
import com.kg.kgsolutions.prioritylist.backup.BackupJSON;
import com.kg.kgsolutions.prioritylist.utils.AppUtils;
import com.kg.kgsolutions.prioritylist.utils.CustomToast;
import com.kg.kgsolutions.prioritylist.utils.Loggy;
import com.kg.kgsolutions.prioritylist.utils.OnDialogConfirmed;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;

/**
 * Class that holds the backup preferences fragment
 * 
 */
public class BackupPrefsFragment extends Fragment{

	private ListView list;
	/**
	 * Holds the mode returned by startSupportActionMode and is set back to null when that mode
	 * ends.
	 */
	protected Object mActionMode;
	public VanillaAdapter adapter;
	private TextView backupLocation;
	/**
	 * The running contextual mode, stored by onCreateActionMode. A long press finishes it before
	 * starting another, and the menu actions finish it when they are done.
	 */
	private ActionMode modet;
	/**
	 * Adapter index of the last long-pressed row. The restore and delete actions read their
	 * BackupItem from it.
	 */
	private int selectedPos;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		// Built here, before any view exists, so that setupUI can attach it and onResume can
		// refresh it.
		adapter = new VanillaAdapter(getActivity(), getBackupFileData());
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_backup, container, false);
		backupLocation = (TextView) v.findViewById(R.id.backup_location);
		list = (ListView) v.findViewById(R.id.fragment_listview);
		
		// Needs the list and backupLocation views found above, and the adapter built in onCreate.
		setupUI();
		
		return v;
	}
	
    @Override
	public void onResume() {
		super.onResume();
		// Reloads from disk so that files added or removed while the screen was away show up.
		adapter.updateData(getBackupFileData());
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.backup, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean success = false;
		
		switch (item.getItemId()) {
			case R.id.action_create_backup:
				
				// Scans the folder to count existing backups and to pick the number prefix for the
				// new one.
				File root = new File(BackupJSON.DEFAULT_BACKUP_DIR);
				int numFiles = 0;
				int numBackup = 0;
				int latestBackupNumber = 0;
				
				if (root.exists()) {
					File[] files = root.listFiles();
					// File sorts by its path, so the entries come out in name order.
					Arrays.sort(files);
					
					if (files.length > 0) {
						for (File f : files) {
							final String fileName = f.getName();
							Loggy.debugLog("filename: " + fileName);
		
							// Only names holding this marker are counted; any other file in the
							// folder is ignored.
							if (fileName.contains("plistbackup")) {
								Loggy.debugLog("file found - name: " + fileName);
								numFiles++;
								// Only names starting with the running counter advance it. The files
								// are sorted by name first, so the counter ends at the first free
								// number whatever order listFiles returns them in.
								if (fileName.startsWith(Integer.toString(numBackup))) {
									Loggy.debugLog("file starts with: " + numBackup + " - name: " + fileName);
									numBackup++;
									latestBackupNumber = numBackup;
								}
							}
						}
					}
				}
				
				// A new backup is written only while fewer than five exist. Example: with
				// 0plistbackup_1000.json and 1plistbackup_2000.json present, the counter ends at 2
				// and numFiles is 2, so the new name is 2plistbackup_ followed by the current
				// millis and .json. At exactly five, a toast reports the limit instead.
				if (numFiles >= 0 && numFiles < 5) {
					String fileNameToCreate = Integer.toString(latestBackupNumber) + "plistbackup_" +
							System.currentTimeMillis() + ".json";

					// The write runs off the UI thread; on success the list refreshes in
					// ExportBackupAsync.onPostExecute.
					new ExportBackupAsync().execute(fileNameToCreate);
				} else if (numFiles == 5) {
					CustomToast.makeText(getActivity(),
							R.string.backup_exceeded_backup_limit_toast, Toast.LENGTH_SHORT)
								.show();
				}
				
				// The item counts as handled whether or not a backup was started.
				success = true;
				break;

			case R.id.action_compare_backups:
				startActivity(new Intent(getActivity(), CompareBackupsActivity.class));
				success = true;
				break;
				
            case R.id.action_backup_help:
				DialogOptionsHelpFragment.showDialog(getChildFragmentManager(),
						getActivity(),
						R.string.backup_dialog_help_title,
						R.string.backup_dialog_help_message);
				success = true;
				break;

			default:
				// Ids not handled here go to the default handling.
				success = super.onOptionsItemSelected(item);
				break;
		}
		
		return success;
	}

	/**
	 * Method that sets up the UI for the fragment
	 */
	private void setupUI() {

		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
            		int position, long id) {
                // Start the CAB using mActionModeCallback
            	
        		if (modet != null) {
        			// Ending a running mode calls onDestroyActionMode, which resets the highlight
        			// to -1. The new position is therefore stored and highlighted only after that
        			// reset.
        			modet.finish();
        		}
        		
        		selectedPos = position;
        		setSelected(selectedPos);
        		
            	mActionMode = ((ActionBarActivity) BackupPrefsFragment.this.getActivity())
            			.startSupportActionMode(mActionModeCallback);
                // Returning true consumes the long press.
                return true;
            }
        });

	    list.setAdapter(adapter);
	    // Shows the folder path that every scan in this class reads.
	    backupLocation.setText(BackupJSON.DEFAULT_BACKUP_DIR);
	}

	/**
	 * Method that gets list of files to display as backups
	 * 
	 */
	private ArrayList<BackupItem> getBackupFileData() {
		
		// Stays empty when the folder is missing or holds no matching files.
		ArrayList<BackupItem> fileNames = new ArrayList<BackupItem>();
		
		File root = new File(BackupJSON.DEFAULT_BACKUP_DIR);
		
		Loggy.debugLog("root: " + root.toString());
		
		if (root.exists()) {
			Loggy.debugLog("root exists");
			File[] files = root.listFiles();
			if (files.length > 0) {
				Loggy.debugLog("found files!");
				
				// Unlike the create path, nothing is sorted here, so rows follow the order
				// listFiles returns.
				for (File f : root.listFiles()) {
					final String fileName = f.getName();
					Loggy.debugLog("filename: " + fileName);

					if (fileName.contains("plistbackup")) {
						Loggy.debugLog("file found - name: " + fileName);
						// Parses names of the form prefix_millis.ext. For example,
						// 0plistbackup_1000.json gives removeExt 0plistbackup_1000, name
						// 0plistbackup and time 1000. The name needs an underscore followed by
						// digits for the split and Long.valueOf to work.
						String removeExt = fileName.split("\\.")[0];
						String name = removeExt.split("_")[0];
						String dateTime = removeExt.split("_")[1];
						long millis = Long.valueOf(dateTime);
						fileNames.add(new BackupItem(name, millis));
					}
				}
			}
		}
	
		return fileNames;
	}
	
	/**
	 * 
	 * ActionMode.Callback
	 *
	 */
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
		
		// Shared by the restore and delete actions. It holds the file name last matched in the
		// folder and is read later, when a confirm dialog is accepted.
		private String specificFileName = "";

		// Called when the action mode is created; startActionMode() was called
	    @Override
	    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
	        // Inflate the menu for the CAB
	        MenuInflater inflater = mode.getMenuInflater();
	        inflater.inflate(R.menu.backup_contextual, menu);
	        // Kept so that the menu actions and the confirm listeners can end this mode.
	        modet = mode;
	
	        return true;
	    }
	
	    // Called each time the action mode is shown. Always called after onCreateActionMode, but
	    // may be called multiple times if the mode is invalidated.
	    @Override
	    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	        // The menu is left as it was inflated.
	        return false; // Return false if nothing is done
	    }
	
	    // Called when the user selects a contextual menu item
	    @SuppressLint("StringFormatMatches") @Override
	    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
	    	boolean success = false;

	        // Respond to clicks on the actions in the CAB
	        switch (item.getItemId()) {
	        
	        case R.id.action_preview_backup:
	        	Loggy.debugLog("Preview Backup!");
	        	// Preview only logs and closes the mode.
	        	modet.finish();
	        	success = true;
	        	break;

	        case R.id.action_restore_backup:
	        	// get selected backup name
	        	String backupName = ((BackupItem) adapter.getItem(selectedPos)).getName();
	        	// Rebuilds the file stem from the selected row; for example, 0plistbackup and 1000
	        	// give 0plistbackup_1000.
	        	String backupFile = backupName + "_" + ((BackupItem) adapter.getItem(selectedPos)).getDateTime();
	        	Loggy.debugLog("backupName: " + backupName);
	        	File root = new File(BackupJSON.DEFAULT_BACKUP_DIR);
	        	
	        	if (root.exists()) {
	        		File[] files = root.listFiles();
	        		if (files.length > 0) {
	        			for (File f : root.listFiles()) {
	        				final String fileName = f.getName();
	        				// The name and time of the selected row, as getBackupFileData parses
	        				// them, pick its own file among backups that share a number.
	        				if (fileName.split("\\.")[0].equals(backupFile)) {
	        					Loggy.debugLog("filename to restore matches!");
	        					Loggy.debugLog("selectedBackup: " + backupName);
	        					Loggy.debugLog("fileName: " + fileName);
	        					specificFileName = fileName;
	        				}
	        			}
	        		}
	        	}
	        	
        		String dialogMessage = String.format(getResources()
        				.getString(R.string.dialog_restore_backup_message, backupName));
	        	
	        	// The restore starts only once the user confirms, and the mode is closed at that
	        	// point rather than here.
	        	DialogRestoreBackupFragment.showDialog(getChildFragmentManager(),
	        			dialogMessage, new OnDialogConfirmed() {
							
							@Override
							public void onDialogConfirmed() {
								// Reads specificFileName at confirm time, after the loop above has
								// set it.
								new ImportBackupAsync().execute(specificFileName);
								modet.finish();
							}
						});
	        	
	        	success = true;
	        	break;

	        case R.id.action_delete_backup:
	        	// Reuses the root variable declared in the restore case, since both cases share
	        	// the scope of this switch.
	        	root = new File(BackupJSON.DEFAULT_BACKUP_DIR);
	        	
	        	Loggy.debugLog("selected: " + selectedPos);
	        	// get selected backup name
	        	final String selectedBackup = ((BackupItem) adapter.getItem(selectedPos)).getName();
	        	// Builds the same stem as the restore case, so the delete targets the file behind
	        	// the selected row.
	        	String selectedFile = selectedBackup + "_" + ((BackupItem) adapter.getItem(selectedPos)).getDateTime();
	        	
	        	if (root.exists()) {
					File[] files = root.listFiles();
					if (files.length > 0) {
						for (File f : root.listFiles()) {
							final String fileName = f.getName();
							if (fileName.split("\\.")[0].equals(selectedFile)) {
								Loggy.debugLog("filename to delete matches!");
								Loggy.debugLog("selectedBackup: " + selectedBackup);
								Loggy.debugLog("fileName: " + fileName);
								specificFileName = fileName;
							}
						}
					}
				}
	        	
	        	// No dialog is shown while specificFileName is still empty.
	        	if (!specificFileName.equals("")) {
	        		
	        		String message = String.format(getResources()
		        			.getString(R.string.dialog_delete_backup_message), selectedBackup);
		        	
	        		DialogDeleteBackupFragment.showDialog(getChildFragmentManager(),
	        				message, new OnDialogConfirmed() {
								
								@Override
								public void onDialogConfirmed() {
									// Joins the backup file path prefix with the matched name,
									// extension included.
									File file = new File(BackupJSON.DEFAULT_BACKUP_FILE_PATH +
											specificFileName);
							        // On success the list reloads from disk and the mode closes.
							        // On failure the mode stays open and only a toast is shown.
							        boolean deleted = file.delete();
							        if (deleted) {
							        	adapter.updateData(getBackupFileData());
							        	modet.finish();
										
										String toastMessage = String.format(getResources().getString(
												R.string.dialog_delete_backup_confirm_toast),
											selectedBackup);
											
										CustomToast.makeText(getActivity(),
												toastMessage, Toast.LENGTH_SHORT).show();
							        } else {
							        	String toastMessage = String.format(getResources()
												.getString(R.string.backup_delete_failure_toast),
												selectedBackup);
								        
										CustomToast.makeText(getActivity(), toastMessage,
												Toast.LENGTH_SHORT).show();
							        }
								}
							});
						
	        	}
	        	
	        	success = true;
	        	break;

	        default:
	            break;
	        }
	        return success;
	    }
	
	    // Called when the user exits the action mode
	    @Override
	    public void onDestroyActionMode(ActionMode mode) {
	    	// Clears the stored handle and removes the row highlight; setSelected(null) maps to
	    	// -1.
	    	mActionMode = null;
	    	setSelected(null);
	    }
    
	};

	/**
	 * Method to set the selected item in the action mode
	 * @param position
	 */
	public void setSelected(Integer position) {
		// Does nothing while the adapter is not yet built. A null position maps to -1, which
		// matches no row.
		if (adapter != null)
		{
			if (position != null)
			{
				adapter.setSelected(position);
			} else
			{
				adapter.setSelected(-1);
			}
		}
	}

	/**
	 * 
	 * Static class - VanillaAdapter
	 *
	 */
	static class VanillaAdapter extends BaseAdapter {

	    /**
	     * Replaced as a whole, not merged, by updateData.
	     */
	    private ArrayList<BackupItem> fileData;
	    private Context mContext;
	    private LayoutInflater mInflater;
	    
	    /**
	     * Static, so a single highlighted index is shared by every VanillaAdapter instance; -1
	     * highlights no row.
	     */
	    private static int selected = -1;

	    /**
	     * Constructor for VanillaAdapter
	     * @param c
	     * @param fileData 
	     */
	    public VanillaAdapter(Context c, ArrayList<BackupItem> fileData) {
	    	this.fileData = fileData;
	    	mContext = c;
	    	// The inflater is fetched once and reused for every new row.
	    	mInflater = (LayoutInflater) mContext.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
	    }
	
	    /**
	     * Method that updates the adapter with new fileData
	     * @param fileData
	     */
	    public void updateData(ArrayList<BackupItem> fileData) {
	        this.fileData = fileData;
	        // Makes the list call getCount and getView again with the new data.
	        notifyDataSetChanged();
	    }

	    /**
	     * Method to set selected position
	     * @param position
	     */
	    public void setSelected(int position) {
	        selected = position;

	        notifyDataSetChanged();
	    }
	
	    /**
	     * Method that gets the count
	     */
	    @Override
	    public int getCount() {
	        return fileData.size();
	    }
	
	    /**
	     * Method that gets the item
	     */
	    @Override
	    public Object getItem(int position) {
	        return fileData.get(position);
	    }
	
	    /**
	     * Method that gets the item id
	     */
	    @Override
	    public long getItemId(int position) {
	        // The row position doubles as the id, since BackupItem carries no id of its own.
	        return position;
	    }
	
	    /**
	     * Method that gets the view
	     */
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	
	        ViewHolder holder;
	        View row = convertView;
	        // A new row is inflated only when the list has none to recycle. Its child views are
	        // looked up once and cached in a ViewHolder stored as the row's tag.
	        if (row == null) {
	            holder = new ViewHolder();
	            row = mInflater.inflate(R.layout.backup_listview_item, parent, false);
	            holder.backupName = (TextView) row.findViewById(R.id.backup_name);
	            holder.backupDate = (TextView) row.findViewById(R.id.backup_date);
	            holder.backupTime = (TextView) row.findViewById(R.id.backup_time);
	            holder.selectOverlay = row.findViewById(R.id.selected_note_overlay);
	            row.setTag(holder);
	        } else {
	            holder = (ViewHolder) row.getTag();
	        }

	        holder.backupName.setText(fileData.get(position).getName());
	        // Date and time are both formatted from the same millis value that was parsed from the
	        // file name.
	        holder.backupDate.setText(AppUtils.formatDate(mContext,
		    		fileData.get(position).getDateTime()));
	        holder.backupTime.setText(AppUtils.formatTime(mContext,
	        		fileData.get(position).getDateTime()));

	        // Recycled rows keep their last overlay state, so the overlay is set on every bind:
	        // shown for the selected row and hidden for all others.
	        if (selected == position) {
	            holder.selectOverlay.setVisibility(View.VISIBLE);
	        } else {
	        	if (holder.selectOverlay != null) {
	        		holder.selectOverlay.setVisibility(View.GONE);
	        	}
	        }
	        
	        return row;
	    }

	    /**
	     * 
	     * Static class - ViewHolder
	     *
	     */
	    static class ViewHolder {
	        /**
	         * Child views of one row, looked up when the row is inflated and reused each time it
	         * is recycled.
	         */
	        private TextView backupName;
	        private TextView backupDate;
	        private TextView backupTime;
	        private View selectOverlay;
	    }

	}
	
	/**
	 * Import Backup AsyncTask
	 *
	 */
	private class ImportBackupAsync extends AsyncTask<String, Void, Integer> {
		
		/**
		 * File name passed to execute, kept for the toast in onPostExecute.
		 */
		private String name;
		private String toastMsg;
		// Taken when the task is made, so the task and its toast go on after the screen is left
		// or rotated.
		private final Context context = getActivity().getApplicationContext();

		@Override
		protected Integer doInBackground(String... params) {
			// Codes: 1 restored, 2 file not found, 3 bad JSON, 4 other I/O failure. onPostExecute
			// turns each code into a toast.
			int retVal = 0;
			
			Loggy.debugLog("params[0]: " + params[0]);
			
			this.name = params[0];
			BackupJSON jsonBackup = new BackupJSON(context, this.name);
			
			try {
				jsonBackup.restoreBackup();
				retVal = 1;
			} catch (FileNotFoundException e) {
				retVal = 2;
				e.printStackTrace();
			} catch (JSONException e) {
				retVal = 3;
				e.printStackTrace();
			} catch (IOException e) {
				retVal = 4;
				e.printStackTrace();
			}

			return retVal;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the UI thread. Codes 2, 3 and 4 all show the same failure toast; only the
			// logged exception name differs.
			switch (result) {
				case 1:
					Loggy.debugLog("SUCCESS: " + result);

					// The success toast joins the backup file name with the restored text.
					toastMsg = String.format(context.getResources()
							.getString(R.string.backup_success_toast),
						this.name,
						context.getResources().getString(R.string.backup_success_restored));
					
					CustomToast.makeText(context, toastMsg, Toast.LENGTH_SHORT).show();

					break;
					
				case 2:
					
					Loggy.debugLog("FileNotFoundException: " + result);
					
					toastMsg = String.format(context.getResources()
							.getString(R.string.backup_failure_toast),
						this.name,
						context.getResources().getString(R.string.backup_failure_restore_toast));
					
					CustomToast.makeText(context, toastMsg, Toast.LENGTH_SHORT).show();

					break;
					
				case 3:
					
					Loggy.debugLog("JSONException: " + result);
					
					toastMsg = String.format(context.getResources()
							.getString(R.string.backup_failure_toast),
						this.name,
						context.getResources().getString(R.string.backup_failure_restore_toast));
					
					CustomToast.makeText(context, toastMsg, Toast.LENGTH_SHORT).show();

					break;
					
				case 4:
					
					Loggy.debugLog("IOException: " + result);
					
					toastMsg = String.format(context.getResources()
							.getString(R.string.backup_failure_toast),
						this.name,
						context.getResources().getString(R.string.backup_failure_restore_toast));
					
					CustomToast.makeText(context, toastMsg, Toast.LENGTH_SHORT).show();
					
					break;
	
				default:
					
					break;
			}
		}

		
	}
	
	/**
	 * Export Backup AsyncTask
	 *
	 */
	private class ExportBackupAsync extends AsyncTask<String, Void, Integer> {
		
		private String name;
		/**
		 * Application context taken when the task is made, as in ImportBackupAsync, so the toast
		 * can still be shown after the screen has gone.
		 */
		private final Context context = getActivity().getApplicationContext();
		
		@Override
		protected Integer doInBackground(String... params) {
			// Result codes: 1 written, 2 bad JSON, 3 I/O failure. Only success refreshes the list; a
			// failure shows a toast.
			int retVal = 0;
			
			Loggy.debugLog("params[0]: " + params[0]);
			
			// Kept for the failure toast shown in onPostExecute.
			this.name = params[0];
			BackupJSON jsonBackup = new BackupJSON(context, this.name);
			
			try {
				jsonBackup.writeBackup();
				retVal = 1;
			} catch (JSONException e) {
				retVal = 2;
				e.printStackTrace();
			} catch (IOException e) {
				retVal = 3;
				e.printStackTrace();
			}

			return retVal;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			switch (result) {
				case 1:
					Loggy.debugLog("SUCCESS: " + result);
					
					// Rereads the folder so the new file appears as a row.
					adapter.updateData(getBackupFileData());
					
					break;
					
				case 2:
					Loggy.debugLog("JSONException: " + result);
					
					break;
					
				case 3:
					Loggy.debugLog("IOException: " + result);
					
					break;
	
				default:
					
					break;
			}
			
			// The failure toast joins the attempted file name with the create-failure text.
			if (result == 2 || result == 3) {
				CustomToast.makeText(context, String.format(context.getResources()
						.getString(R.string.backup_failure_toast), this.name,
					context.getResources().getString(R.string.backup_failure_create_toast)),
					Toast.LENGTH_SHORT).show();
			}
		}

		
	}

}
