package net.sf.renteno;

import java.util.Map;

/**
 * set Default Binding Variables from the object
 */
public interface ParamSetter {
	/**
	 * Implementations put their binding values into the given map.
	 */
	public void setParam(Map paramMap) ;
	public String getFilterExp();
}
