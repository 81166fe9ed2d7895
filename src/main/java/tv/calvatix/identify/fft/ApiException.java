/*
 * Checked exception that carries a numeric error code with its message and optional cause; the
 * no-argument form leaves the code at zero.
 */
package tv.calvatix.identify.fft;

public final class ApiException extends Exception{
    
    public int errorCode = 0;
    
    public ApiException() {
        
    }
    
    public ApiException(int errorCode,String message) {
        super(message);
        this.errorCode = errorCode;
    }
    
    public ApiException(int errorCode,String message,Throwable throwable) {
        super(message,throwable);
        this.errorCode = errorCode;
    }
    

}
