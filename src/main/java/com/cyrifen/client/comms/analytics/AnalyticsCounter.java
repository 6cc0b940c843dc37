package com.cyrifen.client.comms.analytics;

/**
 * Tally for one version and code pair. count1 counts occurrences and is compared with
 * MAX_LOG_COUNT in ErrorAnalytics. count2 changes only through addToCount2.
 */
public class AnalyticsCounter {
    private final int version;
	private final int code;
	private int count1;
	private int count2;

	/**
	 * 
	 * @param version the app version on which event occurred
	 * @param code the error code
	 * @param count1 the local count
	 * @param count2 the second count
	 */
	public AnalyticsCounter(int version, int code, int count1, int count2) {
        this.version = version;
		this.code = code;
		this.count1 = count1;
		this.count2 = count2;
	}

    /**
     * Gets the version (versionCode) under which this error occurred
     * @return the version number
     */
    public int getVersion() {
        return version;
    }

    /**
     * Adds (or removes, if amount is negative) to the second count
     * @param amount the amount to change the count by
     */

	public void addToCount2(int amount) {
		// There is no lower bound or overflow check, so count2 can go negative.
		count2 += amount;
	}

    /**
     * Gets the error code this counter refers to
     * @return the error code
     */

	public int getCode() {
		return code;
	}

    /**
     * Gets the local count for this error code
     * @return the local count
     */

	public int getCount1() {
		return count1;
	}

    /**
     * Gets the second count for this error code
     * @return the count
     */

	public int getCount2() {
		return count2;
	}

    /**
     * Increments the local error count
     */
    public void incrementCount1() {
		// Only the database copy persists. The change is lost unless updateCounter is called
		// afterwards.
		count1++;
	}

    /**
     * Returns this counter as version/code/count1
     * @return the formatted counter
     */
	@Override
	public String toString() {
		// count2 is left out. For example, version 3, code 20076 and count1 2 give "3/20076/2".
		return String.format("%d/%d/%d", version, code, count1);
	}
}
