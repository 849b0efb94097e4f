/*
 * Holds an io value, process id, session and stream type, plus a stream-type bypass mode that can
 * be changed after construction.
 */
package com.priteza.maxxutil;

import android.media.AudioManager;

import java.util.Objects;

public class MaxxSenseData
{
	public static final int IO_NOT_SET = 0;
	
	private int mIo         = IO_NOT_SET;
	private int mPid        = 0;
	private int mSession    = 0;
	private int mStreamType = AudioManager.STREAM_MUSIC;
	private int mStreamTypeBypassMode = 0;

	/**
	 * Only the pid is set; io stays IO_NOT_SET, session stays 0 and the stream type stays
	 * STREAM_MUSIC.
	 */
	public MaxxSenseData(int pid) 
	{
		mPid = pid;
	}	
	
	public MaxxSenseData(int io, int pid, int session, int streamType)
	{
		mIo = io;
		mPid = pid;
		mSession = session;
		mStreamType = streamType;
	}

	public int getIo()
	{
		return mIo;
	}

	public int getPid()
	{
		return mPid;
	}

	public int getSession()
	{
		return mSession;
	}
	
	public int getStreamType()
	{
		return mStreamType;
	}
	
	public int getStreamTypeBypassMode()
	{
		return mStreamTypeBypassMode;
	}
	
	public void setStreamTypeBypassMode(int streamTypeBypassMode)
	{
		mStreamTypeBypassMode = streamTypeBypassMode;
	}

	@Override
	public int hashCode()
	{
		// The bypass mode is left out, so changing it never changes the hash.
		return Objects.hash(mIo,mPid,mSession,mStreamType);
	}
}
