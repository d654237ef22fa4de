package com.selrador.download;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Calculates the rate of download
 */
public class Rate implements Comparable<Rate>
{

	private long bytes = 0; // size of download
	private long reset = 0; // start point of calculation ( in milliseconds )
	private long last = 0; // last point of calculation ( in milliseconds )

	public static final Comparator<Rate> RATE_COMPARATOR = new RateComparator();

	public Rate()
	{
	}

	/**
	 * Adds size to the download size
	 * 
	 * @param size size of buffer
	 */
	public synchronized void add( long size )
	{	
		bytes += size;
		// The window starts at the first added data, not at construction.
		if( reset == 0 ) reset = System.currentTimeMillis(); 
		last = System.currentTimeMillis();
	}
	
	/**
	 * Returns the rate of download
	 * 
	 * @return download rate
	 */
	public synchronized float get()
	{
		// With no elapsed time (no add yet, just reset, or adds in one millisecond) it returns 0
		// instead of dividing by zero.
		if( last - reset == 0 )
			return 0f;
		// 5000 bytes over 2500 ms gives 2000 bytes per second.
		return( bytes / ((float)( last - reset )/(float)1000) );
	}

	/**
	 * Reset the Rate calculation
	 */
	public synchronized void reset()
	{
		bytes = 0;
		reset = System.currentTimeMillis();
		last = reset;
	}

	public int compareTo( Rate rate )
	{
		return RATE_COMPARATOR.compare( this, rate );
	}
	private static class RateComparator implements Comparator<Rate>, Serializable
	{
		public int compare( Rate a, Rate b ) {
			if( a.get() > b.get() )
				return 1; 	
			return a.get() < b.get() ? -1 : 0;
		}
	}


}
