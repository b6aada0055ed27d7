/*
 * Keeps the latest speed-check result for each direction (status, byte count, duration and time
 * recorded) in two-element arrays indexed by DIRECTION_OUT (0) and DIRECTION_IN (1). Any other
 * index throws ArrayIndexOutOfBoundsException.
 */
package com.obmevel.wallcooler.core.bridge;

import com.obmevel.net.JxStatistics;

import java.util.Date;

public class BridgeSpeedCheckerStatistics extends JxStatistics{
	
	public static final int STATUS_FAILED = -2;
	public static final int STATUS_PROCESSING = -1;
	public static final int STATUS_NOT_AVAILABLE = 0;
	public static final int STATUS_OK = 1;

	public static final int DIRECTION_OUT = 0;
	public static final int DIRECTION_IN = 1;

	private int[] lastSizes = new int[2];
	private Date[] lastDates = new Date[2];
	private int[] lastDurations = new int[2];
	private int[] statuses = new int[2];

	public BridgeSpeedCheckerStatistics(){
		statuses[DIRECTION_OUT] = STATUS_NOT_AVAILABLE;
		statuses[DIRECTION_IN] = STATUS_NOT_AVAILABLE;
	}

	public void updateStatus(int direction, int status){
		statuses[direction] = status;
	}
	public int getStatus(int direction){
		return statuses[direction];
	}

	public void updateStatistics(int direction, int duration, int size){
		lastDurations[direction] = duration;
		lastDates[direction] = new Date();
		lastSizes[direction] = size;
		// Recording a result always sets the status to OK, replacing processing or failed.
		statuses[direction] = STATUS_OK;
	}

	public int getLastSize(int direction){
		return lastSizes[direction];
	}

	public Date getLastDate(int direction){
		return lastDates[direction];
	}

	public int getLastDuration(int direction){
		return lastDurations[direction];
	}

	public int getLastSpeed(int direction){
		int speed = 0;
		int size = getLastSize(direction);
		int duration = getLastDuration(direction);
		if (duration > 0){
			// The size is widened to long before multiplying so it cannot overflow; for example,
			// 64000 bytes in 200 ms gives 320000 bytes per second. A zero duration gives 0.
			speed = (int) ((size * 1000L) / duration);
		}
		return speed;
	}
	
}
