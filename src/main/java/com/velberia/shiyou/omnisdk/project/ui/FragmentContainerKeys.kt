package com.velberia.shiyou.omnisdk.project.ui

/**
 * FragmentContainerActivity 使用的 Intent extra key：Fragment 的 arguments 与 Fragment 类名
 */
const val FRAGMENT_ARGUMENTS = "fragmentArguments"
/**
 * The value must be the fully qualified name of a Fragment subclass.
 */
const val FRAGMENT_CLASS_NAME = "fragmentClassName"
