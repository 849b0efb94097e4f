/*
 * Maps each supported effect parameter to its integer range and converts values linearly between
 * that range and 0..1. normalize and denormalize both call getMax and getMin. A parameter missing
 * from either switch therefore throws a RuntimeException carrying ERROR_MSG.
 */
package com.priteza.maxxutil;

public class MaxxParameter
{
	public static final String ERROR_MSG = "ParameterIsNotSupported";

	public static double normalize(int parameter, double value)
	{
		int max = getMax(parameter);
		int min = getMin(parameter);
		// With min 0 and max 100, value 25 gives 25/100 = 0.25. Values outside the range are not
		// clamped and fall outside 0..1.
		return (value - min) / (max - min);
	}

	public static double denormalize(int parameter, double normalizedValue)
	{
		int max = getMax(parameter);
		int min = getMin(parameter);
		// This is the inverse of normalize: 0.25 over 0..100 gives 0 + 100*0.25 = 25.
		return min + (max - min)*normalizedValue;
	}

	public static int getMax(int parameter)
	{
		int max;
		switch (parameter)
		{
		case MaxxDefines.ALG_MAAP_BALANCE:
		case MaxxDefines.ALG_MAAP_MAXX_BASS_EFFECT:
		case MaxxDefines.ALG_MAAP_MAXX_HF_EFFECT:
		case MaxxDefines.ALG_MAAP_MAXX_3D_EFFECT:
		case MaxxDefines.ALG_MAAP_CENTER_GAIN_CENTER:
		case MaxxDefines.ALG_MAAP_CENTER_GAIN_LEFTRIGHT:
		case MaxxDefines.ALG_MAAP_SURROUND_UPMIX_EFFECT:
			max = 100;
			break;
		case MaxxDefines.ALG_MAAP_EXCITER_WET_GAIN:
			max = MaxxDefines.ALG_MAAP_EXCITER_WET_GAIN_MAX;
			break;
		case MaxxDefines.ALG_MAAP_IVOLUME_GAIN:
			max = MaxxDefines.ALG_MAAP_IVOLUME_GAIN_MAX;
			break;
		default:
			throw new RuntimeException(ERROR_MSG);
		}

		return max;
	}

	public static int getMin(int parameter)
	{
		int min;
		switch (parameter)
		{
		case MaxxDefines.ALG_MAAP_MAXX_BASS_EFFECT:
		case MaxxDefines.ALG_MAAP_MAXX_HF_EFFECT:
		case MaxxDefines.ALG_MAAP_MAXX_3D_EFFECT:
		case MaxxDefines.ALG_MAAP_IVOLUME_GAIN:
		case MaxxDefines.ALG_MAAP_CENTER_GAIN_CENTER:
		case MaxxDefines.ALG_MAAP_CENTER_GAIN_LEFTRIGHT:
		case MaxxDefines.ALG_MAAP_SURROUND_UPMIX_EFFECT:
			min = 0;
			break;
		case MaxxDefines.ALG_MAAP_EXCITER_WET_GAIN:
			min = MaxxDefines.ALG_MAAP_EXCITER_WET_GAIN_MIN;
			break;
		// Balance shares the maximum of 100 with the first group of getMax but has its own
		// minimum.
		case MaxxDefines.ALG_MAAP_BALANCE:
			min = MaxxDefines.ALG_MAAP_BALANCE_MIN;
			break;
		default:
			throw new RuntimeException(ERROR_MSG);
		}

		return min;
	}
}
