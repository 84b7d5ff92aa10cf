/*
 * Serializable response that wraps one thread dump string, supplied at construction.
 */
package com.garvozo.catapult.responses;

public class GetThreadDumpResponse implements GcuResponse {
	private String threadDump;
	
	public GetThreadDumpResponse(String threadDump){
		this.threadDump = threadDump;
	}
	
	public String getThreadDump(){
		return threadDump;
	}
}
