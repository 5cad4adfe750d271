/*
 * Declares a class with no members, constructor parameters or behaviour.
 */
package com.ixranix.pref

class CollectionRootFolder
