/*
 * Holds one print upload: the file's stream and name as given to the constructor, the job id that
 * callers set after the server answers, and two public fields for the release code and expiry
 * time.
 */
package com.miteren.android.obj;

import java.io.InputStream;

public class Job {

	private InputStream inStream;
	private String fileName;
	private String jobId;
	public String releaseCode;
	public String expireTime;

	public Job(InputStream inStream, String fileName){
		this.inStream = inStream;
		this.fileName = fileName;
	}

	public InputStream getInStream(){
		return inStream;
	}

	public String getFileName(){
		return fileName;
	}

	public void setFileName(String fileName){
		this.fileName = fileName;
	}

	public String getJobId(){
		return jobId;
	}

	public void setJobId(String jobId){
		this.jobId = jobId;
	}
}
