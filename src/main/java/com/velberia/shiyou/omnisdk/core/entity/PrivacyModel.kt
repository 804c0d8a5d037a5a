/*
 * Holds privacy text: a nullable title and content inside a model.
 */
package com.velberia.shiyou.omnisdk.core.entity

class PrivacyData {
    var title: String? = null
    var content: String? = null
}

class PrivacyModel {
    var privacyData: PrivacyData? = null
}
