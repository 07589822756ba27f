package com.ixnovio.platform.dashboard.gamelist.download;

/**
 * Callback contract with four methods, for progress size, pause, install completion and failure
 * with a message.
 */
public interface DownloadProgressListener
{
	public void update(int size);

	public void pause();

	public void installfinish();

	public void failed(String string);
}
