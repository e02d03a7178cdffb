/*
 * Declares an empty class with no fields or methods.
 */
package com.melvenia.tunesparser2;

public class ToDoDBAdapter {
	
}
