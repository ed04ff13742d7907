/*
 * Named lifecycle stages, from INIT through STARTED to STOPPED.
 */
package com.al.crm.nosql.cache;

public enum State {
	INIT, STARTING, STARTED, STOPING, STOPPED
}
