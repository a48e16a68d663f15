/*
 * Passes for any non-null property value, whatever its content.
 */
package net.sf.renteno.beanexp;

public class NotNullBeanExp  extends AbstractBeanExp{

	protected boolean isVallid(Object propValue) {
		return propValue!=null;
	}

}
