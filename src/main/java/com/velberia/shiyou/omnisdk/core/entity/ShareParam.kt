package com.velberia.shiyou.omnisdk.core.entity

import java.io.Serializable

/**
 * What to share: a title, a text, a link and a local image path (each may be empty).
 */
data class ShareParam(
    var title: String = "",
    var content: String = "",
    var linkUrl: String = "",
    var imagePath: String = "",
) : Serializable
