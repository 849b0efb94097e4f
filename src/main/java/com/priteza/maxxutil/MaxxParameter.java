package com.priteza.maxxutil;

public class MaxxParameter
{
	public static final String ERROR_MSG = "ParameterIsNotSupported";

	/**
	 * Maps min..max onto 0..1 without clamping; for parameter 303 (-60..12) a value of -24 gives
	 * 36/72 = 0.5.
	 */
	public static double normalize(int parameter, double value)
	{
		int max = getMax(parameter);
		int min = getMin(parameter);
		return (value - min) / (max - min);
	}

	public static double denormalize(int parameter, double normalizedValue)
	{
		int max = getMax(parameter);
		int min = getMin(parameter);
		return min + (max - min)*normalizedValue;
	}

	/**
	 * Parameters without a case throw RuntimeException(ERROR_MSG); getMax and getMin must list the
	 * same parameters.
	 */
	public static int getMax(int parameter)
	{
		int max;
		switch (parameter)
		{
		case 3:
		case 4:
		case 7:
		case 10:
		case 151:
		case 152:
		case 179:
			max = 100;
			break;
		case 303:
			max = 12;
			break;
		case 14:
			max = 20;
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
		case 4:
		case 7:
		case 10:
		case 14:
		case 151:
		case 152:
		case 179:
			min = 0;
			break;
		case 303:
			min = -60;
			break;
		case 3:
			min = -100;
			break;
		default:
			throw new RuntimeException(ERROR_MSG);
		}

		return min;
	}
}
