/*
 * Drives the app's Export tab end to end under Robolectric, against the sample phone book loaded
 * by StartApp. Each test launches the main screen and switches to the Export tab. It then clicks a
 * container to record the intent for a screen, builds that screen from the intent, and reads its
 * list rows or started intents to check the result. Exported files are checked through the
 * ApplicationData singleton's backup records and by parsing the written vCard with ez-vcard. The
 * static helpers below are shared with the other backup tests, so changing their behaviour affects
 * those tests too.
 */
package com.norrozo.ui.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.meex.duplicatecontacts.deletemultiplecontacts.R;
import com.norrozo.data.ApplicationData;
import com.norrozo.data.VCFFile;
import com.norrozo.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import stubs.StartApp;

/** The Export tab: export selected contacts to a vCard and share it, the saved backups, the file picker. */
@RunWith(RobolectricTestRunner.class)
public class ExportTabTest {

    /**
     * Picks two contacts through the search and a third after cancelling the search and jumping by
     * letter. It then checks that all three, and only these, reach the exported file, the backup
     * list and the share intent.
     */
    @Test
    public void exportsTheContactsPickedThroughSearchAndLetterJumpAndSharesTheFile() throws Exception {
        MainActivity main = startOnExportTab();
        ExportContactsActivity export = open(ExportContactsActivity.class, main, R.id.exportContainer);
        ListView list = (ListView) export.findViewById(R.id.listView);
        View btnExport = export.findViewById(R.id.btnExport);
        // No contact is picked yet, so the Export button starts hidden; it must turn visible after
        // the first pick.
        assertEquals(View.GONE, btnExport.getVisibility());

        // Search narrows the list to the matching names; both matches are picked.
        ((EditText) export.findViewById(R.id.searchText)).setText("ar");
        // The wait lets the search filtering run before the rows are read; reading the rows
        // straight after setText would see the unfiltered list.
        StartApp.idle(20000);
        assertEquals(Arrays.asList("Carl Dahl", "Karl Lund"), rowNames(list));
        clickRow(list, "Carl Dahl");
        clickRow(list, "Karl Lund");
        assertEquals(View.VISIBLE, btnExport.getVisibility());

        // Cancelling the search shows every contact again, the picks kept; the letter G jumps to its section.
        export.findViewById(R.id.btnCancel).performClick();
        StartApp.idle(20000);
        // rowNames counts only enabled rows that carry a name view, so this is the number of
        // contacts shown once the search is cleared.
        assertEquals(14, rowNames(list).size());
        ViewGroup letters = (ViewGroup) export.findViewById(R.id.alphabets);
        View letterG = null;
        // The letter view is found by its text rather than by index. If no letter reads "G",
        // letterG stays null and the click below throws, failing the test.
        for (int i = 0; i < letters.getChildCount(); i++) {
            if ("G".equals(((TextView) letters.getChildAt(i)).getText().toString())) letterG = letters.getChildAt(i);
        }
        letterG.performClick();
        StartApp.idle(1000);
        // The item at the first visible position is compared with the string "G", so after the
        // jump the list must start at that letter's section item.
        assertEquals("G", list.getAdapter().getItem(list.getFirstVisiblePosition()));
        clickRow(list, "Lena Moss");

        btnExport.performClick();
        StartApp.idle(20000);

        // The file holds the picked contacts and only them, and is kept in the list of backups.
        ArrayList<VCFFile> backups = ApplicationData.getSharedInstance().getVcfFiles();
        assertEquals(1, backups.size());
        // Two contacts were picked during the search and one after the jump. A count of three
        // proves the search picks survived the cancel.
        assertEquals(3, backups.get(0).getContactCount());
        File file = new File(backups.get(0).getFilePath());
        // namesIn sorts the names, so the order in which the rows were picked does not matter
        // here.
        assertEquals(Arrays.asList("Carl Dahl", "Karl Lund", "Lena Moss"), namesIn(file));
        // A finished export hides the Export button again.
        assertEquals(View.GONE, btnExport.getVisibility());

        // With no interstitial to show, the share chooser opens with the file attached.
        Intent chooser = shadowOf(export).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Only the path of the attached Uri is compared, so this checks that the shared stream
        // points at the backup file.
        assertEquals(file.getAbsolutePath(), stream.getPath());
    }

    /**
     * Filters the list to one account, selects everything shown and checks that the file holds
     * exactly the filtered contacts.
     */
    @Test
    public void exportsEveryContactOfTheFilteredAccountWithSelectAll() throws Exception {
        MainActivity main = startOnExportTab();
        ExportContactsActivity export = open(ExportContactsActivity.class, main, R.id.exportContainer);
        ListView list = (ListView) export.findViewById(R.id.listView);

        // The filter starts with every account ticked; unticking the phone account leaves the Google one.
        export.onOptionsItemSelected(menuItem(export, R.id.action_filter));
        // The filter dialog's custom view is the account list; row 1 must be the phone account,
        // and the assertion checks this before the tap.
        ListView accounts = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("PHONE", text(accounts.getAdapter().getView(1, null, accounts), R.id.accountNameTxt));
        // Tapping the ticked phone account unticks it; the positive button then applies the
        // filter.
        clickRow(accounts, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.idle(20000);
        // The duplicate name appears twice because both contacts with that name belong to the
        // account; the list keeps duplicates.
        List<String> google = Arrays.asList("Anna Berg", "Anna Berg", "Carl Dahl", "Erik Falk", "George Hill",
                "Ivan Jones", "Karl Lund", "Mats Nord");
        assertEquals(google, rowNames(list));

        // The select-all menu action ticks every row the filter shows.
        export.onOptionsItemSelected(menuItem(export, R.id.action_checkbox));
        export.findViewById(R.id.btnExport).performClick();
        StartApp.idle(20000);

        File file = new File(ApplicationData.getSharedInstance().getVcfFiles().get(0).getFilePath());
        // The list is already in name order and namesIn sorts too, so both lists must match
        // element by element, duplicates included.
        assertEquals(google, namesIn(file));
    }

    /**
     * Starts the screen with everything selected, as the Manage tab does, and checks that applying
     * a filter re-selects every contact it shows.
     */
    @Test
    public void openedFromTheManageTabTheFilteredContactsAreSelectedAndTicked() throws Exception {
        MainActivity main = startOnExportTab();
        // The Manage tab's back-up prompt opens the screen with every contact selected.
        Intent intent = new Intent(main, ExportContactsActivity.class).putExtra("isExportContactsAllSelected", true);
        ExportContactsActivity export = Robolectric.buildActivity(ExportContactsActivity.class, intent).setup().windowFocusChanged(true).get();
        StartApp.idle(20000);
        // With every contact selected at start, the Export button is visible without any tap.
        assertEquals(View.VISIBLE, export.findViewById(R.id.btnExport).getVisibility());
        ListView list = (ListView) export.findViewById(R.id.listView);
        // Everything starts selected, so this tap unticks this contact before the filter is
        // changed.
        clickRow(list, "Carl Dahl");

        // A new filter selects and ticks every contact it shows, Carl too; a tap unticks him.
        export.onOptionsItemSelected(menuItem(export, R.id.action_filter));
        clickRow((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.idle(20000);
        // The filter ticked every shown contact again, including the one unticked above. This tap
        // unticks him once more, so the eight filtered names minus him leave the seven expected
        // below.
        clickRow(list, "Carl Dahl");
        export.findViewById(R.id.btnExport).performClick();
        StartApp.idle(20000);

        File file = new File(ApplicationData.getSharedInstance().getVcfFiles().get(0).getFilePath());
        assertEquals(Arrays.asList("Anna Berg", "Anna Berg", "Erik Falk", "George Hill", "Ivan Jones", "Karl Lund", "Mats Nord"), namesIn(file));
    }

    /**
     * Runs a merge of duplicate phone contacts from the Manage tab, then checks that the Export
     * list built afterwards is still in case-insensitive name order.
     */
    @Test
    public void filteredListKeepsNameOrderAfterAMerge() throws Exception {
        // Merging the duplicate phones adds the merged contacts at the end of the app's contacts.
        StartApp.prepareDevice("stubs/contacts-sample.txt");
        MainActivity main = (MainActivity) StartApp.launch().get();
        // The alerts after launch are answered in the order they appear; each wait lets the work
        // started by the answer finish.
        answer(DialogInterface.BUTTON_POSITIVE, 5000);
        answer(DialogInterface.BUTTON_POSITIVE, 10000);
        answer(DialogInterface.BUTTON_NEGATIVE, 0);
        ListView options = (ListView) main.findViewById(R.id.manageOptionsList);
        // Position 2 of the Manage options opens the screen started below; the same value is
        // passed as the item id.
        options.performItemClick(options.getAdapter().getView(2, null, options), 2, 2);
        Activity phones = StartApp.started(shadowOf(main).getNextStartedActivity());
        // Select all, then merge, then confirm the merge alert.
        phones.onOptionsItemSelected(menuItem(phones, R.id.action_checkbox));
        phones.onOptionsItemSelected(menuItem(phones, R.id.action_merge));
        answer(DialogInterface.BUTTON_POSITIVE, 10000);

        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(3).select();
        StartApp.idle(20000);
        ExportContactsActivity export = open(ExportContactsActivity.class, main, R.id.exportContainer);
        export.onOptionsItemSelected(menuItem(export, R.id.action_filter));
        // The filter dialog is confirmed unchanged, which rebuilds the list the assertions read.
        answer(DialogInterface.BUTTON_POSITIVE, 5000);
        List<String> rows = rowNames((ListView) export.findViewById(R.id.listView));
        List<String> sorted = new ArrayList<String>(rows);
        // The list must equal a case-insensitive sorted copy of itself. Merged contacts are
        // appended at the end of the app's contacts, so an unsorted filter result would place them
        // last and fail.
        Collections.sort(sorted, String.CASE_INSENSITIVE_ORDER);
        assertEquals("Anna Berg", rows.get(0));
        assertEquals(sorted, rows);
    }

    /**
     * Makes the backup folder unwritable and checks that the export shows the failure alert,
     * starts no share and records no backup.
     */
    @Test
    public void aFailedExportIsReportedAndNothingIsShared() throws Exception {
        MainActivity main = startOnExportTab();
        ExportContactsActivity export = open(ExportContactsActivity.class, main, R.id.exportContainer);
        // The backup folder cannot be written to: a file stands in its place.
        File folder = ApplicationData.getSharedInstance().getVcfFilesDirectory();
        // File.delete only removes an empty directory, so the folder must be empty here; a plain
        // file is then created at the same path, and assertTrue stops the test if either step
        // fails.
        assertTrue(folder.delete() && folder.createNewFile());

        export.onOptionsItemSelected(menuItem(export, R.id.action_checkbox));
        export.findViewById(R.id.btnExport).performClick();
        StartApp.idle(20000);

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(export.getString(R.string.alert_body_export_failed), shadowOf(alert).getMessage().toString());
        // No share chooser was started after the failure.
        assertNull(shadowOf(export).getNextStartedActivity());
        assertEquals(0, ApplicationData.getSharedInstance().getVcfFiles().size());
    }

    /**
     * Seeds two backup records, then checks the list shown on the import side, opening a listed
     * file, and importing a file picked through the system picker.
     */
    @Test
    public void savedBackupsAreListedAndOpenInTheImportScreen() throws Exception {
        MainActivity main = startOnExportTab();
        ApplicationData appData = ApplicationData.getSharedInstance();
        // Each file holds one card, but the record stores the count passed here, so the counts
        // shown come from the records.
        File older = backup(appData, "Conatct_Merger_01.01.2025 10:00:00.vcf", 2);
        File newer = backup(appData, "Conatct_Merger_02.01.2025 10:00:00.vcf", 5);

        VCFListActivity backups = open(VCFListActivity.class, main, R.id.importContainer);
        ListView list = (ListView) backups.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        // The second backup, recorded with count 5, is expected in row 0 and the first in row 1.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(appData.getVCFFileName(newer.getAbsolutePath()), text(row, R.id.txtFileName));
        // contains is used because the count text may hold words around the number.
        assertTrue(text(row, R.id.txtCount).contains("5"));
        assertTrue(text(list.getAdapter().getView(1, null, list), R.id.txtCount).contains("2"));

        clickRow(list, 1);
        Intent importIntent = shadowOf(backups).getNextStartedActivity();
        assertEquals(ImportContactsActivity.class.getName(), importIntent.getComponent().getClassName());
        assertEquals(older.getAbsolutePath(), importIntent.getStringExtra("vCardPath"));

        // The open-file button picks another vCard; a picked content Uri is copied and imported.
        backups.onOptionsItemSelected(((Toolbar) backups.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_select_vcf_file));
        Intent chooser = assertPicker(backups);
        Uri picked = Uri.parse("content://downloads/picked/7");
        byte[] content = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Olga\r\nEND:VCARD\r\n".getBytes(StandardCharsets.UTF_8);
        // Registering the stream lets the shadow content resolver answer reads of this content Uri
        // with the given bytes.
        shadowOf(backups.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(content));
        shadowOf(backups).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        String path = shadowOf(backups).getNextStartedActivity().getStringExtra("vCardPath");
        // The import screen receives a file path, not the Uri, so the picked content must have
        // been copied byte for byte into that file.
        assertTrue(Arrays.equals(content, Files.readAllBytes(new File(path).toPath())));
    }

    /**
     * With no saved backups the Import container opens the system picker directly; a picked file
     * Uri goes to the import screen and a cancelled pick starts nothing.
     */
    @Test
    public void withNoBackupsTheSystemPickerChoosesTheVCardToImport() throws Exception {
        MainActivity main = startOnExportTab();
        View importButton = main.getBackUpContactsFragment().getView().findViewById(R.id.importContainer);

        importButton.performClick();
        Intent chooser = assertPicker(main);
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/Download/friends.vcf")));
        Intent importIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(ImportContactsActivity.class.getName(), importIntent.getComponent().getClassName());
        // For a file Uri the import receives the Uri's path as is.
        assertEquals("/sdcard/Download/friends.vcf", importIntent.getStringExtra("vCardPath"));

        // A cancelled pick opens nothing.
        importButton.performClick();
        chooser = assertPicker(main);
        shadowOf(main).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        // A cancelled result starts no activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /**
     * Uses the default sample phone book that most tests here assert against.
     */
    private static MainActivity startOnExportTab() throws Exception {
        return startOnExportTab("stubs/contacts-sample.txt");
    }

    /** Starts the app on this phone book and shows the Export tab. */
    static MainActivity startOnExportTab(String phoneBook) throws Exception {
        StartApp.prepareDevice(phoneBook);
        MainActivity main = (MainActivity) StartApp.launch().get();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(3).select();
        StartApp.idle(20000);
        return main;
    }

    /** Clicks a container of the Export tab and starts the activity it asks for. */
    static <T extends Activity> T open(Class<T> screen, MainActivity main, int container) throws Exception {
        // The click only records the started intent under Robolectric, so the intent is taken from
        // the shadow and the screen is built from it by hand.
        main.getBackUpContactsFragment().getView().findViewById(container).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup runs the activity through create, start and resume, so its views and toolbar menu
        // exist when this returns.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        StartApp.idle(20000);
        return activity;
    }

    /** Presses a button of the latest alert and waits for what it starts. */
    private static void answer(int button, long millis) throws Exception {
        // The latest alert must still exist and have this button, or the click throws.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        StartApp.idle(millis);
    }

    static android.view.MenuItem menuItem(Activity activity, int id) {
        // The menu comes from the activity's toolbar, so it can only be read after setup has built
        // the menu.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** The names of the contact rows the list shows, in order. */
    static List<String> rowNames(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.isEnabled(i)) names.add(text(adapter.getView(i, null, list), R.id.name));
        }
        return names;
    }

    /**
     * Clicks the first enabled row whose name matches exactly.
     */
    static void clickRow(ListView list, String name) {
        clickRow(list, position(list, name));
    }

    /** The list position of the contact row with this name. */
    static int position(ListView list, String name) {
        // Returns the first match, so with duplicate names the earlier row wins. If nothing
        // matches, an AssertionError naming the missing row is thrown.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.isEnabled(i) && name.equals(text(adapter.getView(i, null, list), R.id.name))) return i;
        }
        throw new AssertionError("No row " + name);
    }

    static void clickRow(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        // performItemClick returns true only when an item click listener was called, so a list
        // without one fails here.
        assertTrue(list.performItemClick(row, position, list.getAdapter().getItemId(position)));
    }

    static String text(View row, int id) {
        // The view must exist and be a TextView, or this throws.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Parses every card in the file and collects its formatted name, sorted so callers can compare
     * regardless of file order; a card without a formatted name makes this throw.
     */
    static List<String> namesIn(File vcf) throws Exception {
        List<String> names = new ArrayList<String>();
        for (VCard card : Ezvcard.parse(vcf).all()) names.add(card.getFormattedName().getValue());
        Collections.sort(names);
        return names;
    }

    private static Intent assertPicker(Activity activity) {
        // The picker intent is recorded both as started-for-result and as started. Taking it from
        // both queues consumes both entries, so later calls see only activities started after it.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(chooser, shadowOf(activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("text/x-vcard", pick.getType());
        return chooser;
    }

    /**
     * Writes a one-card vCard into the backup folder and records it in ApplicationData with the
     * given contact count. The file name shown in the list is derived from the path by
     * getVCFFileName.
     */
    private static File backup(ApplicationData appData, String name, int count) throws Exception {
        File file = new File(appData.getVcfFilesDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:A\r\nEND:VCARD\r\n".getBytes(StandardCharsets.UTF_8));
        }
        VCFFile vcf = new VCFFile();
        vcf.setFilePath(file.getAbsolutePath());
        vcf.setFileName(appData.getVCFFileName(file.getAbsolutePath()));
        vcf.setContactCount(count);
        appData.insertVCFFile(vcf);
        return file;
    }
}
