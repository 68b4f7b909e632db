/*
 * Exception subclass carrying only a message, with no cause attached.
 */
package wang.chitu.mobile.lab.pet

class PetPackException(message: String) : Exception(message)
