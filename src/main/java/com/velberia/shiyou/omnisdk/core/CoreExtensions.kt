package com.velberia.shiyou.omnisdk.core

import android.content.Context
import android.content.SharedPreferences
import com.velberia.shiyou.omnisdk.basic.SharePreferenceUtils
import com.velberia.shiyou.omnisdk.basic.build.SDK_VERSION
import java.io.File

/** Appended to user agents (web view, backend requests) so the backend can tell SDK traffic. */
val omniUserAgent: String
    get() = " OmniSDK/$SDK_VERSION"

/** The working copy of assets/shiyou/project_config.json that InitManager reads. */
fun Context.getProjectFile(): File = File(filesDir, "shiyou").also { it.mkdirs() }.resolve("project_config.json")

private fun Context.corePrefs(): SharedPreferences = getSharedPreferences("omni_sdk_core", Context.MODE_PRIVATE)

/** The app version whose config asset was last copied to getProjectFile(). */
fun SharePreferenceUtils.getCopyAssetsToFiles(context: Context): String =
    context.corePrefs().getString("copy_assets_version", "") ?: ""

fun SharePreferenceUtils.setCopyAssetsToFiles(context: Context, version: String) =
    context.corePrefs().edit().putString("copy_assets_version", version).apply()

/** The install's original cps (ad channel), fixed at first init. */
fun SharePreferenceUtils.getCpsOriginal(context: Context): String =
    context.corePrefs().getString("cps_original", "") ?: ""

fun SharePreferenceUtils.setCpsOriginal(context: Context, cps: String) =
    context.corePrefs().edit().putString("cps_original", cps).apply()

fun SharePreferenceUtils.setHasOmniPrivacy(context: Context, has: Boolean) =
    context.corePrefs().edit().putBoolean("has_omni_privacy", has).apply()

/** The privacy text (HTML) fetched at init. */
fun SharePreferenceUtils.getOmniPrivacyContent(context: Context): String =
    context.corePrefs().getString("omni_privacy_content", "") ?: ""

fun SharePreferenceUtils.setOmniPrivacyContent(context: Context, content: String) =
    context.corePrefs().edit().putString("omni_privacy_content", content).apply()

/** Whether the user has agreed to the privacy agreement. */
fun SharePreferenceUtils.isShowedPrivacyAgreement(context: Context): Boolean =
    context.corePrefs().getBoolean("showed_privacy_agreement", false)

fun SharePreferenceUtils.setShowPrivacyAgreement(context: Context, shown: Boolean) =
    context.corePrefs().edit().putBoolean("showed_privacy_agreement", shown).apply()

fun SharePreferenceUtils.getOAId(context: Context): String = context.corePrefs().getString("oaid", "") ?: ""

fun SharePreferenceUtils.setOAId(context: Context, oaid: String) = context.corePrefs().edit().putString("oaid", oaid).apply()
