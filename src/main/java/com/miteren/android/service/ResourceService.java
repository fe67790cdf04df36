/*
 * Holds the app's shared print state in one lazily created instance: saved print defaults, login
 * details, the known printers with a parallel list of their names for a dropdown, printer search
 * results, and a release-code history. initialResource loads all of this from shared preferences
 * and sets isInitialed, and callers then read and change the public fields directly. Printers join
 * the known list either from the stored "name;host|..." string or from search results.
 * addPrinterByXML fills searchResultList, callers mark items selected, and confirmResultItem
 * copies the selected ones in and empties the results. getStrPrinterList writes the known list
 * back in the same string form.
 */
package com.miteren.android.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.miteren.android.R;
import com.miteren.android.constant.CommConstant;
import com.miteren.android.obj.Job;
import com.miteren.android.obj.Printer;
import com.miteren.android.util.CommonUtil;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ResourceService {
	
	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	private static ResourceService instance = null; 

	/**
	 * Holds the trimmed names of printerList entries in the same order, because addPrinter appends
	 * to both lists together and removePrinter removes from both, so an index into one list also
	 * indexes the other.
	 */
	public List<String> printerDropdown = new ArrayList<String>();
	public List<Printer> printerList = new ArrayList<Printer>();
	public List<Printer> searchResultList = new ArrayList<Printer>();
	public String userName;
	public String password;
	public String currentPrinter;
	public String currentColor = "Mono";
	public String currentDuplex = "";
	public int currentCopy = 1;
	public String currentOrientation = "";
	public String currentPaperSize = "A4";
	public String userAuth = "YES";
	public boolean isInitialed = false;
	public boolean isLogin = false;
	public boolean isCompress = false;
	public int currentPage = 1;
	public int totalPage = 1;
	public String limitFileSize = "10";
	public String historyCodes = "";
	public int screenWidth;
	public int screenHeight;
    public String currentCollate = "0";
    public Job currentJob;
    public Intent currentJobIntent;
	
	public static ResourceService getInstance(){
		if(instance== null){
			instance = new ResourceService();
		}
		return instance;
	}
	
	/**
	 * Gives the dropdown index of currentPrinter, or -1 when it is blank or not listed; through
	 * the parallel order, that index also fits printerList and selectPrinter.
	 */
	public int getCurrentPrinterPosition(){
		if(CommonUtil.isBlank(currentPrinter)){
			return -1;
		}else{
			for(int i = 0; i < printerDropdown.size(); i++){
				if(currentPrinter.equals(printerDropdown.get(i))){
					return i;
				}
			}
			return -1;
		}
	}
	
	/**
	 * A blank colour gives 0, the first entry; otherwise the result is the index of an exact,
	 * case-sensitive match in the colour array, or -1.
	 */
	public int getCurrentColorPosition(Context context){
		if(CommonUtil.isBlank(currentColor)){
			return 0;
		}else{
			String[] colors =  context.getResources().getStringArray(R.array.colorEntries);
			for(int i = 0 ; i < colors.length ; i++){
				if( currentColor.equals(colors[i])){
					return i;
				}
			}
			return -1;
		}
	}

	/**
	 * Same scheme as the colour lookup: a blank value gives 0, no match gives -1.
	 */
	public int getCurrentDuplexPosition(Context context){
		if(CommonUtil.isBlank(currentDuplex)){
			return 0;
		}else{
			String[] duplexs =  context.getResources().getStringArray(R.array.duplexEntries);
			for(int i = 0 ; i < duplexs.length ; i++){
				if( currentDuplex.equals(duplexs[i])){
					return i;
				}
			}
			return -1;
		}
	}

	/**
	 * Same scheme as the colour lookup: a blank value gives 0, no match gives -1.
	 */
	public int getCurrentOrientationPosition(Context context){
		if(CommonUtil.isBlank(currentOrientation)){
			return 0;
		}else{
			String[] orientations =  context.getResources().getStringArray(R.array.orientationEntries);
			for(int i = 0 ; i < orientations.length ; i++){
				if( currentOrientation.equals(orientations[i])){
					return i;
				}
			}
			return -1;
		}
	}

	public int getCurrentPaperSizePosition(Context context){
		if(CommonUtil.isBlank(currentPaperSize)){
			// Unlike the other lookups, a blank paper size maps to the second array entry, not the
			// first.
			return 1;
		}else{
			String[] paperSize =  context.getResources().getStringArray(R.array.paperSizeEntries);
			for(int i = 0 ; i < paperSize.length ; i++){
				if( currentPaperSize.equals(paperSize[i])){
					return i;
				}
			}
			return -1;
		}
	}
	/**
	 * Matches by exact name against printerList and returns the shared object itself, or null when
	 * the name is blank or absent.
	 */
	public Printer getCurrentPrinter(){
		if(CommonUtil.isBlank(currentPrinter)){
			return null;
		}else{
			for(int i = 0; i < printerList.size(); i++){
				if(currentPrinter.equals(printerList.get(i).printerName)){
					return printerList.get(i);
				}
			}
			return null;
		}
	}


	/**
	 * Unlike addPrinter, there is no duplicate check here; a blank host or name is dropped without
	 * notice.
	 */
	private void addSearchResultPrinter(String host, String printerName){
		if(!CommonUtil.isBlank(host) && !CommonUtil.isBlank(printerName)){
				Printer printerObj = new Printer();
				printerObj.hostName = host.trim();
				printerObj.printerName = printerName.trim();
				this.searchResultList.add(printerObj);
		}		
	}

	/**
	 * Both fields are stored trimmed, and the printer goes into printerList and printerDropdown
	 * together so the two lists stay aligned.
	 */
	public void addPrinter(String host, String printerName){
		// Duplicates are checked by the trimmed name against trimmed dropdown entries, so " P1"
		// is a duplicate of "P1".
		if(!CommonUtil.isBlank(host) && !CommonUtil.isBlank(printerName) && !this.printerDropdown.contains(printerName.trim())){
				Printer printerObj = new Printer();
				printerObj.hostName = host.trim();
				printerObj.printerName = printerName.trim();
				this.printerList.add(printerObj);
				this.printerDropdown.add(printerName.trim());
		}		
	}
	
	// Entries are "printerName;host", separated by "|"
	protected void assemblyPrinterList(String strPrinterList){
		
		if(!CommonUtil.isBlank(strPrinterList)){
			// The pipe is escaped because split takes a regular expression.
			String[] strList = strPrinterList.split("\\|");
			for(int i = 0; i < strList.length; i++){
				if(strList[i].indexOf(";") > 0){
					int iPos = strList[i].indexOf(";");
					String printerName = strList[i].substring(0, iPos);
					addPrinter(strList[i].substring(iPos+1), printerName);
				}
			}
		}
	}
	
	public void removePrinter(String printerName){
		if(printerName == null || printerName.trim().length() == 0) return;
		// List.remove(Object) drops only the first equal name; addPrinter keeps names unique.
		this.printerDropdown.remove(printerName.trim());
		if(printerName.trim().equalsIgnoreCase(this.currentPrinter)){
			this.currentPrinter = null;
		}
		for(int i = 0; i < this.printerList.size(); i++){
			// Matching here uses the trimmed name, as the dropdown removal does, and is
			// case-sensitive, unlike the currentPrinter check above.
			if(printerName.trim().equals(this.printerList.get(i).printerName)){
				// Counting back after a removal checks the element that shifts into slot i.
				this.printerList.remove(i--);
			}
		}
	}

	/**
	 * Each entry is prefixed with "|" and the leading one is cut at the end: printers P1/h1 and
	 * P2/h2 give "|P1;h1|P2;h2", which becomes "P1;h1|P2;h2". An empty list yields "".
	 */
	public String getStrPrinterList(){
		String result = "";
		for(int i = 0; i < this.printerList.size(); i++){
				Printer printer = this.printerList.get(i);	
				result = result + "|" + printer.printerName + ";" + printer.hostName;
		}
		return result.length() > 1 ? result.substring(1) : result;
	}
	
	public void removePrinterSelect(){
		for(Printer printer : this.printerList){
			printer.isSelected = false;
		}
		
	}
	
	/**
	 * Every flag is cleared before the bounds are checked, so an out-of-range index throws with
	 * all printers already unselected.
	 */
	public void selectPrinter(int index){
		for(Printer printer : this.printerList){
			printer.isSelected = false;
		}
		this.printerList.get(index).isSelected = true;
		
	}
	
	/**
	 * Only clears the flags; the results stay in the list.
	 */
	public void clearAllResultItem(){
		for(Printer printer : this.searchResultList){
			printer.isSelected = false;
		}
		
	}

	public void selectResultItem(int index, boolean selected){
			this.searchResultList.get(index).isSelected = selected;
	}

	public void selectAllResultItem(){
		for(Printer printer : this.searchResultList){
			printer.isSelected = true;
		}
		
	}

	
	/**
	 * Selected results whose trimmed name is already known are skipped by addPrinter. The list is
	 * emptied afterwards in every case, so unselected results are discarded.
	 */
	public void confirmResultItem(){
		for(Printer printer : this.searchResultList){
			if(printer.isSelected){
				addPrinter(printer.hostName, printer.printerName);
			}
		}
		this.searchResultList.clear();
		
	}

	
	/**
	 * Each printer element yields one search result with the given host and the decoded text of
	 * its last direct printer_name child. A failure inside one printer, such as an empty
	 * printer_name element whose first child is null, is swallowed and only that printer is
	 * skipped. A document that fails to parse prints a stack trace and adds nothing.
	 */
	public void addPrinterByXML(String host, String searchXML){
		     DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		     try {
		         // Entity references are left unexpanded, and DOCTYPE declarations are rejected
		         // where the parser knows this feature; if it does not, setFeature throws and
		         // parsing continues without it.
		         factory.setExpandEntityReferences(false);
		         try {
		             factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		         } catch (Exception e) {
		             // feature not supported by this parser
		         }
		         DocumentBuilder builder = factory.newDocumentBuilder();
		         Document dom = builder.parse(new ByteArrayInputStream(searchXML.getBytes()));
		         Element el = dom.getDocumentElement(); 
		         // getElementsByTagName matches printer elements at any depth below the root, not
		         // only direct children.
		         NodeList printerList = el.getElementsByTagName("printer");
		         for (int i = 0; i < printerList.getLength(); i++) {
		        	 try{
		        		 Element printerElement = (Element) printerList.item(i);
		        		 NodeList itemDetailList = printerElement.getChildNodes();
		        		 
		        		 String printerName = "";
		        		 for(int j = 0; j < itemDetailList.getLength(); j++){
		        			 Node node = itemDetailList.item(j);
		        			 if (node.getNodeType() == Node.ELEMENT_NODE){
		        				 if ("printer_name".equalsIgnoreCase(node.getNodeName())) {
		        					 printerName = node.getFirstChild().getNodeValue(); 
		        				 }
		        				 if ("site_id".equalsIgnoreCase(node.getNodeName())) {
		        				
		        				 }

		        			 }
		        		 }
		        		 // printer names arrive Base64-encoded
		        		 addSearchResultPrinter(host, CommonUtil.decodeBase64(printerName));
		        	 }catch (Exception e){

		        	 }
		         }
		     } catch (Exception e) {
		   		e.printStackTrace();
		     }

	}
	
	public void initialResource(Context context,  int width, int height){
		SharedPreferences savedPreferences = context.getSharedPreferences(CommConstant.STORAGE_NAME, Context.MODE_PRIVATE);
		// The stored copy count goes through Integer.parseInt, so a non-numeric saved value throws
		// here and the fields below stay unset.
		this.currentCopy = Integer.parseInt(savedPreferences.getString(CommConstant.DEFAULT_COPY, "1"));
		// The fallbacks come from string resources, so on first run the defaults follow the app's
		// localized labels.
		this.currentColor = savedPreferences.getString(CommConstant.DEFAULT_COLOR, context.getString(R.string.attColor));
		this.currentDuplex = savedPreferences.getString(CommConstant.DEFAULT_DUPLEX, context.getString(R.string.attNoDuplex));
		this.currentOrientation = savedPreferences.getString(CommConstant.DEFAULT_ORIENTATION, context.getString(R.string.attPortrait));
		this.currentPaperSize = savedPreferences.getString(CommConstant.DEFAULT_PAPERSIZE, context.getString(R.string.attA4));
		this.currentPrinter = savedPreferences.getString(CommConstant.DEFAULT_PRINTER, "");
		this.userAuth = savedPreferences.getString(CommConstant.USER_AUTH, "YES");
		this.userName = savedPreferences.getString(CommConstant.DEFAULT_USERNAME, "");
		this.password = savedPreferences.getString(CommConstant.DEFAULT_PASSWORD, "");
		this.currentCollate = savedPreferences.getString(CommConstant.DEFAULT_COLLATE, "0");
		String strPrinterList = savedPreferences.getString(CommConstant.DEFAULT_PRINTERLIST, "");
		// Saved printers go through addPrinter, so names already in memory are not added twice if
		// this runs again.
		assemblyPrinterList(strPrinterList);
		this.historyCodes = savedPreferences.getString(CommConstant.DEFAULT_HISTORYCODE, "");
		this.screenWidth = width;
		this.screenHeight = height;
		this.isInitialed = true;
	}
	
	/**
	 * A null or non-numeric count such as "abc" gives 1; "0" or a negative number is stored as
	 * given.
	 */
	public void setPageCount(String strPageCnt){
		try{
			this.totalPage = Integer.parseInt(strPageCnt);
		}catch (Exception e){
			this.totalPage = 1;
		}
	}
	
	public void addHistoryCode(String releaseCode, String expireTime){
		// The timestamp uses the device's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String strCurrentJob = releaseCode + ";" + expireTime + ";" + sdf.format(new Date());
		// History is newest-first; each entry is "releaseCode;expireTime;yyyy-MM-dd HH:mm:ss" and
		// entries are joined by "|".
		if(this.historyCodes.compareTo("") == 0){
			this.historyCodes = strCurrentJob ;
		}else{
			this.historyCodes = strCurrentJob + "|" + this.historyCodes;
		}
	}

}
