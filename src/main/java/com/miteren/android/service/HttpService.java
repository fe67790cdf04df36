/*
 * Talks HTTP to a print server's /mobileproxy endpoints: a license check, document upload, page
 * preview, print request, job notification, login and printer discovery. Each request method
 * builds its own DefaultHttpClient with connect and read timeouts and shuts its connection manager
 * down in finally, so no connection outlives a call. The current printer, print settings, user
 * name and screen size are read from the ResourceService singleton rather than passed in. Failures
 * are mostly caught inside, and the methods print the stack trace and return null, an empty
 * string, false, a status code or a localized message instead of throwing.
 */
package com.miteren.android.service;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.miteren.android.R;
import com.miteren.android.constant.CommConstant;
import com.miteren.android.obj.Job;
import com.miteren.android.obj.Printer;
import com.miteren.android.util.CommonUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HttpService {

	/**
	 * Created on the first getInstance call and reused afterwards; it is the class's only field,
	 * so the service keeps no other state between requests.
	 */
	private static HttpService instance = null;
	
	public static HttpService getInstance(){
		if(instance == null){
			instance = new HttpService();
		}
		return instance;
	}
	
	public void cancelPrinting(Context context, Printer printer){
		
	}
	
	/**
	 * Check Server First
	 * @param context
	 * @param printer
	 * @param job
	 * @return
	 */
	public boolean checkServerFirst(Context context, Printer printer, Job job, StringBuffer error){
		// Waits 10 s to connect and 30 s for data.
		BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 10 * 1000);
        HttpConnectionParams.setSoTimeout(httpParams, 30 * 1000);
        DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
        try {
        	HttpGet tmpHttpGet = new HttpGet(printer.getCheckLicense());
			// BasicResponseHandler throws for a status of 300 or more, which lands in the catch
			// and appends INF0003.
			String response = httpclient.execute(tmpHttpGet, new BasicResponseHandler());
			// Turns the text back into ISO-8859-1 bytes and decodes them as UTF-8; when the
			// handler read a UTF-8 body with its ISO-8859-1 default, this recovers the original
			// characters.
			response = new String(response.getBytes("ISO-8859-1"), "utf-8");
			String status = CommonUtil.getResultTag(response, "mobile_print");
			// Only a mobile_print tag of YES, in any case, passes; any other value appends ERR0004
			// and falls through to return false.
			if (status.equalsIgnoreCase("YES")){
				String limitSize = CommonUtil.getResultTag(response, "web_upload_limit_size");
				// web_upload_limit_size counts megabytes: a limit of 5 allows 5 * 1048576 =
				// 5242880 bytes, so a stream reporting more available bytes fails with ERR0008
				// formatted with the limit. A limit that is not a number throws and ends as
				// INF0003.
				if(job.getInStream().available() > (1024 * 1024) * Integer.parseInt(limitSize)){
					error.append(String.format(context.getString(R.string.ERR0008), limitSize));
					return false;
				}
				return true;
			}else{
				error.append(context.getString(R.string.ERR0004));
			}
		} catch (Exception e) {
			e.printStackTrace();
			error.append(context.getString(R.string.INF0003));
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return false;
	}
	
	/**
	 * doPreview
	 * @param context
	 * @param printer
	 * @param job
	 * @param pageIndex
	 * @return
	 */
	public byte[] doPreview(Context context, Printer printer, Job job, int pageIndex) throws IOException{
		BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 10 * 1000);
        // Read timeout is 30 * 60 * 1000 ms, 30 minutes, against 10 s to connect.
        HttpConnectionParams.setSoTimeout(httpParams, 30 * 60 * 1000);
        DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
        try {
			String url = printer.getPreviewUrl();
			url += ("?job_id=" + job.getJobId());
			url += "&page=" + pageIndex;
			// Asks for a page sized to the screen less margins: a 720 x 1280 screen requests 710 x
			// 1220.
			url += "&preview_width=" + (ResourceService.getInstance().screenWidth - 10);
			url += "&preview_height=" + (ResourceService.getInstance().screenHeight - 60);
			HttpGet tmpHttpGet = new HttpGet(url);
			HttpResponse response = httpclient.execute(tmpHttpGet);
			// The page count comes in a PageCount header and is stored in ResourceService before
			// the body is read; without that header getFirstHeader returns null, and the resulting
			// exception is caught and ends in null.
			String pagecount = response.getFirstHeader("PageCount").getValue();
			ResourceService.getInstance().setPageCount(pagecount);
			// A count of 0 means no image: the body is parsed for a message, which is shown in a
			// dialog only when not blank, and null is returned either way.
			if ("0".equals(pagecount)){
				String msg = CommonUtil.fetchResultMsg(context, EntityUtils.toString(response.getEntity()));
				if(!CommonUtil.isBlank(msg)){
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(context.getString(R.string.dialogInfo))
					.setMessage(msg)
					.setCancelable(false)
					.setPositiveButton(R.string.btnConfirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					builder.show();
				}
				return null;
			}else{
				// Otherwise the whole body is returned as the page image bytes.
				return EntityUtils.toByteArray(response.getEntity());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return null;
	}
	
	/**
	 * doPrinting
	 * @param context
	 * @param printer
	 * @param job
	 * @return
	 */
	public String doPrinting(Context context, Printer printer, Job job) throws IOException{
		BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 10 * 1000);
        HttpConnectionParams.setSoTimeout(httpParams, 30 * 60 * 1000);
        DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
        String result = "";
        // Host Name
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE); 
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        try {
        	// getIpAddress packs the address with the first octet in the lowest byte, so the masks
        	// and shifts rebuild the four octets in order before the reverse lookup.
        	int address = wifiInfo.getIpAddress();
        	String hostName = "";
			try {
				// getHostName does a reverse lookup and gives back the address text when no name
				// resolves; an UnknownHostException leaves hostName unchanged.
				hostName = InetAddress.getByAddress( 
						new byte[] {  
								(byte)(address & 0xFF), 
								(byte)(address >> 8 & 0xFF), 
								(byte)(address >> 16 & 0xFF), 
								(byte)(address >> 24 & 0xFF) 
						}).getHostName(); 
			} catch (UnknownHostException e) {
				
			}
			// Keeps only the first label, so a name like printhost.local is sent as printhost; an
			// index above 0 is required, so a leading dot does not cut the name to nothing.
			if(hostName.indexOf(".") > 0){
				hostName = hostName.substring(0, hostName.indexOf("."));
			}
			
			String url = printer.getPrintingUrl();
			url += ("?job_id=" + job.getJobId());
			// URLEncoder turns spaces into +, which is rewritten to %20 for the printer name only;
			// user_name and host_name keep the + form.
			url += ("&printer=" + URLEncoder.encode(ResourceService.getInstance().currentPrinter).replace("+", "%20"));
			url += ("&copy=" + ResourceService.getInstance().currentCopy);
			// orientation
	        if(ResourceService.getInstance().currentOrientation.equals(context.getString(R.string.attLandscape))){
	        	url += "&orientation=Landscape";
	        }else{
	        	url += "&orientation=Portrait";
	        }
	        // color
	        if(ResourceService.getInstance().currentColor.equals(context.getString(R.string.attColor))){
	        	url += "&color=Color";
	        }else{
	        	url += "&color=Mono";
	        }
	        // Without user authentication set to YES, the request adds is_extraction_code=1.
	        if(!ResourceService.getInstance().userAuth.equals("YES"))url += "&is_extraction_code=1";
	        url += ("&papersize=" + ResourceService.getInstance().currentPaperSize);
	        url += ("&user_name=" + URLEncoder.encode(ResourceService.getInstance().userName));
	        // duplex
	        String document_duplex = "1"; // simplex
	        if(ResourceService.getInstance().currentDuplex.equals(context.getString(R.string.attLongEdge))){
	        	document_duplex = "3";
	        }else if(ResourceService.getInstance().currentDuplex.equals(context.getString(R.string.attShortEdge))){
	        	document_duplex = "2";
	        }
	        url += ("&document_duplex=" + document_duplex);
	        url += ("&collation=" + ResourceService.getInstance().currentCollate);
	        // mac_address and process_name are sent with no value.
	        url += "&mac_address=";
	        url += ("&host_name=" + URLEncoder.encode(hostName));
	        url += "&process_name=";
	        HttpGet tmpHttpGet = new HttpGet(url);
	        // The reply body is returned as text; after any exception result stays at its initial
	        // value.
	        result = httpclient.execute(tmpHttpGet, new BasicResponseHandler());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return result;
	}
	
	/**
	 * do Upload
	 * @param context
	 * @param printer
	 * @param job
	 * @return
	 */
	public String doUpload(Context context, Printer printer, Job job) throws IOException{
		// Stays null if any step throws, since the exception is caught and only printed.
		String result = null;
		BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 10 * 1000);
        HttpConnectionParams.setSoTimeout(httpParams, 30 * 60 * 1000);
        DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
        HttpPost httppost = new HttpPost(printer.getUploadUrl());
        try{
	        // Multipart form: printer, copies, orientation, color, the optional
	        // is_extraction_code, paper size and user name as text parts, then the document as the
	        // data part.
	        MultipartEntity entity = new MultipartEntity();
	        StringBody printServer = new StringBody(ResourceService.getInstance().currentPrinter);
	        entity.addPart("print_printer", printServer);
	        StringBody printCopy = new StringBody(String.valueOf(ResourceService.getInstance().currentCopy));
	        entity.addPart("print_copy", printCopy);
	        // orientation
	        if(ResourceService.getInstance().currentOrientation.equals(context.getString(R.string.attLandscape))){
	        	StringBody orientationStr = new StringBody("Landscape");
	        	entity.addPart("print_orientation", orientationStr);
	        }else{
	        	StringBody orientationStr = new StringBody("Portrait");
	        	entity.addPart("print_orientation", orientationStr);
	        }
	        // color
	        if(ResourceService.getInstance().currentColor.equals(context.getString(R.string.attColor))){
	        	StringBody colorStr = new StringBody("Color");
	        	entity.addPart("print_color", colorStr);
	        }else{
	        	StringBody colorStr = new StringBody("Mono");
	        	entity.addPart("print_color", colorStr);
	        }
	        if(!ResourceService.getInstance().userAuth.equals("YES")){
	        	StringBody is_extraction_code = new StringBody("1");
	        	entity.addPart("is_extraction_code", is_extraction_code);
	        }
	        StringBody papersizeStr = new StringBody(ResourceService.getInstance().currentPaperSize);
	        entity.addPart("print_papersize", papersizeStr);
	        StringBody userNameStr = new StringBody(ResourceService.getInstance().userName);
	        entity.addPart("user_name", userNameStr);
	        // compress file data, falling back to the raw stream if zipping fails
	        if(ResourceService.getInstance().isCompress){
	        	byte[] fileBytes = CommonUtil.zipStream(job.getInStream());
	        	// A null from zipStream makes the upload fall back to the job stream under its
	        	// original file name.
	        	if(fileBytes == null){
	        		InputStreamBody inputStreamBody = new InputStreamBody(job.getInStream(), job.getFileName());
	        		entity.addPart("data", inputStreamBody);
	        	}else{
	        		String zipFile = CommonUtil.convertToZipName(CommonUtil.decodeBase64(job.getFileName()));
	        		ByteArrayBody byteArrayBody = new ByteArrayBody(fileBytes,CommonUtil.encodeBase64(zipFile));
	        		entity.addPart("data", byteArrayBody);
	        	}
	        }else{
	        	InputStreamBody inputStreamBody = new InputStreamBody(job.getInStream(), job.getFileName());
	        	entity.addPart("data", inputStreamBody);
	        }
	        httppost.setEntity(entity);
	        HttpResponse response = httpclient.execute(httppost);
	        result = EntityUtils.toString(response.getEntity());
        }catch(Exception e) {
        	e.printStackTrace();
        }finally {
        	httpclient.getConnectionManager().shutdown();
        }
        return result;
	}
	
	/**
	 * fetch printer list from server
	 * @param ipAddress
	 * @param port
	 * @param lst
	 * @return 0 if printers were found, 1 on connection failure, 2 if none were found
	 */
	public int fetchServerPrinter(String ipAddress, int port, List lst){
		// Http connection
		String url = "http://" + ipAddress + ":" + port + "/mobileproxy/printers";
        // One-second connect and read timeouts keep discovery short when a host does not answer.
        BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 1 * 1000);
        HttpConnectionParams.setSoTimeout(httpParams, 1 * 1000);
        DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
		
		String response = "";
		try {
			HttpGet tmpHttpGet = new HttpGet(url);
			response = httpclient.execute(tmpHttpGet, new BasicResponseHandler());
			response = new String(response.getBytes("ISO-8859-1"), "utf-8");
		} catch (Exception e) {
			// Any request failure, including a status of 300 or more, returns 1 before any
			// parsing.
			return 1;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		// Parse XML
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				// Makes the parser reject any DOCTYPE and leave entity references unexpanded; a
				// parser lacking the feature throws, and that is ignored.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(new ByteArrayInputStream(response.getBytes()));
			// Root Tag
			Element roots = document.getDocumentElement();
			
			// Every printer element at any depth is read: the text of its printer_name child is
			// Base64-decoded and added to lst, while site_id is not used.
			NodeList printerNodes = roots.getElementsByTagName("printer");
			for(int i = 0; i < printerNodes.getLength(); ++i){
				// A failure on one printer, such as a printer_name with no text child, skips only
				// that entry.
				try {
					// <printer>
					Element printerElement = (Element) printerNodes.item(i);
					NodeList nodeData = printerElement.getChildNodes();
					String printerName = "";
					for (int j = 0; j < nodeData.getLength(); j++) {
						Node node = nodeData.item(j);
	   					if (node.getNodeType() == Node.ELEMENT_NODE) {
	   						if("printer_name".equalsIgnoreCase(node.getNodeName())){
	   							printerName = node.getFirstChild().getNodeValue();
	   						}
	   						if("site_id".equalsIgnoreCase(node.getNodeName())){

	   						}
	   					}   				
	   				}
					lst.add(CommonUtil.decodeBase64(printerName));
				} catch (Exception e) {

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Only lst's final size counts, so entries the caller put in lst beforehand also give 0.
		if(lst.size() > 0) return 0;
		return 2;
	}
	
	/**
	 * scan printer list from IP
	 * @param ipAddress
	 */
	public void scanPrinterList(String ipAddress){
		// Previous search results are cleared before the new scan.
		if(ResourceService.getInstance().searchResultList != null){
			ResourceService.getInstance().searchResultList.clear();
		}
		List<String> tmpIpList = new ArrayList<String>();
		// ipAddress is used as a prefix with each host number 1 to 254 appended directly, so it
		// must end with the separator. Hosts are probed one by one with a 100 ms connect timeout,
		// so a subnet where no host answers takes about 254 * 100 ms = 25.4 s.
		for(int i = 1; i < 255; i++){
			String tmpIpAddress = ipAddress + String.valueOf(i);
			// try-with-resources closes each probe socket; hosts that refuse or time out are
			// skipped.
			try(Socket tmpSocket = new Socket()){
				tmpSocket.connect(new InetSocketAddress(tmpIpAddress, CommConstant.PRINTER_SCAN_PORT), 100);
				tmpIpList.add(tmpIpAddress);
			}catch(Exception e){
				
			}
		}
		// Only hosts that accepted the connection are asked for printers, over HTTP on the same
		// port; the boolean result is ignored.
		for(String ip : tmpIpList){
			fetchPrinterList(ip, CommConstant.PRINTER_SCAN_PORT);
		}
	}
	
	/**
	 * get print notify
	 * @param context
	 * @param printer
	 * @param job
	 * @return
	 */
	public String getPrintNotify(Context context, Printer printer, Job job){
		BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 10 * 1000);
        HttpConnectionParams.setSoTimeout(httpParams, 30 * 1000);
        DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
        try {
        	// Returns the raw server reply for the job, or the INF0003 message on failure, so
        	// callers get text in both cases.
        	String url = printer.getNotifyUrl() + "?job_id=" + job.getJobId();
        	System.out.print(url);
        	HttpGet tmpHttpGet = new HttpGet(url);
        	String response = httpclient.execute(tmpHttpGet, new BasicResponseHandler());
			response = new String(response.getBytes("ISO-8859-1"), "utf-8");
			return response;
		} catch (Exception e) {
			e.printStackTrace();
			return context.getString(R.string.INF0003);
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Login
	 * @param context
	 * @param printer
	 * @param userName
	 * @param password
	 * @return
	 */
	public String login(Context context, Printer printer, String userName, String password){
		BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 10 * 1000);
        HttpConnectionParams.setSoTimeout(httpParams, 30 * 1000);
        DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
        try {
        	// User name and password go URL-encoded in the query string, and the language is fixed
        	// at ZH-CN.
        	String url = printer.getLoginUrl() + "?user_name=" + URLEncoder.encode(userName);
        	url += "&password=" + URLEncoder.encode(password);
        	url += "&language=ZH-CN";
        	HttpGet tmpHttpGet = new HttpGet(url);
        	String response = httpclient.execute(tmpHttpGet, new BasicResponseHandler());
			response = new String(response.getBytes("ISO-8859-1"), "utf-8");
			// The decoded reply is returned as is; a failure returns the INF0003 message.
			return response;
		} catch (Exception e) {
			e.printStackTrace();
			return context.getString(R.string.INF0003);
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * fetch Printer List
	 * @param ipAddress
	 * @param port
	 */
	private boolean fetchPrinterList(String ipAddress, int port){
		// Http connection
		String url = "http://" + ipAddress + ":" + port + "/mobileproxy/printers";
        BasicHttpParams httpParams = new BasicHttpParams();
        // One-second connect and read timeouts, as in fetchServerPrinter.
        HttpConnectionParams.setConnectionTimeout(httpParams, 1 * 1000);
        HttpConnectionParams.setSoTimeout(httpParams, 1 * 1000);
        DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
		String response = "";
		try {
			HttpGet tmpHttpGet = new HttpGet(url);
			response = httpclient.execute(tmpHttpGet, new BasicResponseHandler());
			response = new String(response.getBytes("ISO-8859-1"), "utf-8");
			// The reply XML is handed to ResourceService with ipAddress:port as the host text.
			ResourceService.getInstance().addPrinterByXML(ipAddress + ":" + port, response);
		} catch (Exception e) {
			// Returns false when the request or the add throws, true otherwise.
			return false;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return true;
	}
}
