/*
 * Declares an app-specific FileProvider subclass that adds no behavior of its own.
 */
package com.velberia.shiyou.omnisdk.project

import androidx.core.content.FileProvider

class OmniShareFileProvider : FileProvider()
