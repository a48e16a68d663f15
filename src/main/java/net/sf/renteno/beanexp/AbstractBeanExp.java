/*
 * Reads the named property through Util.getPropValue and passes its value to the subclass test.
 */
package net.sf.renteno.beanexp;

import net.sf.renteno.BeanExp;
import net.sf.renteno.Util;

public abstract class AbstractBeanExp implements BeanExp {
	
	public boolean isVallid(String propName, Object b){
		return isVallid(Util.getPropValue(propName,b));
	}
	protected abstract boolean isVallid(Object propValue);
}
