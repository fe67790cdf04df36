/*
 * Static helpers used around the print server's replies and uploads. getResultTag pulls one tag's
 * text out of a reply, and fetchResultMsg builds on it to turn a reply into a user message. The
 * rest encode names in Base64, cut up paths and addresses, and pack a stream into a one-entry zip.
 */
package com.miteren.android.util;

import android.content.Context;
import android.util.Base64;

import com.miteren.android.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CommonUtil {

	/**
	 * Whitespace-only text counts as blank, because of the trim.
	 */
	public static boolean isBlank(String str){
		return str == null || str.trim().length() == 0;
	}

	/**
	 * Text between <tag> and </tag>, or "" when the tag is absent.
	 */
	public static String getResultTag(String text, String tag){
		// With text "<result>0000</result>" and tag "result", start is 0 and end is 12, so the
		// substring runs from 0 + 6 + 2 = 8 to 12 and gives "0000".
		int start = text.indexOf("<" + tag + ">");
		int end = text.indexOf("</" + tag + ">");
		// A missing opening tag, or a closing tag that comes before it or is missing (end of -1),
		// gives "" rather than throwing.
		if(start < 0 || end < start){
			return "";
		}
		return text.substring(start + tag.length() + 2, end);
	}

	/**
	 * "" when the server's result is 0000, else its comment; INF0003 when there is no answer or
	 * no comment.
	 */
	public static String fetchResultMsg(Context context, String result){
		if(isBlank(result)){
			return context.getString(R.string.INF0003);
		}
		// A reply without a result tag gives "", which is not "0000", so it falls through to the
		// comment.
		if("0000".equals(getResultTag(result, "result"))){
			return "";
		}
		String comment = getResultTag(result, "comment");
		return isBlank(comment) ? context.getString(R.string.INF0003) : comment;
	}

	public static String encodeBase64(String str){
		// Base64.DEFAULT wraps the output and ends it with a newline, so callers that need one
		// line strip "\n" themselves.
		return Base64.encodeToString(str.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
	}

	public static String decodeBase64(String str){
		return new String(Base64.decode(str, Base64.DEFAULT), StandardCharsets.UTF_8);
	}

	public static String fetchFileNameFromPath(String path){
		return path.substring(path.lastIndexOf("/") + 1);
	}

	/**
	 * "/192.168.1.5" (InetAddress.toString()) gives "192.168.1.".
	 */
	public static String fetchIPAddressHeader(String address){
		// With no "/" in the text, lastIndexOf gives -1 and the whole text is kept.
		String ip = address.substring(address.lastIndexOf("/") + 1);
		return ip.substring(0, ip.lastIndexOf(".") + 1);
	}

	public static byte[] zipStream(InputStream in){
		try{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(bytes);
			// The whole stream goes into a single entry named "data".
			zip.putNextEntry(new ZipEntry("data"));
			byte[] buffer = new byte[4096];
			// Reading stops as soon as read returns 0 or -1.
			for(int n = in.read(buffer); n > 0; n = in.read(buffer)){
				zip.write(buffer, 0, n);
			}
			// Closing writes the zip's trailing directory, so the bytes are only complete after
			// this call.
			zip.close();
			return bytes.toByteArray();
		}catch(Exception e){
			// Any failure while reading or zipping returns null instead of partial bytes.
			return null;
		}
	}

	public static String convertToZipName(String name){
		int dot = name.lastIndexOf(".");
		// The extension is dropped only if the last dot comes after the last slash.
		// "dir/report.pdf" gives "dir/report.zip", but "dir.v2/readme" keeps its dot and gives
		// "dir.v2/readme.zip".
		return (dot > name.lastIndexOf("/") ? name.substring(0, dot) : name) + ".zip";
	}
}
