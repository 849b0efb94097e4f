/*
 * Carries one app's settings: package name, label, sound mode, blacklist and bypass values, io,
 * and a bypassed flag. They can be written to a Parcel and rebuilt from one, and the object can be
 * cloned. writeToParcel and the Parcel constructor must keep the same field order, because a
 * Parcel is read back by position.
 */
package com.priteza.maxxutil;

import android.os.Parcel;
import android.os.Parcelable;

public class MaxxSenseAppInfo implements Parcelable, Cloneable
{
	public static final int IO_NOT_DEFINED = 0;
	public static final int NOT_IN_BLACKLIST = 0;
	public static final int IN_BLACKLIST = 1;
	public static final int SOUND_MODE_NOT_DEFINED = -1;

	private String mPackageName;
	private String mLabel;
	private int mSoundMode;	
	/**
	 * Stored as an int; the constants define 0 as not listed and 1 as listed.
	 */
	private int mIsInBlackList;	
	/**
	 * Defaults to NOT_IN_BLACKLIST, that is 0, in both constructors.
	 */
	private int mBypassModeInBlackList;
	private int mIo;
	private boolean mIsBypassed;

	public MaxxSenseAppInfo()
	{
		mPackageName = "";
		mLabel = "";
		mSoundMode = SOUND_MODE_NOT_DEFINED;
		mIsInBlackList = NOT_IN_BLACKLIST;
		mBypassModeInBlackList = NOT_IN_BLACKLIST;
		mIo = IO_NOT_DEFINED;
		mIsBypassed = false;
	}

	public String getPackageName()
	{
		return mPackageName;
	}
	public void setPackageName(String packageName)
	{
		this.mPackageName = packageName;
	}
	public String getLabel()
	{
		return mLabel;
	}
	public void setLabel(String label)
	{
		this.mLabel = label;
	}
	public int getSoundMode()
	{
		return mSoundMode;
	}
	public void setSoundMode(int soundMode)
	{
		this.mSoundMode = soundMode;
	}	
	public int getInBlackList()
	{
		return mIsInBlackList;
	}
	public void setInBlackList(int isInBlackList)
	{
		this.mIsInBlackList = isInBlackList;
	}	
	public int getBypassModeInBlackList()
	{
		return mBypassModeInBlackList;
	}
	public void setBypassModeInBlackList(int bypassModeInBlackList)
	{
		this.mBypassModeInBlackList = bypassModeInBlackList;
	}
	public boolean isBypassed()
	{
		return mIsBypassed;
	}
	public void setBypassed(boolean isBypassed)
	{
		this.mIsBypassed = isBypassed;
	}

	public int getIo()
	{
		return mIo;
	}

	public void setIo(int io)
	{
		this.mIo = io;
	}

	private MaxxSenseAppInfo(Parcel in)
	{
		mPackageName = "";
		mLabel = "";
		mSoundMode = SOUND_MODE_NOT_DEFINED;
		mIsInBlackList = NOT_IN_BLACKLIST;
		mBypassModeInBlackList = NOT_IN_BLACKLIST;
		mIo = IO_NOT_DEFINED;
		mIsBypassed = false;

		// Every default set above is overwritten here, in the order writeToParcel wrote them: two
		// strings, four ints, then one byte.
		mPackageName = in.readString();
		mLabel = in.readString();
		mSoundMode = in.readInt();
		mIsInBlackList = in.readInt();
		mBypassModeInBlackList = in.readInt();
	    mIo = in.readInt();
		// The boolean travels as a byte, 1 for true and 0 for false. Any nonzero byte reads back
		// as true.
		mIsBypassed = in.readByte() != 0;
	}

	@Override
	public int describeContents() 
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(mPackageName);
		dest.writeString(mLabel);
		dest.writeInt(mSoundMode);
		dest.writeInt(mIsInBlackList);
		dest.writeInt(mBypassModeInBlackList);
		dest.writeInt(mIo);
		dest.writeByte((byte) (mIsBypassed ? 1 : 0));
	}

    /**
     * Android's Parcelable lookup uses this static CREATOR field to rebuild single instances and
     * arrays.
     */
    public static final Parcelable.Creator<MaxxSenseAppInfo> CREATOR 
	= new Parcelable.Creator<MaxxSenseAppInfo>() 
	{
		@Override
		public MaxxSenseAppInfo createFromParcel(Parcel in)
		{
			return new MaxxSenseAppInfo(in);
		}

		@Override
		public MaxxSenseAppInfo[] newArray(int size) 
		{
			return new MaxxSenseAppInfo[size];			
		}
	};

	@Override
	public MaxxSenseAppInfo clone()
	{
		MaxxSenseAppInfo maxxSenseAppInfo = null;
		try
		{
			// Object.clone copies each field value, so both objects then refer to the same String
			// instances.
			maxxSenseAppInfo = (MaxxSenseAppInfo)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			// This is not reached while the class implements Cloneable; if it were, clone would
			// return null.
			e.printStackTrace();
		}
		return maxxSenseAppInfo;
	}
}
