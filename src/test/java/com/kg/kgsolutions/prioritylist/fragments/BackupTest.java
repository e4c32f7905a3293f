/*
 * Exercises the backup screen reached from settings. It covers listing files in
 * BackupJSON.DEFAULT_BACKUP_DIR, writing a JSON backup of all tables up to a file limit, restoring
 * successfully, failing to restore, and restoring while the screen is left. It also covers
 * deleting, keeping a dialog through rotation, help, and opening the compare screen. Each test
 * puts files in the folder, which @Before empties, and opens the screen through openBackup.
 * Actions go through pick, press or confirm, which long-press row 0, fire the action-mode item and
 * find the dialog as BackupPrefsFragment's first child fragment. Results are read from the files,
 * from provider queries through column, and from the latest toast.
 */
package com.kg.kgsolutions.prioritylist.fragments;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.kg.kgsolutions.prioritylist.AppTest;
import com.kg.kgsolutions.prioritylist.R;
import com.kg.kgsolutions.prioritylist.activities.BackupActivity;
import com.kg.kgsolutions.prioritylist.activities.CompareBackupsActivity;
import com.kg.kgsolutions.prioritylist.activities.MainActivity;
import com.kg.kgsolutions.prioritylist.activities.SettingsActivity;
import com.kg.kgsolutions.prioritylist.backup.BackupItem;
import com.kg.kgsolutions.prioritylist.backup.BackupJSON;
import com.kg.kgsolutions.prioritylist.database.NoteContentProvider;
import com.kg.kgsolutions.prioritylist.utils.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class BackupTest extends AppTest {
    /**
     * The real backup folder, shared by all tests, which is why it is emptied before each one.
     */
    private final File dir = new File(BackupJSON.DEFAULT_BACKUP_DIR);
    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
    private MainActivity main;
    /**
     * Kept so tests can recreate the backup screen or destroy it while work is running.
     */
    private ActivityController<BackupActivity> backup;

    @Before
    public void emptyBackupFolder() {
        // Creates the folder first so listFiles has a folder to list on the first run.
        dir.mkdirs();
        for (File f : dir.listFiles()) {
            f.delete();
        }
    }

    @Test
    public void settingsBackupRowShowsFolderAndBackupsWithNameDateAndTime() throws Exception {
        // The file may be empty: the row's name "0plistbackup" and its date and time are expected
        // from the file name alone.
        new File(dir, "0plistbackup_1700000000000.json").createNewFile();
        BackupActivity b = openBackup();
        assertEquals(BackupJSON.DEFAULT_BACKUP_DIR, text(b.findViewById(R.id.backup_location), R.id.backup_location));
        View row = rows(b).getAdapter().getView(0, null, rows(b));
        assertEquals("0plistbackup", text(row, R.id.backup_name));
        assertEquals(AppUtils.formatDate(b, 1700000000000L), text(row, R.id.backup_date));
        assertEquals(AppUtils.formatTime(b, 1700000000000L), text(row, R.id.backup_time));
    }

    @Test
    public void createWritesAFreshNumberWithEveryTableThenTheLimitStopsTheSixth() throws Exception {
        // Four empty backups numbered 3 down to 0 exist, so the new backup is expected to be
        // numbered 4 and bring the total to five.
        for (int n = 3; n >= 0; n--) {
            new File(dir, n + "plistbackup_100" + n + ".json").createNewFile();
        }
        // Note 1 gets a completed time and a reminder, and an archived and a deleted note are
        // added, so every table has something to show up in the JSON.
        ContentValues cv = new ContentValues();
        cv.put("noteCompleted", 1700000000000L);
        cr.update(NoteContentProvider.CONTENT_URI_NOTE, cv, "_id = ?", new String[]{"1"});
        cr.insert(NoteContentProvider.CONTENT_URI_REMINDER, values("noteId", 1, "noteDueDate", 1800000000000L,
                "noteRepeats", 0, "noteStarting", 0, "noteDoing", 0));
        cr.insert(NoteContentProvider.CONTENT_URI_ARCHIVED_NOTE, note("Old", "noteArchiveDate"));
        cr.insert(NoteContentProvider.CONTENT_URI_DELETED_NOTE, note("Gone", "noteDeleteDate"));
        final BackupActivity b = openBackup();

        shadowOf(b).clickMenuItem(R.id.action_create_backup);
        // Creation runs asynchronously; five rows means the new file is listed.
        waitFor(() -> rows(b).getAdapter().getCount() == 5);
        File[] made = dir.listFiles((d, name) -> name.matches("4plistbackup_\\d+\\.json"));
        assertEquals(1, made.length);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(made[0].toPath())));
        JSONArray lists = json.getJSONArray("lists");
        // The two lists of the starting data, each carrying its notes nested with their reminders.
        assertEquals(2, lists.length());
        JSONObject first = lists.getJSONObject(0).getJSONArray("notes").getJSONObject(0);
        assertEquals(1700000000000L, first.getLong("noteCompleted"));
        assertEquals(1800000000000L, first.getJSONArray("reminders").getJSONObject(0).getLong("noteDueDate"));
        assertEquals("Old", json.getJSONArray("archived").getJSONObject(0).getString("noteName"));
        assertEquals("Gone", json.getJSONArray("deleted").getJSONObject(0).getString("noteName"));

        // A sixth backup is refused with the limit toast, and the folder still holds five files.
        shadowOf(b).clickMenuItem(R.id.action_create_backup);
        idle();
        assertEquals(b.getString(R.string.backup_exceeded_backup_limit_toast), toast());
        assertEquals(5, dir.list().length);
    }

    @Test
    public void restoreReplacesTheDataAndTheMainScreenShowsIt() throws Exception {
        // One list, id 5, holding one note; noteListPos is written as a string.
        Files.write(new File(dir, "0plistbackup_1000.json").toPath(), ("{\"lists\":[{\"_id\":5,\"noteListTitle\":\"Kept\","
                + "\"noteListPos\":\"0\",\"notes\":[{\"_id\":9,\"noteName\":\"Back again\",\"noteDeets\":\"\",\"noteRank\":0,"
                + "\"noteSubrank\":1,\"noteCompleted\":1700000000000,\"noteCreationDate\":1,\"noteModificationDate\":1,"
                + "\"noteInList\":5,\"reminders\":[]}]}],\"archived\":[],\"deleted\":[]}").getBytes());
        BackupActivity b = openBackup();

        confirm(b, R.id.action_restore_backup);
        // The restore runs asynchronously, so the test polls until the success toast names the
        // file.
        waitFor(() -> toast() != null && toast().equals("0plistbackup_1000.json restored successfully"));
        // After the restore, the list and notes tables hold only the backup's data.
        assertEquals(Arrays.asList("Kept"), column(NoteContentProvider.CONTENT_URI_NOTE_LIST, "noteListTitle"));
        assertEquals(Arrays.asList("1700000000000"), column(NoteContentProvider.CONTENT_URI_NOTE, "noteCompleted"));
        b.finish();
        // Cycles the main screen through stop and restart so it shows the restored data on return.
        controller.pause().stop().restart().start().resume();
        waitFor(() -> shown(main.getWindow().getDecorView(), R.id.note_list) != null
                && rowNames((ListView) shown(main.getWindow().getDecorView(), R.id.note_list)).equals(Arrays.asList("Back again")));
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
        assertEquals("Kept", pager.getAdapter().getPageTitle(pager.getCurrentItem()).toString());
    }

    @Test
    public void restoringAFileWithoutListsShowsTheFailureToastAndKeepsTheData() throws Exception {
        // The file has no "lists" key, which the restore treats as a failure.
        Files.write(new File(dir, "0plistbackup_1000.json").toPath(), "{\"notes\":[]}".getBytes());
        BackupActivity b = openBackup();

        confirm(b, R.id.action_restore_backup);
        waitFor(() -> toast() != null && toast().equals("0plistbackup_1000.json could not be restored"));
        // The starting lists remain, so a failed restore changes no data.
        assertEquals(Arrays.asList("My List", "My Other List"), column(NoteContentProvider.CONTENT_URI_NOTE_LIST, "noteListTitle"));
    }

    @Test
    public void restoreAndDeleteTakeTheChosenRowsFileAmongBackupsOfOneNumber() throws Exception {
        // Both files carry backup number 0 and differ only in time; each list title equals its
        // file's time.
        backupWithList("0plistbackup_1000.json", "1000");
        backupWithList("0plistbackup_2000.json", "2000");
        BackupActivity b = openBackup();
        // The first row's date-time tells which file the actions should use, and the restored list
        // title must match it.
        String chosen = String.valueOf(((BackupItem) rows(b).getAdapter().getItem(0)).getDateTime());

        confirm(b, R.id.action_restore_backup);
        waitFor(() -> toast() != null && toast().endsWith("restored successfully"));
        assertEquals(Arrays.asList(chosen), column(NoteContentProvider.CONTENT_URI_NOTE_LIST, "noteListTitle"));
        confirm(b, R.id.action_delete_backup);
        assertFalse(new File(dir, "0plistbackup_" + chosen + ".json").exists());
        // Delete removes that same file and leaves the other.
        assertEquals(1, dir.list().length);
    }

    @Test
    public void leavingTheScreenWhileARestoreRunsKeepsTheAppRunning() throws Exception {
        backupWithList("0plistbackup_1000.json", "Kept");
        // press confirms without idling, so the restore is only started when the main looper runs.
        press(openBackup(), R.id.action_restore_backup);
        shadowOf(Looper.getMainLooper()).idle();
        // The backup screen is destroyed while the restore runs; the restore must still finish and
        // show its toast.
        backup.pause().stop().destroy();
        waitFor(() -> "0plistbackup_1000.json restored successfully".equals(toast()));
        assertEquals(Arrays.asList("Kept"), column(NoteContentProvider.CONTENT_URI_NOTE_LIST, "noteListTitle"));
    }

    @Test
    public void deleteRemovesTheFileAndItsRow() throws Exception {
        new File(dir, "0plistbackup_1000.json").createNewFile();
        BackupActivity b = openBackup();

        confirm(b, R.id.action_delete_backup);
        assertEquals(0, dir.list().length);
        assertEquals(0, rows(b).getAdapter().getCount());
    }

    @Test
    public void theDeleteDialogKeepsItsMessageThroughARotation() throws Exception {
        new File(dir, "0plistbackup_1000.json").createNewFile();
        // pick opens the delete dialog without confirming it.
        pick(openBackup(), R.id.action_delete_backup);
        // recreate stands in for a rotation; the new fragment's child dialog must still name the
        // backup.
        BackupActivity b = backup.recreate().get();
        idle();
        AlertDialog d = (AlertDialog) ((BaseDialogFragment) frag(b).getChildFragmentManager().getFragments().get(0)).getDialog();
        assertEquals("Delete backup 0plistbackup?", text(d.getWindow().getDecorView(), android.R.id.message));
    }

    @Test
    public void helpShowsTheBackupHelpAndCompareOpensCompareBackups() {
        BackupActivity b = openBackup();

        shadowOf(b).clickMenuItem(R.id.action_backup_help);
        idle();
        AlertDialog help = (AlertDialog) ((BaseDialogFragment) frag(b).getChildFragmentManager().getFragments().get(0)).getDialog();
        assertEquals(b.getString(R.string.backup_dialog_help_message), text(help.getWindow().getDecorView(), android.R.id.message));

        shadowOf(b).clickMenuItem(R.id.action_compare_backups);
        Intent compare = shadowOf(b).getNextStartedActivity();
        assertEquals(CompareBackupsActivity.class.getName(), compare.getComponent().getClassName());
        // The compare screen must start from that intent without finishing itself.
        assertFalse(Robolectric.buildActivity(CompareBackupsActivity.class, compare).setup().get().isFinishing());
    }

    /** Main screen, drawer "settings", then the settings "backup" row. */
    private BackupActivity openBackup() {
        main = startMain();
        ListView drawer = (ListView) main.findViewById(R.id.nav_drawer_main_list);
        // Row 4 of the drawer is settings; each next activity is built from the intent the
        // previous one started.
        drawer.performItemClick(drawer.getAdapter().getView(4, null, drawer), 4, 4);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = (ListView) settings.findViewById(R.id.settings_list);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // The controller is kept in backup for tests that recreate or destroy the screen.
        backup = Robolectric.buildActivity(BackupActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        BackupActivity b = backup.get();
        idle();
        return b;
    }

    /** Long-presses the first backup, picks the action in the action mode and confirms its dialog. */
    private void confirm(BackupActivity b, int action) {
        press(b, action);
        // Idles after the positive click so the outcome of the action is handled before
        // assertions.
        idle();
    }

    private void press(BackupActivity b, int action) {
        // Confirms without idling, so callers choose when the work starts.
        pick(b, action);
        AlertDialog d = (AlertDialog) ((BaseDialogFragment) frag(b).getChildFragmentManager().getFragments().get(0)).getDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void pick(BackupActivity b, int action) {
        // Always acts on row 0, the first backup listed.
        rows(b).getOnItemLongClickListener().onItemLongClick(rows(b), null, 0, 0);
        ((ActionMode) frag(b).mActionMode).getMenu().performIdentifierAction(action, 0);
        idle();
    }

    private void backupWithList(String file, String title) throws Exception {
        // A minimal backup with one list and no notes; the title marks which file was restored.
        Files.write(new File(dir, file).toPath(),
                ("{\"lists\":[{\"_id\":5,\"noteListTitle\":\"" + title + "\",\"noteListPos\":\"0\"}]}").getBytes());
    }

    private static BackupPrefsFragment frag(BackupActivity b) {
        return (BackupPrefsFragment) b.getSupportFragmentManager().findFragmentById(R.id.backup_container);
    }

    private static ListView rows(BackupActivity b) {
        return (ListView) b.findViewById(R.id.fragment_listview);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String toast() {
        // Returns null when no toast has been shown yet, so waitFor lambdas can poll it.
        return ShadowToast.getLatestToast() == null ? null : text(ShadowToast.getLatestToast().getView(), R.id.toast_message);
    }

    private static ContentValues values(Object... pairs) {
        ContentValues cv = new ContentValues();
        // Arguments are key, value pairs, so the count must be even; every value is stored as its
        // string form.
        for (int i = 0; i < pairs.length; i += 2) {
            cv.put((String) pairs[i], pairs[i + 1].toString());
        }
        return cv;
    }

    private static ContentValues note(String name, String dateColumn) {
        // Placed in list 1 with creation and modification dates of 1 and the archive or delete
        // date of 2.
        return values("noteName", name, "noteDeets", "", "noteRank", 0, "noteCreationDate", 1,
                "noteModificationDate", 1, "noteInList", 1, dateColumn, 2);
    }

    private List<String> column(Uri uri, String name) {
        List<String> out = new ArrayList<>();
        // Sorted by _id so the order of the returned values is stable.
        Cursor c = cr.query(uri, new String[]{name}, null, null, "_id");
        while (c.moveToNext()) {
            out.add(c.getString(0));
        }
        c.close();
        return out;
    }
}
