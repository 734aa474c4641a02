/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package br.com.zalmevia;

public final class Store$$ExternalSyntheticBackport0 {}
