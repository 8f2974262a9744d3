/*
 * Holds two values, each of its own type, fixed when the pair is built.
 */
package com.mirabex.tunekast3.utils;

public class Pair<L, R>
{
	private final L leftValue;
	private final R rightValue;

	public Pair(L leftValue, R rightValue)
	{
		this.leftValue = leftValue;
		this.rightValue = rightValue;
	}

	public L getLeftValue()
	{
		return leftValue;
	}

	public R getRightValue()
	{
		return rightValue;
	}
}
