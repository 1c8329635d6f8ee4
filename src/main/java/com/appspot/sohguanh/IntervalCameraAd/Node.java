package com.appspot.sohguanh.IntervalCameraAd;

/**
 * Plain data holder for one capture schedule entry: start and end time in minutes,
 * interval, repeat flag, target folder and a flag for each day of the week.
 */
class Node
{
	/**
	 * Times are minutes, so a day spans 0 to 1439.
	 */
	public int m_startTimeInMinutes;
	public int m_endTimeInMinutes;
	/**
	 * The unit of the interval is not fixed by this class.
	 */
	public int m_intervalX;
	public boolean m_repeating;
	public String m_folder;
	/**
	 * Each day is an int flag rather than a boolean, so callers decide which values mean enabled.
	 */
	public int m_mon;
	public int m_tue;
	public int m_wed;
	public int m_thu;
	public int m_fri;
	public int m_sat;
	public int m_sun;
	
	public Node(int startTimeInMinutes, int endTimeInMinutes, int intervalX, boolean repeating, String folder, int mon, int tue, int wed, int thu, int fri, int sat, int sun)
	{
		m_startTimeInMinutes = startTimeInMinutes;
		m_endTimeInMinutes = endTimeInMinutes;
		m_intervalX = intervalX;
		m_repeating = repeating;
		m_folder = folder;
		m_mon = mon;
		m_tue = tue;
		m_wed = wed;
		m_thu = thu;
		m_fri = fri;
		m_sat = sat;
		m_sun = sun;
	}
}
