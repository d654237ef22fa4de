/*
 * Callback for a position change, passing a long position; implementations may throw IOException.
 */
package com.selrador.download;

import java.io.IOException;

public interface PositionChangeListener 
{
	public void onSeekTo(long position) throws IOException;
}
