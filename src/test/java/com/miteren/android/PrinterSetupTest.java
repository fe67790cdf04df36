/*
 * Robolectric tests of printer setup. They cover saving the print options across a restart,
 * finding printers by scanning the Wi-Fi subnet or by host and port, and choosing or removing a
 * saved printer. Helpers open PrinterOptions from the home screen and PrinterSearch from
 * PrinterOptions, each built from the intent the previous screen started. Tests that need a print
 * server start a PrintServerStub with no users, and tearDown stops it.
 */
package com.miteren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.miteren.android.service.ResourceService;
import com.miteren.stub.PrintServerStub;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PrinterSetupTest {

    /**
     * Set only by tests that need a server. It stays null in the others, so tearDown checks it
     * first.
     */
    private PrintServerStub server;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private PrintServerStub startServer(int port, String... printers) throws Exception {
        // The empty map means the stub knows no users; these tests never log in.
        PrintServerStub stub = new PrintServerStub(port, Arrays.asList(printers), Collections.emptyMap());
        stub.start();
        return stub;
    }

    private PrinterOptions openOptions() {
        MainClient home = Robolectric.buildActivity(MainClient.class).setup().get();
        home.findViewById(R.id.btnConfiguration).performClick();
        return Robolectric.buildActivity(PrinterOptions.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    private PrinterSearch openPrinterSearch() {
        PrinterOptions options = openOptions();
        options.findViewById(R.id.btnSearchPrinter).performClick();
        return Robolectric.buildActivity(PrinterSearch.class, shadowOf(options).getNextStartedActivity()).setup().get();
    }

    /**
     * The spinner's selection listener runs from the main looper, so the looper is idled before
     * the option is read.
     */
    private static void select(PrinterOptions options, int spinner, int position) {
        ((Spinner) options.findViewById(spinner)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsAreSavedAndComeBackOnTheNextStart() throws Exception {
        PrinterOptions options = openOptions();
        ((EditText) options.findViewById(R.id.txtCopies)).setText("3");
        // Position 1 of the colour list is "Mono", position 2 of duplex is "Short edge" and
        // position 2 of paper size is "Letter", as checked after the restart.
        select(options, R.id.dropdownColor, 1);
        select(options, R.id.dropdownDuplex, 2);
        select(options, R.id.dropdownPaperSize, 2);
        View userRow = options.findViewById(R.id.linearLayout15);
        View passwordRow = options.findViewById(R.id.linearLayout16);
        ((EditText) options.findViewById(R.id.txtUserName)).setText("alice");
        ((EditText) options.findViewById(R.id.txtPassword)).setText("secret");
        // Unticking user authentication hides the user and password rows, and ticking it shows
        // them again. A third click leaves it off, which is saved as "NO".
        options.findViewById(R.id.chkUserAuth).performClick();
        assertEquals(View.GONE, userRow.getVisibility());
        assertEquals(View.GONE, passwordRow.getVisibility());
        options.findViewById(R.id.chkUserAuth).performClick();
        assertEquals(View.VISIBLE, userRow.getVisibility());
        assertEquals(View.VISIBLE, passwordRow.getVisibility());
        options.findViewById(R.id.chkUserAuth).performClick();
        // Ticking collate is saved as "1".
        options.findViewById(R.id.chkCollate).performClick();
        options.findViewById(R.id.btnSearchPrinter).performClick();
        // Leaving for the printer search and coming back cancelled must keep the values already
        // typed.
        shadowOf(options).receiveResult(shadowOf(options).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals("3", ((EditText) options.findViewById(R.id.txtCopies)).getText().toString());
        assertEquals("alice", ((EditText) options.findViewById(R.id.txtUserName)).getText().toString());
        // Confirming saves the options and closes the screen. The reset below and a fresh home
        // screen then read them back from storage.
        options.findViewById(R.id.btnConfirmOptions).performClick();
        assertTrue(options.isFinishing());

        TestSupport.newProcess();
        Robolectric.buildActivity(MainClient.class).setup();
        ResourceService settings = ResourceService.getInstance();
        assertEquals(3, settings.currentCopy);
        assertEquals("Mono", settings.currentColor);
        assertEquals("Short edge", settings.currentDuplex);
        assertEquals("Letter", settings.currentPaperSize);
        assertEquals("NO", settings.userAuth);
        assertEquals("alice", settings.userName);
        assertEquals("secret", settings.password);
        assertEquals("1", settings.currentCollate);
    }

    @Test
    public void searchListsTheSubnetsPrintersAndSavesTheTickedOne() throws Exception {
        // The scan covers the subnet of the Wi-Fi address and probes port 8111 on each host, so
        // the stub is bound to that fixed port.
        TestSupport.setWifiAddress("127.0.0.1");
        server = startServer(8111, "Office", "Lab");
        PrinterSearch search = openPrinterSearch();

        search.findViewById(R.id.btnSearch).performClick();
        // The scan runs on a worker thread and starts PrinterSearchResult when it finds printers.
        TestSupport.waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
        PrinterSearchResult result = Robolectric.buildActivity(PrinterSearchResult.class,
                shadowOf(search).getNextStartedActivity()).setup().get();
        ListView list = (ListView) result.findViewById(R.id.listPrinterResult);
        assertEquals(2, list.getAdapter().getCount());
        // Select all and clear all set and clear isSelected on each scanned entry.
        result.findViewById(R.id.btnResultSelAll).performClick();
        assertTrue(ResourceService.getInstance().searchResultList.get(0).isSelected);
        result.findViewById(R.id.btnResultClrAll).performClick();
        assertFalse(ResourceService.getInstance().searchResultList.get(0).isSelected);
        shadowOf(Looper.getMainLooper()).idle();
        // Position 1 ticks only "Lab", so confirming saves just that printer under the host and
        // port it was found at.
        shadowOf(list).performItemClick(1);
        result.findViewById(R.id.btnResultConfirm).performClick();

        assertEquals(Arrays.asList("Lab"), ResourceService.getInstance().printerDropdown);
        assertEquals("127.0.0.1:8111", ResourceService.getInstance().printerList.get(0).hostName);

        // With the server gone, the scan finds nothing and reports INF0012.
        server.stop();
        server = null;
        search.findViewById(R.id.btnSearch).performClick();
        TestSupport.waitFor(() -> search.getString(R.string.INF0012).equals(TestSupport.alertMessage()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // A bare listener accepts the probe but never answers like a print server.
        try (ServerSocket listener = new ServerSocket(8111, 50, InetAddress.getByName("127.0.0.1"))) {
            search.findViewById(R.id.btnSearch).performClick();
            try (Socket probe = listener.accept()) {
                // The timeout makes the test fail rather than hang if the scan leaves its socket
                // open. The read returning -1 shows the scan closed its end.
                probe.setSoTimeout(5000);
                assertEquals("the scan closes its probe", -1, probe.getInputStream().read());
            }
            TestSupport.waitFor(() -> search.getString(R.string.INF0012).equals(TestSupport.alertMessage()));
        }
    }

    private static AlertDialog addByHand(PrinterSearch search, String host, int port) {
        search.findViewById(R.id.btnManuallyAdd).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.targetHostName)).setText(host);
        ((EditText) dialog.findViewById(R.id.targetPort)).setText(String.valueOf(port));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button starts the lookup; idling lets the click's work run.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** The server is asked on a worker thread; its answer shows as the next dialog. */
    private static void addByHandAndWait(PrinterSearch search, String host, int port) throws Exception {
        AlertDialog input = addByHand(search, host, port);
        // The test waits until a dialog other than the input one is the latest.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != input);
    }

    @Test
    public void printerIsAddedByHostAndPortOrTheReasonIsShown() throws Exception {
        server = startServer(0, "Office", "Lab");
        PrinterSearch search = openPrinterSearch();

        addByHandAndWait(search, "127.0.0.1", server.port());
        // The server's printers are offered as a list, and item 1 saves "Lab" under the host and
        // port that were typed.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(Arrays.asList("Lab"), ResourceService.getInstance().printerDropdown);
        assertEquals("127.0.0.1:" + server.port(), ResourceService.getInstance().printerList.get(0).hostName);

        int closedPort;
        // A port taken and released at once, so nothing listens there and the connection is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        addByHandAndWait(search, "127.0.0.1", closedPort);
        assertEquals(search.getString(R.string.info_hosterr), TestSupport.alertMessage());

        try (ServerSocket silent = new ServerSocket(0)) {
            addByHand(search, "127.0.0.1", silent.getLocalPort());
            // Right after the click no dialog shows yet, which proves the lookup did not block the
            // main thread. The host error comes only once the silent server times out.
            assertNull("the screen is not held while the server is silent", TestSupport.alertMessage());
            TestSupport.waitFor(() -> search.getString(R.string.info_hosterr).equals(TestSupport.alertMessage()));
        }

        // A server that lists no printers gives info_noprinter rather than an empty choice.
        PrintServerStub empty = startServer(0);
        try {
            addByHandAndWait(search, "127.0.0.1", empty.port());
            assertEquals(search.getString(R.string.info_noprinter), TestSupport.alertMessage());
        } finally {
            empty.stop();
        }

        // An empty host is refused before any lookup. No dialog appears and the saved list stays
        // at one printer.
        addByHand(search, "", server.port());
        assertNull(TestSupport.alertMessage());
        assertEquals(1, ResourceService.getInstance().printerList.size());
    }

    @Test
    public void savedPrinterIsSelectedThenRemoved() throws Exception {
        Robolectric.buildActivity(MainClient.class).setup();
        ResourceService.getInstance().addPrinter("127.0.0.1:8111", "Office");
        ResourceService.getInstance().addPrinter("127.0.0.1:8111", "Lab");
        PrinterSearch search = openPrinterSearch();
        ListView list = (ListView) search.findViewById(R.id.listPrinter);

        // Position 1 is "Lab"; choosing it makes it the current printer and closes the search
        // screen.
        shadowOf(list).performItemClick(1);
        search.findViewById(R.id.btnManuallySelect).performClick();
        assertEquals("Lab", ResourceService.getInstance().currentPrinter);
        assertTrue(search.isFinishing());

        shadowOf(list).performItemClick(1);
        // Removing the current printer also clears currentPrinter, leaving "Office" as the only
        // saved entry.
        search.findViewById(R.id.btnManuallyRemove).performClick();
        assertEquals(Arrays.asList("Office"), ResourceService.getInstance().printerDropdown);
        assertEquals(1, ResourceService.getInstance().printerList.size());
        assertNull(ResourceService.getInstance().currentPrinter);
    }
}
