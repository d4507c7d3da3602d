/*
 * Declares c_2 as an interface with no members of its own, so its whole contract comes from a_2.
 */
package kotlin.jvm.internal.h0

interface c_2 : a_2
