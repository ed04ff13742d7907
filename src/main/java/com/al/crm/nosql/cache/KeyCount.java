/*
 * Mutable pair of a key and its counter value, the element type listTopCount returns.
 */
package com.al.crm.nosql.cache;

public class KeyCount {
	private String key;
	private long count;

	public String getKey(){
		return key;
	}

	public void setKey(String key){
		this.key = key;
	}

	public long getCount(){
		return count;
	}

	public void setCount(long count){
		this.count = count;
	}
}
