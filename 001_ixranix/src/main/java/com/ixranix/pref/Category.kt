/*
 * Lists content categories; label() capitalises the first letter of the name, so comics gives
 * Comics.
 */
package com.ixranix.pref

enum class Category {
    none,
    comics,
    books,
    magazines,
    documents,
    others;

    fun label(): String {
        val s = toString()
        return if (s.isNotEmpty()) s[0].uppercaseChar() + s.substring(1) else s
    }
}
