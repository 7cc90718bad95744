/*
 * Interface in the adapter package that declares no methods.
 */
package com.cyvilia.baikexing.adapter;

public interface TabListener
{
}
