/*
 * Renders the home page, which isSecured marks as requiring authentication. The provider asks the
 * repository for item counts per category, scoped to the user's name. It turns each non-empty
 * category into a CategoryInfo with its browse and latest links, and checks the preferences for
 * shared raw files. Both results go into a model map, which the theme provider renders with the
 * HOMEPAGE template before serveHtml sends the HTML.
 */
package com.ixranix.provider.homepage

import com.ixranix.data.access.BookRepository
import com.ixranix.util.StringUtils
import com.ixranix.pref.User
import com.ixranix.pref.UserPreferences
import com.ixranix.provider.BaseProvider
import com.ixranix.provider.ProviderUtils
import com.ixranix.provider.template.PageTemplate
import com.ixranix.provider.template.ThemeProvider
import jakarta.servlet.http.HttpServletResponse
import org.eclipse.jetty.server.Request

class HomePageProvider(
    preferences: UserPreferences,
    filesProvider: BaseProvider,
    private val themeProvider: ThemeProvider,
    private val opusDataAccessor: BookRepository
) : BaseProvider(null, preferences) {

    /**
     * This is read once at construction, and each request builds the raw-files link from it.
     */
    private val filesProviderPath: String = filesProvider.getProviderVirtualPath()

    override fun isSecured(): Boolean = true

    override fun processRequest(uri: String, request: Request, response: HttpServletResponse, authenticatedUser: User?) {
        val categoryInfoList = buildCategoryInfoList(authenticatedUser)
        val areRawFilesShared = areRawFilesShared(authenticatedUser)
        // The no-file message shows only when no category has items and raw files are not shared.
        // With zero categories but raw files shared, the page shows the raw-files link instead.
        val map = mapOf(
            "rootPath" to rootPath,
            "userName" to authenticatedUser?.name,
            "categories" to categoryInfoList,
            "displayRawFiles" to areRawFilesShared,
            "rawFilesUrl" to ProviderUtils.buildUrl(filesProviderPath),
            "displayNoFileMessage" to (categoryInfoList.isEmpty() && !areRawFilesShared)
        )

        serveHtml(request, response, themeProvider.renderPage(PageTemplate.HOMEPAGE, map))
    }

    // Only categories that contain at least one item are listed
    private fun buildCategoryInfoList(authenticatedUser: User?): List<CategoryInfo> {
        // A null user passes a null name here.
        val categoryCountMap = opusDataAccessor.countsByCategory(authenticatedUser?.name)
        return categoryCountMap.entries
            .filter { it.value > 0 }
            .map {
                // Each key's name becomes the path segment and element id, and its capitalized
                // form becomes the label. For a key named books this gives rootPath/books,
                // rootPath/books?latest=true and the id latest-books.
                val categoryName = it.key.name
                val categoryCapitalizedName = StringUtils.capitalize(categoryName)
                CategoryInfo(
                    categoryUrl = "${rootPath}/${categoryName}",
                    categoryName = categoryCapitalizedName,
                    categoryId = categoryName,
                    categoryItemCount = it.value,
                    categoryLatestUrl = "${rootPath}/${categoryName}?latest=true",
                    categoryLatestId = "latest-${categoryName}"
                )
            }.toList()
    }

    // Raw files are shown when the files provider is enabled and, for a logged-in user, at least one files path is authorized
    private fun areRawFilesShared(authUser: User?): Boolean {
        if (!userPrefs.isFilesProviderEnabled) {
            return false
        }

        // With a null user the authorization check is skipped, and the method falls through to
        // true.
        if (authUser != null) {
            val foundAtLeastOneAuthorizedFiles = userPrefs.getFilesPaths().any { it.isUserAuthorized(authUser.name) }
            if (!foundAtLeastOneAuthorizedFiles) {
                return false
            }
        }
        return true
    }
}
