/*
 * Stand-in for the content repository client library: the action service bean. The project
 * fetches it but calls nothing on it.
 */
package com.rivetlogic.core.cma.impl;

public class ActionServiceImpl {
}
