/*
 * Holds the text of a stored procedure call together with an ordered list of StoredProcParameter
 * entries. Each add method builds one parameter, stores its value and JDBC type, then its
 * direction, and appends it, so a parameter's index matches the order of the calls. The static
 * isValid checks a command's text and parameter count, and toString renders both as one string.
 */
package com.obmevel.util.sql;

import java.sql.SQLException;
import java.util.Vector;

public class StoredProcCommand 
{
	private Vector<StoredProcParameter> parameters = new Vector<StoredProcParameter>();
	private String storedProc = null;

	
	public StoredProcCommand()
	{
		super();
	}

	public static boolean isValid(StoredProcCommand command)
	{
		if(command == null)
			return false;
		else
		{
			// Text shorter than MINIMUM_SQL_LENGTH fails; "{call p()}" has exactly 10 characters
			// and passes.
			if(command.getStoredProc() == null || command.getStoredProc().length() < MINIMUM_SQL_LENGTH)
				return false;
			else
			{
				// Parameters are required only when the first '?' sits after index 0; in "{call
				// p(?)}" it is at index 8, so at least one parameter must have been added.
				if(command.getStoredProc().indexOf('?') <= 0)
				{
				}
				else
				{
					if(command.size() < 1)
						return false;
				}

				return true;
			}
		}
	}

	@Override
	public String toString () 
	{
		String returnValue = "SQL[" + storedProc + "]";

		returnValue += ";size[" + parameters.size() + "]";
		for(int current = 0; current < parameters.size(); current ++)
			returnValue += ";[" + current + "]" + parameters.get(current).toString();

		return returnValue;
	}

	public void setStoredProc (String storedProc) 
	{
		this.storedProc = storedProc;
	}

	public String getStoredProc () 
	{
		return storedProc;
	}

	public int size()
	{
		return parameters.size();
	}

	public void addParameterBoolean(boolean value, int direction) throws SQLException
	{
		StoredProcParameter tmp = new StoredProcParameter();
		tmp.setBoolean(value);
		// setDirection throws for a direction other than 0, 1 or 2 before the add runs, so a
		// rejected parameter is never appended.
		tmp.setDirection(direction);
		parameters.add(tmp);
	}

	public void addParameterString(String value, int direction) throws SQLException
	{
		StoredProcParameter tmp = new StoredProcParameter();
		tmp.setString(value);
		tmp.setDirection(direction);
		parameters.add(tmp);
	}

	public void addParameterInt(int value, int direction) throws SQLException
	{
		StoredProcParameter tmp = new StoredProcParameter();
		tmp.setInt(value);
		tmp.setDirection(direction);
		parameters.add(tmp);
	}

	public void registerOutParameter(int type) throws SQLException
	{
		StoredProcParameter tmp = new StoredProcParameter();
		tmp.setOut(type);
		tmp.setDirection(StoredProcParameter.DIRECTION_OUT);
		parameters.add(tmp);
	}

	public StoredProcParameter get(int current)
	{
		// Out-of-range indexes return null rather than throwing.
		if(current < 0 || current >= parameters.size())
			return null;
		else
			return parameters.get(current);
	}

	public Vector<StoredProcParameter> getAll()
	{
		// Returns the backing vector itself, so changes made by the caller alter this command's
		// parameters.
		return parameters;
	}


	public static final int MINIMUM_SQL_LENGTH = 10;
}
