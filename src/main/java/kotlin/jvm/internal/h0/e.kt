/*
 * Declares e as an interface with no members of its own, so its whole contract comes from b_2.
 */
package kotlin.jvm.internal.h0

interface e : b_2
