/*
 * Holds the delimiters of filter tags such as <!&ccc !> and builds the regexes that find them,
 * along with fixed patterns for binding parameters and quoted constants. The four- and
 * five-argument constructors check the delimiters and escape them into regex text, while the
 * setters store a value exactly as given. The begin pattern is compiled on first request and
 * cached until a begin delimiter changes.
 */
package net.sf.renteno;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @description filter tag for indicating a filter expression
 * filter tag seems like <!&ccc !>
 */
public class FilterTag {
	public static final String DEFAULT_BEGIN_PREFIX = "<!";
	public static final String DEFAULT_BEGIN_SUBFIX = "\\s";
	public static final String DEFAULT_END_PREFIX = "\\s";
	public static final String DEFAULT_END_SUBFIX = "!>";
	
	private String beginPrefix = DEFAULT_BEGIN_PREFIX;
	private String beginSubfix = DEFAULT_BEGIN_SUBFIX;
	private String endPrefix = DEFAULT_END_PREFIX;
	private String endSubfix = DEFAULT_END_SUBFIX;	
	
	public static final String W_CHAR= "0-9|a-z|A-Z|_|\\-|:";
	public static final String IGNORE="ignore";
	public static final String ACCEPT="accept";
	
	/**
	 * Cached begin pattern; null means getBeginFitlerPattern must compile it again.
	 */
	private Pattern FILTER_PATTERN_BEGIN;
	private Pattern W_CHAR_PATTERN = Pattern.compile("[" + W_CHAR + "]+");
	private String defaultBehavour = ACCEPT;
	
	// binding parameter such as ":name" or "?name"
	public static final Pattern PARAM_PATTERN = Pattern.compile("[ |>|=|<|(](:|\\?)\\s*([" + W_CHAR + "]*)");
	// quoted string constants
	public static final Pattern SINGLE_QUOTE_CONSTANT_STR_PATTERN = Pattern.compile("'(.|\\s)*?'");
	/**
	 * The lazy quantifier stops at the first closing quote, and \s lets a constant span line
	 * breaks; the single-quote pattern works the same way.
	 */
	public static final Pattern DOUBLE_QUOTE_CONSTANT_STR_PATTERN = Pattern.compile("\"(.|\\s)*?\"");
	
	public Pattern getBeginFitlerPattern(){
		// Group 1 captures the expression after the prefix, and its class also accepts & and |.
		// With the defaults, "<!&ccc !>" gives "&ccc".
		if(this.FILTER_PATTERN_BEGIN==null)
		 this.FILTER_PATTERN_BEGIN = Pattern.compile(beginPrefix + "((["+ W_CHAR + "|&||]*))" + beginSubfix);
		return this.FILTER_PATTERN_BEGIN;
	}
	

	public String getBeginPrefix() {
		return beginPrefix;
	}
	public void setBeginPrefix(String beginPrefix) {
		this.beginPrefix = beginPrefix;
		// Clearing the cache makes the next getBeginFitlerPattern call recompile with the new
		// value. The end delimiters are not part of that pattern, so their setters leave the cache
		// alone.
		this.FILTER_PATTERN_BEGIN=null;
	}
	public String getBeginSubfix() {
		return beginSubfix;
	}
	public void setBeginSubfix(String beginSubfix) {
		this.beginSubfix = beginSubfix;
		this.FILTER_PATTERN_BEGIN=null;
	}
	public String getEndPrefix() {
		return endPrefix;
	}
	public void setEndPrefix(String endPrefix) {
		this.endPrefix = endPrefix;
	}
	public String getEndSubfix() {
		return endSubfix;
	}
	public void setEndSubfix(String endSubfix) {
		this.endSubfix = endSubfix;
	}
	
	
	
	
	/**
	 * For example, ("<!", " ", " ", "!>") reproduces the defaults, because each space is escaped
	 * to \s.
	 */
	public FilterTag(String beginPrefix, String beginSubfix, 
			String endPrefix, String endSubfix) {
		this(ACCEPT,beginPrefix,beginSubfix,endPrefix,endSubfix);
	}
	
	public FilterTag(String defaultBehavor,String beginPrefix, String beginSubfix, 
			String endPrefix, String endSubfix){
		this.defaultBehavour= defaultBehavor;
		// Only the outer delimiters are barred from containing spaces. The inner ones may be a
		// space, which is how the defaults separate the expression from the text.
		checkContainWhiteSpace(beginPrefix,endSubfix);
		
		// This check runs on the raw strings before escaping; a raw "\s" would fail it, since 's'
		// is a letter.
		checkTagStringContainW_CHAR(new String[]{beginPrefix,beginSubfix,endPrefix,endSubfix});
		
		this.beginPrefix = Util.replaceRegexSpecifialCharactes(beginPrefix);
		this.beginSubfix = Util.replaceRegexSpecifialCharactes(beginSubfix);
		this.endPrefix = Util.replaceRegexSpecifialCharactes(endPrefix);
		this.endSubfix = Util.replaceRegexSpecifialCharactes(endSubfix);
	}
	
	private void checkContainWhiteSpace(String beginPrefix, String endSubfix) {
		boolean toThrow=beginPrefix.indexOf(" ")>-1 || endSubfix.indexOf(" ")>-1;
		String message="beginPrefix and endSubfix should not contain characater in regex: '1-9|a-z|A-Z|_|\\-'";
		Util.throwIllegalArgumentException(toThrow ,message);
	}
	
	/**
	 * Throws at the first delimiter holding any character of the class, and inside the brackets
	 * '|' and ':' count too. The method never returns true.
	 */
	private boolean checkTagStringContainW_CHAR(String contents[]){
		for(int i=0;i<contents.length;i++){
			String content = contents[i];			
			Matcher matcher = W_CHAR_PATTERN.matcher(content);
			String message = "'" + content + "' should not contain characater in regex: '0-9|a-z|A-Z|_|\\-'";
			boolean toThrow = matcher.find();
			Util.throwIllegalArgumentException(toThrow,message);
		}
		return false;
	}
	
	public FilterTag(){
		
	}
	
	/**
	 * the default behaviour for the filter tag without expression
	 * @param defaultBehavour "accept" or "ignore"
	 */
	public void setDefaultBehavour(String defaultBehavour) {
		this.defaultBehavour = defaultBehavour;
	}
	
	public String getDefaultBehavour() {
		return this.defaultBehavour ;
	}
	
	public boolean isDefaultIgnore(){
		// The comparison ignores case; null or any other value counts as accept.
		return IGNORE.equalsIgnoreCase(defaultBehavour);
	}
}
