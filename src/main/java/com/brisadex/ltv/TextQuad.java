/*
 * Plain mutable holder for four related strings, set and read by field.
 */
package com.brisadex.ltv;

public class TextQuad
{
	public String firstText;
	public String secondText;
	public String thirdText;
	public String fourthText;
}
