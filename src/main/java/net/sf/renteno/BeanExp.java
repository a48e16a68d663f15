package net.sf.renteno;

/**
 * A named check run against the bean given to DynamicQ.setProperties, by property name; true means
 * the check holds.
 */
public interface BeanExp {
	/**
	 * check the given property is valid on the given bean,
	 * 
	 * 
	 * <pre><code> 
	 * DynamicQ q = q.setProperties(obj);
	 * q.addExp("myExp",new BeanExp(){
	 * 	public boolean isVallid(String propName,Object bean){
	 * 		return 1;
	 * 	}
	 * });
	 * <code><pre>
	 * 
	 * then we can use it like this:
	 * <pre><code> 
	 * q.ignoreTag("myExp:propName");
	 * <code><pre>
	 * 
	 * 
	 * @param propName
	 * @param bean
	 * @return
	 */
	public boolean isVallid(String propName,Object bean) ;
}
