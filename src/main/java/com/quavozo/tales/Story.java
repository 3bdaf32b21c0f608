/*
 * Plain data holder for one story's id, title, price and language, all kept as strings. It has an
 * empty constructor and one that sets every field, and its getters and setters read and write the
 * fields directly.
 */
package com.quavozo.tales;

public class Story
{
	String stId;
	String stTitle;
	String stPrice;
	String stLanguage;
	
	public Story()
	{
		
	}

	public Story(String stId, String stTitle, String stPrice, String stLanguage)
	{
		this.stId = stId;
		this.stTitle = stTitle;
		this.stPrice = stPrice;
		this.stLanguage = stLanguage;
	}

	public String getStLanguage()
	{
		return stLanguage;
	}

	public void setStLanguage(String stLanguage)
	{
		this.stLanguage = stLanguage;
	}

	public String getStId()
	{
		return stId;
	}

	public void setStId(String stId)
	{
		this.stId = stId;
	}
	
	public String getStPrice()
	{
		return stPrice;
	}

	public void setStPrice(String stPrice)
	{
		this.stPrice = stPrice;
	}

	public String getStTitle()
	{
		return stTitle;
	}

	public void setStTitle(String stTitle)
	{
		this.stTitle = stTitle;
	}
}
