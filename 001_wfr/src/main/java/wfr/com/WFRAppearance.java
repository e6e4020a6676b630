/*
 * Turns stored color and font descriptions into strings for web output. A color may be a packed
 * integer, a prefixed hex string or a named color. getColor tries them in that order and returns a
 * hex string with a fixed prefix added. WFRFont splits a font description into name, size, four
 * style flags and an optional color, which also goes through getColor.
 */
package wfr.com;

import java.io.Serializable;
import java.util.List;

import unnamed.a;

import wfr.util.Functions;

public class WFRAppearance
{
	/**
	 * Components shorter than two characters get a fixed prefix, and every component is
	 * upper-cased.
	 */
	private static String fix(String comp)
	{
		if (comp.length() < 2)
			return "" + comp.toUpperCase() ;
		else
			return comp.toUpperCase() ;
	}

	/**
	 * Matches c exactly and case-sensitively against a fixed list of names; an unknown name gives
	 * an empty string.
	 */
	private static String convertDelphiColor(String c)
	{
		if (c.equals(a.a("")))
			return a.a("") ;
		else
			if (c.equals(a.a("")))
				return a.a("") ;
			else
				if (c.equals(a.a("")))
					return a.a("") ;
				else
					if (c.equals(a.a("")))
						return a.a("") ;
					else
						if (c.equals(a.a("")))
							return a.a("") ;
						else
							if (c.equals(a.a("")))
								return a.a("") ;
							else
								if (c.equals(a.a("")))
									return a.a("") ;
								else
									if (c.equals(a.a("")))
										return a.a("") ;
									else
										if (c.equals(a.a("")))
											return a.a("") ;
										else
											if (c.equals(a.a("")))
												return a.a("") ;
											else
												if (c.equals(a.a("")))
													return a.a("") ;
												else
													if (c.equals(a.a(""))) 
														return a.a("") ;
													else
														if (c.equals(a.a("")))
															return a.a("") ;
														else
															if (c.equals(a.a("")))
																return a.a("") ;
															else
																if (c.equals(a.a("")))
																	return a.a("") ;
																else
																	if (c.equals(a.a("")))
																		return a.a("") ;
																	else
																		if (c.equals(a.a("")))
																			return a.a("") ;
																		else
																			if (c.equals(a.a("")))
																				return a.a("") ;
																			else
																				if (c.equals(a.a("")))
																					return a.a("") ;
																				else
																					if (c.equals(a.a("")))
																						return a.a("") ;
																					else
																						if (c.equals(a.a("")) || c.equals(a.a("")))
																							return a.a("") ;
																						else
																							if (c.equals(a.a("")))
																								return a.a("") ;
																							else
																								return "" ;
	}

	public static WFRFont getFont(String font_info)
	{
		return new WFRFont(font_info) ;
	}

	/**
	 * The lowest byte is red, the next is green and the third is blue, and the output is written
	 * red-green-blue. For example, c = 255 gives r = 255, g = 0 and b = 0, so the output is "FF"
	 * followed by fix("0") twice. -1 maps to a fixed value, and any other negative number gives an
	 * empty string.
	 */
	private static String tColorToHex(int c)
	{
		String hex_color ;
		if (c == -1)
			hex_color = a.a("") ;
		else if (c < 0 )
		{
			hex_color = "" ;
		}
    else
    {
			int r = getRValue(c) ;
			int g = getGValue(c) ;
			int b = getBValue(c) ;
			hex_color = fix(Integer.toHexString(r)) + fix(Integer.toHexString(g)) + fix(Integer.toHexString(b)) ;
		}
		return hex_color ;
	}

	/**
	 * Integers go to tColorToHex, strings with the fixed prefix are reordered, and everything else
	 * is looked up by name. A null input gets past parseInt's caught exception and then throws
	 * NullPointerException at startsWith.
	 */
	public static String getColor(String ocolor)
	{
		String hex_color ;
		boolean number = true ;
		try
		{
			Integer.parseInt(ocolor) ;
		}
		catch (Exception epa)
		{
			number = false ;
		}
		if (number)
			hex_color = tColorToHex(Integer.parseInt(ocolor)) ;
		else
		{
			if (ocolor.startsWith(a.a("")))
			{
				// Drops the first three characters, then swaps the first and last two-character
				// pairs, so "BBGGRR" becomes "RRGGBB". At least four characters must remain, or
				// substring throws.
				hex_color = ocolor.substring(3) ;
				hex_color = hex_color.substring(4, hex_color.length()) + hex_color.substring(2, 4) + hex_color.substring(0, 2) ;
			}
			else
				hex_color = convertDelphiColor(ocolor) ;
		}
		// The prefix is added only to non-empty results that differ from one fixed value.
		if (hex_color.length() > 0 && !hex_color.equals(a.a("")))
			hex_color = "" + hex_color ; 
		return hex_color ;
	}

	private static int getGValue(int rgb)
	{
		return 255 & (rgb >> 8) ;
	}

  private static int getRValue(int rgb)
  {
  	return 255 & rgb ;
  }

  private static int getBValue(int rgb)
  {
  	return 255 & (rgb >> 0x10) ;
  }

	public static class WFRFont implements Serializable
	{
		private static final long serialVersionUID = -7719607933689463627L ;
		public String FONT ;
		public String SIZE ;
		public boolean BOLD ;
		public boolean ITALIC ;
		public boolean UNDERLINE ;
		public boolean STRIKEOUT ;
		public String COLOR ;
		
		/**
		 * With fewer than three parts, every field keeps its default. Otherwise part 0 is the
		 * name, part 1 the size (which gets a suffix when not empty), part 2 the style flags and
		 * an optional part 3 the color.
		 */
		public WFRFont(String font_info)
		{
			FONT = "" ;
			SIZE = "" ;
			BOLD = false ;
			ITALIC = false ;
			UNDERLINE = false ;
			STRIKEOUT = false ;
			COLOR = "" ;
			List<String> font = Functions.stringToList(font_info, a.a("")) ;
			if (font.size() > 2)
			{
				FONT = font.get(0) ;
				if (font.get(1).length() > 0)
					SIZE = font.get(1) + a.a("")  ;
				String props = font.get(2) ;
				// Part 2 needs at least four characters, one per style in the order bold, italic,
				// underline, strikeout, where '1' means on; a shorter string throws
				// StringIndexOutOfBoundsException.
				BOLD = props.charAt(0) == '1' ? true : false ;
				ITALIC = props.charAt(1) == '1' ? true : false ;
				UNDERLINE = props.charAt(2) == '1' ? true : false ;
				STRIKEOUT = props.charAt(3) == '1' ? true : false ;
				COLOR = font.size() > 3 ? getColor(font.get(3)) : "" ;
			}
		}
	}
}
