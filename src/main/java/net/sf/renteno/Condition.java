/*
 * A yes-or-no check; TRUE and FALSE are shared constants that always answer true and false.
 */
package net.sf.renteno;

public interface Condition {
	
	public static Condition TRUE=new Condition(){
		public boolean isValid() {
			return true;
		}
	};
	
	public static Condition FALSE =new Condition(){

		public boolean isValid() {
			return false;
		}
		
	};
    
	public boolean isValid();
}
