/*
 * Declares an empty final class with no fields, methods or behaviour.
 */
package com.cyvilia.baikexing;

public final class ReservedHolder {
}
