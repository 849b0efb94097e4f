package com.priteza.maxxservicebase;

import android.os.Handler;
import android.os.Looper;

import com.priteza.maxxutil.MaxxLogger;
import com.priteza.maxxutil.MaxxSenseData;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;

/**
 * The channel by which the effect tells the service which audio is playing. The effect creates and
 * opens a FIFO at Callback.GetFifoFilePath() for writing; a thread reads it and hands each update
 * to MaxxSense.onMaxxSenseDataUpdate on the main thread.
 *
 * Frame format, all little-endian 32-bit ints: a count N, then N records of
 * (io, pid, session, stream type), one per active audio session.
 */
public class MaxxFXIPC implements Runnable
{
	private static final int RECORD_INTS = 4;

	public interface Callback
	{
		boolean IPCEffectCreateClientPipe(byte[] aFileName);
		boolean IPCEffectOpenClientPipe(byte[] aFileName);
		boolean IPCEffectCloseClientPipe();
		String GetFifoFilePath();
	}

	private Callback m_Callback;
	private MaxxSense m_MaxxSense;
	private Handler m_Handler = new Handler(Looper.getMainLooper());
	private Thread m_Thread;
	private volatile boolean m_bRunning = false;

	public MaxxFXIPC(Callback callback, MaxxSense maxxSense)
	{
		m_Callback = callback;
		m_MaxxSense = maxxSense;
	}

	/**
	 * The effect creates and opens the pipe before the reading thread starts; false when it can't.
	 */
	public synchronized boolean start()
	{
		byte[] aFileName = m_Callback.GetFifoFilePath().getBytes();
		if (m_bRunning || !m_Callback.IPCEffectCreateClientPipe(aFileName) || !m_Callback.IPCEffectOpenClientPipe(aFileName))
		{
			return false;
		}
		m_bRunning = true;
		m_Thread = new Thread(this, "MaxxFXIPC");
		m_Thread.start();
		return true;
	}

	/**
	 * The effect closes its end, so the reading thread sees the end of the pipe and ends.
	 */
	public synchronized void stop()
	{
		if (!m_bRunning)
		{
			return;
		}
		m_bRunning = false;
		m_Callback.IPCEffectCloseClientPipe();
		try
		{
			m_Thread.join(1000);
		}
		catch (InterruptedException e)
		{
			MaxxLogger.Error(e);
		}
	}

	@Override
	public void run()
	{
		try (DataInputStream in = new DataInputStream(new FileInputStream(m_Callback.GetFifoFilePath())))
		{
			while (m_bRunning)
			{
				final HashSet<MaxxSenseData> dataSet = ReadFrame(in);
				m_Handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						m_MaxxSense.onMaxxSenseDataUpdate(dataSet);
					}
				});
			}
		}
		catch (EOFException e)
		{
			MaxxLogger.Debug("pipe closed");
		}
		catch (IOException e)
		{
			MaxxLogger.Error(e);
		}
	}

	private static HashSet<MaxxSenseData> ReadFrame(DataInputStream in) throws IOException
	{
		int nCount = Integer.reverseBytes(in.readInt());
		HashSet<MaxxSenseData> dataSet = new HashSet<MaxxSenseData>();
		byte[] aRecord = new byte[RECORD_INTS * 4];
		for (int i = 0; i < nCount; i++)
		{
			in.readFully(aRecord);
			ByteBuffer record = ByteBuffer.wrap(aRecord).order(ByteOrder.LITTLE_ENDIAN);
			dataSet.add(new MaxxSenseData(record.getInt(), record.getInt(), record.getInt(), record.getInt()));
		}
		return dataSet;
	}
}
