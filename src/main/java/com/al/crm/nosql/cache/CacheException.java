/*
 * Unchecked exception the cache throws in place of checked failures such as JSON read and write
 * errors.
 */
package com.al.crm.nosql.cache;

public class CacheException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public CacheException(String message){
		super(message);
	}

	public CacheException(Throwable cause){
		super(cause);
	}
}
