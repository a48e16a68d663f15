/*
 * Passes when the property's text parses to a number below zero; null fails.
 */
package net.sf.renteno.beanexp;

public class LtZeroBeanExp  extends AbstractBeanExp{

	protected boolean isVallid(Object propValue) {
		if(propValue==null) return false;
		double d = Double.parseDouble(propValue.toString());
		return d<0;
	}

}
