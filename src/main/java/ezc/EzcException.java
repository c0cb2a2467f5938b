/*
 * Unchecked exception used by the container for registration, lookup and creation failures.
 */
package ezc;

public class EzcException extends RuntimeException{

	public EzcException() {
		super();
	}
	
	public EzcException(String msg){
		super(msg);
	}

	public EzcException(Throwable cause) {
		super(cause);
	}

	public EzcException(String message, Throwable cause) {
		super(message, cause);
	}	

}
