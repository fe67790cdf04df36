/*
 * drawData copies the shared ResourceService settings into the widgets, and the listeners write
 * each spinner and checkbox change straight back into ResourceService. submitResource reads the
 * copies, user name and password fields and writes the settings to storage. A trip to
 * PrinterSearch has submitResource before leaving, then drawData followed by submitResource on
 * return, so edits survive and any new printer list is saved. Text-field values, unlike spinner
 * and checkbox values, reach ResourceService only through submitResource.
 */
package com.miteren.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.miteren.android.constant.CommConstant;
import com.miteren.android.service.ResourceService;

/**
 * Edits print settings held in ResourceService and persists them to SharedPreferences
 * "MiterenMobilePrint".
 */
public class PrinterOptions extends Activity implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {
    /** 绘制数据 */
    private void drawData() {
        // 绘制打印份数
        ((EditText) findViewById(R.id.txtCopies))
                .setText(String.valueOf(ResourceService.getInstance().currentCopy));

        // 绘制用户名密码
        ((EditText) findViewById(R.id.txtUserName))
                .setText(ResourceService.getInstance().userName);
        ((EditText) findViewById(R.id.txtPassword))
                .setText(ResourceService.getInstance().password);
        // 重新装载打印机列表
        Spinner spinner = (Spinner) findViewById(R.id.dropdownPrinters);
        ((BaseAdapter) spinner.getAdapter()).notifyDataSetChanged();

        // 当前选择的打印机
        spinner.setSelection(ResourceService.getInstance()
                .getCurrentPrinterPosition());

        // 打印机打印相关设置
        ((Spinner) findViewById(R.id.dropdownColor))
                .setSelection(ResourceService.getInstance()
                        .getCurrentColorPosition(this));
        ((Spinner) findViewById(R.id.dropdownDuplex))
                .setSelection(ResourceService.getInstance()
                        .getCurrentDuplexPosition(this));
        ((Spinner) findViewById(R.id.dropdownPaperSize))
                .setSelection(ResourceService.getInstance()
                        .getCurrentPaperSizePosition(this));

        // 是否需要用户认证
        CompoundButton chcUserAuth = (CompoundButton) findViewById(R.id.chkUserAuth);
        // These two layouts are toggled by chkUserAuth. They are visible only while userAuth
        // equals "YES" in any letter case: "yes" shows them, while "NO" or "" hides them.
        LinearLayout idLayout1 = (LinearLayout) findViewById(R.id.linearLayout15);
        LinearLayout idLayout2 = (LinearLayout) findViewById(R.id.linearLayout16);
        if (ResourceService.getInstance().userAuth.compareToIgnoreCase("YES") == 0) {
            // setChecked calls onCheckedChanged when the state changes, and onCreate registers
            // that listener before drawData, so this can rewrite userAuth in upper case, e.g.
            // "yes" becomes "YES".
            chcUserAuth.setChecked(true);

            idLayout1.setVisibility(LinearLayout.VISIBLE);
            idLayout2.setVisibility(LinearLayout.VISIBLE);
        }
        else {
            chcUserAuth.setChecked(false);

            idLayout1.setVisibility(LinearLayout.GONE);
            idLayout2.setVisibility(LinearLayout.GONE);
        }
        
        // 是否需要逐份打印
        CompoundButton chcCollate = (CompoundButton) findViewById(R.id.chkCollate);
        // Collate is held as "1" or "0"; only "1" ticks the box.
        if (ResourceService.getInstance().currentCollate.compareToIgnoreCase("1") == 0) {
            chcCollate.setChecked(true);
        }
        else {
            chcCollate.setChecked(false);
        }
    }

    /** 提交打印机选项 */
    private void submitResource() {
        // 提交打印份数
        EditText txtCopies = (EditText) findViewById(R.id.txtCopies);
        // Copies default to 1 when the text is not an integer, e.g. "" or "two"; any integer text,
        // including 0 or a negative number, is stored as parsed.
        int currentCopy = 1;
        try {
            currentCopy = Integer.parseInt(txtCopies.getText().toString());
        } catch (NumberFormatException ex) {
            // didn't have a numeric value
        }
        ResourceService.getInstance().currentCopy = currentCopy;

        // 提交用户名密码
        EditText txtUserName = (EditText) findViewById(R.id.txtUserName);
        // User name and password are taken as typed, empty text included.
        ResourceService.getInstance().userName = txtUserName.getText()
                .toString();
        EditText txtPassword = (EditText) findViewById(R.id.txtPassword);
        ResourceService.getInstance().password = txtPassword.getText()
                .toString();

        // Settings are stored under CommConstant.STORAGE_NAME in private mode, each written as a
        // string under its CommConstant key, copies included.
        SharedPreferences settings = getSharedPreferences(CommConstant.STORAGE_NAME,
                MODE_PRIVATE);
        // 保存数据
        SharedPreferences.Editor editor = settings.edit();

        editor.putString(CommConstant.DEFAULT_COPY,
                String.valueOf(ResourceService.getInstance().currentCopy));
        editor.putString(CommConstant.DEFAULT_COLOR,
                ResourceService.getInstance().currentColor);
        editor.putString(CommConstant.DEFAULT_DUPLEX,
                ResourceService.getInstance().currentDuplex);
        editor.putString(CommConstant.DEFAULT_ORIENTATION,
                ResourceService.getInstance().currentOrientation);
        editor.putString(CommConstant.DEFAULT_PAPERSIZE,
                ResourceService.getInstance().currentPaperSize);
        editor.putString(CommConstant.DEFAULT_PASSWORD,
                ResourceService.getInstance().password);
        editor.putString(CommConstant.DEFAULT_PRINTER,
                ResourceService.getInstance().currentPrinter);
        editor.putString(CommConstant.DEFAULT_USERNAME,
                ResourceService.getInstance().userName);
        // The printer list is stored as the single string built by getStrPrinterList.
        editor.putString(CommConstant.DEFAULT_PRINTERLIST,
                ResourceService.getInstance().getStrPrinterList());
        editor.putString(CommConstant.USER_AUTH,
                ResourceService.getInstance().userAuth);
        
        editor.putString(CommConstant.DEFAULT_COLLATE,
                ResourceService.getInstance().currentCollate);

        // commit writes all the puts above synchronously in one batch.
        editor.commit();
    }

    // 获取上层返回值和数据
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only PrinterSearch is started for a result here. drawData runs first, so the text fields
        // show the ResourceService values and the printer spinner reloads its list. submitResource
        // then reads those fields back and saves the full set, including any printer list the
        // search changed.
        drawData();
        submitResource();
    }

    /**
     * 监听事件
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            // 用户认证
            case R.id.chkUserAuth:
                // Stores "YES" or "NO", the form drawData tests, and shows or hides the same two
                // layouts as drawData.
                ResourceService.getInstance().userAuth = isChecked ? "YES" : "NO";
                LinearLayout idLayout1 = (LinearLayout) findViewById(R.id.linearLayout15);
                LinearLayout idLayout2 = (LinearLayout) findViewById(R.id.linearLayout16);
                if (isChecked) {
                    idLayout1.setVisibility(LinearLayout.VISIBLE);
                    idLayout2.setVisibility(LinearLayout.VISIBLE);
                } else {
                    idLayout1.setVisibility(LinearLayout.GONE);
                    idLayout2.setVisibility(LinearLayout.GONE);
                }
                break;
            case R.id.chkCollate:
                // Stores "1" or "0", the form drawData tests.
                ResourceService.getInstance().currentCollate = isChecked ? "1" : "0";
                break;        
        }
    }
    
    /**
     * 监听事件
     */
    public void onClick(View v) {
        Intent intent = null;

        switch (v.getId()) {
            case R.id.btnSearchPrinter:
                // The edits are kept first: drawData shows the stored values on return.
                submitResource();
                intent = new Intent();
                intent.setClass(this, PrinterSearch.class);
                this.startActivityForResult(intent, 0);
                break;

            // Settings reach ResourceService and storage only here or around a printer search;
            // leaving by Back skips submitResource for the text fields.
            case R.id.btnConfirmOptions:
                submitResource();
                // finish sets no result, so MainClient's onActivityResult gets no data and opens
                // nothing.
                finish();
                break;
        }

    }

    /** 创建页面 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置界面
        setContentView(R.layout.print_options);

        // 打印机下拉列表
        Spinner printerListSpinner = (Spinner) findViewById(R.id.dropdownPrinters);
        // ArrayAdapter keeps the printerDropdown list itself, so notifyDataSetChanged in drawData
        // picks up entries added to that list elsewhere.
        ArrayAdapter<String> adapterPrinterList = new ArrayAdapter<String>(
                this, R.layout.custom_spinner,
                ResourceService.getInstance().printerDropdown);
        adapterPrinterList
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        printerListSpinner.setAdapter(adapterPrinterList);
        printerListSpinner.setOnItemSelectedListener(this);

        // 颜色下拉列表
        Spinner colorSpinner = (Spinner) findViewById(R.id.dropdownColor);
        // The color, duplex and paper size spinners take their entries from string arrays.
        // onItemSelected stores the chosen entry text, and the getCurrent...Position methods pick
        // the starting row in drawData.
        ArrayAdapter<CharSequence> adapterColor = ArrayAdapter
                .createFromResource(this, R.array.colorEntries,
                        R.layout.custom_simple_spinner);
        adapterColor
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        colorSpinner.setAdapter(adapterColor);
        colorSpinner.setOnItemSelectedListener(this);

        // 双面打印下拉列表
        Spinner duplexSpinner = (Spinner) findViewById(R.id.dropdownDuplex);
        ArrayAdapter<CharSequence> adapterDuplex = ArrayAdapter
                .createFromResource(this, R.array.duplexEntries,
                        R.layout.custom_simple_spinner);
        adapterDuplex
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        duplexSpinner.setAdapter(adapterDuplex);
        duplexSpinner.setOnItemSelectedListener(this);

        // 纸张下拉列表
        Spinner paperSizeSpinner = (Spinner) findViewById(R.id.dropdownPaperSize);
        ArrayAdapter<CharSequence> adapterPaperSize = ArrayAdapter
                .createFromResource(this, R.array.paperSizeEntries,
                        R.layout.custom_simple_spinner);
        adapterPaperSize
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        paperSizeSpinner.setAdapter(adapterPaperSize);
        paperSizeSpinner.setOnItemSelectedListener(this);

        // 监听确认按钮
        Button btnConfirmOptions = (Button) findViewById(R.id.btnConfirmOptions);
        btnConfirmOptions.setOnClickListener(this);

        // 监听搜索打印机
        Button btnSearchPrinter = (Button) findViewById(R.id.btnSearchPrinter);
        btnSearchPrinter.setOnClickListener(this);

        // 监听是否用户认证
        CompoundButton chcUserAuth = (CompoundButton) findViewById(R.id.chkUserAuth);
        // Listeners are registered before drawData, so its setChecked and setSelection calls can
        // pass through the handlers below.
        chcUserAuth.setOnCheckedChangeListener(this);
        
        // 监听是否逐份打印
        CompoundButton chcCollate = (CompoundButton) findViewById(R.id.chkCollate);
        chcCollate.setOnCheckedChangeListener(this);

        // 绘制数据
        drawData();
    }

    /**
     * 选中选项后需要做的事情
     */
    public void onItemSelected(AdapterView<?> parent, View view, int pos,
            long id) {
        // findViewById with the parent's id returns this same spinner, and the selected item's
        // text becomes the ResourceService value for that spinner.
        Spinner spinner = (Spinner) findViewById(parent.getId());

        switch (parent.getId()) {
        // 打印机下拉列表
            case R.id.dropdownPrinters:
                // Printer names come from printerDropdown entries, so after a selection here
                // currentPrinter names a listed printer.
                ResourceService.getInstance().currentPrinter = spinner
                        .getSelectedItem().toString();
                break;
            // 纸张下拉列表
            case R.id.dropdownPaperSize:
                ResourceService.getInstance().currentPaperSize = spinner
                        .getSelectedItem().toString();
                break;
            // 颜色下拉列表
            case R.id.dropdownColor:
                ResourceService.getInstance().currentColor = spinner
                        .getSelectedItem().toString();
                break;
            // 双面打印下拉列表
            case R.id.dropdownDuplex:
                ResourceService.getInstance().currentDuplex = spinner
                        .getSelectedItem().toString();
                break;
        }

    }

    /**
     * 未选择时清空对应选项
     */
    public void onNothingSelected(AdapterView<?> parent) {
        // Clears the spinner with setSelection(-1) and sets the matching ResourceService value to
        // null; a later submitResource then passes that null to putString for the key.
        Spinner spinner = (Spinner) findViewById(parent.getId());
        spinner.setSelection(-1);

        switch (parent.getId()) {
        // 打印机下拉列表
            case R.id.dropdownPrinters:
                ResourceService.getInstance().currentPrinter = null;
                break;
            // 纸张下拉列表
            case R.id.dropdownPaperSize:
                ResourceService.getInstance().currentPaperSize = null;
                break;
            // 颜色下拉列表
            case R.id.dropdownColor:
                ResourceService.getInstance().currentColor = null;
                break;
            // 双面打印下拉列表
            case R.id.dropdownDuplex:
                ResourceService.getInstance().currentDuplex = null;
                break;
        }
    }
}
