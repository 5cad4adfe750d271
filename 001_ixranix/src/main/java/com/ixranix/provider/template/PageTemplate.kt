/*
 * Lists the renderable pages, each paired with a template file path that getTemplateFileName
 * exposes.
 */
package com.ixranix.provider.template

enum class PageTemplate(private val templateFileName: String) {
    LOGIN("login/page-login.html"),
    HOMEPAGE("home/page-home.html"),
    LIBRARY("library/page-library.html"),
    DETAILS("library/page-library-details.html"),
    ROOT_DIRS("library/page-library-category-root-dirs.html");

    fun getTemplateFileName(): String {
        return templateFileName
    }
}
