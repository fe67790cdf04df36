/*
 * Holds one print server entry, with its host, a printer name and a selection flag. Each URL
 * method builds a server endpoint by putting hostName between the http scheme and a fixed
 * /mobileproxy path.
 */
package com.miteren.android.obj;

public class Printer {

	public String hostName = "192.168.1.103:8119";
    public String printerName;
    public boolean isSelected = false;
    
    /**
     * Preview Url
     */
    public String getPreviewUrl(){
    	return "http://" + hostName + "/mobileproxy/preview";
    }
    
    /**
     * Printing Url
     */
    public String getPrintingUrl(){
    	return "http://" + hostName + "/mobileproxy/printing";
    }
    
    /**
     * Notify Url
     */
    public String getNotifyUrl(){
    	return "http://" + hostName + "/mobileproxy/getjobnotify";
    }
    
    /**
     * Login Url
     */
    public String getLoginUrl(){
    	return "http://" + hostName + "/mobileproxy/login";
    }
    
    /**
     * Upload url
     */
    public String getUploadUrl(){
    	return "http://" + hostName + "/mobileproxy/upload";
    }
    
    public String getCheckLicense(){
    	return "http://" + hostName + "/mobileproxy/checklicense";
    }
}
