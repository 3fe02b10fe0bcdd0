package Main.Classes.Util;

import java.util.ArrayList;
import java.util.List;

public class TranslatableMessage
{
	private String template = null;
	private List<Object> arr = new ArrayList<Object>();

	/**
	 * Here it set unparsed string ({template}) adn arr of parameters.
	 * When {toString()} call, the field- template has done a string.format, and this TranslatableMessage object became a normal/working text
	 * @param template
	 * @param args		- list of parameters
	 */
	public TranslatableMessage(String template, Object ... args)
	{
		this.template = template;
		// A null varargs array adds nothing. A single null argument is added as a null element.
		append(args);
	}
	
	
	public TranslatableMessage()	{}

	public void append(Object ... args)
	{
		if (args!= null)
		{
			for(Object arg : args)
				arr.add(arg);
		}
	}
	
	public void setTemplate(String template)
	{
		this.template = template;
	}
	
	public String getTemplate()
	{
		return template;
	}
	
	
	/**
	 * Returns the live list, so changes go into the message.
	 */
	public List<Object> get()
	{
		return arr;
	}
	
	@Override
	public String toString()
	{
		// With no arguments the template is returned as is, even if it contains format specifiers.
		if (arr.isEmpty() || template == null)
			return template;
		try{
			return String.format(template, arr.toArray(new Object[arr.size()]));
		}
		catch(Exception e)	{	return template;	}
	}
}
