/*
 * Gson-style holders for the country-code answer: CountryCode wraps an optional CountryCodeData
 * whose countryCode list is untyped.
 */
package com.velberia.shiyou.omnisdk.project.entity

/**
 * 渠道参数接口返回的国家码
 */
class CountryCode {
    var codeData: CountryCodeData? = null
}

class CountryCodeData {
    var countryCode: List<Any>? = null
}
