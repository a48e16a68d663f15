package net.sf.renteno;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * retrive the FilterExp's Exp and calc their result;
 * 
 * FilterExp's Exp are boolean operations like "&" and "|"
 * 
 * NOT(!) is <strong>NOT yet supported</strong>.
 * 
 */
public class FilterExpCalc {

	public static final String AT_PROPERTY = ":";

	public static final String AND = "&";

	public static final String OR = "|";
	
	
	
	
	/**
	 * Groups 1 and 3 are operands, group 2 the operator; operands match only the
	 * FilterTag.W_CHAR characters, and spaces around the operator are skipped.
	 */
	private static final Pattern BINARY_EXP_PATTERN = Pattern
			.compile("([" + FilterTag.W_CHAR + "]*)\\s*([&||])\\s*([" + FilterTag.W_CHAR + "]*)");

	

	private Map ctx = new HashMap();

	// for alias FilterId
	private Map aliases = new HashMap();

	private Map definedExps=new HashMap();
	
	//the bean used to check the prop if valid
	private Object bean;
	
	
	private FilterFragment currentFilterFragment;
	
	public Object getBean() {
		return bean;
	}

	public void setBean(Object bean) {
		this.bean = bean;
	}


	public void addDefinedExp(String expName ,BeanExp exp){
		definedExps.put(expName,exp);
	}
	
	private boolean isDefinedExp(String exp){
		String expName =getDefinedExpName(exp);
		return definedExps.get(expName)!=null;
	}
    
	/**
	 * "exp:property" -> "exp"
	 * @param exp
	 * @return
	 */
	private String getDefinedExpName(String exp) {
		// Example: "notNull:name" gives "notNull"; without a colon the whole string is the name.
		int expNameEndIdx = exp.indexOf(AT_PROPERTY)>-1?exp.indexOf(AT_PROPERTY):exp.length();
		String expName = exp.substring(0,expNameEndIdx);
		return expName;
	}

	public FilterExpCalc() {

	}

	public FilterExpCalc(Map definedExps) {
		// Copied, so later changes to the caller's map are not seen here.
		this.definedExps.putAll(definedExps);
	}
	
	

	private boolean calcSimpleBinaryExp(boolean leftValue, String operator,
			String rightFilterSubExp) {

		// The right side is always evaluated, even when the left side already decides the result.
		boolean calcValue = calcFilterValueFromSingleFilterExp(rightFilterSubExp);

		if (isAndOperator(operator)) {
			return leftValue & calcValue;
		} else if (isOrOperator(operator)) {
			return leftValue || calcValue;
		} else {
			throw new IllegalArgumentException(
					"can't recognize this operator:" + operator);
		}

	}

	private boolean calcFilterValueFromSingleFilterExp(String exp) {
		// Lookup order is alias, explicit condition, then defined exp; an id found in none of them
		// counts as false.
		if (aliases.containsKey(exp)) {
			return calc((String) aliases.get(exp));
		}
		Condition cond = (Condition) ctx.get(exp);

		if (cond == null){
			if(isDefinedExp(exp))
				return calcDefinedExp(exp);
			return false;
		}
		
		Util.throwIllegalArgumentException(cond==null,
				 "can't found condition by filterId:" + exp);
		return cond.isValid();
	}

	private boolean calcDefinedExp(String exp) {
		String expName=getDefinedExpName(exp);
		String propName = getPropertyNameFromDefinedExp(exp);
		return calcDefinedExpOnBean(expName,propName,this.bean);
	}
	
    private boolean calcDefinedExpOnBean(String expName, String propName, Object b){
		
		BeanExp bexp =(BeanExp)definedExps.get(expName);
		
		// Without a property part the current fragment's param id is used, which needs exactly one
		// id and relies on setCurrentFilterFragment having been called.
		if(propName ==null){
			if(this.currentFilterFragment.getParamIds().size()==1){
			propName =(String)currentFilterFragment.getParamIds().get(0);
			}else {
				throw new RuntimeException("Confusing when specifing the properName given paramName,may has more paramNames !");
			}
		}

		return bexp.isVallid(propName,b);
	}
    
	/**
	 * if exp is like "expName:propName" 
	 * 
	 * then return it's propertyName ,this method is invoked to
	 * be compatibility with jdbc style param(without parameter declaring at the placeholder)
	 * @param exp
	 * @return
	 */
	protected String getPropertyNameFromDefinedExp(String exp) {
		// Example: "notNull:name" gives "name"; without a colon it returns null.
		int idx = exp.indexOf(AT_PROPERTY);
		String propName = null;
		if(idx>-1){
			propName = exp.substring(idx+1);
		}
		return propName;
	}

	private boolean isOperator(String s) {
		return AND.equals(s) || OR.equals(s);
	}
	
	
	protected void setCurrentFilterFragment(FilterFragment fr){
		this.currentFilterFragment=fr;
	}

	/**
	 * do NOT support Priority operator;
	 * 
	 * 
	 * NOT SUPPORT this kind of exp
	 * 
	 * "a & b | c"
	 * 
	 */
	public boolean calc(String exp) {

		List exps = parseFilterExp(exp);

		boolean currentValue=false;
		

		// Evaluated strictly left to right with no precedence: a & b | c is (a & b) | c. Operands
		// after the first are consumed by their operator's branch.
		for (int nextIdx = 0; nextIdx <= exps.size() - 1; nextIdx++) {
			
			String s = (String) exps.get(nextIdx);
			
			if(!isOperator(s)){ //filter-Element
				if(nextIdx==0)
				  currentValue= calcFilterValueFromSingleFilterExp(s);
				
			}else{ //operator
				nextIdx++;//jump out filterColumn currently;
				String rightExp = (String) exps.get(nextIdx);
					
				currentValue=calcSimpleBinaryExp(currentValue, s,rightExp);
			}
		}
		
	

		return currentValue;
	}

	private boolean isNotNullStr(String str) {
		return str != null && str.trim().length() > 0;
	}
	

	private boolean containOperator(String str){
		return str.indexOf(AND)!=-1 || str.indexOf(OR)!=-1;
	}
	
	/**
	 * do NOT support Priority operator and parents expr ;
	 * 
	 * 
	 * NOT SUPPORT this kind of exp
	 * 
	 * "a & b | c"
	 * 
	 * "(a &b) |c"
	 * 
	 * 
	 * @param result
	 * @param exp_
	 */
	
	protected void parseFilterExpInternal(List result, String exp_){

		if (exp_ != null) {
            String trimedExp=exp_.trim();
            // A plain id with no operator becomes a single element.
            if(!containOperator(trimedExp)){
            	result.add(trimedExp);
            	return ;
            }
			
			
			Matcher m = BINARY_EXP_PATTERN.matcher(trimedExp);
			
			while (m.find()) {
				String leftSubExp=m.group(1);
				String operator=m.group(2);
				String rightSubExp=m.group(3);
				
				
				parseSubFilterExp(result, leftSubExp);
				result.add(operator.trim());
				parseSubFilterExp(result, rightSubExp);
				
			}
			
			
		}

	}

	private void parseSubFilterExp(List result, String subExp) {
		if(isNotNullStr(subExp)){
			if(containOperator(subExp))
				parseFilterExpInternal(result, subExp);
			else
				result.add(subExp);	
		}
	}
    
	
	/**
	 * make a filterExpr to a List of FilterElements
	 * 
	 * "a & b |d " => a,"&",b,"|","d"
	 * 
	 * NOT supported "(a&b) |c" yet
	 * 
	 * @param filterExp
	 * @return
	 */
	protected List parseFilterExp(String filterExp) {
		List result = new ArrayList();
		
		parseFilterExpInternal(result, filterExp);
		
		return result;
	}

	public boolean isAndOperator(String operator) {
		return AND.equals(operator);
	}

	public boolean isOrOperator(String operator) {
		return OR.equals(operator);
	}

	public void addFilterCond(String condId, Condition condition) {
		ctx.put(condId, condition);
	}

	public void aliasFilterExp(String filterExp, String alias) {
		aliases.put(alias, filterExp);
	}

	
	
	
}
