/*
 * Rewrites fragment text: removeTag blanks the begin and end tags, and generateAliasNames expands
 * one named list parameter into numbered placeholders.
 */
package net.sf.renteno;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FilterFragmentUtil {

	public static String removeTag(String queryStr, FilterTag filterTag,FilterFragment ft) {
		
		// Tag prefixes and suffixes act as raw regex, while the filter exp is escaped. Each tag
		// match becomes one space.
		queryStr =
			Pattern.compile(filterTag.getBeginPrefix()+Util.replaceRegexSpecifialCharactes(ft.getFilterExp())+filterTag.getBeginSubfix()).
			   matcher(queryStr).replaceAll(" "); //remove the begin tag
		
		queryStr =
			Pattern.compile(filterTag.getEndPrefix()+Util.replaceRegexSpecifialCharactes(ft.getFilterExp())+filterTag.getEndSubfix()).
			   matcher(queryStr).replaceAll(" "); //remove the end tag
		
		
		return queryStr;
		
		
	}

	public static String generateAliasNames(String queryStr,FilterTag filterTag ,
			FilterFragment ft, String paramId,int generateLength,List generateNames) { 
		
		
		// The lookahead keeps :id from matching inside :ids.
		String regex=":\\s*?"+paramId+"(?![" + FilterTag.W_CHAR + "])";
		
		Matcher matcher = Pattern.
		   compile(regex).
		   matcher(queryStr);
		
		if(matcher.find()){
			String paramIds ="";
			// For paramId ids and length 3, this builds :ids1,:ids2,:ids3 and records ids1, ids2
			// and ids3 in generateNames.
			for(int i=1 ;i<=generateLength;i++){
				String newParamId=paramId+i;
				generateNames.add(newParamId);
				if(i!=1)//first time ,not append ","
					paramIds+=",";
				paramIds+=":"+newParamId;
			}
			queryStr= matcher.replaceAll(paramIds);
		}
		
		return queryStr;
		
		
		
	}

}
