// Stand-in for the ksoap2 library's SoapObject: the call of one SOAP method,
// i.e. its namespace, its name and its named parameters in the order they were added.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject
{
	private final String namespace;
	private final String name;
	private final List<String> propertyNames = new ArrayList<>();
	private final List<Object> propertyValues = new ArrayList<>();

	public SoapObject(String namespace, String name)
	{
		this.namespace = namespace;
		this.name = name;
	}

	/**
	 * Returns void here, while ksoap2's returns the SoapObject for chaining.
	 */
	public void addProperty(String name, Object value)
	{
		propertyNames.add(name);
		propertyValues.add(value);
	}

	String getNamespace()
	{
		return namespace;
	}

	String getName()
	{
		return name;
	}

	int getPropertyCount()
	{
		return propertyNames.size();
	}

	String getPropertyName(int index)
	{
		return propertyNames.get(index);
	}

	Object getPropertyValue(int index)
	{
		return propertyValues.get(index);
	}
}
