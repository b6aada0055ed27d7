/*
 * Holds one stored procedure parameter as a boxed value, a java.sql.Types code and a direction of
 * 0, 1 or 2. Each typed setter records value and type together through setTypedValue. The matching
 * getter casts the stored value back and throws ClassCastException when the value holds another
 * type.
 */
package com.obmevel.util.sql;

import java.sql.SQLException;
import java.sql.Types;

public class StoredProcParameter
{
	public static final int DIRECTION_IN = 0;
	public static final int DIRECTION_OUT = 1;
	public static final int DIRECTION_INOUT = 2;

	private int type = 0;
	/**
	 * Defaults to DIRECTION_IN, so a parameter whose direction is never set reads as an input.
	 */
	private int direction = 0;
	private Object value = null;


	public StoredProcParameter () 
	{
		super();
	}

	private void setTypedValue(Object value, int type)
	{
		if(value == null)
			this.value = null;
		else
			this.value = value;

		this.type = type;
	}

	@Override
	public String toString () 
	{
		String returnValue = "type[" + type + "]";
		returnValue += ";direction[" + direction + "]";
		returnValue += ";value[" + value + "]";

		return returnValue;
	}

	public int getType () 
	{
		return type;
	}

	public void setDirection (int direction) throws SQLException
	{
		if(direction != DIRECTION_IN && direction != DIRECTION_OUT && direction != DIRECTION_INOUT)
			throw new SQLException("Type[" + direction + "] not valid for SQL Stored Procedure parameter's direction type");

		this.direction = direction;
	}

	public int getDirection () 
	{
		return direction;
	}

	public void setString (String value) 
	{
		setTypedValue(value, Types.VARCHAR);
	}

	public String getString ()  throws ClassCastException
	{
		return (String)value;
	}

	public void setBoolean (boolean value) 
	{
		if(value)
			setTypedValue(Boolean.TRUE, Types.BOOLEAN);
		else
			setTypedValue(Boolean.FALSE, Types.BOOLEAN);
	}

	public boolean getBoolean () throws ClassCastException
	{
		// For an out parameter the value is null, so unboxing here throws NullPointerException
		// instead.
		return ((Boolean)value).booleanValue();
	}

	public void setInt (int value) 
	{
		setTypedValue(new Integer(value), Types.INTEGER);
	}

	public int getInt () throws ClassCastException
	{
		// An Integer's hashCode equals its int value, so this returns the stored number.
		return ((Integer)value).hashCode();
	}

	public void setOut (int type) 
	{
		// Keeps only the caller's type code and clears the value to null.
		setTypedValue(null, type);
	}

	public Object getValue() 
	{
		return value;
	}
}
