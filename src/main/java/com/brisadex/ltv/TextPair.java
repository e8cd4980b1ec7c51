/*
 * Plain mutable holder for a key string and its value.
 */
package com.brisadex.ltv;

public class TextPair
{
	public String key;
	public String value;
}
