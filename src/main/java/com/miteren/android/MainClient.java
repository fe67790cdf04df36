/*
 * Main menu with four buttons: image printing, document browsing, printer settings and history.
 * Both print buttons first require a known printer, either currentPrinter or an entry in
 * printerDropdown in ResourceService, and show an alert otherwise. Any result that comes back with
 * data under request code 0 or 1 is forwarded as a Uri to CommonViewer. onCreate also initialises
 * ResourceService with the screen size unless it is already initialised.
 */
package com.miteren.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.miteren.android.constant.CommConstant;
import com.miteren.android.service.ResourceService;
import com.miteren.android.util.CommonUtil;

public class MainClient extends Activity implements View.OnClickListener {

    /**
     * 初始化资源
     */
    public void initialResource() {

        // 初始化资源
        if (!ResourceService.getInstance().isInitialed) {
            // Screen width and height in pixels come from the default display and are passed to
            // ResourceService; the isInitialed check skips this when resources are already set up.
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);

            ResourceService.getInstance().initialResource(this, dm.widthPixels, dm.heightPixels);
        }

    }

    // 获取上层返回值和数据
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result without an Intent, such as a screen that finishes without setting one, is
        // ignored; otherwise only its data Uri is copied into a new Intent for CommonViewer.
        if (data != null) {
            Intent i = new Intent();
            i.setData(data.getData());

            // 返回码
            switch (requestCode) {
                // 图片打印
                case 0:
                    // Request code 0 is also used for settings and history, so any data they
                    // return also arrives here; codes other than 0 and 1 are dropped.
                    i.setClass(this, CommonViewer.class);
                    startActivity(i);
                    break;
                // 文档打印
                case 1:
                    i.setClass(this, CommonViewer.class);
                    startActivity(i);
                    break;
            }
        }
    }

    /**
     * 监听点击事件
     */
    public void onClick(View v) {
        Intent intent = null;

        // 点击图片和点击文件判断是否选择了打印机，不是设置打印机
        switch (v.getId()) {
            case R.id.btnImagePrint:
            case R.id.btnTextPrint:
                // Printing is blocked only when currentPrinter is blank and the dropdown is empty.
                // The current Intent is kept in currentJobIntent before the INF0001 alert, and the
                // return skips the launch switch below.
                if (CommonUtil.isBlank(ResourceService.getInstance().currentPrinter)
                        && ResourceService.getInstance().printerDropdown.size() == 0) {
                    ResourceService.getInstance().currentJobIntent = this.getIntent();

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainClient.this);
                    builder.setTitle(getString(R.string.dialogAlert))
                            .setMessage(getString(R.string.INF0001))
                            .setCancelable(false)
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
                break;
        }

        // Reached when the check above passed or when another button was pressed.
        switch (v.getId()) {

            // 图片打印
            case R.id.btnImagePrint:
                // The system content picker returns an openable image Uri to onActivityResult
                // under request code 0.
                intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");

                startActivityForResult(intent, 0);
                break;
            // 文档打印
            case R.id.btnTextPrint:
                intent = new Intent();
                intent.setClass(this, FileSearch.class);
                // Document browsing uses request code 1.
                this.startActivityForResult(intent, 1);
                break;
            // 设置
            case R.id.btnConfiguration:
                intent = new Intent();
                intent.setClass(this, PrinterOptions.class);
                this.startActivityForResult(intent, 0);
                break;
            // 历史记录
            case R.id.btnShowHistoryCode:
                intent = new Intent();
                intent.setClass(this, HistoryCode.class);
                this.startActivityForResult(intent, 0);
                break;
        }
    }

    /** 创建页面 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 添加到列表中
        setContentView(R.layout.main);

        Button btnImagePrint = (Button) findViewById(R.id.btnImagePrint);
        btnImagePrint.setOnClickListener(this);

        Button btnTextPrint = (Button) findViewById(R.id.btnTextPrint);
        btnTextPrint.setOnClickListener(this);

        Button btnConfiguration = (Button) findViewById(R.id.btnConfiguration);
        btnConfiguration.setOnClickListener(this);

        // 历史记录按钮
        Button btnShowHistoryCode = (Button) findViewById(R.id.btnShowHistoryCode);
        btnShowHistoryCode.setOnClickListener(this);

        // 版本号显示
        TextView tvLabel = ((TextView) findViewById(R.id.currentVersion));
        // The label is the currentVersion string, a space, then BS_PRODUCT_VERSION.
        String currentVersion = getString(R.string.currentVersion);
        currentVersion += " ";
        currentVersion += CommConstant.BS_PRODUCT_VERSION;
        tvLabel.setText(currentVersion);

        // 初始化资源
        initialResource();

    }
}
