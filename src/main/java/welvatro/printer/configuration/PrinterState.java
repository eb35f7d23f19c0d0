/*
 * Queries a printer for one block of settings and parses the braced reply into a map of named
 * values. update clears pending input, writes the subclass's query and reads up to the closing
 * brace. querySettings cuts out the text between m_QueryResponseHeader and the next '}' and splits
 * it into key:value pairs.
 */
package welvatro.printer.configuration;

import welvatro.connection.ConnectionBase;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class PrinterState extends PrinterData
{
	public void update(ConnectionBase connection, int timeoutMS)
	{
		// Clearing first keeps leftover input from an earlier exchange out of this reply.
		connection.clearReadBuffer();
		connection.write(this.getQuery());
		this.update(connection.read("}", timeoutMS));
	}

	@Override
	public HashMap<String, NameValue> querySettings(String result) throws IllegalStateException
	{
		HashMap<String, NameValue> queryResult = new HashMap<>();

		if (this.m_Query == "{MR?}" && result.indexOf(this.m_QueryResponseHeader) == -1 && result.indexOf("{N}") != -1)
		{
			//a {N} response without the MR header is treated as an empty MR response
			result = "{MR!T1:|T2:|T3:}";
		}

		int valueStart = result.indexOf(this.m_QueryResponseHeader);
		if (valueStart == -1)
		{
			//Query_Response_Header must be found.
			return queryResult;
		}

		result = result.substring(valueStart + this.m_QueryResponseHeader.length());
		valueStart = result.indexOf("}");
		if (valueStart == -1)
		{
			//no closing brace, nothing to parse
			return queryResult;
		}

		// Example: '{PH!DD:300;T:45.5}' with header '{PH!' leaves 'DD:300;T:45.5', which the
		// pattern below splits into DD=300 and T=45.5.
		result = result.substring(0, valueStart);

		if (!this.m_Names.containsKey(""))
		{
			Matcher parameterFinder;
			if(this.m_Query.equalsIgnoreCase("{MR?}"))//MR responses separate parameters with '|' instead of ';'
			{
				parameterFinder = Pattern.compile("([^:]+):([^|]*)\\|*").matcher(result);
			}
			else
			{
				parameterFinder = Pattern.compile("([^:]+):([^;]*);*").matcher(result);
			}
			while (parameterFinder.find())
			{
				String key = parameterFinder.group(1);
				String value = parameterFinder.group(2);

				// A key repeated in one reply aborts parsing instead of keeping either value.
				if (queryResult.containsKey(key))
				{
					throw new IllegalStateException("Duplicate parameter '" + key + "' found in query '" + this.m_Query + "': " + result);
				}
				else
				{
					if (this.m_Names.containsKey(key))
					{
						queryResult.put(key, new NameValue(key, value));
					}
					else
					{
						queryResult.put(key, new NameValue(key, value));
					}
				}
			}
		}
		else
		{
			// With an empty-key name registered, the whole body becomes a single unnamed value.
			queryResult.put("", new NameValue("", result));
		}

		return queryResult;
	}
}
