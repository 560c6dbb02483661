package com.dormerex.code;

/**
 * Unchecked exception carrying either a message or a cause.
 */
public class CodeException extends RuntimeException {

    public CodeException(String message){
        super(message);
    }

    public CodeException(Throwable t){
        super(t);
    }
}
