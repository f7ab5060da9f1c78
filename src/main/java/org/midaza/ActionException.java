package org.midaza;

/**
 * ActionException is a runtime exception that ends a runtime action normally;
 * the action and timer threads stop quietly when it is thrown.
 */

public class ActionException extends RuntimeException {
}
