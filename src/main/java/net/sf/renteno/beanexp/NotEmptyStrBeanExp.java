/*
 * Passes when the property is non-null and its text is not blank.
 */
package net.sf.renteno.beanexp;

public class NotEmptyStrBeanExp extends AbstractBeanExp{

	protected boolean isVallid(Object propValue) {
		return propValue!=null && propValue.toString().trim().length()>0;
	}

}
