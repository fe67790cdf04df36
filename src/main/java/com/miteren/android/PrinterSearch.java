/*
 * Lets the user build and pick from a stored list of network printers, either by scanning the
 * phone's Wi-Fi subnet or by querying one host typed in by hand. Scans and host queries run on
 * worker threads. Their outcomes come back to the UI thread either through runOnUiThread or as
 * Message objects, whose arg1 tells MessageHandler to refresh the list (0), open
 * PrinterSearchResult (1) or show a no-printer alert (2). The printer lists and the current choice
 * live in the ResourceService singleton. The name of the tapped row is held in selectedPrinter for
 * the Select and Remove buttons.
 */
package com.miteren.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.miteren.android.adapt.PrinterListAdapt;
import com.miteren.android.constant.CommConstant;
import com.miteren.android.service.HttpService;
import com.miteren.android.service.ResourceService;
import com.miteren.android.util.CommonUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * 打印机搜索画面
 */
public class PrinterSearch extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	/** 进度条 */
	public ProgressDialog pBar;
	/** 消息发送用 */
	private Handler messageHandler;
	/** 保存当前被选中的打印机名称 */
	private String selectedPrinter;
	
	/**
	 * Binds the saved-printer list to its adapter once, from onCreate. Later changes only call
	 * notifyDataSetChanged on this same adapter, which MessageHandler case 0 gets back by casting
	 * getAdapter().
	 */
	private void drawPrinterList() {
		ListView listPrinter = (ListView) findViewById(R.id.listPrinter);
		
		/* 绘制列表内容 */
		listPrinter.setAdapter(new PrinterListAdapt(PrinterSearch.this));
		// Keeps focus on the list rather than on views inside the rows, so row taps reach
		// onItemClick.
		listPrinter.setItemsCanFocus(false);
		listPrinter.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listPrinter.setOnItemClickListener(this);
	}
	
	
	/**
	 * 打印机搜索功能
	 */
	private void fetchPrinterInfo() {
		/* 在新线程内检索网络中的打印机 */
		new Thread() {
			// Runs off the UI thread because the scan may block. An exception ends the scan early,
			// but pBar is still cancelled and a result message is still sent. The outcome is
			// decided only by whether searchResultList has entries.
			public void run() {
				/* 搜索范围设定 */
				try {
					/* 获取手机的网络地址 */
					WifiManager wifiManager =
						(WifiManager) PrinterSearch.this.getSystemService(Context.WIFI_SERVICE); 
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					int ipAddress = wifiInfo.getIpAddress();
					
					/* 把IP地址转化为IPv4格式 */
					byte[] address = new byte[4];
					// getIpAddress holds the first octet in the low byte, so the bytes are taken
					// from low to high. For example, 0x0101A8C0 gives C0, A8, 01, 01, which is
					// 192.168.1.1. With no Wi-Fi connection the value is 0 and the address becomes
					// 0.0.0.0.
					address[0] = (byte) (ipAddress & 0xFF);
					address[1] = (byte) (ipAddress >> 8 & 0xFF);
					address[2] = (byte) (ipAddress >> 16 & 0xFF);
					address[3] = (byte) (ipAddress >> 24 & 0xFF);
					InetAddress inetAddress = InetAddress.getByAddress(address);
					
					/* 获取IP的网段信息 */
					String ipHeader = CommonUtil.fetchIPAddressHeader(inetAddress.toString());
					
					/* 检索打印机 */
					HttpService.getInstance().scanPrinterList(ipHeader);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				pBar.cancel();
				
				// A non-empty result list opens the results screen through case 1; an empty one
				// shows the no-printer alert through case 2.
				if (ResourceService.getInstance().searchResultList.size() > 0) {
					/* 跳转到搜索结果画面 */
					Message message = Message.obtain();
					message.arg1 = 1;
					messageHandler.sendMessage(message);
				} else {
					/* 提示没有搜索到打印机 */
					Message message = Message.obtain();
					message.arg1 = 2;
					messageHandler.sendMessage(message);
				}
			}
			
		}.start();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Refreshes the saved-printer list whenever a started activity returns, whatever the
		// request or result code, so changes made on the results screen appear here.
		Message message = Message.obtain();
		message.arg1 = 0;
		messageHandler.sendMessage(message);
	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		// Shows the spinner before starting the worker thread, which later cancels this same pBar
		// field.
		case R.id.btnSearch:
			/* 显示进度条 */
			pBar = new ProgressDialog(PrinterSearch.this);
			pBar.setMessage(getString(R.string.INF0011));
			pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pBar.show();
			
			/* 在新线程内检索网络中的打印机 */
			fetchPrinterInfo();
			
			break;
		case R.id.btnManuallyAdd:
			LayoutInflater layoutInflater = getLayoutInflater();
			final View layout = layoutInflater.inflate(R.layout.dialog_printer,
					(ViewGroup) findViewById(R.id.dialog_printer));
			new AlertDialog.Builder(PrinterSearch.this)
			.setTitle(getString(R.string.AddPrinter))
			.setView(layout)
			.setPositiveButton(getString(R.string.btnConfirm), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Both fields are read before the dialog is dismissed. An empty host name then
					// closes the dialog without doing anything else.
					final String host = ((EditText)layout.findViewById(R.id.targetHostName)).getText().toString();
					String portText = ((EditText)layout.findViewById(R.id.targetPort)).getText().toString();
					dialog.dismiss();
					
					if (host.compareTo("") != 0) {
						final List<String> printerList = new ArrayList<String>();
						
						int port = 0;
						try {
							port = Integer.parseInt(portText);
						} catch (Exception e) {
							// ignore
						}
						
						if(port == 0) {
							port = CommConstant.PRINTER_SCAN_PORT;
							portText = String.valueOf(port);
						}
						
						final String hostName = host + ":" + portText;
						
						// Copied into a final local so the anonymous thread can capture it.
						final int serverPort = port;
						new Thread() {
							@Override
							public void run() {
								/* 获取服务器所挂载的打印机 */
								final int errorCode = HttpService.getInstance().fetchServerPrinter(host, serverPort, printerList);
						
								// Asked on this worker thread, the answer is shown on the UI thread
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// errorCode 0 means printerList was filled with the host's
										// printers. Code 2 shows the no-printer message, and every
										// other nonzero code shows the host-error message.
										if(errorCode == 0) {
											final CharSequence[] items = printerList.toArray(new CharSequence[printerList.size()]);
							
											/* 弹出打印机列表提示信息 */
											new AlertDialog.Builder(PrinterSearch.this)
											.setTitle(getString(R.string.titleChooseDevice))
											.setItems(items, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													// which is the index of the tapped row, and it
													// matches printerList because items was built from
													// that list in the same order. The printer is stored
													// under "host:port" and the list is refreshed
													// through case 0.
													String printerName = printerList.get(which);
													ResourceService.getInstance().addPrinter(hostName, printerName);
									
													/* 更新画面上的列表 */
													Message message = Message.obtain();
													message.arg1 = 0;
													messageHandler.sendMessage(message);
												}
											})
											.setNegativeButton(getString(R.string.btnCancel), new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();								
												}
											})
											.show();
										} else {
											String tip;
							
											if(errorCode == 2) {
												tip = getString(R.string.info_noprinter);
											} else {
												tip = getString(R.string.info_hosterr);
											}
							
											AlertDialog.Builder builder = new AlertDialog.Builder(PrinterSearch.this)
											.setTitle(getString(R.string.dialogInfo))
											.setMessage(tip)
											.setCancelable(false)
											.setPositiveButton(R.string.btnConfirm, new DialogInterface.OnClickListener() {
								
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
												}
											});
											builder.show();
										}
									}
								});
							}
						}.start();
					}
				}
			})
			.setNegativeButton(getString(R.string.btnCancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.show();
			break;
		case R.id.btnManuallySelect:
			/* 选择 */
			if (selectedPrinter != null && selectedPrinter.length() > 0) {
				// Only a non-empty selection is stored as the current printer and closes this
				// screen; otherwise the button does nothing.
				ResourceService.getInstance().currentPrinter = selectedPrinter;
				this.finish();
			}
			break;
		case R.id.btnManuallyRemove:
			/* 在存储的打印机列表中移除当前选中的打印机 */
	    	ResourceService.getInstance().removePrinter(selectedPrinter);
	    	// After the removal, removePrinterSelect runs and the list is refreshed through case
	    	// 0. selectedPrinter is then cleared, so Select and Remove need a fresh row tap.
	    	ResourceService.getInstance().removePrinterSelect();
	    	Message message = Message.obtain();
			message.arg1 = 0;
			messageHandler.sendMessage(message);
			selectedPrinter = null;
			break;
		default:
			break;
		}
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// messageHandler is created here, before any button can start work that posts to it.
		setContentView(R.layout.printer_search);
		
		/* 消息处理类的实例化 */
		messageHandler = new MessageHandler();
		
		/* 给按钮添加事件监听 */
		((Button)findViewById(R.id.btnSearch)).setOnClickListener(this);
		((Button)findViewById(R.id.btnManuallyAdd)).setOnClickListener(this);
		((Button)findViewById(R.id.btnManuallyRemove)).setOnClickListener(this);
		((Button)findViewById(R.id.btnManuallySelect)).setOnClickListener(this);
		
		/* 打印机列表显示 */
		drawPrinterList();
	}
	
	/**
	 * Built in onCreate on the UI thread, so it handles each message there whichever thread sent
	 * it. Only arg1 is read.
	 */
	class MessageHandler extends Handler {
		
		public MessageHandler() {
			
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.arg1) {
			case 0: {
				/* 更新列表 */
				ListView listPrinter = (ListView) findViewById(R.id.listPrinter);
				PrinterListAdapt adapter = (PrinterListAdapt) listPrinter.getAdapter();
				adapter.notifyDataSetChanged();
				break;
			}
			case 1: {
				/* 跳转到搜索结果画面 */
				Intent intent = new Intent();
				intent.setClass(PrinterSearch.this, PrinterSearchResult.class);
				startActivityForResult(intent, 0);
				break;
			}
			case 2: {
				/* 提示没有搜索到打印机 */
				AlertDialog.Builder builder = new AlertDialog.Builder(PrinterSearch.this)
					.setTitle(getString(R.string.dialogAlert))
					.setMessage(getString(R.string.INF0012))
					.setCancelable(false)
					.setPositiveButton(R.string.btnConfirm, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
				builder.show();
				break;
			}
			default:
				break;
			}
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Marks the row in ResourceService by its position and keeps the row's displayed name,
		// trimmed, for Select and Remove. The row view's tag must be a PrinterListItem.
		ResourceService.getInstance().selectPrinter(position);
		
		PrinterListAdapt.PrinterListItem item_view = (PrinterListAdapt.PrinterListItem) view.getTag();
		selectedPrinter = item_view.printerName.getText().toString().trim();
	}
}
