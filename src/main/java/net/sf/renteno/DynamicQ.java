package net.sf.renteno;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * this is the query's template that you use dynamicSQL.
 * it can reuse many times to generate DynamicQResult's by setting
 * <strong>FilterExpression</strong> conditions
 * 
 *
 */

public class DynamicQ {


	private String queryStr;
	/**
	 * Keyed by param name (String) or by jdbc position; a repeated id keeps the last value.
	 */
	private Map params = new LinkedHashMap();
	
	private List filters = new ArrayList();
	private FilterTag filterTag;
	
	private List paramSetters=new ArrayList();
	
    //TODO I should make it configurationable
	private FilterExpCalc filterExpCalc;
	
	
	//holds list out typed params (only List and aclually may have other type)
	private List paramIdsOfListType=new ArrayList();
	
	private Map definedExps=new HashMap();
	
	/**
	 * filters is shared with the factory, not copied; the calculator copies definedExps.
	 */
	public DynamicQ(String queryStr,List filters,FilterTag filterTag,Map definedExps) {
		this.queryStr = queryStr;
		this.filters = filters;
		this.filterTag=filterTag;
		this.filterExpCalc=new FilterExpCalc(definedExps);
		
		
		this.definedExps =definedExps;

	}
	
	/**
	 * may throw an exception if it's container a null element
	 * if it's list or array type ,you can use this method too.
	 * 
	 * @param paramIds
	 * @param paramValues
	 * @return
	 */
	public DynamicQ setParams(Object[] paramIds,Object[] paramValues){

		Util.throwIllegalArgumentException(paramIds==null ,"paramIds must not be null!");
		Util.throwIllegalArgumentException(paramValues==null ,"paramValues must not be null!");

		Util.throwIllegalArgumentException(Util.isContainNullElement(paramIds),"paramIds must not contain null element!");

		
		// Values pair with ids by index, so paramValues must be at least as long as paramIds;
		// extra values are ignored. Null values are accepted.
		for(int i=0;i<paramIds.length;i++){
			params.put(paramIds[i],paramValues[i]);
		}
		
		return this;
	}
	
	public DynamicQ setParam(Object paramId,Object paramValue){
		return setParams(new Object[]{paramId},new Object[]{paramValue});
	}
	
	/**
	 * set an list param directly ,You should use
	 * named parameter by using :pamrName<br>
	 * or you can use it in jdbcMode,then
	 * the paramId will be ignored,but you should still give this param a
	 * non-null value,like an empty string <code>""</code>
	 * <pre><code>
	 * q.setListParam("",new Object[]{1,2,3}).generate().chopQueryStr() //works well
	 * </code></pre>
	 * <strong>this method will generate a sql statement like
	 * "select * from table where id in (:ids1,:ids2,:ids3....)"
	 * </strong>
	 * <p>And the positionArgument's style is not supported<br>
	 
	 * 
	 * @param paramId must be not null ,
	 * @param paramValue
	 * @return
	 */
	public DynamicQ setListParam(Object paramId,Collection paramValue){
		// Only String ids recorded here are expanded into name lists when their fragment is kept.
		paramIdsOfListType.add(paramId);
		return setParams(new Object[]{paramId},new Object[]{paramValue});
	}
	
	/**
	 * @see {@link #setListParam(Object, Collection)}
	 * @param paramId
	 * @param paramValue
	 * @return
	 */
	public DynamicQ setListParam(Object paramId,Object[] paramValue){
		paramIdsOfListType.add(paramId);
		// Arrays.asList wraps the array, so it is stored as a Collection like the other overload.
		return setParams(new Object[]{paramId},new Object[]{Arrays.asList(paramValue)});
	}

	/**
	 * if the tag's condition is true then ignore this tag,otherwise include it.
	 * <br> <strong>WARNNING</strong>
	 * i recommend that you should invoke this method
	 * immediately before the <strong>DynamicQ#generate()</strong> invoking,otherwise
	 * the params and exps may be messed. 
	 * 
	 * the following <strong>ignoreTag</strong>methods share this feature
	 * 
	 * @param tagId
	 * @param condition
	 * @return
	 */
	public DynamicQ  ignoreTag(String tagId ,boolean condition){
		assertIsAcceptMode();
		// Shares one condition store with acceptTag; processFilters decides whether a true
		// condition means drop or keep.
		return ignoreTag(tagId, condition?Condition.TRUE:Condition.FALSE);
	}  
	
	/**
	 * Unconditionally ignore this tag,if tagId is a expName
	 * and the expName response propertyName is not valid
	 * then it's equivalence to invoke {@link #ignoreTag(String, boolean)}
	 * with <code><pre>false</pre></code>
	 * @param tagId
	 * @return
	 */
	public DynamicQ ignoreTag(String tagId) {
		assertIsAcceptMode();
		return ignoreTag(tagId, true);
	}
	
    /**
     * if the condition is true then ignore this tag
     * 
     * @param tagId
     * @param condition
     * @return
     */
	public DynamicQ ignoreTag(String tagId,Condition condition){
		assertIsAcceptMode();
		filterExpCalc.addFilterCond(tagId, condition);
		return this;
	}
	
	/**
	 * generate a new DynamicQResult
	 * 
	 * @return
	 */
	public DynamicQResult generate(){
		// Order matters: filters first expand list params and drop the params of removed
		// fragments, setters then run, and jdbc renumbering comes last so it sees the final param
		// set. This rewrites this instance's queryStr and params in place.
		processFilters();
		processParamSetters();
		processJdbcModeParamIfNecessary();
		// The result holds this instance's params map itself, not a copy.
		return new DynamicQResult(queryStr,params);
	}
	
	/**
	 * @see {@link #reOrderParamsForJdbcModeParams()}
	 */
	private void processJdbcModeParamIfNecessary() {
		//if one fragement is using jdbc mode param then
		//i should reOrder the params 
		boolean jdbcParamMode =false;
		// One jdbc-mode fragment is enough to renumber every param.
		for(Iterator it =filters.iterator();it.hasNext();){
			FilterFragment ft =(FilterFragment)it.next();
			jdbcParamMode =ft.isJdbcModeParam();
			if(jdbcParamMode)
				break;
		}
		if(jdbcParamMode){
			reOrderParamsForJdbcModeParams();
		}
		
	}

	/**
	 * 
	 * 
	 * when using jdbc mode filter fragments ,i should sort the parameters'
	 * positions then you can add fragments that use jdbc mode parameters
	 * together with the ordinary fragments;
	 * 
	 * @see {@link #processJdbcModeParamIfNecessary()}
	 */
	private void reOrderParamsForJdbcModeParams() {
		// Snapshot taken before clearing. Every key must be an Integer here or the comparator cast
		// fails. Example: keys 7, 3, 1 become 1, 2, 3, holding the values of 1, 3, 7.
		Map copyParams=new HashMap();
		copyParams.putAll(params);
		
		List paramIds =new ArrayList();
		for(Iterator it=params.keySet().iterator();it.hasNext();){
			Object paramId =it.next();
			paramIds.add(paramId);
		}
		//i known this is not the best sorting way.
		//but if the arguments is not so long ,so ,
		//the performance is not cared.
		Collections.sort(paramIds, new Comparator(){
			public int compare(Object o1 ,Object o2){
				return ((Integer)o1).intValue()- ((Integer)o2).intValue();
			}
		});
		
		params.clear();
		
		for(int i=0;i<paramIds.size();i++){
			Object paramValue =copyParams.get(paramIds.get(i));
			params.put(new Integer(i+1),paramValue);
		}
		
	}
    
	/**
	 * @see {@link #processParamSetters()}
	 * @param ps
	 * @return
	 */
	private boolean ignoreParamSetter(ParamSetter ps) {
		// Setters without a filter exp always run; with one, the setter runs only where a fragment
		// with that exp is kept.
		return ps.getFilterExp()!=null && filterTag.isDefaultIgnore()!=filterExpCalc.calc(ps.getFilterExp());
	}

	

	/**
	 * here i deicde wether do or do not set param.
	 */
	private void processParamSetters() {
		for(Iterator it=paramSetters.iterator();it.hasNext();) {
			ParamSetter ps=(ParamSetter)it.next();
			
			if(!ignoreParamSetter(ps)){
		    	ps.setParam(params);
			}
			
		}	
	}

	private void processFilters() {
		
		for(Iterator it =filters.iterator();it.hasNext();){
			FilterFragment ft =(FilterFragment)it.next();
			// Must precede calc so a defined exp without a property part can take this fragment's
			// single param id.
			filterExpCalc.setCurrentFilterFragment(ft);
			//TODO here i can optimize it
			boolean expValue =filterExpCalc.calc(ft.getFilterExp());
			// In ignore mode the fragment is kept only when its exp is true; in accept mode it is
			// dropped when true.
			boolean ignore = filterTag.isDefaultIgnore()? !expValue:expValue;
		
			if(ignore){
				ignoreFilterFragment(ft);
			}else{
				notIgnoreFilterFragment(ft);
			}
		}
		
		
	}

    
	/**
	 * check the "isListType" for each param,and
	 * remove their FILTER_TAG and the  ":" prefix for each param.
	 * 
	 * 
	 * @see {@link #setListParam(Object, Collection)}
	 * @param ft
	 */
	private void notIgnoreFilterFragment(FilterFragment ft) {
		
		
		Iterator paramIds =ft.getParamIds().iterator();
		
		String currentFragment=ft.getFragment();
		
		while(paramIds.hasNext()){
			Object paramIdObject =paramIds.next();
			// Integer ids are jdbc positions and are never expanded.
			if(isAlias(paramIdObject)&&paramIdsOfListType.contains(paramIdObject)){
				//handles List type param
				currentFragment=processListTypeParam(ft, currentFragment, paramIdObject);
				
			}
			
		}
		
		// Every occurrence of the original fragment text is replaced by the expanded text with its
		// begin and end tags stripped.
		queryStr=queryStr.replaceAll
			(Util.replaceRegexSpecifialCharactes(ft.getFragment())
					,java.util.regex.Matcher.quoteReplacement(FilterFragmentUtil.removeTag(currentFragment,filterTag,ft)));
	}
	
	
	private String processListTypeParam(FilterFragment ft  ,String fragment ,Object paramIdObject) {
	     
		 String paramId = (String)paramIdObject;
		 
		 Object paramValue =params.get(paramId);
		 // Null and empty collections both fail, since an empty list would leave no placeholder at
		 // all.
		 if(paramValue==null){
			 throw new IllegalStateException("value must not be null or empty of param:"+paramId); 
		 }
		 
		 
		 Collection values =(Collection)paramValue;
		 
		 int generateLength =values.size();
		 if(generateLength<1){
			 throw new IllegalStateException("value must not be null or empty of param:"+paramId);
		 }
		 
		 List generateNames=new ArrayList();
		 
		 
		 String newFragmentStr =FilterFragmentUtil.
		 	generateAliasNames(fragment,filterTag,ft,paramId,generateLength,generateNames);
        
		 
		
		 // Example: ids holding 3 values is replaced by ids1, ids2, ids3, matching
		 // :ids1,:ids2,:ids3 in the fragment.
		 params.remove(paramId);
		 setParams(generateNames.toArray(), values.toArray());
		 
		 return newFragmentStr;
	}
	
	
	private boolean isAlias(Object paramIdObject) {
		return (paramIdObject instanceof String);
	}

	private void ignoreFilterFragment(FilterFragment ft) {
		
		// Drops the fragment text and its params; ids are tried as names first, then as jdbc
		// positions. Non-numeric ids that were never set are skipped.
		queryStr=queryStr.replaceAll(Util.replaceRegexSpecifialCharactes(ft.getFragment()),"");
		for(Iterator it=ft.getParamIds().iterator();it.hasNext();){
			String paramId=(String)it.next();
			Object removed =params.remove(paramId);
			if(removed ==null){
				try{
					params.remove(new Integer(paramId));
				} catch(NumberFormatException ne){
					
				}
			}
		}
		
	}

	/**
	 * get an unmodifiableList of (supporting) the filters
	 * @return
	 */
	public List getFilters() {
		// Read-only view over the list shared with the factory.
		return Collections.unmodifiableList(filters);
	}

	public FilterTag getFilterTag() {
		return filterTag;
	}

	

	public DynamicQ addParamSetter(ParamSetter setter) {
		paramSetters.add(setter);
		return this;
	}

	public DynamicQ aliasFilterExp(String filterExp,String alias) {
		filterExpCalc.aliasFilterExp(filterExp,alias);
		return this;
	}
	
	private void assertIsIgnoreMode(){
		// acceptTag is only for ignore mode, ignoreTag only for the other mode.
		if(!filterTag.isDefaultIgnore())
			throw new UnsupportedOperationException("should not invoke acceptTag method on DefaultMode:"+filterTag.getDefaultBehavour());
		
	}
	
	private void assertIsAcceptMode(){
		if(filterTag.isDefaultIgnore())
			throw new UnsupportedOperationException("should not invoke ignoreTag method on DefaultMode:"+filterTag.getDefaultBehavour());
	
	}
	
	/**
	 * you should invoke it when <code><pre>
	 * filterTag.isDefaultIgnore()=true
	 * </pre></code>
	 * 
	 * @param tagId
	 * @param condition
	 * @return
	 */
	public DynamicQ acceptTag(String tagId,Condition condition){
		assertIsIgnoreMode();
		filterExpCalc.addFilterCond(tagId, condition);
		return this;
		
	}
	/**
	 * 
	 * @see {@link #acceptTag(String, Condition)}
	 * @param tagId
	 * @param condition
	 * @return
	 */
	public  DynamicQ acceptTag(String tagId,boolean condition){
		assertIsIgnoreMode();
		return acceptTag(tagId, new Condition(){
			public boolean isValid(){
				return condition;
			}
		});
		
	}
	/**
	 * 
	 * @see {@link #acceptTag(String, Condition)}
	 * @param tagId
	 * @return
	 */
	public DynamicQ acceptTag(String tagId){
		assertIsIgnoreMode();
		return acceptTag(tagId, true);
	}

	
	/**
	 * set the params' value from the JavaBean
	 * i recommand that use it with <strong>filterExp</strong>.
	 * a example :<br>
	 * 
	 * <pre><code>
	 *  
	 *   Tag tag=new Tag();
	 *   tag.setM1("a-m1");
	 *   String qs=from Tag tag where a.m1 like :m1 #[tag:m1]
	 *   FilterFragmentFactory f=FilterFragmentFactory.newFactory(FilterTag.getDefaultInstance());
	 *   DynamicQFactory qfactory=f.newDynamicQFactory(qs);
	 *   DynamicQ q=qfactory.newDynamicQ();
	 *   
	 *   q.acceptTag("tag").setProperties(tag).generate();
	 *  
	 *  </code></pre>
	 *  
	 *  <pre><code>
	 *  //if you use jdbc mode param,you can do it just like this:
	 *   Tag tag=new Tag();
	 *   tag.setM1("a-m1");
	 *   String qs=from Tag tag where a.m1 like ? #[tag:m1]
	 *   FilterFragmentFactory f=FilterFragmentFactory.newFactory(FilterTag.getDefaultInstance());
	 *   DynamicQFactory qfactory=f.newDynamicQFactory(qs);
	 *   DynamicQ q=qfactory.newDynamicQ();
	 *   
	 *   q.acceptTag("tag").setProperties(tag).generate();
	 * 
	 * 
	 * 
	 * </code></pre>
	 * 
	 * 
	 * 
	 * @param bean
	 * @return
	 */
	public DynamicQ setProperties(Object bean){
		// The bean is also what defined exps are checked against during generate.
		filterExpCalc.setBean(bean);
		
		setParamsFromBeanProperties(bean);
		
		return this;
	}

	/**
	 * @see {@link #setProperties(Object)}
	 */
	private void setParamsFromBeanProperties(Object bean) {
		for(Iterator iter =filters.iterator();iter.hasNext();){
			FilterFragment fr = (FilterFragment)iter.next();
			for(Iterator piter =fr.getParamIds().iterator();piter.hasNext();){
				String paramId =(String)piter.next();
				
				String propName = paramId;
				// In jdbc mode the param id is a position, so the property name comes from the
				// part of the exp after the colon.
				if(fr.isJdbcModeParam())
					propName = filterExpCalc.getPropertyNameFromDefinedExp(fr.getFilterExp());
				
				// Only properties the bean holds are copied; other params keep their earlier
				// values. Jdbc positions are keyed by Integer, as the rest of jdbc mode reads them.
				if(Util.isValidPropertyName(propName,bean))
					params.put(fr.isJdbcModeParam()?new Integer(paramId):paramId,Util.getPropValue(propName,bean));
			}
		}
	}
	
	 
}
