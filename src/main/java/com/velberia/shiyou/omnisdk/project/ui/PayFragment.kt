package com.velberia.shiyou.omnisdk.project.ui

/**
 * These keys name the pay arguments; writer and reader must use the same strings.
 */
const val PAY_PARAM_ORDER = "pay_param_order"
const val PAY_PARAM_PRODUCT = "pay_param_product"
const val PAY_PARAM_CONTAINER = "pay_param_container"
