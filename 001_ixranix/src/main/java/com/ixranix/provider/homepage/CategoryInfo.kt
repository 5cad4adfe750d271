/*
 * Per-category links, display name, id and item count handed to the home page template.
 */
package com.ixranix.provider.homepage

data class CategoryInfo(
    val categoryUrl: String,
    val categoryName: String,
    val categoryId: String,
    val categoryItemCount: Int,
    val categoryLatestUrl: String,
    val categoryLatestId: String
)
