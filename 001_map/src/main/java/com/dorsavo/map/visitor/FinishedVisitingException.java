/*
 * Unchecked exception whose package-private constructors let only this package's code create it.
 */
package com.dorsavo.map.visitor;

public class FinishedVisitingException extends RuntimeException {

	private static final long serialVersionUID = 2629271389418064886L;

	FinishedVisitingException(){}
	FinishedVisitingException(String message){super(message);}
}
