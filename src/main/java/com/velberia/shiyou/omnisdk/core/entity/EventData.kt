/*
 * Plain holders for an error report: a level, breadcrumbs with optional category and extra data,
 * and a description, context, tags and file attachments.
 */
package com.velberia.shiyou.omnisdk.core.entity

import java.io.File

enum class EventLevel { INFO, WARNING, ERROR, FATAL }

class EventBreadcrumb(var message: String) {
    var category: String? = null
    var level: EventLevel? = null
    var extraData: Map<String, Any>? = null
}

class EventData {
    var description: String? = null
    var contextMap: Map<String, Any>? = null
    var tagMap: Map<String, Any>? = null
    var breadcrumbs: List<EventBreadcrumb>? = null
    var attachments: List<File>? = null
}
