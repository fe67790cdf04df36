/*
 * Browses external storage for printable documents and hands a chosen file to CommonViewer.
 * listAllFiles starts at the storage root, sortFileList orders the entries by lower-cased name,
 * and fillFiles keeps only folders and the eight recognised extensions, giving each kept entry a
 * row and an icon. The list field mirrors the rows by position, so onItemClick can map a tapped
 * row back to its File. Tapping a folder replaces the whole listing with that folder's sorted
 * contents; tapping a file starts CommonViewer with its path.
 */
package com.miteren.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileSearch extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Files behind the visible rows, in row order; every fillFiles call rebuilds it together with
     * the row data, so index i is the File shown at adapter position i.
     */
    private List<File> list;

    /**
     * Six icons serve nine type codes: fillFiles uses index 0 for folders, 1 for .doc and .docx, 2
     * for .xls and .xlsx, 3 for .ppt and .pptx, 4 for .pdf and 5 for .txt.
     */
    private int[] icons = {R.drawable.icon_dir, R.drawable.icon_doc,
            R.drawable.icon_xls, R.drawable.icon_ppt, R.drawable.icon_pdf,
            R.drawable.icon_txt};

    /**
     * Classifies an entry as 0 for a folder, 1 to 8 for the extensions below in order, and -1 for
     * anything else, which fillFiles leaves out. Each longer extension has its own test, so
     * "a.docx" fails the .doc check and reaches code 2.
     */
    private int getFileType(File f) {
        int result = -1;

        if (f.isDirectory()) {
            result = 0;
        } else {
            // Lower-casing makes the extension tests case-insensitive, so "Report.PDF" gives 7.
            String fileName = f.getName().toLowerCase();

            if (fileName.endsWith(".doc")) {
                result = 1;
            } else if (fileName.endsWith(".docx")) {
                result = 2;
            } else if (fileName.endsWith(".xls")) {
                result = 3;
            } else if (fileName.endsWith(".xlsx")) {
                result = 4;
            } else if (fileName.endsWith(".ppt")) {
                result = 5;
            } else if (fileName.endsWith(".pptx")) {
                result = 6;
            } else if (fileName.endsWith(".pdf")) {
                result = 7;
            } else if (fileName.endsWith(".txt")) {
                result = 8;
            }
        }

        return result;
    }

    /**
     * Builds the row data and list from the given array in its order, then installs a new adapter
     * on the same ListView; callers sort the array first. Entries with code -1 go into neither
     * collection, which keeps the two aligned.
     */
    private void fillFiles(File[] files) {
        ListView lstFiles = (ListView) findViewById(R.id.listFiles);

        ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        Map<String, Object> lstInstantItem;

        // A new list replaces the previous folder's files, so positions match only the adapter
        // built below.
        list = new ArrayList<File>();
        for (File file : files) {
            // Each type code has its own block below, and codes share icons in pairs as set out at
            // the icons field.
            if (getFileType(file) == 0) {
                list.add(file);
                lstInstantItem = new HashMap<String, Object>();
                lstInstantItem.put("picture", icons[0]);
                lstInstantItem.put("name", file.getName());
                data.add(lstInstantItem);
            }

            if (getFileType(file) == 1) {
                list.add(file);
                lstInstantItem = new HashMap<String, Object>();
                lstInstantItem.put("picture", icons[1]);
                lstInstantItem.put("name", file.getName());
                data.add(lstInstantItem);
            }

            // Code 2 (.docx) uses the same icon as .doc.
            if (getFileType(file) == 2) {
                list.add(file);
                lstInstantItem = new HashMap<String, Object>();
                lstInstantItem.put("picture", icons[1]);
                lstInstantItem.put("name", file.getName());
                data.add(lstInstantItem);
            }

            if (getFileType(file) == 3) {
                list.add(file);
                lstInstantItem = new HashMap<String, Object>();
                lstInstantItem.put("picture", icons[2]);
                lstInstantItem.put("name", file.getName());
                data.add(lstInstantItem);
            }

            if (getFileType(file) == 4) {
                list.add(file);
                lstInstantItem = new HashMap<String, Object>();
                lstInstantItem.put("picture", icons[2]);
                lstInstantItem.put("name", file.getName());
                data.add(lstInstantItem);
            }

            if (getFileType(file) == 5) {
                list.add(file);
                lstInstantItem = new HashMap<String, Object>();
                lstInstantItem.put("picture", icons[3]);
                lstInstantItem.put("name", file.getName());
                data.add(lstInstantItem);
            }

            if (getFileType(file) == 6) {
                list.add(file);
                lstInstantItem = new HashMap<String, Object>();
                lstInstantItem.put("picture", icons[3]);
                lstInstantItem.put("name", file.getName());
                data.add(lstInstantItem);
            }

            if (getFileType(file) == 7) {
                list.add(file);
                lstInstantItem = new HashMap<String, Object>();
                lstInstantItem.put("picture", icons[4]);
                lstInstantItem.put("name", file.getName());
                data.add(lstInstantItem);
            }

            if (getFileType(file) == 8) {
                list.add(file);
                lstInstantItem = new HashMap<String, Object>();
                lstInstantItem.put("picture", icons[5]);
                lstInstantItem.put("name", file.getName());
                data.add(lstInstantItem);
            }
        }

        // The keys "picture" and "name" must match the map keys above; they bind the icon resource
        // to itemFilePicture and the file name to itemFileText in filelistitem.
        SimpleAdapter adapter = new SimpleAdapter(
                this,
                data,
                R.layout.filelistitem,
                new String[] {"picture", "name"}, 
                new int[] {R.id.itemFilePicture, R.id.itemFileText});
        lstFiles.setAdapter(adapter);

        lstFiles.setOnItemClickListener(this);

    }

    /**
     * Shows the external storage root. A null root raises the INF0013 alert and an unlistable root
     * the INF0014 alert; either way no rows are filled, and the single button only dismisses the
     * dialog.
     */
    private void listAllFiles() {
        File extRoot = Environment.getExternalStorageDirectory();
        if (extRoot == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(FileSearch.this);
            builder.setTitle(getString(R.string.dialogAlert)).setMessage(
                    getString(R.string.INF0013)).setCancelable(false)
                    .setPositiveButton(R.string.btnConfirm,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                }

                            });
            builder.show();
            return;
        }

        // File.listFiles returns null, not an empty array, when the path is not a directory or
        // cannot be read.
        File[] files = extRoot.listFiles();
        if (files == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(FileSearch.this);
            builder.setTitle(getString(R.string.dialogAlert)).setMessage(
                    getString(R.string.INF0014)).setCancelable(false)
                    .setPositiveButton(R.string.btnConfirm,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                }

                            });
            builder.show();
            return;
        }
        // Sorting before filling means both the rows and list follow name order.
        sortFileList(files);
        fillFiles(files);
    }

    /**
     * Sorts in place by lower-cased name, with folders and files mixed; e.g. "b.pdf", "Apps",
     * "a.txt" becomes "a.txt", "Apps", "b.pdf".
     */
    private void sortFileList(File[] files) {
        Arrays.sort(files, new Comparator<File>() {
            public int compare(File file1, File file2) {
                return file1.getName().toLowerCase()
                        .compareTo(file2.getName().toLowerCase());
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before listAllFiles, because fillFiles looks up the listFiles
        // view in it.
        setContentView(R.layout.files_category);

        listAllFiles();
    }

    /**
     * select a file
     */
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // position indexes list directly, which works because fillFiles filled list in row order.
        File file = list.get(position);
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            // unreadable directory: keep the current listing
            if (files != null) {
                sortFileList(files);
                fillFiles(files);
            }
        } else {
            // The viewer receives the absolute path twice: as the file_name extra and as a file
            // Uri in the Intent data.
            Intent i = new Intent();
            String fileName = file.getAbsolutePath();
            i.putExtra("file_name", fileName);
            i.setData(Uri.fromFile(new File(fileName)));
            i.setClass(this, CommonViewer.class);
            startActivity(i);
        }
    }

}
