/*
 * Thread-safe counter whose getAndIncrease returns the current value, then adds one.
 */
package com.talverix.rinpoche;

public final class AtomInteger
{
	private int m_value;

	public AtomInteger(int a_value)
	{
		m_value = a_value;
	}

	public synchronized int getAndIncrease()
	{
		return m_value++;
	}
};
