/*
 * Takes a document shared with or opened by this activity, uploads it to the selected print
 * server, shows a page-by-page image preview and sends it to print. onCreate wires the printer
 * spinner and either calls executeJob or, when no printer exists, keeps the incoming intent in
 * ResourceService.currentJobIntent and opens PrinterOptions so onActivityResult can resume the
 * upload. Uploads and previews run on worker threads that hand image bytes through drawPage to
 * MessageHandler on the UI thread. Horizontal flings change currentPage and fetch that page again.
 * The print button may log in first, then doPrint sends the job, polls for a notification on a
 * worker thread and finally calls clearJob. Job, page, printer and login state all live in the
 * ResourceService singleton, not in the activity.
 */
package com.miteren.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.miteren.android.constant.CommConstant;
import com.miteren.android.obj.Job;
import com.miteren.android.obj.Printer;
import com.miteren.android.service.HttpService;
import com.miteren.android.service.ResourceService;
import com.miteren.android.util.CommonUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * Acts as its own button, spinner, touch and gesture listener: touches on the preview image go to
 * onTouch, which feeds mGestureDetector, which calls back onDown, onFling and the other gesture
 * methods.
 */
public class CommonViewer extends Activity
    implements View.OnClickListener, AdapterView.OnItemSelectedListener, View.OnTouchListener,
    GestureDetector.OnGestureListener
{
  /**
   * Replaced by each of executeJob, executeJobPreview and doPrint; worker threads cancel whichever
   * dialog the field holds when they finish, not the one they were started with.
   */
  public ProgressDialog pBar;
  /**
   * Created in onCreate on the main thread, so messages that drawPage sends from worker threads
   * are handled on the UI thread.
   */
  private Handler handler;
  /**
   * The single-argument constructor in onCreate takes this activity as the gesture listener.
   */
  private GestureDetector mGestureDetector = null;

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.print_common_preview);
    mGestureDetector = new GestureDetector(this);
    initialResource();

    ((Button) this.findViewById(R.id.btnCommonConfig)).setOnClickListener(this);
    ((Button) this.findViewById(R.id.btnCommonPrinting)).setOnClickListener(this);

    // The adapter shows ResourceService.printerDropdown directly; the index chosen in the spinner
    // maps to a label that onItemSelected writes into currentPrinter.
    Spinner dropdown = (Spinner) this.findViewById(R.id.commonDropdownPrinters);
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.custom_spinner,
        ResourceService.getInstance().printerDropdown);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    dropdown.setAdapter(adapter);
    dropdown.setOnItemSelectedListener(this);
    // Default printer
    this.setCurrentPrinter();
    // Default job and page
    ResourceService.getInstance().currentJob = null;
    ResourceService.getInstance().currentJobIntent = null;
    ResourceService.getInstance().currentPage = 1;
    ResourceService.getInstance().totalPage = 1;
    // Preview scroll event
    ImageView image = (ImageView) this.findViewById(R.id.commonPreview);
    image.setLongClickable(true);
    image.setOnTouchListener(this);

    handler = new MessageHandler();

    // The job is deferred only when both checks hold; for example, a blank currentPrinter with one
    // entry in the dropdown takes the else branch, which selects entry 0 and uploads at once.
    if (CommonUtil.isBlank(ResourceService.getInstance().currentPrinter)
        && ResourceService.getInstance().printerDropdown.size() == 0) {
      // Save current print job
      ResourceService.getInstance().currentJobIntent = this.getIntent();

      // The dialog cannot be cancelled, so the user has to confirm, which opens PrinterOptions
      // with request code 0; its return lands in onActivityResult, which picks up
      // currentJobIntent.
      AlertDialog.Builder builder = new AlertDialog.Builder(CommonViewer.this);
      builder.setTitle(CommonViewer.this.getString(R.string.dialogAlert)).setMessage(
          CommonViewer.this.getString(R.string.INF0001)).setCancelable(false).setPositiveButton(
          R.string.btnConfirm, new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int id)
            {
              dialog.dismiss();
              Intent intent = new Intent();
              intent.setClass(CommonViewer.this, PrinterOptions.class);
              // CLEAR_TOP removes any activities stacked above an existing PrinterOptions in the
              // task before it is shown.
              intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              startActivityForResult(intent, 0);
            }
          });
      builder.show();
    } else {
      if (CommonUtil.isBlank(ResourceService.getInstance().currentPrinter)) {
        // The first listed printer becomes the default, and the spinner is moved to match it.
        ResourceService.getInstance().currentPrinter = ResourceService.getInstance().printerDropdown.get(0);
        setCurrentPrinter();
      }

      executeJob();
    }

  }

  // Initializes the shared resources with the screen size in pixels, once per process
  public void initialResource()
  {
    if (!ResourceService.getInstance().isInitialed) {
      DisplayMetrics dm = new DisplayMetrics();
      this.getWindowManager().getDefaultDisplay().getMetrics(dm);
      // Passes the default display's size in pixels; the isInitialed flag keeps this from running
      // more than once while the singleton lives.
      ResourceService.getInstance().initialResource(this, dm.widthPixels, dm.heightPixels);
    }
  }

  /**
   * Runs for any returning activity, whatever the request and result codes; neither code is
   * checked, so even a cancelled PrinterOptions refreshes the spinner and retries a deferred job.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, final Intent data)
  {
    try {
      // Refresh the printer dropdown
      this.setCurrentPrinter();

      // currentJobIntent is non-null only when onCreate deferred a job because no printer existed.
      // This path uploads and previews on a worker thread, as executeJob does, and always previews
      // page 1.
      if (ResourceService.getInstance().currentJobIntent != null) {
        new Thread()
        {
          @Override
          public void run()
          {
            try {
              // Do upload
              if (CommonViewer.this.doUpload()) {
                // Do preview
                try {
                  // Requests page 1 of the job that doUpload has just stored in
                  // ResourceService.currentJob; drawPage drops a null result, leaving the preview
                  // unchanged.
                  byte[] bytes = HttpService.getInstance().doPreview(CommonViewer.this,
                      ResourceService.getInstance().getCurrentPrinter(),
                      ResourceService.getInstance().currentJob, 1);
                  CommonViewer.this.drawPage(bytes);
                } catch (IOException ioex) {

                }
              } else {
                // pBar is created only by executeJob, executeJobPreview or doPrint. On the deferred
                // path none of them may have run, so pBar can be null here; the catch below
                // swallows that case.
                pBar.cancel();
              }
            } catch (Exception ex) {

            }
          }
        }.start();
      }
    } catch (Exception ex) {

    }
  }

  /**
   * Dispatches on arg1: 0 decodes the byte[] in obj as a bitmap for the preview and updates the
   * page label, and 1 shows the preview-failed alert. drawPage sends only type 0.
   */
  class MessageHandler extends Handler
  {
    public MessageHandler()
    {
    }

    @Override
    public void handleMessage(Message msg)
    {
      int type = msg.arg1;
      byte[] bytes = (byte[]) msg.obj;
      switch (type) {
      case 0:
        try {
          // Display the image preview
          ((ImageView) findViewById(R.id.commonPreview)).setImageBitmap(BitmapFactory
              .decodeByteArray(bytes, 0, bytes.length));
          // With currentPage 2 and totalPage 5, the label reads the preview text followed by "
          // 2/5".
          String pageString = CommonViewer.this.getString(R.string.preview) + " "
              + ResourceService.getInstance().currentPage + "/"
              + ResourceService.getInstance().totalPage;
          ((TextView) findViewById(R.id.currentPageCount)).setText(pageString);
        } catch (Exception ex) {

        }
        // A decode or view failure is swallowed, so neither the image nor the label changes.
        break;
      case 1:
        // Show preview fail message
        AlertDialog.Builder builder = new AlertDialog.Builder(CommonViewer.this);
        builder.setTitle(CommonViewer.this.getString(R.string.dialogAlert)).setMessage(
            CommonViewer.this.getString(R.string.INF0010)).setCancelable(false).setPositiveButton(
            R.string.btnConfirm, new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int id)
              {
                dialog.dismiss();
              }
            });
        builder.show();
        break;
      }
    }
  }

  /**
   * Consuming the down event makes onTouch return true, so the preview keeps receiving the rest of
   * the gesture and the detector can report a fling.
   */
  @Override
  public boolean onDown(MotionEvent e)
  {
    return true;
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, final float velocityX, final float velocityY)
  {
    // Before an upload has succeeded there is no job to page through, so the fling is not
    // consumed.
    if (ResourceService.getInstance().currentJob == null) {
      return false;
    }
    // A fling counts as a page turn only when the horizontal speed exceeds 500 px/s. A leftward
    // travel of more than 50 px goes to the next page, a rightward one of more than 50 px to the
    // previous page; a shorter travel turns no page.
    float x = e1.getX();
    float x2 = e2.getX();
    float vx = Math.abs(velocityX);
    // For example, a fling from x=400 to x=300 at velocityX=-800 gives 400-300=100>50 and
    // |-800|=800>500, so it moves to the next page if currentPage is below totalPage.
    if (x - x2 > 50 && vx > 500) {
      // fling left
      if (ResourceService.getInstance().currentPage < ResourceService.getInstance().totalPage) {
        // Next page
        ResourceService.getInstance().currentPage++;
        // The page counter changes before the fetch, so the preview and the label show the new
        // page number once the bytes arrive.
        this.executeJobPreview();
      }
    } else if (x2 - x > 50 && vx > 500) {
      // fling right
      if (ResourceService.getInstance().currentPage > 1) {
        // Previous page
        ResourceService.getInstance().currentPage--;
        this.executeJobPreview();
      }
    }
    return true;
  }

  @Override
  public void onLongPress(MotionEvent e)
  {

  }

  /**
   * Scrolls and single taps are left unconsumed; only flings turn pages.
   */
  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
  {
    return false;
  }

  @Override
  public void onShowPress(MotionEvent e)
  {

  }

  @Override
  public boolean onSingleTapUp(MotionEvent e)
  {
    return false;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event)
  {
    // Every touch on the preview passes through the detector, and its return value decides whether
    // the image view consumes the event.
    return this.mGestureDetector.onTouchEvent(event);
  }

  @Override
  public void onClick(View v)
  {
    // Starts empty, so when no user name is stored the startsWith("OK") check fails and the login
    // dialog is shown.
    String sessionid = "";
    Intent intent = null;

    switch (v.getId()) {
    case R.id.btnCommonConfig:
      intent = new Intent();
      intent.setClass(this, PrinterOptions.class);
      this.startActivityForResult(intent, 0);
      break;
    case R.id.btnCommonPrinting:
      // The button is disabled only for this call. Dialogs and the polling thread started below
      // finish later, so the button is enabled again before they complete.
      v.setEnabled(false);
      // currentJob is null until doUpload succeeds and again after clearJob, so printing needs a
      // fresh upload.
      if (ResourceService.getInstance().currentJob == null) {
        // Alert the message
        AlertDialog.Builder builder = new AlertDialog.Builder(CommonViewer.this);
        builder.setTitle(this.getString(R.string.dialogAlert)).setMessage(
            this.getString(R.string.INF0016)).setCancelable(false).setPositiveButton(
            R.string.btnConfirm, new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int id)
              {
                dialog.dismiss();
              }
            });
        builder.show();
      } else if (CommonUtil.isBlank(ResourceService.getInstance().currentPrinter)) {
        // Alert the message
        AlertDialog.Builder builder = new AlertDialog.Builder(CommonViewer.this);
        builder.setTitle(this.getString(R.string.dialogAlert)).setMessage(
            this.getString(R.string.INF0001)).setCancelable(false).setPositiveButton(
            R.string.btnConfirm, new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int id)
              {
                Intent intent = new Intent();
                intent.setClass(CommonViewer.this, PrinterOptions.class);
                startActivityForResult(intent, 0);
                dialog.dismiss();
              }
            });
        builder.show();
      } else {
        // Check the user login
        if (!ResourceService.getInstance().userAuth.equals("YES")) {
          this.doPrint();
        } else {
          if (!CommonUtil.isBlank(ResourceService.getInstance().userName)) {
            // The stored user name and password are tried first, so a user who logged in before is
            // not prompted again.
            sessionid = HttpService.getInstance().login(this,
                ResourceService.getInstance().getCurrentPrinter(),
                ResourceService.getInstance().userName, ResourceService.getInstance().password);
          }

          // Any server reply starting with "OK" counts as a successful login.
          if (sessionid.startsWith("OK")) {
            ResourceService.getInstance().isLogin = true;
            this.doPrint();
          } else {
            LayoutInflater inflater = this.getLayoutInflater();
            final View layout = inflater.inflate(R.layout.dialog_login,
                (ViewGroup) this.findViewById(R.id.dialog_login));
            // Logs in with the dialog's fields. On success it keeps the user name (not the
            // password) and prints. On failure it shows the reply, stripping a "FAIL:" prefix, so
            // "FAIL:Denied" shows "Denied".
            final DialogInterface.OnClickListener login = new DialogInterface.OnClickListener()
                {
                  public void onClick(DialogInterface dialog, int whichButton)
                  {
                    EditText userName = (EditText) layout.findViewById(R.id.loginUserName);
                    EditText password = (EditText) layout.findViewById(R.id.loginPassword);
                    TextView message = (TextView) layout.findViewById(R.id.loginText);
                    String sessionid = HttpService.getInstance().login(CommonViewer.this,
                        ResourceService.getInstance().getCurrentPrinter(),
                        userName.getText().toString(), password.getText().toString());

                    if (sessionid.startsWith("OK")) {
                      ResourceService.getInstance().isLogin = true;
                      ResourceService.getInstance().userName = userName.getText().toString();
                      // doPrint runs before the dialog is dismissed, so any print alert opens
                      // while the login dialog is still up.
                      doPrint();
                      dialog.dismiss();
                    } else {
                      ResourceService.getInstance().isLogin = false;

                      if (sessionid.startsWith("FAIL:")) {
                        message.setText(sessionid.substring(5));
                      } else {
                        message.setText(sessionid);
                      }
                    }
                  }
                };
            // show() must come before getButton below, because an AlertDialog's buttons exist only
            // once the dialog has been created.
            final AlertDialog loginDialog = new AlertDialog.Builder(this).setTitle(
                this.getString(R.string.dialogLogin)).setView(layout).setPositiveButton(
                this.getString(R.string.btnLogin), login).setNegativeButton(this.getString(R.string.btnCancel),
                new DialogInterface.OnClickListener()
                {
                  public void onClick(DialogInterface dialog, int whichButton)
                  {
                    ResourceService.getInstance().isLogin = false; // Login canceled
                    dialog.dismiss();
                  }
                }).show();
            // The builder's buttons always close the dialog; the login button leaves that to the
            // login, so a failed one stays on screen with the server's reason.
            loginDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                new View.OnClickListener()
                {
                  public void onClick(View button)
                  {
                    // Reuses the same listener with the real dialog, so dismissal happens only
                    // inside the success branch.
                    login.onClick(loginDialog, AlertDialog.BUTTON_POSITIVE);
                  }
                });
          }
        }
      }
      v.setEnabled(true);
      break;
    }
  }

  @Override
  public void onItemSelected(AdapterView<?> adapterView, View v, int position, long id)
  {
    // The id belongs to the adapter view that fired, so this finds that same spinner.
    Spinner dropdown = (Spinner) this.findViewById(adapterView.getId());

    switch (adapterView.getId()) {
    case R.id.commonDropdownPrinters:
      // The selected label becomes the printer name; setCurrentPrinter then moves the spinner to
      // the position ResourceService reports for it.
      ResourceService.getInstance().currentPrinter = dropdown.getSelectedItem().toString();
      this.setCurrentPrinter();
      break;
    }

  }

  @Override
  public void onNothingSelected(AdapterView<?> adapterView)
  {
    Spinner dropdown = (Spinner) this.findViewById(adapterView.getId());
    dropdown.setSelection(-1);

    switch (adapterView.getId()) {
    case R.id.commonDropdownPrinters:
      // With no selection the printer name is cleared to null.
      ResourceService.getInstance().currentPrinter = null;
      break;
    }
  }

  /**
   * Moves the spinner to the index from getCurrentPrinterPosition; onCreate and onActivityResult
   * call it so the spinner matches printers changed elsewhere.
   */
  private void setCurrentPrinter()
  {
    Spinner dropdown = (Spinner) this.findViewById(R.id.commonDropdownPrinters);
    dropdown.setSelection(ResourceService.getInstance().getCurrentPrinterPosition());
  }

  /**
   * Resets the shared job state, shows the progress dialog and, on a worker thread, uploads the
   * document and fetches the preview of currentPage (1 after the reset). It creates a dialog, so
   * it must be called on the UI thread.
   */
  private void executeJob()
  {
    ResourceService.getInstance().currentJob = null;
    ResourceService.getInstance().currentJobIntent = null;
    ResourceService.getInstance().currentPage = 1;
    ResourceService.getInstance().totalPage = 1;
    pBar = new ProgressDialog(CommonViewer.this);
    pBar.setMessage(CommonViewer.this.getString(R.string.INF0009));
    pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    pBar.show();

    new Thread()
    {
      @Override
      public void run()
      {
        // Do upload
        if (CommonViewer.this.doUpload()) {
          // Do preview
          byte[] bytes;
          try {
            // After a successful upload, the thread waits 3000 ms before it asks for the first
            // preview.
            sleep(3000);
            bytes = HttpService.getInstance().doPreview(CommonViewer.this,
                ResourceService.getInstance().getCurrentPrinter(),
                ResourceService.getInstance().currentJob, ResourceService.getInstance().currentPage);
            CommonViewer.this.drawPage(bytes);
          } catch (Exception ex) {

          }
          pBar.cancel();
        } else {
          pBar.cancel();
        }
      }
    }.start();
  }

  /**
   * Fetches the preview of currentPage again without re-uploading; it relies on currentJob from an
   * earlier successful upload.
   */
  private void executeJobPreview()
  {
    pBar = new ProgressDialog(CommonViewer.this);
    pBar.setMessage(CommonViewer.this.getString(R.string.INF0009));
    pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    pBar.show();

    new Thread()
    {
      @Override
      public void run()
      {
        // Do preview
        try {
          byte[] bytes = HttpService.getInstance().doPreview(CommonViewer.this,
              ResourceService.getInstance().getCurrentPrinter(),
              ResourceService.getInstance().currentJob, ResourceService.getInstance().currentPage);
          CommonViewer.this.drawPage(bytes);
        } catch (Exception ex) {

        }
        pBar.cancel();
      }
    }.start();
  }

  /**
   * Runs on worker threads. It resolves the document from this activity's intent, checks the
   * server, uploads the document and stores the new job in ResourceService.currentJob. It returns
   * true only when all of these succeed. Alerts are posted to the main looper because the method
   * runs off the UI thread.
   */
  private boolean doUpload()
  {
    InputStream inputStream = null;
    boolean res = false;
    Intent intent = this.getIntent();
    // For a SEND intent with no extras, containsKey throws and the outer catch returns false.
    Bundle extras = intent.getExtras();
    String action = intent.getAction();

    try {
      // Get input stream
      Uri uri;
      if (Intent.ACTION_SEND.equals(action)) {
        if (extras.containsKey(Intent.EXTRA_STREAM)) {
          // A shared file arrives as the EXTRA_STREAM parcelable; for other actions, such as a
          // view request, the content comes from the intent's data URI.
          uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
        } else if (extras.containsKey(Intent.EXTRA_TEXT)) {
          // Shared plain text is not supported
          return false;
        } else {
          uri = null;
        }
      } else {
        uri = intent.getData();
      }

      inputStream = this.getContentResolver().openInputStream(uri);

      if (inputStream != null) {
        Printer printer = ResourceService.getInstance().getCurrentPrinter();
        if (printer == null) {
          // With no printer the method returns false; the stream is still closed below.
          res = false;
        } else {
          // Disabled the print button, prevent the multiple print jobs
          Button btn = (Button) CommonViewer.this.findViewById(R.id.btnCommonPrinting);
          // Clickable is turned off for the duration of the server check and upload, and restored
          // afterwards, after a failed server check too.
          btn.setClickable(false);

          // Only support for one job
          Job currentJob = new Job(inputStream, uri.getPath());
          try {
            if (intent.getExtras() != null && intent.getExtras().getString("file_name") != null) {
              currentJob.setFileName(CommonUtil.encodeBase64(
                  CommonUtil.fetchFileNameFromPath(intent.getExtras().getString("file_name")))
                  .replaceAll("\\n", ""));
            } else {
              if (uri.getPath().contains("images")) {
                // Get the absolute path of image from content resolver
                currentJob.setFileName(CommonUtil.encodeBase64(
                    CommonViewer.this.getAbsoluteImagePath(uri)).replaceAll("\\n", ""));
              } else {
                currentJob.setFileName(CommonUtil.encodeBase64(uri.getPath()).replaceAll("\\n", ""));
              }
            }
            // Check server status and license
            StringBuffer errorMessage = new StringBuffer();
            if (!HttpService.getInstance().checkServerFirst(CommonViewer.this,
                ResourceService.getInstance().getCurrentPrinter(), currentJob, errorMessage)) {
              // Alert message
              final AlertDialog.Builder builder = new AlertDialog.Builder(CommonViewer.this);
              String message = errorMessage.toString();
              builder.setTitle(CommonViewer.this.getString(R.string.dialogAlert)).setMessage(
                  message).setCancelable(false).setPositiveButton(R.string.btnConfirm,
                  new DialogInterface.OnClickListener()
                  {
                    public void onClick(DialogInterface dialog, int id)
                    {
                      dialog.dismiss();
                    }
                  });

              // Dialogs have to be shown from the UI thread, so the prepared builder is posted to
              // the main looper.
              new Handler(Looper.getMainLooper()).post(new Runnable()
              {
                @Override
                public void run()
                {
                  builder.show();
                }

              });

              res = false;
            } else {
              String result = HttpService.getInstance().doUpload(this, printer, currentJob);
              String message = CommonUtil.fetchResultMsg(CommonViewer.this, result);

              // A blank message from fetchResultMsg means success. The "job_id" tag is stored on
              // the job, and only this branch publishes it as currentJob.
              if (CommonUtil.isBlank(message)) {
                currentJob.setJobId(CommonUtil.getResultTag(result, "job_id"));
                ResourceService.getInstance().currentJob = currentJob;
                res = true;
              } else {
                // Alert message
                final AlertDialog.Builder builder = new AlertDialog.Builder(CommonViewer.this);
                builder.setTitle(CommonViewer.this.getString(R.string.dialogAlert)).setMessage(
                    message).setCancelable(false).setPositiveButton(R.string.btnConfirm,
                    new DialogInterface.OnClickListener()
                    {
                      public void onClick(DialogInterface dialog, int id)
                      {
                        dialog.dismiss();
                      }
                    });

                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    builder.show();
                  }

                });
                res = false;
              }
            }
          } catch (IOException ioex) {
          } catch (RuntimeException rrex) {
          }
          // Enable print button
          btn.setClickable(true);
        }
      }
      // The stream is closed only on this path. A null stream throws here, which the outer catch
      // turns into false.
      inputStream.close();
    } catch (Exception ex) {
      // Stream, URI and close failures all end here as false.
      res = false;
    }
    return res;
  }

  /**
   * Looks up the MediaStore DATA column for the URI and returns its first row. An empty cursor
   * makes getString throw, which doUpload's RuntimeException catch turns into a failed upload.
   */
  private String getAbsoluteImagePath(Uri uri)
  {
    String[] proj = { MediaStore.Images.Media.DATA };
    // managedQuery hands the cursor to the activity, which manages its lifecycle.
    Cursor cursor = managedQuery(uri, proj, null, null, null);
    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
    cursor.moveToFirst();

    return cursor.getString(column_index);
  }

  /**
   * Lets worker threads update the preview by wrapping the bytes in a type-0 message for
   * MessageHandler; null bytes are dropped and the preview stays unchanged.
   */
  private void drawPage(byte[] bytes)
  {
    if (bytes != null) {
      try {
        Message msg = Message.obtain();
        msg.arg1 = 0;
        msg.obj = bytes;
        handler.sendMessage(msg);
      } catch (Exception ex) {

      }
    }
  }

  /**
   * Sends the print request synchronously on the calling thread. A blank reply shows print-failed,
   * a "result" tag of "0000" starts polling, and any other result shows the server's "comment".
   * Exceptions show INF0015 followed by the exception message.
   */
  private void doPrint()
  {
    try {
      String result = HttpService.getInstance().doPrinting(CommonViewer.this,
          ResourceService.getInstance().getCurrentPrinter(), ResourceService.getInstance().currentJob);
      // Check the print result for the uploaded job
      if (CommonUtil.isBlank(result)) {
        AlertDialog.Builder builder = new AlertDialog.Builder(CommonViewer.this);
        builder.setTitle(CommonViewer.this.getString(R.string.dialogInfo)).setMessage(
            CommonViewer.this.getString(R.string.info_print_failed)).setCancelable(false)
            .setPositiveButton(R.string.btnConfirm, new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int id)
              {
                dialog.dismiss();
              }
            });
        builder.show();
      } else {
        // When login is not required, the reply's release code and expiry time are kept on the
        // job; the poll below may add them to the saved history.
        if (CommonUtil.getResultTag(result, "result").compareTo("0000") == 0) {
          if (!ResourceService.getInstance().userAuth.equals("YES")) {
            // Update history code
            ResourceService.getInstance().currentJob.releaseCode = CommonUtil.getResultTag(result,
                "release_code");
            ResourceService.getInstance().currentJob.expireTime = CommonUtil.getResultTag(result,
                "expire_time");
          }

          this.pBar = new ProgressDialog(CommonViewer.this);
          pBar.setMessage(CommonViewer.this.getString(R.string.INF0009));
          pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
          pBar.show();

          new Thread()
          {
            @Override
            public void run()
            {
              try {
                // Read from the last index down, so the waits are 3, 5 and then 10 seconds: up to
                // 18 seconds and three notification requests in all.
                long delays[] = { 10, 5, 3 };
                String message = "";
                String result = "";
                // Poll the print notification, waiting 3, 5 and then 10 seconds
                for (int i = delays.length - 1; i >= 0; i--) {
                  try {
                    sleep(delays[i] * 1000);

                    result = HttpService.getInstance().getPrintNotify(CommonViewer.this,
                        ResourceService.getInstance().getCurrentPrinter(),
                        ResourceService.getInstance().currentJob);
                    System.out.print(result);
                    if (CommonUtil.getResultTag(result, "result").compareTo("0000") == 0) {
                      message = CommonUtil.getResultTag(result, "comment");
                      // History codes are saved only when final_result is present and not "0", and
                      // only when user authentication is off. The list is then written to the
                      // "DEFAULT_HISTORYCODE" preference under the "MiterenMobilePrint" file.
                      if (!CommonUtil.getResultTag(result, "final_result").equals("0")) {
                        if (!ResourceService.getInstance().userAuth.equals("YES")) {
                          // Add history code
                          ResourceService.getInstance().addHistoryCode(
                              ResourceService.getInstance().currentJob.releaseCode,
                              ResourceService.getInstance().currentJob.expireTime);
                          SharedPreferences settings = getSharedPreferences(CommConstant.STORAGE_NAME,
                              Context.MODE_PRIVATE);
                          SharedPreferences.Editor editor = settings.edit();
                          editor.putString(CommConstant.DEFAULT_HISTORYCODE,
                              ResourceService.getInstance().historyCodes);
                          editor.commit();
                          message += String.format(CommonViewer.this.getString(R.string.info_release_code_),
                              ResourceService.getInstance().currentJob.releaseCode);
                          message += String.format(CommonViewer.this.getString(R.string.info_expire_time_),
                              ResourceService.getInstance().currentJob.expireTime);
                        }
                      }
                      // The first "0000" notification ends the polling, whatever its final_result
                      // is.
                      break;
                    }
                  } catch (Exception e) {
                    e.printStackTrace();
                  }
                }
                // pBar.cancel is called once, after the last attempt or the first success; a
                // failing request only prints its stack trace, and the loop moves on to the next
                // delay.
                pBar.cancel();

                // Set the message
                if (message.compareTo("") == 0) {
                  // Also reached when the server answered "0000" with an empty comment and no
                  // release code was appended.
                  message = CommonViewer.this.getString(R.string.info_timeout);
                }

                final AlertDialog.Builder builder = new AlertDialog.Builder(CommonViewer.this);
                builder.setTitle(CommonViewer.this.getString(R.string.dialogInfo)).setMessage(message).setCancelable(
                    false).setPositiveButton(R.string.btnConfirm,
                    new DialogInterface.OnClickListener()
                    {
                      public void onClick(DialogInterface dialog, int id)
                      {
                        dialog.dismiss();
                        Intent intent = new Intent();
                        intent.setClass(CommonViewer.this, MainClient.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // Confirming returns to MainClient; CLEAR_TOP removes this viewer and
                        // anything above MainClient.
                        startActivity(intent);
                      }
                    });

                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    builder.show();
                  }

                });

              } catch (Exception ex) {

              }
              // Runs after polling whatever the outcome, even after an exception, so the uploaded
              // job is dropped once a print has been attempted.
              clearJob();

            }
          }.start();
        } else {
          // Alert for the error message
          AlertDialog.Builder builder = new AlertDialog.Builder(CommonViewer.this);
          String message = CommonUtil.getResultTag(result, "comment");
          builder.setTitle(CommonViewer.this.getString(R.string.dialogAlert)).setMessage(message)
              .setCancelable(false).setPositiveButton(R.string.btnConfirm,
                  new DialogInterface.OnClickListener()
                  {
                    public void onClick(DialogInterface dialog, int id)
                    {
                      dialog.dismiss();
                    }
                  });
          builder.show();
        }
      }
    } catch (Exception ex) {
      AlertDialog.Builder builder = new AlertDialog.Builder(CommonViewer.this);
      builder.setTitle(CommonViewer.this.getString(R.string.dialogAlert)).setMessage(
          CommonViewer.this.getString(R.string.INF0015) + ex.getMessage()).setCancelable(
          false).setPositiveButton(R.string.btnConfirm, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int id)
        {
          dialog.dismiss();
        }
      });
      builder.show();
    }
  }

  /**
   * Resets the shared job and page state and restores the placeholder image; after this, pressing
   * print shows the no-job alert until another upload succeeds.
   */
  private void clearJob()
  {
    // Clear job
    ResourceService.getInstance().currentJob = null;
    ResourceService.getInstance().currentJobIntent = null;
    ResourceService.getInstance().currentPage = 1;
    ResourceService.getInstance().totalPage = 1;
    // Set the default preview image, on the UI thread: the print polling thread calls this
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        try {
          ((ImageView) CommonViewer.this.findViewById(R.id.commonPreview)).setImageDrawable(CommonViewer.this.getResources().getDrawable(
              R.drawable.img_preview));
        } catch (Exception ex) {

        }
      }
    });

  }
}
