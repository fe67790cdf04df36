/*
 * Robolectric tests of the print flow against a PrintServerStub on a local port. They cover
 * picking a document or image from the home screen, a shared file reaching the licence check,
 * paging the preview by fling, printing with and without login, and the list of release codes.
 * openBehindTheCheck gets a job uploaded and made current so the preview and print tests can start
 * from there. Each test resets ResourceService, then starts a fresh stub and stops it afterwards.
 */
package com.miteren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.miteren.android.obj.Job;
import com.miteren.android.service.HttpService;
import com.miteren.android.service.ResourceService;
import com.miteren.android.util.CommonUtil;
import com.miteren.stub.PrintServerStub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PrintJobsTest {

    private PrintServerStub server;
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        // The app works out its subnet and local address from the Wi-Fi connection, so it is
        // pointed at loopback where the stub listens.
        TestSupport.setWifiAddress("127.0.0.1");
        // Port 0 lets the system pick a free port, read back later through server.port(). The stub
        // offers one printer and accepts one user/password pair.
        server = new PrintServerStub(0, Arrays.asList("Office"), Collections.singletonMap("alice", "secret"));
        server.start();
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences("MiterenMobilePrint",
                Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void savePrinter() {
        // The same "name;host:port" format the home screen reads at start-up, here with the stub's
        // actual port.
        preferences.edit().putString("DEFAULT_PRINTERLIST", "Office;127.0.0.1:" + server.port()).commit();
    }

    private static File textFile(String name, int lines) throws Exception {
        // Files go in the app's cache directory, so each test gets a file the app can open.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileWriter writer = new FileWriter(file)) {
            for (int i = 1; i <= lines; i++) {
                writer.write("line " + i + "\n");
            }
        }
        return file;
    }

    /**
     * Opens the preview of a file as FileSearch hands it on. The stand-in refuses the licence
     * check, as it must; the job is then uploaded as CommonViewer would behind it.
     */
    private CommonViewer openBehindTheCheck(File file) throws Exception {
        savePrinter();
        Intent intent = new Intent().setData(Uri.fromFile(file)).putExtra("file_name", file.getAbsolutePath());
        CommonViewer viewer = Robolectric.buildActivity(CommonViewer.class, intent).setup().get();
        // The licence check answers on a worker thread, so the test runs the looper until its
        // error dialog is showing.
        TestSupport.waitFor(() -> viewer.getString(R.string.ERR0004).equals(TestSupport.alertMessage()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // The file name is sent Base64-encoded. The trailing newline that Base64.DEFAULT adds is
        // removed so the name stays on one line.
        Job job = new Job(new FileInputStream(file), CommonUtil.encodeBase64(file.getName()).replaceAll("\\n", ""));
        String result = HttpService.getInstance().doUpload(viewer, ResourceService.getInstance().getCurrentPrinter(), job);
        // The job id comes from the job_id tag of the upload reply. The preview and print calls
        // then find it through currentJob.
        job.setJobId(CommonUtil.getResultTag(result, "job_id"));
        ResourceService.getInstance().currentJob = job;
        return viewer;
    }

    @Test
    public void documentPrintListsStorageAndHandsThePickedFileOn() throws Exception {
        MainClient home = Robolectric.buildActivity(MainClient.class).setup().get();
        // No printer is saved yet, so the button shows INF0001 and starts no activity.
        home.findViewById(R.id.btnTextPrint).performClick();
        assertEquals(home.getString(R.string.INF0001), TestSupport.alertMessage());
        assertNull(shadowOf(home).getNextStartedActivity());

        File root = Environment.getExternalStorageDirectory();
        new File(root, "Reports").mkdirs();
        // photo.png is not a document type and must not appear in the list, while the file in
        // Reports is reached only by opening the folder.
        for (String name : new String[] {"Reports/inner.pdf", "b.docx", "a.doc", "C.XLS", "d.xlsx", "e.ppt",
                "f.pptx", "g.pdf", "h.txt", "photo.png"}) {
            new File(root, name).createNewFile();
        }
        // Once a printer exists, the same button starts FileSearch for a result, and that intent
        // is handed to a new FileSearch.
        ResourceService.getInstance().addPrinter("127.0.0.1:" + server.port(), "Office");
        home.findViewById(R.id.btnTextPrint).performClick();
        FileSearch files = Robolectric.buildActivity(FileSearch.class,
                shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
        ListView list = (ListView) files.findViewById(R.id.listFiles);

        List<Object> names = new ArrayList<Object>();
        List<Object> icons = new ArrayList<Object>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((Map<?, ?>) list.getAdapter().getItem(i)).get("name"));
            icons.add(((Map<?, ?>) list.getAdapter().getItem(i)).get("picture"));
        }
        // Files come first in case-insensitive name order, so C.XLS sits between b.docx and
        // d.xlsx, and the folder comes last.
        assertEquals(Arrays.asList("a.doc", "b.docx", "C.XLS", "d.xlsx", "e.ppt", "f.pptx", "g.pdf", "h.txt",
                "Reports"), names);
        assertEquals(Arrays.asList(R.drawable.icon_doc, R.drawable.icon_doc, R.drawable.icon_xls, R.drawable.icon_xls,
                R.drawable.icon_ppt, R.drawable.icon_ppt, R.drawable.icon_pdf, R.drawable.icon_txt, R.drawable.icon_dir),
                icons);

        // Position 8 is the Reports folder. Opening it replaces the list with its single file.
        list.performItemClick(null, 8, 0);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        Intent viewer = shadowOf(files).getNextStartedActivity();
        File picked = new File(root, "Reports/inner.pdf");
        assertEquals(CommonViewer.class.getName(), viewer.getComponent().getClassName());
        // The picked file reaches CommonViewer twice: as its absolute path in file_name and as a
        // file Uri in the intent's data.
        assertEquals(picked.getAbsolutePath(), viewer.getStringExtra("file_name"));
        assertEquals(Uri.fromFile(picked), viewer.getData());
    }

    @Test
    public void imagePrintAsksForAnImageAndOpensTheReturnedOne() {
        savePrinter();
        MainClient home = Robolectric.buildActivity(MainClient.class).setup().get();
        home.findViewById(R.id.btnImagePrint).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());

        Uri image = Uri.parse("content://media/external/images/media/7");
        // The picker's answer is fed back as RESULT_OK with the image Uri, and the home screen
        // passes that Uri straight on to CommonViewer.
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
        Intent viewer = shadowOf(home).getNextStartedActivity();
        assertEquals(CommonViewer.class.getName(), viewer.getComponent().getClassName());
        assertEquals(image, viewer.getData());
    }

    @Test
    public void sharedStreamReachesTheLicenceCheckAndSharedTextIsRefused() throws Exception {
        // A share that carries a file stream; the same intent is used twice below, first with no
        // printer and then with one.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(textFile("shared.txt", 3)));
        CommonViewer withoutPrinter = Robolectric.buildActivity(CommonViewer.class, share).setup().get();
        assertEquals(withoutPrinter.getString(R.string.INF0001), TestSupport.alertMessage());
        // Accepting the no-printer dialog opens PrinterOptions for a result, and the look looper
        // must run before that start is recorded.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(withoutPrinter).getNextStartedActivityForResult();
        assertEquals(PrinterOptions.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals("the settings answer back", 0, settings.requestCode);

        ResourceService.getInstance().addPrinter("127.0.0.1:" + server.port(), "Office");
        ResourceService.getInstance().currentPrinter = "Office";
        // Even a cancelled answer from the settings resumes the viewer. Because a printer now
        // exists, it goes on to the licence check.
        shadowOf(withoutPrinter).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        TestSupport.waitFor(() -> withoutPrinter.getString(R.string.ERR0004).equals(TestSupport.alertMessage()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // With a printer already current, the viewer goes straight to the licence check.
        CommonViewer viewer = Robolectric.buildActivity(CommonViewer.class, share).setup().get();
        TestSupport.waitFor(() -> viewer.getString(R.string.ERR0004).equals(TestSupport.alertMessage()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Shared text has no stream. The viewer ends without any dialog and without creating a
        // job.
        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello");
        CommonViewer refused = Robolectric.buildActivity(CommonViewer.class, text).setup().get();
        TestSupport.waitFor(() -> !refused.pBar.isShowing());
        assertNull(TestSupport.alertMessage());
        assertNull(ResourceService.getInstance().currentJob);
    }

    private static void swipe(CommonViewer viewer, float fromX, float toX) {
        View preview = viewer.findViewById(R.id.commonPreview);
        long start = SystemClock.uptimeMillis();
        // Four events: a down, two moves and an up, 10 ms apart at a fixed height of 200. From 250
        // to 100 the step is -50 pixels.
        float step = (toX - fromX) / 3;
        for (int i = 0; i <= 3; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            preview.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 10, action, fromX + i * step, 200, 0));
        }
    }

    private static String pageText(CommonViewer viewer) {
        return ((TextView) viewer.findViewById(R.id.currentPageCount)).getText().toString();
    }

    @Test
    public void previewTurnsPagesByFling() throws Exception {
        CommonViewer viewer = openBehindTheCheck(textFile("long.txt", 100));
        HttpService.getInstance().doPreview(viewer, ResourceService.getInstance().getCurrentPrinter(),
                ResourceService.getInstance().currentJob, 1);

        // A 150-pixel swipe to the left asks for the next page.
        swipe(viewer, 250, 100);
        TestSupport.waitFor(() -> "Preview 2/3".equals(pageText(viewer)));
        // A 30-pixel swipe is too short to turn the page, so once the progress bar is gone the
        // page is still 2.
        swipe(viewer, 250, 220);
        TestSupport.waitFor(() -> !viewer.pBar.isShowing());
        assertEquals(2, ResourceService.getInstance().currentPage);
        // A swipe to the right goes back to page 1.
        swipe(viewer, 100, 250);
        TestSupport.waitFor(() -> "Preview 1/3".equals(pageText(viewer)));
    }

    @Test
    public void printWithoutLoginPutsTheReleaseCodeInTheHistory() throws Exception {
        // With user authentication off, printing sends the job at once, with no login dialog.
        preferences.edit().putString("USER_AUTH", "NO").commit();
        CommonViewer viewer = openBehindTheCheck(textFile("short.txt", 3));

        viewer.findViewById(R.id.btnCommonPrinting).performClick();
        TestSupport.waitFor(() -> String.valueOf(TestSupport.alertMessage()).contains("was sent to Office"));
        String history = ResourceService.getInstance().historyCodes;
        // The newest release code is the first ";"-separated entry. It must match the one in the
        // success message and be written to DEFAULT_HISTORYCODE.
        String releaseCode = history.split(";")[0];
        assertTrue(TestSupport.alertMessage().contains(releaseCode));
        assertEquals(history, preferences.getString("DEFAULT_HISTORYCODE", ""));
    }

    @Test
    public void printWithLoginShowsTheServersReasonUntilTheRightPassword() throws Exception {
        CommonViewer viewer = openBehindTheCheck(textFile("short.txt", 3));

        // Authentication is on by default, so printing first opens a login dialog.
        viewer.findViewById(R.id.btnCommonPrinting).performClick();
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) login.findViewById(R.id.loginUserName)).setText("alice");
        ((EditText) login.findViewById(R.id.loginPassword)).setText("wrong");
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A refused login keeps the dialog open and shows the server's reason. The uploaded job is
        // kept for the next try.
        assertTrue(login.isShowing());
        assertEquals("Wrong user name or password.",
                ((TextView) login.findViewById(R.id.loginText)).getText().toString());
        assertNotNull(ResourceService.getInstance().currentJob);

        ((EditText) login.findViewById(R.id.loginPassword)).setText("secret");
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> String.valueOf(TestSupport.alertMessage()).contains("was sent to Office"));
        // A job sent after login adds no release code to the history.
        assertEquals("", ResourceService.getInstance().historyCodes);
    }

    private static ListView openHistory(MainClient home) {
        home.findViewById(R.id.btnShowHistoryCode).performClick();
        // The history button starts HistoryCode; the started intent is used to build it and read
        // its list.
        return (ListView) Robolectric.buildActivity(HistoryCode.class, shadowOf(home).getNextStartedActivity())
                .setup().get().findViewById(R.id.HistoryCodeListView);
    }

    private static Object row(ListView list, int position, String field) {
        return ((Map<?, ?>) list.getAdapter().getItem(position)).get(field);
    }

    @Test
    public void historyListsTheLastFiveCodesOrSaysThereAreNone() {
        MainClient home = Robolectric.buildActivity(MainClient.class).setup().get();
        ListView empty = openHistory(home);
        // With no codes saved, the list shows one placeholder row rather than none.
        assertEquals(1, empty.getAdapter().getCount());
        assertEquals(home.getString(R.string.info_history_code_empty), row(empty, 0, "ItemTitle"));

        ResourceService.getInstance().addHistoryCode("100001", "2026-12-13 10:00:01");
        ListView one = openHistory(home);
        assertEquals("100001", row(one, 0, "ItemTitle"));
        assertTrue(String.valueOf(row(one, 0, "ItemText")).endsWith("Expires: 2026-12-13 10:00:01"));

        // Codes 100002 to 100006 make six in all. Only the last five are listed, newest first, so
        // 100001 drops out and 100002 is the bottom row.
        for (int i = 2; i <= 6; i++) {
            ResourceService.getInstance().addHistoryCode("10000" + i, "2026-12-13 10:00:0" + i);
        }
        ListView five = openHistory(home);
        assertEquals(5, five.getAdapter().getCount());
        assertEquals("100006", row(five, 0, "ItemTitle"));
        assertEquals("100002", row(five, 4, "ItemTitle"));
        // Each row's text starts with the print time and ends with the expiry time.
        assertTrue(String.valueOf(row(five, 4, "ItemText")).startsWith("Printed: "));
    }
}
