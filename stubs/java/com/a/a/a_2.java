/*
 * Stand-in for the kit object of the outside crash-reporting library that App.onCreate hands to
 * a.a.a.a.c. It holds nothing.
 */
package com.a.a;

public class a_2 {
}
