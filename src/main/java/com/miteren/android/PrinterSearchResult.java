/*
 * Shows the printers found by a scan as a checkable list and lets the user tick rows, tick or
 * clear all of them, and confirm. Each change goes straight to the ResourceService singleton, and
 * the adapter is told to redraw. Confirm calls confirmResultItem and finishes, returning to
 * PrinterSearch, whose onActivityResult then refreshes its own list.
 */
package com.miteren.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.miteren.android.adapt.PrinterListResultAdapt;
import com.miteren.android.service.ResourceService;

/**
 * 搜索结果画面
 */
public class PrinterSearchResult extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	private void drawPrinterList() {
		/* 搜索结果列表显示 */
		ListView listPrinterResult = (ListView) findViewById(R.id.listPrinterResult);
		listPrinterResult.setAdapter(new PrinterListResultAdapt(PrinterSearchResult.this));
		listPrinterResult.setItemsCanFocus(false);
		listPrinterResult.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listPrinterResult.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		ListView listPrinterResult = (ListView) findViewById(R.id.listPrinterResult);
		PrinterListResultAdapt adapter = (PrinterListResultAdapt) listPrinterResult.getAdapter();
		/* 事件处理 */
		switch (v.getId()) {
		// Select all and clear all change only the state held in ResourceService, so
		// notifyDataSetChanged is needed for the check boxes to redraw.
		case R.id.btnResultSelAll:
			/* 选择所有打印机 */
			ResourceService.getInstance().selectAllResultItem();
			adapter.notifyDataSetChanged();
			break;
		case R.id.btnResultClrAll:
			/* 清除所有选择 */
			ResourceService.getInstance().clearAllResultItem();
			adapter.notifyDataSetChanged();
			break;
		case R.id.btnResultConfirm:
			/* 确认返回 */
			ResourceService.getInstance().confirmResultItem();
			this.finish();
			break;
		default:
			break;
		}
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.printer_search_result);

		/* 给按钮添加事件监听 */
		((Button)findViewById(R.id.btnResultSelAll)).setOnClickListener(this);
		((Button)findViewById(R.id.btnResultClrAll)).setOnClickListener(this);
		((Button)findViewById(R.id.btnResultConfirm)).setOnClickListener(this);
		
		/* 搜索结果列表显示 */
		drawPrinterList();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		PrinterListResultAdapt.SearchResultListItem item_view = (PrinterListResultAdapt.SearchResultListItem) view.getTag();
		// The check box on the row view is toggled first, and its new state is then written to
		// ResourceService for that position, which keeps the two in step. The tag must be a
		// SearchResultListItem.
		item_view.selection.toggle();
		
		ResourceService.getInstance().selectResultItem(position, item_view.selection.isChecked());
	}
}
