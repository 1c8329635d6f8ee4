package com.appspot.sohguanh.IntervalCameraAd;

/**
 * Class that does a Database persistent for an alarm
 */
class AlarmNode {
	/**
	 * Attribute to store next_active
	 */
	public String m_nextActive;
	/**
	 * Attribute to store iteration number
	 */
	public int m_iteration;
	/**
	 * Attribute to store alarm date
	 */
	public long m_alarmDate;
	
	/**
	 * Constructor to instantiate the node
	 * @param nextActive
	 * @param iteration
	 * @param alarmDate
	 */
	public AlarmNode (String nextActive, int iteration, long alarmDate){
		// The fields are public and set here without checks, so a null nextActive or any iteration
		// value is kept as given.
		m_nextActive = nextActive;
		m_iteration = iteration;
		m_alarmDate = alarmDate;
	}
}
