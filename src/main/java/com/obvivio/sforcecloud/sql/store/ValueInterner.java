package com.obvivio.sforcecloud.sql.store;

public class ValueInterner
extends HashStore
{
	static String revision = "$Revision: #1 $";

	public ValueInterner(int capacity, int limit1, int limit2)
	throws IllegalArgumentException
	{
		super(capacity, 1.0f, 3, 0, true);
		lowerLimit = limit1;
		upperLimit = limit2;
	}	// ValueInterner(int capacity, int limit1, int limit2)

	public void setLimits(int limit1, int limit2)
	throws IllegalArgumentException
	{
		if (limit1 != 0 && hashIndex.count > limit1)
		{
			int delta = (hashIndex.count - limit1);
			int decrement = (delta + (delta >> 5));
			if (decrement > hashIndex.count)
				decrement = hashIndex.count;
			trim(decrement,(decrement>>6));
		}	// if (limit1 != 0 && hashIndex.count > limit1)
		if (limit1 != 0 && limit1 < maxEntries)
		{
			resize(limit1);
			// keep the previous limit if the table still holds more entries
			if (limit1 < hashIndex.count) 
				limit1 = lowerLimit;
		}
		lowerLimit = limit1;
		upperLimit = limit2;
	}	// setLimits(int limit1, int limit2)

	protected Integer internInteger(int value)
	{
		int H = hashIndex.bucketOf(value);
		int index = hashIndex.heads[H];

		int j = -1;
		while (index >= 0)
		{
			Integer obj = (Integer)entries[index];
			if (obj.intValue() == value)
			{
				if (useClock == Integer.MAX_VALUE)
					rescaleUseCounts();
				useCounts[index] = (useClock++);
				return(obj);
			}	// if (obj.intValue() == value)
			
			j = index;
			index = hashIndex.next(index);
		}	// while (index >= 0)

		if (hashIndex.count >= maxEntries)
		{	// table is full; make room and retry
			evictLeastUsed();
			return(internInteger(value));
		}	// if (hashIndex.count >= maxEntries)

		index = hashIndex.insert(H, j);
		Integer obj = new Integer(value);
		entries[index] = obj;

		if (useClock == Integer.MAX_VALUE)
			rescaleUseCounts();
		useCounts[index] = (useClock++);

		return(obj);
	}	// internInteger

	protected Long internLong(long value)
	{
		int H = hashIndex.bucketOf((int)(value ^ (value>>>32)));
		int index = hashIndex.heads[H];

		int j = -1;
		while (index >= 0)
		{
			Long obj = (Long)entries[index];
			if (obj.longValue() == value)
			{
				if (useClock == Integer.MAX_VALUE)
					rescaleUseCounts();
				useCounts[index] = (useClock++);
				return(obj);
			}	// if (obj.longValue() == value)
			
			j = index;
			index = hashIndex.next(index);
		}	// while (index >= 0)

		if (hashIndex.count >= maxEntries)
		{	// table is full; make room and retry
			evictLeastUsed();
			return(internLong(value));
		}	// if (hashIndex.count >= maxEntries)

		index = hashIndex.insert(H, j);
		Long obj = new Long(value);
		entries[index] = obj;

		if (useClock == Integer.MAX_VALUE)
			rescaleUseCounts();
		useCounts[index] = (useClock++);

		return(obj);
	}	// internLong

	protected String internString(Object value)
	{
		int H = hashIndex.bucketOf(value.hashCode());
		int index = hashIndex.heads[H];

		int j = -1;
		while (index >= 0)
		{
			String obj = (String)entries[index];
			if (value.equals(obj))
			{
				if (useClock == Integer.MAX_VALUE)
					rescaleUseCounts();
				useCounts[index] = (useClock++);
				return(obj);
			}	// if (value.equals(obj))
			
			j = index;
			index = hashIndex.next(index);
		}	// while (index >= 0)

		if (hashIndex.count >= maxEntries)
		{	// table is full; make room and retry
			evictLeastUsed();
			return(internString(value));
		}	// if (hashIndex.count >= maxEntries)

		String obj = value.toString();
		index = hashIndex.insert(H, j);
		entries[index] = obj;

		if (useClock == Integer.MAX_VALUE)
			rescaleUseCounts();
		useCounts[index] = (useClock++);

		return(obj);
	}	// internString

	protected java.sql.Date internDate(long value)
	{
		int H = hashIndex.bucketOf(((int)value)^((int)(value>>>32)));
		int index = hashIndex.heads[H];

		int j = -1;
		while (index >= 0)
		{
			java.sql.Date obj = (java.sql.Date)entries[index];
			if (obj.getTime() == value)
			{
				if (useClock == Integer.MAX_VALUE)
					rescaleUseCounts();
				useCounts[index] = (useClock++);
				return(obj);
			}	// if (obj.getTime() == value)
			
			j = index;
			index = hashIndex.next(index);
		}	// while (index >= 0)

		if (hashIndex.count >= maxEntries)
		{	// table is full; make room and retry
			evictLeastUsed();
			return(internDate(value));
		}	// if (hashIndex.count >= maxEntries)

		java.sql.Date obj = new java.sql.Date(value);
		index = hashIndex.insert(H, j);
		entries[index] = obj;

		if (useClock == Integer.MAX_VALUE)
			rescaleUseCounts();
		useCounts[index] = (useClock++);

		return(obj);
	}	// internDate

	// symbol holds the raw long bits of the double
	protected Double internDouble(long symbol)
	{
		int H = this.hashIndex.bucketOf((int)(symbol ^ (symbol>>>32)));
		int index = this.hashIndex.heads[H];

		int j = -1;
		while (index >= 0) 
		{
			Double key = (Double) entries[index];

			if (Double.doubleToLongBits(key.doubleValue()) == symbol) 
			{
				if (useClock == Integer.MAX_VALUE) 
				{
					rescaleUseCounts();
				}	// if (useClock == Integer.MAX_VALUE)

				useCounts[index] = useClock++;

				return (key);
			}	// if (Double.doubleToLongBits(key.doubleValue()) == symbol)

			j = index;
			index = this.hashIndex.next(index);
		}	// while (index >= 0)

		if (hashIndex.count >= maxEntries) 
		{
			// table is full; make room and retry
			evictLeastUsed();
			return internDouble(symbol);
		}	// if (hashIndex.count >= maxEntries)

		Double key = new Double(Double.longBitsToDouble(symbol));
		index = hashIndex.insert(H, j);
		this.entries[index] = key;

		if (useClock == Integer.MAX_VALUE) 
		{
			rescaleUseCounts();
		}	// if (useClock == Integer.MAX_VALUE)

		useCounts[index] = useClock++;

		return (key);
	}	// protected Double internDouble(long symbol)

	protected Object internObject(Object key)
	{
		int H = this.hashIndex.bucketOf(key.hashCode());
		int index = this.hashIndex.heads[H];

		int j = -1;
		while (index >= 0) 
		{
			Object symbol = entries[index];

			if (symbol.equals(key)) 
			{
				if (useClock == Integer.MAX_VALUE) 
				{
					rescaleUseCounts();
				}	// if (useClock == Integer.MAX_VALUE)

				useCounts[index] = useClock++;

				return(symbol);
			}	// if (symbol.equals(key))

			j = index;
			index = this.hashIndex.next(index);
		}	// while (index >= 0)

		if (hashIndex.count >= maxEntries) 
		{
			// table is full; make room and retry
			evictLeastUsed();
			return internObject(key);
		}	// if (hashIndex.count >= maxEntries)

		index = hashIndex.insert(H, j);
		entries[index] = key;

		if (useClock == Integer.MAX_VALUE) 
		{
			rescaleUseCounts();
		}	// if (useClock == Integer.MAX_VALUE)

		useCounts[index] = useClock++;

		return (key);
	}	// protected Object internObject(Object key)
}	// public class ValueInterner
