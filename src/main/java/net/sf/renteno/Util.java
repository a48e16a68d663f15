/*
 * Static helpers for escaping literal text into regex source, throwing argument errors on a
 * condition, boxing and null scans of arrays, trimming trailing AND/OR and whitespace from query
 * text, and reading JavaBean properties through java.beans.Introspector. chop relies on the nested
 * Chars buffer to compare the scanned suffix in reading order.
 */
package net.sf.renteno;

import java.util.ArrayList;
import java.util.List;

public class Util {
	
	public static final String[] REGEX_SPECIFIAL_CHARACTERS = {"^","$","*","+","?",".","(",")","{","}","|","[","]"," "};	
	public static String replaceRegexSpecifialCharactes(String replacement){
		
		// Backslashes are doubled first; doing it later would also double the escapes that the
		// loop adds.
		replacement = replacement.replaceAll("\\\\", "\\\\\\\\");
		// Spaces become \s before the loop, so the space entry in the list never finds anything.
		// For example, "{!" becomes "\{!".
		replacement = replacement.replaceAll(" ", "\\\\s");
		for(int i=0;i<REGEX_SPECIFIAL_CHARACTERS.length;i++){
			String ch = REGEX_SPECIFIAL_CHARACTERS[i];
			// The backslash plus ch makes the regex match ch literally, and quoteReplacement keeps
			// the added backslash from being read as a replacement escape.
			replacement=replacement.replaceAll("\\"+ch,java.util.regex.Matcher.quoteReplacement("\\"+ch));
		}
		return replacement;
		
	}
	
	public static void throwIllegalArgumentException(boolean toThrow,String message){
		if(toThrow){
			throw new IllegalArgumentException(message);
		}
	}
	
	public static Integer[] toIntegers(int[] values){
		Integer[] results = new Integer[values.length];
		for(int i =0;i<values.length;i++){
			results[i]=new Integer(values[i]);
		}
		return results;
	}
	
	
	/**
	 * Returns false for an empty array and stops at the first null.
	 */
	public static boolean isContainNullElement(Object[] elements){
		for(int i=0;i<elements.length;i++){
			Object element = elements[i];
			if(element==null) {
				return true;
	}
		}
		return false;
	}
	
	
	/**
	 * chop trailing AND/OR and whitespace from the query string
	 */
	public static String chopQueryStr(String queryStr){
		StringBuffer qsb = new StringBuffer(queryStr);
		
		chop(qsb,new String[]{"AND","and","or","OR"," ","\n","\t"});
		
		return qsb.toString();
	}

	/**
	 * Scans from the end, growing a suffix one character at a time. The shortest suffix equal to a
	 * token marks the cut point. Scanning stops once maxLen characters pass with no match. Tokens
	 * match case-sensitively. For example, "a=1 AND " becomes "a=1". A word token counts only
	 * where no name character precedes it, so "c=:color" stays whole.
	 */
	public static StringBuffer chop(StringBuffer sb,String[] chops){		
		// The start begins past the end, so nothing is deleted when no token matches or the input
		// is empty.
		int start = sb.length();
		List toBeChops = new ArrayList();
		// The longest token length, 3 for chopQueryStr, limits how far the scan may run past the
		// last match.
		int maxLen = 1;
		for(int i =0;i<chops.length;i++){
			String str = chops[i];
			if(maxLen<str.length()) maxLen= str.length();
			toBeChops.add(str);
		}
			
		
		Util.Chars cs = new Util.Chars();
		int wait =0;
		for(int i= sb.length()-1;i>=0;i--){
			char c = sb.charAt(i);
			wait++;
			cs.add(c);			
			// Trace of "a=1 AND ": the trailing space matches at index 7, "AND" at 4 and the space
			// at 3. Then "a=1" gives three misses, so the loop stops and the cut is made from 3.
			if(toBeChops.contains(cs.getString())&&!(Character.isLetter(c)&&i>0&&Character.isJavaIdentifierPart(sb.charAt(i-1)))){				
				wait=0;
				start = i;
				cs.clear();				
			}
			if(wait>=maxLen) break;
			
		}
		return sb.delete(start, sb.length());
				
	}
	
	
	/**
	 * Collects characters in scan order, from end to start; getString reverses them so the text
	 * reads as it does in the buffer.
	 */
	static final class Chars{
		List chars = new ArrayList();
		void clear(){
			chars.clear();
		}
		void add(char ch){
			chars.add(new Character(ch));
		}
		String getString(){
			char[] chars_ = new char[chars.size()];
			for(int i=0;i<chars.size();i++){
				chars_[i]= ((Character)chars.get(chars.size()-i-1)).charValue();
			}
			return new String(chars_);
		}
	}
	
	
	/**
	 * get property value for a JavaBean
	 */
	public static Object getPropValue(String propName,Object b){
		try{
		java.beans.BeanInfo binfo = java.beans.Introspector.getBeanInfo(b.getClass());
		java.beans.PropertyDescriptor propDescr =null;
		java.beans.PropertyDescriptor[] pds = binfo.getPropertyDescriptors();
		for(int i=0;i<pds.length;i++){
			if(pds[i].getName().equals(propName)) {
				propDescr = pds[i];
				break;
			}
		}
		// A missing property leaves propDescr null, and a write-only property has no read method.
		// Either NullPointerException is wrapped in a RuntimeException, like any other reflection
		// failure.
		return propDescr.getReadMethod().invoke(b);
		}
		catch(Exception  e){
			throw new RuntimeException(e);
	}
	}
	
	public static boolean isValidPropertyName(String propName,Object b){
		try{
			java.beans.BeanInfo binfo = java.beans.Introspector.getBeanInfo(b.getClass());
			java.beans.PropertyDescriptor propDescr =null;
			java.beans.PropertyDescriptor[] pds = binfo.getPropertyDescriptors();
			for(int i=0;i<pds.length;i++){
				if(pds[i].getName().equals(propName)) {
					propDescr = pds[i];
					break;
				}
			}
			// Returns true once a descriptor matches, even if it has no read method; any exception
			// gives false.
			return propDescr!=null;
		}
		catch(Exception  e){
			return false;
	}
	}
	
}
