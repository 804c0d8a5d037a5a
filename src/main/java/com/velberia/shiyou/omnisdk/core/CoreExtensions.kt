package com.velberia.shiyou.omnisdk.core

import android.content.Context
import com.velberia.shiyou.omnisdk.basic.SharePreferenceUtils
import com.velberia.shiyou.omnisdk.basic.build.SDK_VERSION
import java.io.File

/** Appended to user agents (web view, backend requests) so the backend can tell SDK traffic. */
val omniUserAgent: String
    get() = " OmniSDK/$SDK_VERSION"

/** The working copy of assets/shiyou/project_config.json that InitManager reads. */
fun Context.getProjectFile(): File = File(filesDir, "shiyou").also { it.mkdirs() }.resolve("project_config.json")

private const val CORE_PREFS = "omni_sdk_core"

/** The app version whose config asset was last copied to getProjectFile(). */
fun SharePreferenceUtils.getCopiedAssetsVersion(context: Context): String =
    getString("copy_assets_version", "", context, CORE_PREFS)

fun SharePreferenceUtils.setCopiedAssetsVersion(context: Context, version: String) =
    putString("copy_assets_version", version, context, CORE_PREFS)

/** The install's original cps (ad channel), fixed at first init. */
fun SharePreferenceUtils.getCpsOriginal(context: Context): String =
    getString("cps_original", "", context, CORE_PREFS)

fun SharePreferenceUtils.setCpsOriginal(context: Context, cps: String) =
    putString("cps_original", cps, context, CORE_PREFS)

fun SharePreferenceUtils.setHasOmniPrivacy(context: Context, has: Boolean) =
    putBoolean("has_omni_privacy", has, context, CORE_PREFS)

/** The privacy text (HTML) fetched at init. */
fun SharePreferenceUtils.getOmniPrivacyContent(context: Context): String =
    getString("omni_privacy_content", "", context, CORE_PREFS)

fun SharePreferenceUtils.setOmniPrivacyContent(context: Context, content: String) =
    putString("omni_privacy_content", content, context, CORE_PREFS)

/** Whether the user has agreed to the privacy agreement. */
fun SharePreferenceUtils.isShowedPrivacyAgreement(context: Context): Boolean =
    getBoolean("showed_privacy_agreement", false, context, CORE_PREFS)

fun SharePreferenceUtils.setShowPrivacyAgreement(context: Context, shown: Boolean) =
    putBoolean("showed_privacy_agreement", shown, context, CORE_PREFS)

fun SharePreferenceUtils.getOAId(context: Context): String = getString("oaid", "", context, CORE_PREFS)

fun SharePreferenceUtils.setOAId(context: Context, oaid: String) = putString("oaid", oaid, context, CORE_PREFS)
